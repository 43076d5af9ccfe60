/*
 * Launches the splash screen with the package's launch intent and checks where it leads. On a
 * first run it goes to the help screen, on later runs straight to login, and with storage
 * permission denied it shows a dialog, after which the splash finishes. Singletons are reset
 * before each test. The start helper builds the splash, advances the main looper three seconds and
 * polls for the first intent the splash started. It writes the new splash into the caller's array,
 * so calling it again replaces the earlier one.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the splash as the launcher does, lets its fade-in end and returns the next screen it starts. */
	private Intent start(final AppStart[] splash) throws Exception {
		// Uses the package's launch intent, the same one a launcher sends.
		splash[0] = Robolectric.buildActivity(AppStart.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Advances the paused main looper's clock by three seconds, so that delayed work posted by
		// the splash runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		final Intent[] next = new Intent[1];
		// The next screen can start only after an asynchronous permission check, so it is polled
		// instead of read once.
		ChatTestSupport.waitFor(() -> (next[0] = shadowOf(splash[0]).getNextStartedActivity()) != null, 5000);
		return next[0];
	}

	@Test
	public void firstRunShowsTheHelpThenLoginAndLaterRunsGoStraightToLogin() throws Exception {
		// With both storage permissions granted, no prompt appears and the splash goes on to
		// choose the next screen.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStart[] splash = new AppStart[1];
		Intent help = start(splash);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(splash[0].isFinishing());

		HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		helpScreen.findViewById(R.id.help_activity_okBtn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(helpScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(helpScreen.isFinishing());

		// A second launch in the same test: with the state left by the first run, it skips help
		// and starts login.
		assertEquals(LoginActivity.class.getName(), start(splash).getComponent().getClassName());
	}

	@Test
	public void refusedStorageGivesTheDialogThenTheSplashCloses() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppStart[] splash = new AppStart[1];
		// the host's permission prompt, answered "deny"
		Intent bridge = start(splash);
		Activity prompt = Robolectric.buildActivity(com.yanzhenjie.permission.bridge.BridgeActivity.class, bridge).setup().get();
		// -1 is PackageManager.PERMISSION_DENIED, given for each of the two requested permissions.
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode,
				shadowOf(prompt).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
		ChatTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ChatTestSupport.clickDialogButton(app.getString(R.string.general_got_it));
		assertTrue(splash[0].isFinishing());
		// Any intent the splash started here has no component, so neither the help screen nor the
		// login screen was opened.
		for (Intent i; (i = shadowOf(splash[0]).getNextStartedActivity()) != null; )
			assertNull(i.getComponent());
	}
}
