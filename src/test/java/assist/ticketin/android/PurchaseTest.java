/*
 * Robolectric tests of buying tickets: an event's buy dialog with its per-type quantity limits,
 * the server's revision of the amounts, and what follows the payment screen. The helpers chain
 * together. openBuyDialog logs in and opens an event's detail. tap and row drive the quantity
 * buttons in the dialog's list rows. pageReturnsTo makes the payment WebView act as if its page
 * had gone to a shop URL. Each test then reads the Backend's server state to check that stock is
 * held while payment is open and given back when the payment is unpaid or cancelled.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own Backend,
	 * whose server state the tests read and edit directly.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * The tests make the payment page go to one of these URLs: the result page leads to the
	 * transaction result screen, and the cancel page leads to the cancel screen.
	 */
	static final String SHOP_RESULT = "http://www.eventshop.example/TransactionsSites/Result.html";
	static final String SHOP_CANCEL = "http://www.eventshop.example/TransactionsSites/CancelSuccess.html";

	/** The event's detail, once its ticket types are loaded, and its buy dialog opened. */
	static AlertDialog openBuyDialog(int eventID) throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		DetailEventFragment detail = Flows.openEvent(Flows.eventsTab(home, -25.28, -57.63), eventID);
		// The button's click listener is taken as the sign that the ticket types have loaded; a
		// click before that would reach no listener.
		Host.waitUntil("the ticket types", () -> detail.findViewById(R.id.btnBuyTickets).hasOnClickListeners());
		Host.click(detail, R.id.btnBuyTickets);
		Host.idle();
		// The dialog is read back as the latest one Robolectric recorded, so nothing else may open
		// a dialog between the click and this line.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The adapter is asked for the row with no view to reuse, so the view is built from the item's
	 * current data rather than taken from the screen; its buttons are expected to change that
	 * item.
	 */
	static View row(AlertDialog dialog, int position) {
		ListView list = (ListView) dialog.findViewById(R.id.OptionList);
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * The row is fetched anew before each click, so every click sees the amount left by the one
	 * before; times of zero clicks nothing.
	 */
	static void tap(AlertDialog dialog, int position, int button, int times) {
		for (int i = 0; i < times; i++) {
			row(dialog, position).findViewById(button).performClick();
		}
	}

	/** Buys two General tickets of the jazz festival and returns the payment screen. */
	static VPosWebView buyAndOpenThePayment() throws Exception {
		AlertDialog dialog = openBuyDialog(1);
		tap(dialog, 0, R.id.btnAddAmountItem, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return Host.followTo(VPosWebView.class);
	}

	static void pageReturnsTo(VPosWebView payment, String url) {
		WebView web = (WebView) payment.findViewById(R.id.wvVPos);
		// Calls the WebView client that the payment screen installed, as if the page were about to
		// load url; this is how the screen learns the payment page has returned, and no real page
		// load happens.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void buySeveralTypesWithinTheLimitsThenTheServersRevisedList() throws Exception {
		AlertDialog dialog = openBuyDialog(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming with no amounts is refused and the dialog stays open for the taps below.
		assertEquals("Debe indicar cantidad de Tickets", Host.lastToast());

		tap(dialog, 0, R.id.btnAddAmountItem, 2);
		tap(dialog, 1, R.id.btnAddAmountItem, 3);
		// Row 0 gets two General and row 1 gets three VIP taps, but only two VIP are available, so
		// the third tap is refused with this toast and row 1 stays at 2.
		assertEquals(Host.string(R.string.there_are_only) + 2 + Host.string(R.string.available_tickets), Host.lastToast());
		assertEquals("1000000.0", ((TextView) dialog.findViewById(R.id.txtImpTotal)).getText().toString());
		tap(dialog, 0, R.id.btnRestAmountItem, 1);
		// Worked total: 2 General and 2 VIP give 1000000.0, and one General less gives 850000.0,
		// so General costs 150000 and VIP costs (1000000 − 300000) / 2 = 350000.
		assertEquals("850000.0", ((TextView) dialog.findViewById(R.id.txtImpTotal)).getText().toString());
		assertEquals("2", ((TextView) row(dialog, 1).findViewById(R.id.etAmountItem)).getText().toString());

		// Lowering the server's VIP stock to 1 after the dialog showed 2 makes the server refuse
		// the confirmation; the app shows its toast and cuts row 1 to the one left.
		backend.server.find("ticketTypes", "eventTicketID", 2).put("available", 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitForToast("Sólo quedan 1 entradas VIP");
		assertEquals("1", ((TextView) row(dialog, 1).findViewById(R.id.etAmountItem)).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		VPosWebView payment = Host.followTo(VPosWebView.class);
		// The second confirmation goes through as transaction 2, whose processID reaches the
		// payment screen in the intent; stock drops to 120 − 1 = 119 General and 1 − 1 = 0 VIP.
		JSONObject transaction = backend.server.find("transactions", "transactionID", 2);
		assertEquals(transaction.getString("processID"), payment.getIntent().getStringExtra("processID"));
		assertEquals(2, payment.getIntent().getIntExtra("transactionID", 0));
		assertEquals(119, backend.server.find("ticketTypes", "eventTicketID", 1).getInt("available"));
		assertEquals(0, backend.server.find("ticketTypes", "eventTicketID", 2).getInt("available"));
	}

	@Test
	public void buyOneTypeWithTheAmountDialog() throws Exception {
		// Event 3's list opens a second dialog with a single amount instead of the per-row
		// buttons; its amount starts at 2, the lowest allowed.
		AlertDialog list = openBuyDialog(3);
		ListView types = (ListView) list.findViewById(R.id.OptionList);
		types.performItemClick(null, 0, 0);
		AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
		TextView shown = (TextView) amount.findViewById(R.id.etAmount);
		assertEquals("2", shown.getText().toString());

		amount.findViewById(R.id.btnRestAmount).performClick();
		assertEquals(Host.string(R.string.buy_no_less_than) + 2 + Host.string(R.string.tickets), Host.lastToast());
		for (int i = 0; i < 4; i++) {
			amount.findViewById(R.id.btnAddAmount).performClick();
		}
		// Minus at 2 is refused; plus goes 2 to 3, 4 and 5, and the fourth click is refused at the
		// maximum of 5.
		assertEquals("5", shown.getText().toString());
		assertEquals(Host.string(R.string.buy_no_more_than) + 5 + Host.string(R.string.tickets), Host.lastToast());
		Host.press(amount, DialogInterface.BUTTON_POSITIVE);

		VPosWebView payment = Host.followTo(VPosWebView.class);
		assertEquals(2, payment.getIntent().getIntExtra("transactionID", 0));
		assertEquals(25, backend.server.find("ticketTypes", "eventTicketID", 5).getInt("available"));
	}

	@Test
	public void aUserOfType6BuysWithoutThePaymentPage() throws Exception {
		// With userTypeID 6 the purchase ends without VPosWebView: the success toast shows and the
		// app returns to MainActivity.
		backend.server.userByEmail(Flows.JUAN).put("userTypeID", 6);
		AlertDialog list = openBuyDialog(3);
		((ListView) list.findViewById(R.id.OptionList)).performItemClick(null, 0, 0);
		Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Host.waitForToast("Compra realizada con éxito");
		Host.followTo(MainActivity.class);
	}

	@Test
	public void anUnpaidPaymentShowsThePurchaseNotMadeAndGivesTheStockBack() throws Exception {
		VPosWebView payment = buyAndOpenThePayment();
		// Two General tickets are held while the page is open: 120 − 2 = 118.
		assertEquals(118, backend.server.find("ticketTypes", "eventTicketID", 1).getInt("available"));
		pageReturnsTo(payment, SHOP_RESULT);

		TransactionResultActivity result = Host.followTo(TransactionResultActivity.class);
		// The transaction was never marked paid, so the result screen reports no purchase for 2 ×
		// 150000 = Gs. 300000 and the stock goes back from 118 to 120.
		Host.waitUntil("the result", () -> "COMPRA NO REALIZADA".equals(Host.text(result, R.id.txtTitle1)));
		assertEquals("Gs. 300000", Host.text(result, R.id.txtAmountValue));
		assertEquals(120, backend.server.find("ticketTypes", "eventTicketID", 1).getInt("available"));
		Host.click(result, R.id.btn_AceptarFinTransaccion);
		Host.followTo(MainActivity.class);
	}

	@Test
	public void leavingThePaymentStopsItsChecks() throws Exception {
		AlertDialog dialog = openBuyDialog(1);
		tap(dialog, 0, R.id.btnAddAmountItem, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitUntil("the payment screen", () -> Host.peekStarted() != null);
		// The activity is built by hand through an ActivityController from the started intent, so
		// the test can pause, stop and destroy it right after the result URL.
		ActivityController<VPosWebView> payment = Robolectric.buildActivity(VPosWebView.class, Host.nextStarted()).setup();
		pageReturnsTo(payment.get(), SHOP_RESULT);
		payment.pause().stop().destroy();
		// The checks run every three seconds.
		Thread.sleep(4000);
		backend.settle();
		// After more than one check interval the stock is still 118 and nothing has started: the
		// destroyed screen neither gave the tickets back nor opened a result screen.
		assertEquals(118, backend.server.find("ticketTypes", "eventTicketID", 1).getInt("available"));
		assertNull(Host.peekStarted());
	}

	@Test
	public void theCancelPageEndsInTheCancelScreen() throws Exception {
		VPosWebView payment = buyAndOpenThePayment();
		pageReturnsTo(payment, SHOP_CANCEL);

		TransactionCancelActivity cancel = Host.followTo(TransactionCancelActivity.class);
		// Cancelling returns the stock at once: 118 is back to 120 by the time the cancel screen
		// is up.
		assertEquals(120, backend.server.find("ticketTypes", "eventTicketID", 1).getInt("available"));
		Host.click(cancel, R.id.btn_AcceptCancelTransaction);
		Host.followTo(MainActivity.class);
	}

	@Test
	public void aPaidTransactionShowsTheReceiptAndLeadsToTheEventsTickets() throws Exception {
		VPosWebView payment = buyAndOpenThePayment();
		// Only a test marks a payment as made; the stand-in payment service never does.
		backend.server.find("transactions", "transactionID", 2).put("paid", true);
		pageReturnsTo(payment, SHOP_RESULT);

		TransactionResultActivity result = Host.followTo(TransactionResultActivity.class);
		// The receipt part shows only for a paid transaction, and its authorization number is
		// expected to be six characters long.
		Host.waitUntil("the receipt", () -> result.findViewById(R.id.txtTitle2).getVisibility() == View.VISIBLE);
		assertEquals("Aprobada", Host.text(result, R.id.txtResultValue));
		assertEquals(6, Host.text(result, R.id.txtAuthNumberValue).length());
		Host.click(result, R.id.btn_AceptarFinTransaccion);
		// Accepting a paid result leads to that event's tickets instead of home, and the two
		// bought tickets are among the server's 7.
		DetailEventTicketsFragment tickets = Host.followTo(DetailEventTicketsFragment.class);
		assertEquals("Festival de Jazz", Host.text(tickets, R.id.txtTitleDetailEvent));
		assertEquals(7, backend.server.state.getJSONArray("tickets").length());
	}
}
