/*
 * Covers the start and home screens: the offline validation screen, the promotion form with its
 * code and QR image, the logged-out buttons, the drawer's entries and exit prompt, the coming-soon
 * screen, and a screen's error toast. Two helpers read the latest alert's message and set a date
 * field through its DatePickerDialog. Several tests edit the server's state or clear its sessions
 * to steer the app into a refusal or an error.
 */
package assist.ticketin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.beardedhen.androidbootstrap.BootstrapEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public Backend backend = new Backend();

	/**
	 * Reads only the most recent alert dialog, so it must be called right after the dialog under
	 * test has shown.
	 */
	static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The tap on the field must open a DatePickerDialog, or the cast fails. month is zero-based as
	 * in Calendar, so 6 means July, which is why the test reads back 09/07/1985.
	 */
	static void pickDate(Dialog dialog, int id, int year, int month, int day) {
		dialog.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		Host.press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void offlineStartShowsValidationWhichAsksBeforeExiting() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the app finds no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.launch(Splash.class);
		// Advancing the main looper's clock by one second lets the splash's delayed step run, so
		// it can start the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Validation validation = Host.followTo(Validation.class);

		Host.click(validation, R.id.imgReload);
		assertEquals(Host.string(R.string.MsgWithOutConnection), Host.lastToast());
		validation.onBackPressed();
		assertEquals(Host.string(R.string.ask_exit_app), alertMessage());
	}

	@Test
	public void promoAsksForTheUsersDataThenShowsTheCodeAndItsQr() throws Exception {
		MainActivity home = Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		Host.waitUntil("the data button", () -> home.findViewById(R.id.btnEnterData).getVisibility() == View.VISIBLE);

		Host.click(home, R.id.btnEnterData);
		Dialog form = ShadowDialog.getLatestDialog();
		((BootstrapEditText) form.findViewById(R.id.txtPhone)).setText("0981999888");
		((BootstrapEditText) form.findViewById(R.id.txtDoc)).setText("4123456");
		Calendar tooYoung = Calendar.getInstance();
		tooYoung.add(Calendar.YEAR, -5);
		// A birth date five years back is refused, and the field's background turns to the danger
		// colour; an accepted date is picked afterwards.
		pickDate(form, R.id.dateBorn, tooYoung.get(Calendar.YEAR), 0, 1);
		assertEquals(BootstrapEditText.DANGER_COLOR, ((android.graphics.drawable.ColorDrawable) form.findViewById(R.id.dateBorn).getBackground()).getColor());
		pickDate(form, R.id.dateBorn, 1985, 6, 9);
		assertEquals("09/07/1985", ((BootstrapEditText) form.findViewById(R.id.dateBorn)).getText().toString());
		form.findViewById(R.id.btnSaveUserData).performClick();

		Host.waitForToast(Host.string(R.string.MsgUpdDataUser));
		Host.waitUntil("the code", () -> Host.text(home, R.id.tvCodeMonum).startsWith("2X1-"));
		// The code shown must be the one the server gave the user after the data was saved.
		assertEquals(backend.server.userByEmail(Flows.JUAN).getString("promoCode"), Host.text(home, R.id.tvCodeMonum));
		assertTrue(((ImageView) home.findViewById(R.id.imgMonuQR)).getDrawable() instanceof BitmapDrawable);
		assertEquals("09/07/1985", backend.server.userByEmail(Flows.JUAN).getString("birthday"));

		backend.server.userByEmail(Flows.JUAN).put("promoCode", "2X1-NUEVO");
		// The session has expired meanwhile: the code is asked again with the new one.
		backend.server.sessions.clear();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.sf_promo);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		Host.waitUntil("the code asked again", () -> "2X1-NUEVO".equals(Host.text(home, R.id.tvCodeMonum)));
	}

	@Test
	public void leavingHomeBeforeTheCodeIsRefusedIsQuiet() throws Exception {
		// Clearing the sessions after login makes the home screen's code request be refused. The
		// test passes if opening and destroying the screen before the reply raises nothing when
		// the refusal arrives.
		Flows.logIn(Flows.JUAN, Flows.JUAN_PASSWORD);
		backend.server.sessions.clear();
		backend.openAndLeaveBeforeItAnswers(MainActivity.class);
	}

	@Test
	public void loggedOutHomeButtonsOpenLoginAndRegistration() throws Exception {
		MainActivity home = Host.launch(MainActivity.class);
		Host.click(home, R.id.btn_Ingresar_promo);
		Host.followTo(Login.class);
		Host.click(home, R.id.btn_Invitation_promo);
		Host.followTo(Invitation.class);
	}

	@Test
	public void drawerOpensHelpAboutAndEventsAndExitAsksFirst() throws Exception {
		MainActivity home = Host.launch(MainActivity.class);
		Host.click(home, R.id.rlAyuda);
		Help help = Host.followTo(Help.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
		// The help pager holds two pages; moving to the second checks that the indicator is still
		// there.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertNotNull(help.findViewById(R.id.indicator));

		Host.click(home, R.id.rlAcercaDe);
		AboutAsFragment about = Host.followTo(AboutAsFragment.class);
		Host.waitUntil("the about text", () -> Host.text(about, R.id.txtAboutAs).startsWith("TicketIn 1.0"));

		// The flag is cleared first, so the assertion proves that the events entry sets it.
		Host.app().setMainFragment(false);
		Host.click(home, R.id.rlListEvent);
		assertTrue(Host.app().isMainFragment());
		Host.click(home, R.id.rlSalir);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Host.string(R.string.ask_exit_app), alertMessage());
		// Confirming the exit prompt finishes the home activity.
		Host.press(exit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void comingSoonButtonClosesTheApp() throws Exception {
		CommingSoon soon = Host.launch(CommingSoon.class);
		Host.click(soon, R.id.btn_AceptarCommingSoon);
		assertTrue(soon.isFinishing());
		// The button also sets the application's closing flag.
		assertTrue(Host.app().isClosing());
	}

	@Test
	public void aScreenErrorShowsItsMessageWhenTheServerFails() throws Exception {
		// Removing the terms from the server's state makes the terms request fail, which the
		// screen reports with this error toast.
		backend.server.state.remove("terms");
		Host.launch(TermsActivity.class);
		Host.waitForToast(Host.string(R.string.ErrorAboutAs));
	}
}
