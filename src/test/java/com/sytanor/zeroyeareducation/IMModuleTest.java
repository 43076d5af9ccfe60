/*
 * Runs IMModule against a local server started for each test. Singletons are reset first, services
 * are bound as the host binds them, and the module gets a React context resumed with an activity.
 * The test registers a user and checks four steps in order: a bad token shows the password error;
 * a real token connects and loads two alarm entries; enterIM starts PortalActivity; logout
 * disconnects and clears the local user.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.PortalActivity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.dialogTexts;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** IMModule as JavaScript calls it: login with a token, enter the chat, logout. */
@RunWith(RobolectricTestRunner.class)
public class IMModuleTest {
	private LocalServer server;
	private MainApplication app;
	private Activity activity;
	private IMModule module;

	@Before
	public void setUp() throws Exception {
		// Runs before the server starts, so no state from an earlier test reaches this one.
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		ChatTestSupport.bindServicesAsTheHost(app);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ReactApplicationContext reactContext = new ReactApplicationContext(app);
		reactContext.onHostResume(activity);
		module = new IMModule(reactContext);
	}

	@After
	public void tearDown() {
		// The IM client is released before the server stops; setUp starts both again for the next
		// test.
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	@Test
	public void aTokenLogsInEnterOpensThePortalAndLogoutEndsTheSession() throws Exception {
		String alice = ChatTestSupport.register("alice@example.com", "secret1", "alice");
		String token = ChatTestSupport.login(alice, "secret1").get("token").getAsString();

		// A bad token must show the password error, and that dialog is closed with OK before the
		// real login.
		module.loginIMWithToken("not-a-token");
		waitFor(() -> dialogTexts() != null && dialogTexts().contains(app.getString(R.string.login_form_error_psw_message)), 5000);
		ChatTestSupport.clickDialogButton(app.getString(R.string.general_ok));

		module.loginIMWithToken(token);
		// Login counts as done only when the IM link is up and the alarm list holds 2 entries,
		// within 8 seconds.
		waitFor(() -> ClientCoreSDK.getInstance().isConnectedToServer()
				&& app.getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().size() == 2, 8000);
		assertEquals(alice, app.getIMClientManager().getLocalUserInfo().getUser_uid());

		module.enterIM();
		// enterIM only starts PortalActivity from the host activity; the test then builds it on
		// its own to check that it does not finish at start.
		assertEquals(PortalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		assertEquals(false, portal.isFinishing());

		module.logout();
		waitFor(() -> !ClientCoreSDK.getInstance().isConnectedToServer() && app.getIMClientManager().getLocalUserInfo() == null, 5000);
		// Idles half a second after logout, then asks the server for alice's roster, which must be
		// the empty list.
		ChatTestSupport.idleFor(500);
		assertEquals("[]", ChatTestSupport.api("roster", java.util.Map.of("user_uid", alice)));
	}
}
