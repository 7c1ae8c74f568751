/*
 * Robolectric tests of the account screens. Each test launches a screen with Host, types into and
 * clicks its views by id, follows the app to the next activity with followTo, and asserts on the
 * texts and toasts it shows and on the users, sessions, recovery codes and transactions held by
 * backend.server.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * A JUnit rule on an instance field, so each test gets a new Backend.
	 */
	@Rule
	public Backend backend = new Backend();

	/**
	 * Casts the background to ColorDrawable, so a view with any other kind of background makes the
	 * test fail with ClassCastException. The tests compare the colour with
	 * BootstrapEditText.DANGER_COLOR to see that a field was marked as wrong.
	 */
	static int background(android.app.Activity activity, int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void createAccountChecksTheFormShowsTheTermsAndRegisters() throws Exception {
		Login login = Host.launch(Login.class);
		Host.click(login, R.id.btn_Invitation);
		Invitation form = Host.followTo(Invitation.class);

		// With the form empty, registering stops at the first check: the empty-user toast, with
		// the first-name field marked.
		Host.click(form, R.id.btnRegister);
		assertEquals(Host.string(R.string.MsgEmptyUser), Host.lastToast());
		assertEquals(BootstrapEditText.DANGER_COLOR, background(form, R.id.txtFirstName));
		Host.type(form, R.id.txtFirstName, "José Luis");
		Host.type(form, R.id.txtLastName, "Benítez");
		// Both names are now filled, so this address is expected to be the next check to fail.
		Host.type(form, R.id.txtEmail, "jose@ticketin");
		Host.click(form, R.id.btnRegister);
		assertEquals(Host.string(R.string.MsgInvalidEmail), Host.lastToast());

		Host.click(form, R.id.txt_terms);
		TermsActivity terms = Host.followTo(TermsActivity.class);
		// Retried with waitUntil until the terms text starts with its heading, rather than read
		// once.
		Host.waitUntil("the terms", () -> Host.text(terms, R.id.txtTerms).startsWith("Términos y condiciones"));

		Host.type(form, R.id.txtEmail, "jose@ticketin.example");
		Host.type(form, R.id.txtPassword, "clave789");
		Host.type(form, R.id.txtRepeatPass, "clave789");
		Host.click(form, R.id.rdbFemenino);
		Host.click(form, R.id.btnRegister);
		// With every other field valid, the unchecked terms box is the last check before the
		// request is sent.
		assertEquals(Host.string(R.string.MsgReadTerms), Host.lastToast());
		((CheckBox) form.findViewById(R.id.chk_terms)).setChecked(true);
		Host.click(form, R.id.btnRegister);

		Host.followTo(Login.class);
		assertEquals(Host.string(R.string.MsgNewAccount), Host.lastToast());
		JSONObject user = backend.server.userByEmail("jose@ticketin.example");
		assertEquals("José Luis", user.getString("firstName"));
		assertEquals("clave789", user.getString("password"));
		// The server stores gender 0 after rdbFemenino was clicked.
		assertEquals(0, user.getInt("gender"));
	}

	@Test
	public void logInChecksTheFieldsOpensTheUsersHomeAndRemembersThem() throws Exception {
		Login login = Host.launch(Login.class);
		Host.click(login, R.id.btn_Ingresar);
		assertEquals(Host.string(R.string.MsgEmptyUser), Host.lastToast());
		Host.type(login, R.id.txtLoginName, Flows.JUAN);
		Host.type(login, R.id.txtLoginPassword, "otra123");
		Host.click(login, R.id.btn_Ingresar);
		// waitForToast rather than lastToast, since the refusal is checked by waiting for it to
		// appear.
		Host.waitForToast(Host.string(R.string.MsgInvalidUserOrPass));

		Host.type(login, R.id.txtLoginPassword, Flows.JUAN_PASSWORD);
		((CheckBox) login.findViewById(R.id.cbRememberMe)).setChecked(true);
		Host.click(login, R.id.btn_Ingresar);
		MainActivity home = Host.followTo(MainActivity.class);

		assertNotNull(home.findViewById(R.id.drawer_layout_logged));
		assertEquals("Juan Pérez", Host.text(home, R.id.txtMenuUserName));
		assertEquals(Flows.JUAN, Host.text(home, R.id.txtMenuEmail));
		// A new Login shows the stored name and password and the ticked box, because Remember me
		// was checked at login.
		Login again = Host.launch(Login.class);
		assertEquals(Flows.JUAN, Host.text(again, R.id.txtLoginName));
		assertEquals(Flows.JUAN_PASSWORD, Host.text(again, R.id.txtLoginPassword));
		assertTrue(((CheckBox) again.findViewById(R.id.cbRememberMe)).isChecked());
	}

	@Test
	public void loginWithStoredCredentialsRevalidatesTheExpiredSession() throws Exception {
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		String expired = UserInfo.getInstance(Host.app()).getSessionID();
		// Clearing the server's sessions makes the stored session ID unknown to it; launching
		// Login must then reach home again without typing anything.
		backend.server.sessions.clear();

		Host.launch(Login.class);
		Host.followTo(MainActivity.class);

		String renewed = UserInfo.getInstance(Host.app()).getSessionID();
		assertFalse(renewed.equals(expired));
		// The session must have a new ID, and the server must hold it with the value 1.
		assertEquals(Integer.valueOf(1), backend.server.sessions.get(renewed));
	}

	@Test
	public void recoverThePasswordWithTheMailedCode() throws Exception {
		RecoverPassword recover = Host.launch(RecoverPassword.class);
		Host.type(recover, R.id.txtEmail_recoverPass, Flows.JUAN);
		Host.click(recover, R.id.btn_Validar_recoverPass);
		NewPassword newPassword = Host.followTo(NewPassword.class);
		assertEquals(Host.string(R.string.MsgRecoveryPass), Host.lastToast());

		// The code is read from the server's recovery codes, in place of the one the user would
		// get by mail.
		Host.type(newPassword, R.id.txtValidationCode, backend.server.recoveryCodes.get(Flows.JUAN));
		Host.type(newPassword, R.id.txtNewPassword, "nueva123");
		Host.type(newPassword, R.id.txtConfirmNewPassword, "nueva123");
		Host.click(newPassword, R.id.btn_NewPassword);
		Host.waitForToast(Host.string(R.string.pass_created));
		assertTrue(newPassword.isFinishing());

		Login login = Host.launch(Login.class);
		Host.type(login, R.id.txtLoginName, Flows.JUAN);
		Host.type(login, R.id.txtLoginPassword, Flows.JUAN_PASSWORD);
		Host.click(login, R.id.btn_Ingresar);
		// The old password must now be refused, and logging in with the new one must succeed.
		Host.waitForToast(Host.string(R.string.MsgInvalidUserOrPass));
		Flows.logIn(Flows.JUAN, "nueva123");
	}

	@Test
	public void recoverThePasswordWithACodeAlreadyReceived() throws Exception {
		RecoverPassword first = Host.launch(RecoverPassword.class);
		Host.type(first, R.id.txtEmail_recoverPass, Flows.JUAN);
		Host.click(first, R.id.btn_Validar_recoverPass);
		Host.followTo(NewPassword.class);
		// Kept from the first request, so the second screen uses a code already received instead
		// of asking for another.
		String code = backend.server.recoveryCodes.get(Flows.JUAN);

		RecoverPassword recover = Host.launch(RecoverPassword.class);
		Host.type(recover, R.id.txtEmail_recoverPass, Flows.JUAN);
		// Choosing to enter a code turns the button's label into the save text.
		Host.click(recover, R.id.radio_with_code);
		assertEquals(Host.string(R.string.txt_guardar), Host.text(recover, R.id.txtValidar_recoverPass));
		// A code the server did not issue is refused with this message.
		Host.type(recover, R.id.txtValidationCode, "000000");
		Host.type(recover, R.id.txtNewPassword, "nueva456");
		Host.type(recover, R.id.txtConfirmNewPassword, "nueva456");
		Host.click(recover, R.id.btn_Validar_recoverPass);
		Host.waitForToast("El código de validación no es válido");

		Host.type(recover, R.id.txtValidationCode, code);
		Host.click(recover, R.id.btn_Validar_recoverPass);
		Host.waitForToast(Host.string(R.string.pass_created));
		assertEquals("nueva456", backend.server.userByEmail(Flows.JUAN).getString("password"));
	}

	@Test
	public void editPersonalDataMarksTheWrongFieldAndSavesOnTheServer() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		Host.click(home, R.id.LinearLayoutCuenta);
		DatosPersonales data = Host.followTo(DatosPersonales.class);
		assertEquals("0981123456", Host.text(data, R.id.txtPhone));

		// A digit in the last name fails the name check and marks that field.
		Host.type(data, R.id.txtLastName, "Pérez 2");
		Host.click(data, R.id.btnModificar);
		assertEquals(Host.string(R.string.MsgInvalidUserLastName), Host.lastToast());
		assertEquals(BootstrapEditText.DANGER_COLOR, background(data, R.id.txtLastName));

		Host.type(data, R.id.txtFirstName, "Juan Carlos");
		Host.type(data, R.id.txtLastName, "Pérez");
		Host.click(data, R.id.btnModificar);
		MainActivity updated = Host.followTo(MainActivity.class);

		assertEquals(Host.string(R.string.MsgUpdateAccount), Host.lastToast());
		// The drawer header shows first and last name joined by a space, read back after the
		// update.
		assertEquals("Juan Carlos Pérez", Host.text(updated, R.id.txtMenuUserName));
		assertEquals("Juan Carlos", backend.server.userByEmail(Flows.JUAN).getString("firstName"));
	}

	@Test
	public void logOutFromTheDrawerEndsTheSession() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		Host.click(home, R.id.rlCerrarSesion);
		MainActivity loggedOut = Host.followTo(MainActivity.class);

		// After logout the home screen uses its logged-out drawer layout with txtIdentificate, and
		// the server holds no session.
		assertNotNull(loggedOut.findViewById(R.id.drawer_layout));
		assertNotNull(loggedOut.findViewById(R.id.txtIdentificate));
		assertTrue(backend.server.sessions.isEmpty());
	}

	@Test
	public void aPaymentLeftOpenIsShownAtTheNextLogin() throws Exception {
		Login login = Host.launch(Login.class);
		Host.type(login, R.id.txtLoginName, Flows.ANA);
		Host.type(login, R.id.txtLoginPassword, Flows.ANA_PASSWORD);
		Host.click(login, R.id.btn_Ingresar);
		// Ana's account has a payment left open on the server, so her login leads to the result
		// screen instead of home.
		TransactionResultActivity result = Host.followTo(TransactionResultActivity.class);

		Host.waitUntil("the result", () -> "COMPRA NO REALIZADA".equals(Host.text(result, R.id.txtTitle1)));
		assertEquals("1", Host.text(result, R.id.txtOrderNumberValue));
		// The amount is shown with the Gs. prefix and no thousands separator.
		assertEquals("Gs. 40000", Host.text(result, R.id.txtAmountValue));
		// The ticket type of the unfinished payment still reports 200 available.
		assertEquals(200, backend.server.find("ticketTypes", "eventTicketID", 6).getInt("available"));
		Host.click(result, R.id.btn_AceptarFinTransaccion);
		Host.followTo(MainActivity.class);
		// Polled, since the displayed flag of transaction 1 is expected to change only after the
		// result is accepted.
		Host.waitUntil("the result to be marked seen", () -> backend.server.find("transactions", "transactionID", 1).getBoolean("displayed"));
	}
}
