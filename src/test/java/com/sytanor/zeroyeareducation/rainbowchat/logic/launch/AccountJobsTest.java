/*
 * Drives the registration, forgot-password, login, update-offer and logout screens under
 * Robolectric against a local server that is started fresh for each test. Each test builds an
 * activity, types into its fields by view id and clicks its buttons. Field errors are read back
 * synchronously, while dialogs, started intents and server state arrive later and are polled with
 * waitFor. Singletons are reset before the server starts. Teardown releases the IM client, stops
 * whichever server instance is current and clears the two update properties that one test sets.
 * loginAs fills and submits the login form and returns the activity, so callers can inspect what
 * it started.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.CommonWebActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.MoreActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.ForgetPassWordActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.RegisterActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.register.RegisterSuccessActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.dialogTexts;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, forgot password, login to the portal, the update offer and logout, on the local server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Reassigned by tests that stop and restart the server, so tearDown always stops the latest
	 * instance.
	 */
	private LocalServer server;
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		// Reset before startServer so that a client session or cached state from an earlier test
		// cannot carry over into this one.
		ChatTestSupport.resetSingletons();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		server = ChatTestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Disconnects the IM client that the login tests connect, before its server goes away.
		ClientCoreSDK.getInstance().release();
		server.stop();
		// Only the update test sets these; clearing them keeps a server started by a later test
		// from seeing them.
		System.clearProperty("update.version");
		System.clearProperty("update.url");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when the field has no error, so comparing it with an expected string then fails
	 * the assertion.
	 */
	private static CharSequence error(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getError();
	}

	@Test
	public void registerChecksTheFormCreatesTheAccountAndReturnsToLogin() throws Exception {
		// The form is validated one field at a time. A submit with the first invalid field sets
		// only that field's error, so the test fixes one field per click and asserts the next
		// error: nickname, email, password, confirmation, then the licence box.
		RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		form.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(app.getString(R.string.register_form_valid_nick_name), error(form, R.id.resigter_form_nicknameEdit));
		type(form, R.id.resigter_form_nicknameEdit, "alice");
		// "alice@" fills the email field but is rejected as invalid, while the nickname now
		// passes.
		type(form, R.id.register_form_emailEdit, "alice@");
		form.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(app.getString(R.string.general_invild), error(form, R.id.register_form_emailEdit));
		type(form, R.id.register_form_emailEdit, "Alice@Example.com");
		form.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(app.getString(R.string.register_form_valid_psw), error(form, R.id.register_form_passwordEdit));
		type(form, R.id.register_form_passwordEdit, "secret1");
		type(form, R.id.register_form_conformPswEdit, "secret2");
		form.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(app.getString(R.string.register_form_valid_psw_not_same), error(form, R.id.register_form_conformPswEdit));
		type(form, R.id.register_form_conformPswEdit, "secret1");
		form.findViewById(R.id.register_form_submitBtn).performClick();
		assertEquals(app.getString(R.string.register_form_valid_agree_role), error(form, R.id.register_form_agreeLisenseCb));

		// The clause link opens a web screen instead of submitting; its URL must start with the
		// agreement path under HTTP_ROOT.
		form.findViewById(R.id.register_form_to_clause).performClick();
		Intent terms = shadowOf(form).getNextStartedActivity();
		assertEquals(CommonWebActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(IntentFactory.parseCommonWebActivityIntent(terms).startsWith(ServerConfig.HTTP_ROOT + "/clause/agreement"));

		((CheckBox) form.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
		form.findViewById(R.id.register_form_submitBtn).performClick();
		// One-element array because the lambda can capture only effectively final locals; the poll
		// stores the intent it finds there.
		final Intent[] success = new Intent[1];
		// Registration runs asynchronously, so the success-screen intent is polled for up to 5000
		// ms.
		waitFor(() -> (success[0] = shadowOf(form).getNextStartedActivity()) != null, 5000);
		// A direct HTTP login fetches the uid the server assigned, to compare it with what the
		// success screen shows.
		String uid = ChatTestSupport.login("alice@example.com", "secret1").get("user_uid").getAsString();
		RegisterSuccessActivity done = Robolectric.buildActivity(RegisterSuccessActivity.class, success[0]).setup().get();
		assertEquals(uid, ((TextView) done.findViewById(R.id.register_sucess_uid_text)).getText().toString());
		assertEquals("alice@example.com", ((TextView) done.findViewById(R.id.register_sucess_email_text)).getText().toString());
		done.findViewById(R.id.register_success_go_btn).performClick();
		// The go button hands uid and password back to the login form as a result; element 0 is
		// the uid and element 1 the password.
		ArrayList<String> back = IntentFactory.parseLoginFormIntent(shadowOf(done).getResultIntent());
		assertEquals(uid, back.get(0));
		assertEquals("secret1", back.get(1));

		// A second account with the already registered address makes the server answer with the
		// mail-exists dialog.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(again, R.id.resigter_form_nicknameEdit, "other");
		type(again, R.id.register_form_emailEdit, "alice@example.com");
		type(again, R.id.register_form_passwordEdit, "secret9");
		type(again, R.id.register_form_conformPswEdit, "secret9");
		((CheckBox) again.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
		again.findViewById(R.id.register_form_submitBtn).performClick();
		waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.register_form_error_mail_exist)), 5000);

		clickDialogButton(app.getString(R.string.general_ok));
		// With the server stopped, the same submit fails on the network and shows the generic
		// error message instead.
		server.stop();
		again.findViewById(R.id.register_form_submitBtn).performClick();
		waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.register_form_error_message)), 5000);
		// Restarted so that tearDown has a running instance to stop.
		server = ChatTestSupport.startServer();
	}

	@Test
	public void forgotPasswordReachesTheServerAndTheScreenCloses() throws Exception {
		ForgetPassWordActivity screen = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().get();
		assertTrue(ChatTestSupport.texts(screen.findViewById(R.id.forget_password_title_bar)).contains(app.getString(R.string.forget_password_title)));
		screen.findViewById(R.id.forget_password_next_btn).performClick();
		// Empty input gives the missing-address error; "nobody" without an @ then gives the
		// invalid-address error.
		assertEquals(app.getString(R.string.forget_password_mail_address), error(screen, R.id.forget_password_edit_text));
		type(screen, R.id.forget_password_edit_text, "nobody");
		screen.findViewById(R.id.forget_password_next_btn).performClick();
		assertEquals(app.getString(R.string.forget_password_mail_address_invalid), error(screen, R.id.forget_password_edit_text));
		type(screen, R.id.forget_password_edit_text, " bob@example.com ");
		screen.findViewById(R.id.forget_password_next_btn).performClick();
		waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.forget_password_send_request_message)), 5000);
		// The store keeps each address a reset mail was requested for; the list's toString shows
		// exactly one entry.
		assertEquals("[bob@example.com]", server.store.forgotPasswordMails.toString());
		clickDialogButton(app.getString(R.string.general_ok));
		// Confirming the sent-message dialog finishes the screen.
		assertTrue(screen.isFinishing());
	}

	/**
	 * Builds a fresh login screen on each call. remember sets the remember-password box, which
	 * decides whether the typed name is saved in the activity's preferences under "name". The
	 * login completes asynchronously, so callers poll for its outcome.
	 */
	private LoginActivity loginAs(String name, String psw, boolean remember) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_form_uidEdit, name);
		type(login, R.id.login_form_passwordEdit, psw);
		((CheckBox) login.findViewById(R.id.login_form_rememberPswCb)).setChecked(remember);
		login.findViewById(R.id.login_form_submigBtn).performClick();
		return login;
	}

	@Test
	public void loginReachesThePortalAfterTheIMLoginAndLogoutTellsTheServer() throws Exception {
		// Both users are registered and made mutual friends directly in the server store, so
		// Alice's roster includes Bob once she logs in.
		String alice = ChatTestSupport.register("alice@example.com", "secret1", "alice");
		String bob = ChatTestSupport.register("bob@example.com", "secret1", "bob");
		server.store.users.get(alice).friends.add(bob);
		server.store.users.get(bob).friends.add(alice);
		// Bob connects as a separate IM peer with his own token, to observe what the server
		// delivers to him while Alice logs in and out.
		ChatTestSupport.Peer bobClient = new ChatTestSupport.Peer(bob, ChatTestSupport.login(bob, "secret1").get("token").getAsString());
		try {
			// A wrong password shows the password error dialog and starts no activity.
			LoginActivity wrong = loginAs("alice@example.com", "nope", true);
			waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.login_form_error_psw_message)), 5000);
			assertNull(shadowOf(wrong).getNextStartedActivity());

			// The capital A shows that login accepts the address in another case; because remember
			// is true, the name is saved exactly as typed.
			LoginActivity login = loginAs("Alice@example.com", "secret1", true);
			final Intent[] portal = new Intent[1];
			// Longer wait, because the portal starts only after the HTTP login and the IM login
			// both finish.
			waitFor(() -> (portal[0] = shadowOf(login).getNextStartedActivity()) != null, 8000);
			assertEquals(PortalActivity.class.getName(), portal[0].getComponent().getClassName());
			assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
			assertEquals("Alice@example.com", login.getPreferences(0).getString("name", null));
			waitFor(() -> app.getIMClientManager().getRosterProvider().isUserInRoster(bob), 5000);
			// Bob's peer collects one item under data(1) after Alice connects.
			waitFor(() -> bobClient.data(1).size() == 1, 5000);
			assertEquals(2, app.getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().size());

			// Logout from the More screen first asks for confirmation. Confirming disconnects IM,
			// Bob's peer receives one data(2) item carrying Alice's uid, and the login screen is
			// started.
			MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
			more.findViewById(R.id.more_activity_logoutBtn).performClick();
			assertTrue(dialogTexts().contains(app.getString(R.string.login_form_exit_app_tip)));
			clickDialogButton(app.getString(R.string.general_ok));
			waitFor(() -> bobClient.data(2).size() == 1, 5000);
			assertEquals(alice, bobClient.data(2).get(0).getDataContent());
			assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
			assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		} finally {
			bobClient.close();
		}
	}

	@Test
	public void aNewerVersionOnTheServerIsOfferedAndIgnoringItLogsIn() throws Exception {
		// The server is stopped and then started again after the properties are set, so the new
		// instance starts with a newer version and a download URL to offer.
		server.stop();
		System.setProperty("update.version", "5");
		System.setProperty("update.url", ServerConfig.HTTP_ROOT + "/app.apk");
		server = ChatTestSupport.startServer();
		ChatTestSupport.register("alice@example.com", "secret1", "alice");
		// remember is false, so no name is saved; the final assertion reads the "" default.
		LoginActivity login = loginAs("alice@example.com", "secret1", false);
		waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.login_form_have_latest_version_descrption)), 5000);
		// Choosing ignore continues the login through to the portal.
		clickDialogButton(app.getString(R.string.login_form_have_latest_version_ignore));
		final Intent[] portal = new Intent[1];
		waitFor(() -> (portal[0] = shadowOf(login).getNextStartedActivity()) != null, 8000);
		assertEquals(PortalActivity.class.getName(), portal[0].getComponent().getClassName());
		assertEquals("", login.getPreferences(0).getString("name", ""));
	}

	@Test
	public void anIMLoginTheServerRefusesIsToldToTheUser() throws Exception {
		String alice = ChatTestSupport.register("alice@example.com", "secret1", "alice");
		// A bare activity serves as the host context; the SDK is initialised by hand because no
		// login screen runs here.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		app.getIMClientManager().initMobileIMSDK();
		// Sends the IM login straight through the SDK with a token the server did not issue for
		// Alice.
		new net.openmob.mobileimsdk.android.core.LocalUDPDataSender.SendLoginDataAsync(host, alice, "not-the-token") {}.execute();
		// The expected toast is the failure template with its placeholder filled by 1 through
		// MessageFormat.
		String refused = java.text.MessageFormat.format(app.getString(R.string.login_failure_by_code), 1);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000);
		// After the refusal, the SDK stays disconnected.
		assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
	}
}
