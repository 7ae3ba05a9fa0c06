package com.drasarex.tana.ui;

import static com.drasarex.tana.aggregator.PhoneStore.texts;
import static com.drasarex.tana.aggregator.PhoneStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarex.tanatrial.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TanaServer;

/** Sign-up and log-in jobs, from the launcher through the app's own intents, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The Robolectric application; its shadow queues every activity started, and started() takes
	 * them off that queue in order.
	 */
	private Application app;

	@Before
	public void setUp() {
		// The server is started and Store reset before every test, because tests assert exact
		// Store contents such as an empty outbox or one mail.
		TanaServer.start();
		Store.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void landingOffersLoginAndRegisterOrGoesHome() {
		// With no saved registration, button1 leads to the login screen and button2 to phone
		// verification.
		Activity landing = launcher();
		landing.findViewById(R.id.button1).performClick();
		assertEquals("login", started(GeneralFragmentActivity.class).getStringExtra("fragtype"));
		landing.findViewById(R.id.button2).performClick();
		assertEquals("verify", started(GeneralFragmentActivity.class).getStringExtra("fragtype"));

		// commit writes synchronously, so the launcher built on the next line already reads the
		// user as registered and goes straight to TanaHome.
		prefs().edit().putString("registrationstatus", "yes").putString("username", "jane").putString("password", "pw12").commit();
		launcher();
		started(TanaHome.class);
	}

	/** The landing and sign-in screens of a registered user send him home and close, so their onResume does not send him a second time. */
	@Test
	public void registeredUserIsSentHomeByScreensThatClose() {
		prefs().edit().putString("registrationstatus", "yes").putString("username", "jane").putString("password", "pw12").commit();
		// The screen must both queue TanaHome and finish itself.
		assertTrue(launcher().isFinishing());
		started(TanaHome.class);
		for (String screen : new String[] { "login", "verify", "register" }) {
			// The fragtype is passed as the assertion message, so a failure names the screen that
			// stayed open.
			assertTrue(screen, start(new Intent(app, GeneralFragmentActivity.class).putExtra("fragtype", screen)).isFinishing());
			started(TanaHome.class);
		}
	}

	@Test
	public void leavingLoginOrForgotBeforeTheAnswerCrashesNothing() {
		Store.addAccount("janew", "secret1", "jane@example.com", "+254712345678", "Jane Wanjiru", "Kenya");
		Activity login = openLogin();
		type(login, R.id.editText2, "janew");
		type(login, R.id.editText4, "secret1");
		tapAndLeave(login, R.id.button2);

		openLogin().findViewById(R.id.textView1).performClick();
		// The forgot-password link queues one more GeneralFragmentActivity intent, which is built
		// here.
		Activity forgot = start(started(GeneralFragmentActivity.class));
		type(forgot, R.id.editText2, "jane@example.com");
		tapAndLeave(forgot, R.id.button2);
	}

	@Test
	public void leavingRegisterOrVerifyBeforeTheAnswerCrashesNothing() {
		Activity reg = filledRegister();
		tapAndLeave(reg, R.id.button1);

		Activity verify = openVerify("0722334455");
		// filledRegister already went through verifyPhone, which put the first text at outbox
		// index 0, so this second code request reads index 1.
		typeTheTextedCode(verify, 1);
		tapAndLeave(verify, R.id.buttonverify);
	}

	@Test
	public void verifyTextsACodeAndOpensRegisterWithThePhone() {
		// The local number 0712345678 with Kenya selected comes back as +254712345678, together
		// with the country and its calling code.
		Intent register = verifyPhone("0712345678");
		assertEquals("register", register.getStringExtra("fragtype"));
		assertEquals("+254712345678", register.getStringExtra("phone"));
		assertEquals("Kenya", register.getStringExtra("country"));
		assertEquals("254", register.getStringExtra("countrycode"));
	}

	@Test
	public void verifyRejectsABadPhoneNumber() {
		// A five-digit number fails the local check, so a dialog is shown and no text reaches the
		// outbox.
		Activity verify = openVerify("07123");
		verify.findViewById(R.id.buttonsendcode).performClick();
		assertTrue(dialogText().contains("Invalid Mobile Number Entered"));
		assertTrue(Store.outbox().isEmpty());
	}

	@Test
	public void registerStoresTheAccountAndTheLoginThenGoesHome() {
		Activity reg = filledRegister();
		reg.findViewById(R.id.button1).performClick();
		// The register answer arrives on another thread; peek leaves the intent queued, so
		// started() can still take and check it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		started(TanaHome.class);

		Store.Account a = Store.account("janew");
		assertEquals("+254712345678", a.phone);
		assertEquals("jane@example.com", a.email);
		assertEquals("secret1", a.password);
		SharedPreferences p = prefs();
		assertEquals("janew", p.getString("username", ""));
		assertEquals("secret1", p.getString("password", ""));
		assertEquals("yes", p.getString("registrationstatus", ""));
		// DefaultCountry keeps the calling code, not the country name.
		assertEquals("254", p.getString("DefaultCountry", ""));
	}

	@Test
	public void registerRefusesAnEmptyName() {
		// Everything but the name field, editText3, is filled in.
		Activity reg = start(verifyPhone("0712345678"));
		type(reg, R.id.editText5, "jane@example.com");
		type(reg, R.id.editText2, "janew");
		type(reg, R.id.editText4, "secret1");
		type(reg, R.id.editcity, "Nairobi");
		reg.findViewById(R.id.button1).performClick();
		// The toast is only shown once posted main-looper work has run.
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Incorrect Name entered"));
		assertNull(Store.account("janew"));
	}

	@Test
	public void termsLinkOpensThePageInTheWebViewer() throws Exception {
		Activity reg = start(verifyPhone("0712345678"));
		reg.findViewById(R.id.textView1).performClick();
		Activity page = start(started(GeneralFragmentActivity.class));
		String url = shadowOf((WebView) page.findViewById(R.id.httpview)).getLastLoadedUrl();
		// The page address is the tana_terms string followed by "user=" with an empty user.
		assertEquals(app.getString(R.string.tana_terms) + "user=", url);
		// The loaded address is fetched over the network, and its body must be the terms page.
		assertTrue(get(url).contains("Tana terms of service"));
	}

	@Test
	public void loginSavesTheDetailsAndGoesHome() {
		Store.addAccount("janew", "secret1", "jane@example.com", "+254712345678", "Jane Wanjiru", "Kenya");
		Activity login = openLogin();
		type(login, R.id.editText2, "janew");
		type(login, R.id.editText4, "secret1");
		login.findViewById(R.id.button2).performClick();
		// Login also answers on another thread, so the test waits for the TanaHome intent before
		// checking it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		started(TanaHome.class);
		assertEquals("janew", prefs().getString("username", ""));
		assertEquals("yes", prefs().getString("registrationstatus", ""));
	}

	@Test
	public void loginWithAWrongPasswordShowsTheServersResult() {
		Store.addAccount("janew", "secret1", "jane@example.com", "+254712345678", "Jane Wanjiru", "Kenya");
		Activity login = openLogin();
		type(login, R.id.editText2, "janew");
		type(login, R.id.editText4, "secret2");
		login.findViewById(R.id.button2).performClick();
		waitFor(() -> dialogText().contains("Wrong username or password"));
		// The default "no" makes the assertion pass both when the key is absent and when it was
		// stored as "no".
		assertEquals("no", prefs().getString("registrationstatus", "no"));
	}

	@Test
	public void forgotPasswordMailsTheDetailsOfAKnownEmail() {
		Store.addAccount("janew", "secret1", "jane@example.com", "+254712345678", "Jane Wanjiru", "Kenya");
		openLogin().findViewById(R.id.textView1).performClick();
		Activity forgot = start(started(GeneralFragmentActivity.class));
		// An unknown address first gives the server's dialog; then the known one gives the toast
		// and exactly one mail.
		type(forgot, R.id.editText2, "nobody@example.com");
		forgot.findViewById(R.id.button2).performClick();
		waitFor(() -> dialogText().contains("No Tana account uses"));
		type(forgot, R.id.editText2, "jane@example.com");
		forgot.findViewById(R.id.button2).performClick();
		waitFor(() -> "Your Login details have been sent to your email".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Store.mails().size());
		assertTrue(Store.mails().get(0).text.contains("secret1"));
	}

	@Test
	public void termsPageHasABackButton() {
		Intent t = new Intent(app, GeneralFragmentActivity.class).putExtra("fragtype", "terms");
		// The page address travels as the intent's data, and the WebView must load exactly that.
		t.setData(Uri.parse(app.getString(R.string.tana_terms) + "user="));
		Activity terms = start(t);
		assertEquals(t.getDataString(), shadowOf((WebView) terms.findViewById(R.id.httpview)).getLastLoadedUrl());
		terms.findViewById(R.id.button1).performClick();
		assertTrue(terms.isFinishing());
	}

	@Test
	public void settingsStoreTheDefaultCountry() {
		Activity settings = Robolectric.buildActivity(TanaGlobalSettings.class, new Intent(app, TanaGlobalSettings.class)).setup().get();
		ListView list = ((PreferenceActivity) settings).getListView();
		// The first preference row opens the country list dialog.
		list.performItemClick(list, 0, 0);
		idle();
		ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The dialog is clicked at Kenya's index in R.array.country, so its rows must follow the
		// array's order.
		int kenya = Arrays.asList(app.getResources().getStringArray(R.array.country)).indexOf("Kenya");
		countries.performItemClick(countries, kenya, kenya);
		idle();
		assertEquals("254", prefs().getString("DefaultCountry", ""));
	}

	// ---- the app's paths

	private Activity launcher() {
		// The intent comes from the package manager's launch entry, while the class built is
		// Tanalanding itself.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Tanalanding.class, launch).setup().get();
	}

	private Activity openLogin() {
		launcher().findViewById(R.id.button1).performClick();
		return start(started(GeneralFragmentActivity.class));
	}

	private Activity openVerify(String phone) {
		launcher().findViewById(R.id.button2).performClick();
		Activity verify = start(started(GeneralFragmentActivity.class));
		Spinner country = verify.findViewById(R.id.spinner1);
		// Selects position 1 plus Kenya's index in R.array.country; the verify tests then expect
		// the +254 calling code.
		country.setSelection(1 + Arrays.asList(app.getResources().getStringArray(R.array.country)).indexOf("Kenya"));
		type(verify, R.id.editText4, phone);
		return verify;
	}

	/** Verifies the phone with the code the server texted to it; returns the intent that opens registration. */
	private Intent verifyPhone(String phone) {
		Activity verify = openVerify(phone);
		typeTheTextedCode(verify, 0);
		// verifyPhone only works for a number that becomes +254712345678 and for the first text of
		// the test.
		assertEquals("+254712345678", Store.outbox().get(0).to);
		verify.findViewById(R.id.buttonverify).performClick();
		// The verify answer starts registration from another thread, so the test waits for the
		// queued intent.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return started(GeneralFragmentActivity.class);
	}

	/** Asks for a code to be texted and types the one that came in the given text of the outbox. */
	private void typeTheTextedCode(Activity verify, int sms) {
		verify.findViewById(R.id.buttonsendcode).performClick();
		// Sending the code first asks for confirmation; the dialog's "Yes" button is found by its
		// text.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
		// The code entry area is shown once the server has answered the send request.
		waitFor(() -> verify.findViewById(R.id.Verifycode).getVisibility() == View.VISIBLE);
		// Every non-digit is stripped from the text, so a body like "Code: 4821." types as 4821.
		type(verify, R.id.editTextcode, Store.outbox().get(sms).text.replaceAll("[^0-9]", ""));
	}

	/** The register screen of a verified phone, filled in for Jane. */
	private Activity filledRegister() {
		Activity reg = start(verifyPhone("0712345678"));
		type(reg, R.id.editText3, "Jane Wanjiru");
		type(reg, R.id.editText5, "jane@example.com");
		type(reg, R.id.editText2, "janew");
		type(reg, R.id.editText4, "secret1");
		type(reg, R.id.editcity, "Nairobi");
		return reg;
	}

	// ---- helpers

	private ActivityController<GeneralFragmentActivity> shown;

	private Activity start(Intent intent) {
		// Only the last screen started is kept in shown, and tapAndLeave destroys that one.
		shown = Robolectric.buildActivity(GeneralFragmentActivity.class, intent).setup();
		idle();
		return shown.get();
	}

	/** Taps the button of the screen last started; while the server holds the request it sends, the user leaves the screen. */
	private void tapAndLeave(Activity screen, int button) {
		// While this monitor is held, the server thread that handles the request cannot answer it.
		synchronized (Store.class) {
			screen.findViewById(button).performClick();
			// A thread named TanaServer in the BLOCKED state is the sign that the request reached
			// the server and is waiting.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "TanaServer".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
			// The screen goes through pause, stop and destroy before the answer comes back.
			shown.pause().stop().destroy();
		}
		// Once the monitor is released, the late answer must still close the progress dialog
		// without a crash.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private Intent started(Class<?> activity) {
		// getNextStartedActivity removes the intent, so successive calls check the started
		// activities in order.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", i);
		assertEquals(activity.getName(), i.getComponent().getClassName());
		return i;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void idle() {
		// Runs every task already posted to the main looper, such as toasts and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty string means no dialog has been shown, so contains() just returns false and
		// waitFor keeps polling.
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that clicks the first TextView whose text equals the given one; true ends
	 * the search.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			v.performClick();
			return true;
		}
		// Stops at the first child subtree that clicked something, so only one view is ever
		// clicked.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole response body and decodes it as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
