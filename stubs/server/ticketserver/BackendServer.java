/*
 * Stand-in for the app's backend, whose server can't be had here: a small HTTP server that
 * answers the contract the app's code implies (<base>swcfapp/services/mobile.svc/<Endpoint>),
 * working from its own state. The tests and the Launcher run it in-process on 127.0.0.1 and a
 * free port. The seed state is seed.json beside this file; images/ holds the pictures it serves.
 * Mail is not sent: the password recovery code is printed to the console.
 * The payment side never approves a transaction by itself: a transaction that is polled ends
 * unpaid and gives its stock back.
 */
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
	public static final String DIR = "stubs/server/ticketserver";
	private static final String SERVICE = "/swcfapp/services/mobile.svc/";
	private static final int IN_PROGRESS = 2, APPROVED = 1, NOT_PAID = 3;

	/** The whole state: seed.json as loaded, then changed by the requests. */
	public final JSONObject state;
	/** Live sessions: session id to user id. */
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** Password recovery codes "mailed" to each address. */
	public final Map<String, String> recoveryCodes = new HashMap<String, String>();

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	private BackendServer() throws IOException, JSONException {
		state = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	public static BackendServer start() throws IOException, JSONException {
		BackendServer server = new BackendServer();
		server.http.start();
		return server;
	}

	/** The base URL the app's WcfClient is pointed at. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/images/")) {
			File image = new File(DIR + "/images", path.substring("/images/".length()));
			if (image.isFile()) {
				send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
			} else {
				send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (!path.startsWith(SERVICE)) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject request;
		if ("POST".equals(exchange.getRequestMethod())) {
			// The app sends the JSON text in UTF-8.
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
		} else {
			request = query(exchange.getRequestURI().getRawQuery());
		}
		JSONObject reply;
		synchronized (this) {
			reply = answer(path.substring(SERVICE.length()), request);
		}
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject query(String raw) throws Exception {
		JSONObject params = new JSONObject();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- Endpoints ----

	private JSONObject answer(String endpoint, JSONObject req) throws Exception {
		switch (endpoint) {
		case "Login": return login(req);
		case "SessionExpiredValidation": return sessionExpiredValidation(req);
		case "CreateAccount": return createAccount(req);
		case "RecoverPassword": return recoverPassword(req);
		case "ChangePassword": return changePassword(req);
		case "GetTerms": return ok().put("text", state.getString("terms"));
		case "GetAboutUs": return ok().put("text", state.getString("about"));
		}
		String sessionID = req.optString("sessionID", null);
		Integer uid = sessionID == null ? null : sessions.get(sessionID);
		if (sessionID != null && uid == null) {
			// The buy endpoints read processID before the status.
			return status(3, "La sesión expiró").put("processID", "");
		}
		switch (endpoint) {
		case "GetAllEvents": return eventPage(allEvents(), uid, req);
		case "GetAllEventsByCoords": return eventPage(eventsByDistance(req.getDouble("lat"), req.getDouble("lng")), uid, req);
		case "SavePushDeviceRegistrationID": return savePushRegistration(req.getString("pushDeviceRegistrationID"), uid);
		case "SendRegistrationIdFailure":
			state.getJSONArray("registrationFailures").put(new JSONObject().put("userID", uid == null ? 0 : uid).put("failureMsg", req.getString("failureMsg")));
			return ok();
		}
		if (uid == null) {
			return status(3, "Falta la sesión").put("processID", "");
		}
		JSONObject user = find("users", "userID", uid);
		switch (endpoint) {
		case "Logout":
			sessions.remove(sessionID);
			return ok();
		case "CheckTransaction": return ok().put("TransactionIDToDisplayResult", resultToDisplay(uid));
		case "UpdateUser": return updateUser(user, req);
		case "UpdateUserData": return updateUserData(user, req);
		case "GetMonumentalCode": return promoCode(user);
		case "GetMyEvents": return eventPage(favoriteEvents(uid), uid, req);
		case "GetEventsWithTickets": return eventPage(eventsWithTickets(uid), uid, req);
		case "SetFavoriteEvent": return setFavorite(uid, req.getInt("eventID"), req.getBoolean("setFav"));
		case "GetCountTicketUser": return ok().put("countUsersIn", countTickets(uid, req.getInt("eventID"), true));
		case "GetEventTicketByEvent": return ticketTypesOf(uid, req.getInt("eventID"));
		case "BuyTicketsEventList": return buyList(uid, req.getJSONArray("evenTickets"));
		case "BuyTicketsEvent": return buyOne(uid, req.getInt("evenTicketID"), req.getInt("amount"));
		case "GetTransactionState": return transactionState(uid, req.getInt("transactionID"));
		case "GetTransactionByID": return transactionByID(uid, req.getInt("transactionID"));
		case "GetSingleConfirmation": return ok();
		case "SetDisplayedToUser":
			transactionOf(uid, req.getInt("transactionID")).put("displayed", req.getBoolean("displayed"));
			return ok();
		case "UpdateLastPosition":
			user.put("lastLat", req.getDouble("lat")).put("lastLng", req.getDouble("lng"));
			return ok();
		case "GetPurchasedTicketEvent": return ticketPage(ticketsOf(uid, req.getInt("EventID")), req).put("ticketCount", countTickets(uid, req.getInt("EventID"), false));
		case "GetPurchasedTicket": return ticketPage(ticketsOf(uid, 0), req).put("ticketCount", ticketsOf(uid, 0).size());
		case "GetCalificacionEventUser": return eventRating(uid, req.getInt("eventID"));
		case "SetCalificationEvent": return rateEvent(uid, req.getInt("eventID"), req.getInt("calificationEvent"), req.getString("comment"));
		case "SetCalificationTicket": return rateTicket(uid, req.getInt("ticketUserID"), req.getInt("calificationEvent"), req.getString("comment"));
		case "GetTicketUser": return ticketCodes(uid, req.getInt("ticketUserID"));
		case "ValidateUserEmail": return validateUserEmail(req.getString("email"));
		case "ShareQR": return shareTicket(user, req);
		case "GetNotificationsByUser": return notificationPage(uid, false, req);
		case "GetEventNotifications": return notificationPage(uid, true, req);
		case "SetReadNotification": return markNotification(uid, req.getInt("notificationID"), "isNew", false);
		case "SetNotificationAsReceived": return markNotification(uid, req.getInt("notificationID"), "received", true);
		case "SetPushEventsAsReceived":
			state.getJSONArray("pushEventsReceived").put(new JSONObject().put("userID", uid).put("pushEventID", req.getLong("pushEventID")));
			return ok();
		}
		return status(2, "Operación desconocida: " + endpoint);
	}

	// ---- Account ----

	private JSONObject login(JSONObject req) throws JSONException {
		JSONObject user = userByCredentials(req);
		if (user == null) {
			return status(1, "Usuario o contraseña inválidos");
		}
		sessions.remove(req.optString("sessionID"));
		return signIn(user, req);
	}

	/** Status 4: the given session is still live, nothing to renew. */
	private JSONObject sessionExpiredValidation(JSONObject req) throws JSONException {
		JSONObject user = userByCredentials(req);
		if (user == null) {
			return status(1, "Usuario o contraseña inválidos").put("TransactionIDToDisplayResult", 0);
		}
		Integer live = sessions.get(req.optString("sessionID"));
		if (live != null && live == user.getInt("userID")) {
			registerPushID(user, req.optString("pushDeviceRegistrationID"));
			return status(4, "La sesión sigue activa").put("TransactionIDToDisplayResult", resultToDisplay(live));
		}
		sessions.remove(req.optString("sessionID"));
		return signIn(user, req);
	}

	private JSONObject userByCredentials(JSONObject req) throws JSONException {
		JSONObject user = userByEmail(req.optString("userName"));
		return user != null && user.getString("password").length() > 0
				&& user.getString("password").equals(req.optString("userPassword")) ? user : null;
	}

	private JSONObject signIn(JSONObject user, JSONObject req) throws JSONException {
		String sessionID = token(24);
		int uid = user.getInt("userID");
		sessions.put(sessionID, uid);
		registerPushID(user, req.optString("pushDeviceRegistrationID"));
		JSONObject reply = ok().put("sessionID", sessionID);
		for (String key : new String[] {"firstName", "lastName", "email", "mobilePhone", "profilePicture", "userID", "lastLogin", "address", "identityCard", "gender", "userTypeID"}) {
			reply.put(key, user.get(key));
		}
		user.put("lastLogin", now());
		return reply.put("TransactionIDToDisplayResult", resultToDisplay(uid));
	}

	private void registerPushID(JSONObject user, String registrationID) throws JSONException {
		if (registrationID.length() > 0) {
			user.put("pushDeviceRegistrationID", registrationID);
		}
	}

	/** Without a session the id is kept unassigned; a later login that sends it assigns it. */
	private JSONObject savePushRegistration(String registrationID, Integer uid) throws JSONException {
		state.getJSONArray("registrations").put(new JSONObject().put("pushDeviceRegistrationID", registrationID).put("userID", uid == null ? 0 : uid));
		if (uid != null) {
			registerPushID(find("users", "userID", uid), registrationID);
		}
		return ok();
	}

	private JSONObject createAccount(JSONObject req) throws Exception {
		String email = req.getString("email").trim();
		if (email.isEmpty() || req.getString("password").isEmpty() || req.getString("firstName").isEmpty()) {
			return status(1, "Faltan datos para crear la cuenta");
		}
		if (userByEmail(email) != null) {
			return status(1, "Ya existe una cuenta con ese e-mail");
		}
		JSONObject user = newUser(email, URLDecoder.decode(req.getString("firstName"), "UTF-8"),
				URLDecoder.decode(req.getString("lastName"), "UTF-8"), req.getString("identityCard"));
		user.put("password", req.getString("password")).put("mobilePhone", req.getString("mobilePhone"))
				.put("address", URLDecoder.decode(req.getString("address"), "UTF-8"))
				.put("gender", req.getBoolean("gender") ? 1 : 0).put("birthday", req.getString("birthday"));
		return ok();
	}

	private JSONObject newUser(String email, String firstName, String lastName, String identityCard) throws JSONException {
		JSONObject user = new JSONObject().put("userID", nextID("users", "userID")).put("email", email)
				.put("firstName", firstName).put("lastName", lastName).put("identityCard", identityCard)
				.put("password", "").put("mobilePhone", "").put("address", "").put("gender", 1).put("userTypeID", 1).put("birthday", "")
				.put("profilePicture", "").put("lastLogin", "").put("promoStatus", 1).put("promoCode", "")
				.put("pushDeviceRegistrationID", "");
		state.getJSONArray("users").put(user);
		return user;
	}

	private JSONObject recoverPassword(JSONObject req) throws JSONException {
		JSONObject user = userByEmail(req.getString("email"));
		if (user == null) {
			return status(1, "No hay una cuenta con ese e-mail");
		}
		String code = String.valueOf(100000 + random.nextInt(900000));
		recoveryCodes.put(user.getString("email"), code);
		System.out.println("[mail to " + user.getString("email") + "] Tu código de validación es " + code);
		return ok();
	}

	private JSONObject changePassword(JSONObject req) throws JSONException {
		JSONObject user = userByEmail(req.getString("email"));
		String code = user == null ? null : recoveryCodes.get(user.getString("email"));
		if (code == null || !code.equals(req.getString("token").trim())) {
			return status(1, "El código de validación no es válido");
		}
		if (req.getString("password").isEmpty()) {
			return status(1, "La contraseña no puede estar vacía");
		}
		recoveryCodes.remove(user.getString("email"));
		user.put("password", req.getString("password"));
		return ok();
	}

	private JSONObject updateUser(JSONObject user, JSONObject req) throws Exception {
		JSONObject owner = userByEmail(req.getString("email"));
		if (owner != null && owner != user) {
			return status(1, "Ya existe una cuenta con ese e-mail");
		}
		user.put("firstName", URLDecoder.decode(req.getString("firstName"), "UTF-8"))
				.put("lastName", URLDecoder.decode(req.getString("lastName"), "UTF-8"))
				.put("address", URLDecoder.decode(req.getString("address"), "UTF-8"))
				.put("email", req.getString("email").trim()).put("identityCard", req.getString("identityCard"))
				.put("mobilePhone", req.getString("mobilePhone")).put("gender", req.getBoolean("gender") ? 1 : 0);
		if (!req.getString("password").isEmpty()) {
			user.put("password", req.getString("password"));
		}
		return ok();
	}

	/** The promo's extra data; it extends the promo with a new code. */
	private JSONObject updateUserData(JSONObject user, JSONObject req) throws Exception {
		String birthday = req.getString("birthday");
		if (req.getString("dni").isEmpty() || req.getString("mobilePhone").isEmpty() || !birthday.matches("\\d{2}/\\d{2}/\\d{4}")) {
			return status(1, "Completá tu documento, teléfono y fecha de nacimiento");
		}
		Calendar limit = Calendar.getInstance();
		limit.add(Calendar.YEAR, -12);
		if (new SimpleDateFormat("dd/MM/yyyy").parse(birthday).after(limit.getTime())) {
			return status(1, "Debés tener más de 12 años");
		}
		user.put("identityCard", req.getString("dni")).put("mobilePhone", req.getString("mobilePhone"))
				.put("gender", req.getBoolean("gender") ? 1 : 0).put("birthday", birthday)
				.put("promoStatus", 3).put("promoCode", "");
		return ok();
	}

	/** Status 1 is the first-use code, 2 a used one that asks for data, 3 the extended promo. */
	private JSONObject promoCode(JSONObject user) throws JSONException {
		int promoStatus = user.getInt("promoStatus");
		String message = "";
		if (promoStatus != 2 && user.getString("promoCode").isEmpty()) {
			user.put("promoCode", "2X1-" + token(6).toUpperCase());
		}
		if (promoStatus == 1) {
			message = "Tu código de bienvenida: mostralo en la boletería para tu 2x1.";
		} else if (promoStatus == 3) {
			message = "Tu código de beneficios: usalo todos los días en la boletería.";
		}
		return ok().put("code", promoStatus == 2 ? "" : user.getString("promoCode")).put("promoStatus", promoStatus).put("promoMessage", message);
	}

	// ---- Events ----

	private List<JSONObject> allEvents() throws JSONException {
		return list("events");
	}

	private List<JSONObject> eventsByDistance(final double lat, final double lng) throws JSONException {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (JSONObject event : allEvents()) {
			if (!event.getBoolean("isFinish")) {
				events.add(event);
			}
		}
		Collections.sort(events, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distanceKm(lat, lng, a), distanceKm(lat, lng, b));
			}
		});
		return events;
	}

	private static double distanceKm(double lat, double lng, JSONObject event) {
		double lat2 = event.optDouble("latitude"), lng2 = event.optDouble("longitude");
		double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<JSONObject> favoriteEvents(int uid) throws JSONException {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (JSONObject event : allEvents()) {
			if (favoriteID(uid, event.getInt("eventID")) > 0) {
				events.add(event);
			}
		}
		return events;
	}

	private List<JSONObject> eventsWithTickets(int uid) throws JSONException {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (JSONObject event : allEvents()) {
			if (countTickets(uid, event.getInt("eventID"), false) > 0) {
				events.add(event);
			}
		}
		return events;
	}

	/** One page of events: startRowIndex is 1-based. */
	private JSONObject eventPage(List<JSONObject> events, Integer uid, JSONObject req) throws JSONException {
		JSONArray page = new JSONArray();
		int newCount = 0;
		for (JSONObject event : events) {
			newCount += event.getBoolean("isNew") ? 1 : 0;
		}
		for (JSONObject event : page(events, req)) {
			JSONObject item = new JSONObject(event.toString());
			item.put("image", event.getString("image").isEmpty() ? "" : baseUrl() + "images/" + event.getString("image"));
			item.put("userFavEventID", uid == null ? 0 : favoriteID(uid, event.getInt("eventID")));
			page.put(item);
		}
		return ok().put("events", page).put("newCount", newCount);
	}

	private static <T> List<T> page(List<T> all, JSONObject req) throws JSONException {
		int from = Math.max(0, req.getInt("startRowIndex") - 1);
		int to = Math.min(all.size(), from + req.getInt("pageSize"));
		return from >= to ? new ArrayList<T>() : all.subList(from, to);
	}

	private int favoriteID(int uid, int eventID) throws JSONException {
		for (JSONObject favorite : list("favorites")) {
			if (favorite.getInt("userID") == uid && favorite.getInt("eventID") == eventID) {
				return favorite.getInt("userFavEventID");
			}
		}
		return 0;
	}

	private JSONObject setFavorite(int uid, int eventID, boolean favorite) throws JSONException {
		if (find("events", "eventID", eventID) == null) {
			return status(1, "El evento no existe");
		}
		JSONArray favorites = state.getJSONArray("favorites");
		for (int i = favorites.length() - 1; i >= 0; i--) {
			if (favorites.getJSONObject(i).getInt("userID") == uid && favorites.getJSONObject(i).getInt("eventID") == eventID) {
				favorites.remove(i);
			}
		}
		if (favorite) {
			favorites.put(new JSONObject().put("userFavEventID", nextID("favorites", "userFavEventID")).put("userID", uid).put("eventID", eventID));
		}
		return ok();
	}

	// ---- Ticket types and purchases ----

	private JSONObject ticketTypesOf(int uid, int eventID) throws JSONException {
		JSONArray types = new JSONArray();
		for (JSONObject type : list("ticketTypes")) {
			if (type.getInt("eventID") == eventID) {
				types.put(new JSONObject(type.toString()).put("userAmount", userLimit(uid, type)));
			}
		}
		return ok().put("eventTickets", types);
	}

	/** How many more tickets of this type the user may buy. */
	private int userLimit(int uid, JSONObject type) throws JSONException {
		int held = 0;
		for (JSONObject ticket : list("tickets")) {
			held += ticket.getInt("userID") == uid && ticket.getInt("eventTicketID") == type.getInt("eventTicketID") ? 1 : 0;
		}
		return Math.max(0, type.getInt("userAmount") - held);
	}

	/** Why count tickets of this type can't be bought, or null when they can. */
	private String refusal(int uid, JSONObject type, int count) throws JSONException {
		if (type == null || find("events", "eventID", type.getInt("eventID")).getBoolean("isFinish")) {
			return "Esas entradas ya no están a la venta";
		}
		String name = type.getString("ticketTypeName");
		if (count > type.getInt("available")) {
			return "Sólo quedan " + type.getInt("available") + " entradas " + name;
		}
		if (count > userLimit(uid, type)) {
			return "Podés comprar hasta " + userLimit(uid, type) + " entradas " + name;
		}
		if (count < type.getInt("userMinAmount")) {
			return "Tenés que comprar al menos " + type.getInt("userMinAmount") + " entradas " + name;
		}
		return null;
	}

	private JSONObject buyList(int uid, JSONArray rows) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		List<String> refusals = new ArrayList<String>();
		JSONObject anyType = null;
		for (int i = 0; i < rows.length(); i++) {
			JSONObject type = find("ticketTypes", "eventTicketID", rows.getJSONObject(i).getInt("eventTicketID"));
			anyType = type != null ? type : anyType;
			int count = rows.getJSONObject(i).getInt("ticketCount");
			if (count > 0) {
				String refusal = refusal(uid, type, count);
				if (refusal != null) {
					refusals.add(refusal);
				}
				items.add(new JSONObject().put("eventTicketID", rows.getJSONObject(i).getInt("eventTicketID")).put("count", count));
			}
		}
		if (items.isEmpty()) {
			return status(1, "Elegí la cantidad de entradas").put("processID", "").put("Tickets", new JSONArray());
		}
		if (!refusals.isEmpty()) {
			// The revised list: every type of the event, each count cut to what can be bought.
			JSONArray tickets = new JSONArray();
			for (JSONObject type : list("ticketTypes")) {
				if (type.getInt("eventID") == anyType.getInt("eventID")) {
					int asked = 0;
					for (JSONObject item : items) {
						asked += item.getInt("eventTicketID") == type.getInt("eventTicketID") ? item.getInt("count") : 0;
					}
					int limit = Math.min(type.getInt("available"), userLimit(uid, type));
					String refusal = asked > 0 ? refusal(uid, type, asked) : null;
					tickets.put(new JSONObject(type.toString()).put("userAmount", userLimit(uid, type))
							.put("ticketCount", Math.min(asked, limit)).put("buyByUser", type.getInt("userAmount") - userLimit(uid, type))
							.put("MessageError", refusal == null ? "" : refusal));
				}
			}
			return status(1, join(refusals)).put("processID", "").put("Tickets", tickets);
		}
		return startTransaction(uid, items);
	}

	private JSONObject buyOne(int uid, int eventTicketID, int amount) throws JSONException {
		String refusal = refusal(uid, find("ticketTypes", "eventTicketID", eventTicketID), amount);
		if (refusal != null) {
			return status(1, refusal).put("processID", "");
		}
		List<JSONObject> items = new ArrayList<JSONObject>();
		items.add(new JSONObject().put("eventTicketID", eventTicketID).put("count", amount));
		return startTransaction(uid, items);
	}

	/** Reserves the stock and opens the transaction that the payment page will settle. */
	private JSONObject startTransaction(int uid, List<JSONObject> items) throws JSONException {
		double amount = 0;
		String currency = "";
		for (JSONObject item : items) {
			JSONObject type = find("ticketTypes", "eventTicketID", item.getInt("eventTicketID"));
			type.put("available", type.getInt("available") - item.getInt("count"));
			amount += type.getDouble("price") * item.getInt("count");
			currency = type.getString("currency");
		}
		int transactionID = nextID("transactions", "transactionID");
		String processID = "P-" + token(12);
		state.getJSONArray("transactions").put(new JSONObject().put("transactionID", transactionID).put("userID", uid)
				.put("processID", processID).put("transactionStateID", IN_PROGRESS).put("items", new JSONArray(items))
				.put("amount", amount).put("currency", currency).put("endDate", "").put("authorization_number", "")
				.put("response_description", "").put("displayed", false));
		return ok().put("processID", processID).put("transactionID", transactionID);
	}

	/**
	 * Ends a transaction that is still in progress. Only one marked "paid" in this state is
	 * approved, and gets its tickets; any other ends unpaid and gives its stock back.
	 */
	private void settle(JSONObject transaction) throws JSONException {
		if (transaction.getInt("transactionStateID") != IN_PROGRESS) {
			return;
		}
		JSONArray items = transaction.getJSONArray("items");
		boolean paid = transaction.optBoolean("paid");
		for (int i = 0; i < items.length(); i++) {
			JSONObject type = find("ticketTypes", "eventTicketID", items.getJSONObject(i).getInt("eventTicketID"));
			for (int n = 0; paid && n < items.getJSONObject(i).getInt("count"); n++) {
				issueTicket(transaction.getInt("userID"), type.getInt("eventTicketID"));
			}
			if (!paid) {
				type.put("available", type.getInt("available") + items.getJSONObject(i).getInt("count"));
			}
		}
		transaction.put("transactionStateID", paid ? APPROVED : NOT_PAID).put("endDate", now())
				.put("authorization_number", paid ? String.valueOf(100000 + random.nextInt(900000)) : "")
				.put("response_description", paid ? "Aprobada" : "Pago no realizado");
	}

	private void issueTicket(int uid, int eventTicketID) throws JSONException {
		int id = nextID("tickets", "ticketUserID");
		state.getJSONArray("tickets").put(new JSONObject().put("ticketUserID", id).put("userID", uid)
				.put("eventTicketID", eventTicketID).put("eventTicketState", 2).put("codeType", 1)
				.put("ticketCalification", 0).put("qrCode", "TKT-" + id + "-" + token(8).toUpperCase()).put("barCode", barCode()));
	}

	/** The last finished transaction whose result the user has not seen; 0 if none. */
	private int resultToDisplay(int uid) throws JSONException {
		int id = 0;
		for (JSONObject transaction : list("transactions")) {
			if (transaction.getInt("userID") == uid) {
				// A payment left in progress when the app signs in again was abandoned.
				settle(transaction);
				id = transaction.getBoolean("displayed") ? id : transaction.getInt("transactionID");
			}
		}
		return id;
	}

	private JSONObject transactionOf(int uid, int transactionID) throws JSONException {
		JSONObject transaction = find("transactions", "transactionID", transactionID);
		if (transaction == null || transaction.getInt("userID") != uid) {
			throw new JSONException("no transaction " + transactionID + " for this user");
		}
		return transaction;
	}

	private JSONObject transactionState(int uid, int transactionID) throws JSONException {
		JSONObject transaction = transactionOf(uid, transactionID);
		settle(transaction);
		return ok().put("transactionStateID", transaction.getInt("transactionStateID"));
	}

	private JSONObject transactionByID(int uid, int transactionID) throws JSONException {
		JSONObject transaction = transactionOf(uid, transactionID);
		settle(transaction);
		JSONObject reply = ok().put("transactionID", String.valueOf(transactionID))
				.put("amount", String.valueOf((long) transaction.getDouble("amount")));
		for (String key : new String[] {"endDate", "authorization_number", "response_description", "currency"}) {
			reply.put(key, transaction.getString(key));
		}
		return reply;
	}

	// ---- Tickets ----

	/** The user's tickets, of one event or of all when eventID is 0, newest first. */
	private List<JSONObject> ticketsOf(int uid, int eventID) throws JSONException {
		List<JSONObject> tickets = new ArrayList<JSONObject>();
		for (JSONObject ticket : list("tickets")) {
			if (ticket.getInt("userID") == uid && (eventID == 0 || eventOf(ticket).getInt("eventID") == eventID)) {
				tickets.add(0, ticket);
			}
		}
		return tickets;
	}

	private int countTickets(int uid, int eventID, boolean usedOnly) throws JSONException {
		int count = 0;
		for (JSONObject ticket : ticketsOf(uid, eventID)) {
			count += !usedOnly || ticket.getInt("eventTicketState") == 1 ? 1 : 0;
		}
		return count;
	}

	private JSONObject eventOf(JSONObject ticket) throws JSONException {
		return find("events", "eventID", find("ticketTypes", "eventTicketID", ticket.getInt("eventTicketID")).getInt("eventID"));
	}

	private JSONObject ticketPage(List<JSONObject> tickets, JSONObject req) throws JSONException {
		JSONArray page = new JSONArray();
		for (JSONObject ticket : page(tickets, req)) {
			JSONObject type = find("ticketTypes", "eventTicketID", ticket.getInt("eventTicketID"));
			page.put(new JSONObject().put("eventName", eventOf(ticket).getString("title"))
					.put("ticketTypeName", type.getString("ticketTypeName")).put("ticketPrice", (int) type.getDouble("price"))
					.put("eventTicketState", ticket.getInt("eventTicketState")).put("ticketUserID", ticket.getInt("ticketUserID"))
					.put("ticketCalification", ticket.getInt("ticketCalification")));
		}
		return ok().put("eventTickets", page);
	}

	private JSONObject eventRating(int uid, int eventID) throws JSONException {
		JSONObject rating = rating(uid, eventID);
		return ok().put("ticketCount", countTickets(uid, eventID, false)).put("calificacion", rating == null ? 0 : rating.getInt("calificacion"));
	}

	private JSONObject rating(int uid, int eventID) throws JSONException {
		for (JSONObject rating : list("ratings")) {
			if (rating.getInt("userID") == uid && rating.getInt("eventID") == eventID) {
				return rating;
			}
		}
		return null;
	}

	private JSONObject rateEvent(int uid, int eventID, int stars, String comment) throws JSONException {
		if (countTickets(uid, eventID, false) == 0 || stars < 1 || stars > 5) {
			return status(1, "Sólo podés calificar, de 1 a 5, un evento para el que tenés entradas");
		}
		if (rating(uid, eventID) == null) {
			state.getJSONArray("ratings").put(new JSONObject().put("userID", uid).put("eventID", eventID));
		}
		rating(uid, eventID).put("calificacion", stars).put("comment", comment);
		return ok();
	}

	private JSONObject rateTicket(int uid, int ticketUserID, int stars, String comment) throws JSONException {
		JSONObject ticket = find("tickets", "ticketUserID", ticketUserID);
		if (ticket == null || ticket.getInt("userID") != uid || stars < 1 || stars > 5) {
			return status(1, "Sólo podés calificar, de 1 a 5, tus entradas");
		}
		ticket.put("ticketCalification", stars).put("comment", comment);
		return ok();
	}

	/** The codes of the user's tickets for the event of the given one, that one first. */
	private JSONObject ticketCodes(int uid, int ticketUserID) throws JSONException {
		JSONObject first = find("tickets", "ticketUserID", ticketUserID);
		if (first == null || first.getInt("userID") != uid) {
			return status(1, "La entrada no es tuya");
		}
		List<JSONObject> tickets = ticketsOf(uid, eventOf(first).getInt("eventID"));
		tickets.remove(first);
		tickets.add(0, first);
		JSONArray codes = new JSONArray();
		for (JSONObject ticket : tickets) {
			JSONObject event = eventOf(ticket);
			codes.put(new JSONObject().put("codeType", ticket.getInt("codeType")).put("eventTicketID", ticket.getInt("eventTicketID"))
					.put("eventID", event.getInt("eventID")).put("eventName", event.getString("title"))
					.put("eventDate", event.getString("startDateTime")).put("eventTicketState", ticket.getInt("eventTicketState"))
					.put("qrCode", ticket.getString("qrCode")).put("barCode", ticket.getString("barCode"))
					.put("ticketTypeName", find("ticketTypes", "eventTicketID", ticket.getInt("eventTicketID")).getString("ticketTypeName"))
					.put("ticketUserID", ticket.getInt("ticketUserID")).put("latitude", event.getDouble("latitude"))
					.put("longitude", event.getDouble("longitude")).put("address", event.getString("address")));
		}
		return ok().put("eventTickets", codes).put("ticketCount", codes.length());
	}

	private JSONObject validateUserEmail(String email) throws JSONException {
		JSONObject user = userByEmail(email);
		if (user == null) {
			return status(1, "No hay un usuario con ese e-mail");
		}
		return ok().put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName"))
				.put("identityCard", user.getString("identityCard"));
	}

	/** Moves an unused ticket to the person with that e-mail, with new codes; unknown people get an account. */
	private JSONObject shareTicket(JSONObject user, JSONObject req) throws JSONException {
		JSONObject ticket = find("tickets", "ticketUserID", req.getInt("ticketUserID"));
		if (ticket == null || ticket.getInt("userID") != user.getInt("userID") || ticket.getInt("eventTicketState") != 2) {
			return status(1, "Sólo podés compartir tus entradas sin usar");
		}
		String email = req.getString("email").trim();
		if (email.equalsIgnoreCase(user.getString("email"))) {
			return status(1, "No podés compartir una entrada con vos mismo");
		}
		JSONObject receiver = userByEmail(email);
		if (receiver == null) {
			receiver = newUser(email, req.getString("name"), req.getString("lastName"), req.getString("identityCard"));
		}
		ticket.put("userID", receiver.getInt("userID")).put("ticketCalification", 0)
				.put("qrCode", "TKT-" + ticket.getInt("ticketUserID") + "-" + token(8).toUpperCase()).put("barCode", barCode());
		return ok();
	}

	// ---- Notifications ----

	/** Notices to the user (eventID 0) or messages of the user's events, newest first. */
	private JSONObject notificationPage(int uid, boolean eventMessages, JSONObject req) throws JSONException {
		// Rows are counted from the anchor, the newest notification of the first page, so ones
		// that arrive meanwhile do not move the later pages.
		int anchor = req.getInt("lastNotificationID");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (JSONObject notification : list("notifications")) {
			if (notification.getInt("userID") == uid && (notification.getInt("eventID") > 0) == eventMessages
					&& (anchor == 0 || notification.getInt("notificationID") <= anchor)) {
				mine.add(0, notification);
			}
		}
		JSONArray page = new JSONArray();
		for (JSONObject notification : page(mine, req)) {
			String icon = notification.getString("icon");
			page.put(new JSONObject().put("notificationID", notification.getInt("notificationID"))
					.put("title", notification.getString("title")).put("msg", notification.getString("msg"))
					.put("dateTime", notification.getString("dateTime")).put("isNew", notification.getBoolean("isNew"))
					.put("iconUrl", icon.isEmpty() ? "null" : baseUrl() + "images/" + icon));
		}
		return ok().put("notifications", page);
	}

	private JSONObject markNotification(int uid, int notificationID, String key, boolean value) throws JSONException {
		JSONObject notification = find("notifications", "notificationID", notificationID);
		if (notification == null || notification.getInt("userID") != uid) {
			return status(1, "El aviso no es tuyo");
		}
		notification.put(key, value);
		return ok();
	}

	// ---- Helpers ----

	private static JSONObject status(int status, String errorMessage) throws JSONException {
		return new JSONObject().put("status", new JSONObject().put("status", status).put("errorMessage", errorMessage));
	}

	private static JSONObject ok() throws JSONException {
		return status(0, "");
	}

	private List<JSONObject> list(String name) throws JSONException {
		JSONArray array = state.getJSONArray(name);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	public JSONObject find(String name, String key, int id) throws JSONException {
		for (JSONObject item : list(name)) {
			if (item.getInt(key) == id) {
				return item;
			}
		}
		return null;
	}

	private int nextID(String name, String key) throws JSONException {
		int max = 0;
		for (JSONObject item : list(name)) {
			max = Math.max(max, item.getInt(key));
		}
		return max + 1;
	}

	public JSONObject userByEmail(String email) throws JSONException {
		for (JSONObject user : list("users")) {
			if (user.getString("email").equalsIgnoreCase(email.trim())) {
				return user;
			}
		}
		return null;
	}

	private String token(int length) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < length; i++) {
			token.append(chars.charAt(random.nextInt(chars.length())));
		}
		return token.toString();
	}

	private String barCode() {
		StringBuilder code = new StringBuilder("779");
		while (code.length() < 13) {
			code.append(random.nextInt(10));
		}
		return code.toString();
	}

	private static String now() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
	}

	private static String join(List<String> parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			text.append(text.length() > 0 ? ". " : "").append(part);
		}
		return text.toString();
	}
}
