/*
 * Checks how alice's logged-in app handles incoming calls under Robolectric, with bob acting as a
 * bare IM peer that sends numbered signalling messages to her. setUp registers both users on a
 * local server, makes them friends directly in the server store, logs bob's peer in with its
 * token, grants camera and microphone permissions, logs alice into IM, and then waits until bob
 * shows online in her roster. Each test drives whatever alice's app opens (the incoming video
 * screen, the voice dialog, the chat's voice panel or a notification) and counts the replies that
 * reach bob through bobClient.data(type). tearDown undoes setUp in reverse so the next test starts
 * from nothing.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.ChatActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.PortalActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.vc.core.P2PController;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls from bob (a raw IM client sending the call signalling) to alice, over the call-engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	private LocalServer server;
	private String alice, bob;
	/**
	 * bob's side of every call: it sends the signalling and records what alice's app sends back,
	 * grouped by message type.
	 */
	private ChatTestSupport.Peer bobClient;
	private Activity activity;
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		// Static state left by the previous test is cleared before a new server and new logins are
		// created.
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		// The friendship is written into the store in both directions, so alice's roster holds
		// exactly bob, which the wait at the end of setUp relies on.
		server.store.users.get(alice).friends.add(bob);
		server.store.users.get(bob).friends.add(alice);
		// The peer logs in with the token taken from bob's login response.
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
		ChatTestSupport.bindServicesAsTheHost(activity.getApplication());
		// the host's speaker plays the ringtones
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// Signalling is sent only after bob is alice's single roster entry and is online, so every
		// call reaches an online friend.
		waitFor(() -> im.getRosterProvider().size() == 1 && im.getRosterProvider().getFriendInfoByUid(bob).isOnline(), 5000);
	}

	@After
	public void tearDown() {
		// The peer is closed and the IM core released before the server stops.
		bobClient.close();
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	/**
	 * Sends one message of the given type from bob to alice, with bob's uid as its content.
	 */
	private void bobSends(int typeu) throws Exception {
		bobClient.sendData(alice, typeu, bob);
	}

	/**
	 * Sends type 17, waits for the portal to start an activity and builds VideoCallComeActivity
	 * from that intent; getNextStartedActivity consumes the intent, so the next round waits for a
	 * new one.
	 */
	private VideoCallComeActivity incomingVideoCall(PortalActivity portal) throws Exception {
		bobSends(17);
		waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null, 5000);
		return Robolectric.buildActivity(VideoCallComeActivity.class, shadowOf(portal).getNextStartedActivity()).setup().get();
	}

	@Test
	public void theEngineAccountIsTheUsersOnceHerLoginSucceeds() {
		// Holds because setUp only returns after alice's login, whose uid is numeric and parses to
		// the engine account.
		assertEquals(Long.parseLong(alice), AccountManager.myAccount);
	}

	@Test
	public void aVideoCallInThePortalIsRejectedCancelledTimedOutOrAcceptedAndEndsWithTheCaller() throws Exception {
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		VideoCallComeActivity come = incomingVideoCall(portal);
		assertEquals("bob", ((TextView) come.findViewById(R.id.video_call_come_friendNickNameView)).getText().toString());
		come.findViewById(R.id.video_call_come_rejectBtn).performClick();
		// Rejecting sends bob exactly one type-20 reply.
		waitFor(() -> bobClient.data(20).size() == 1, 5000);

		come = incomingVideoCall(portal);
		bobSends(18);
		// come is reassigned in each round, so the lambda needs an effectively final copy.
		VideoCallComeActivity cancelled = come;
		waitFor(cancelled::isFinishing, 5000);
		assertEquals(activity.getString(R.string.video_call_come_cancle_ask), ((TextView) come.findViewById(R.id.video_call_come_hintView)).getText().toString());

		come = incomingVideoCall(portal);
		// Moving the main looper 31 seconds ahead passes the unanswered-call limit without any
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(come.isFinishing());
		assertEquals(activity.getString(R.string.video_call_come_ask_time_out), ShadowToast.getTextOfLatestToast());
		ChatTestSupport.idleFor(500);
		// The count is still 1, so neither bob's cancel nor the timeout sent another type-20
		// reply.
		assertEquals(1, bobClient.data(20).size());

		come = incomingVideoCall(portal);
		come.findViewById(R.id.video_call_come_acceptBtn).performClick();
		VideoCallComeActivity accepted = come;
		waitFor(() -> shadowOf(accepted).peekNextStartedActivity() != null, 5000);
		VideoActivityNew call = Robolectric.buildActivity(VideoActivityNew.class, shadowOf(come).getNextStartedActivity()).setup().get();
		// Accepting starts VideoActivityNew, built here from the intent the incoming screen
		// started.
		assertTrue(VideoActivityNew.isChatting());

		// A second call while in a call brings up a dialog naming bob instead of a new incoming
		// screen.
		bobSends(17);
		waitFor(() -> ChatTestSupport.dialogTexts() != null, 5000);
		assertTrue(ChatTestSupport.dialogTexts().contains("bob"));
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_got_it));

		bobSends(14);
		waitFor(call::isFinishing, 5000);
		assertFalse(VideoActivityNew.isChatting());
		// Bob's type-14 message ends the call without alice sending any further type-20 reply.
		assertEquals(1, bobClient.data(20).size());
	}

	@Test
	public void aVoiceCallInTheChatIsRejectedCancelledOrAcceptedIntoThePanelThatEitherSideEnds() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentFactory.createChatIntent(activity, bob)).setup().get();
		bobSends(31);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VoiceCallComeDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog come = ShadowDialog.getLatestDialog();
		come.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
		waitFor(() -> bobClient.data(34).size() == 1, 5000);
		// After the reject, one type-34 reply has reached bob and isBeCalling is false.
		assertFalse(VoiceCallComeDialog.isBeCalling());

		bobSends(31);
		// getLatestDialog would still return the dismissed dialog, so the wait requires a
		// different one.
		waitFor(() -> ShadowDialog.getLatestDialog() != come && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		bobSends(32);
		waitFor(() -> !cancelled.isShowing(), 5000);
		assertEquals(activity.getString(R.string.real_time_chat_be_request_cancel), ShadowToast.getTextOfLatestToast());
		ChatTestSupport.idleFor(500);
		// Bob's type-32 cancel closes the dialog with a toast and adds no type-34 reply.
		assertEquals(1, bobClient.data(34).size());

		bobSends(31);
		waitFor(() -> ShadowDialog.getLatestDialog() != cancelled && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog accepted = ShadowDialog.getLatestDialog();
		accepted.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
		View panel = chat.findViewById(R.id.chatting_list_view_realtime_voice_opr_sublayout);
		waitFor(() -> !accepted.isShowing() && panel.getVisibility() == View.VISIBLE, 5000);
		// Accepting closes the dialog and shows the voice panel inside the chat.
		assertTrue(RealTimeVoiceWrapper.isTalkingImpl());

		// A call during the talk brings up a dialog naming bob, which is dismissed.
		bobSends(31);
		waitFor(() -> ChatTestSupport.dialogTexts() != null && ChatTestSupport.dialogTexts().contains("bob"), 5000);
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_got_it));

		// bob hangs up: his engine tells alice's
		@SuppressWarnings("unchecked")
		List<IReceiveEventListener> engineListeners = (List<IReceiveEventListener>) field(P2PController.getInstance(), "listeners");
		for (IReceiveEventListener l : engineListeners)
			l.onReceiveEvent(18, Long.parseLong(bob), null);
		waitFor(() -> panel.getVisibility() == View.GONE, 5000);
		assertFalse(RealTimeVoiceWrapper.isTalkingImpl());
		// Ending from the engine side hides the panel and sends bob no type-34 reply.
		assertEquals(1, bobClient.data(34).size());

		// and alice hangs up the next one
		bobSends(31);
		// The wait requires a VoiceCallComeDialog other than the accepted one, which
		// getLatestDialog could still return.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof VoiceCallComeDialog && ShadowDialog.getLatestDialog() != accepted && ShadowDialog.getLatestDialog().isShowing(), 5000);
		ShadowDialog.getLatestDialog().findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
		waitFor(() -> panel.getVisibility() == View.VISIBLE, 5000);
		chat.findViewById(R.id.chatting_list_view_realtime_voice_endBtn).performClick();
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_yes));
		// Checked right after the confirming click, with no wait, so hanging up and hiding the
		// panel finish on that click.
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(RealTimeVoiceWrapper.isTalkingImpl());
	}

	@Test
	public void aVoiceCallOutsideTheChatOpensItsChatWithTheCallAndAnUnansweredOneIsRefusedAfterThirtySeconds() throws Exception {
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class).setup().get();
		bobSends(31);
		waitFor(() -> shadowOf(portal).peekNextStartedActivity() != null, 5000);
		Intent opened = shadowOf(portal).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
		Robolectric.buildActivity(ChatActivity.class, opened).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof VoiceCallComeDialog);
		assertTrue(VoiceCallComeDialog.isBeCalling());
		// After 31 seconds on the main looper the unanswered call is refused with a single type-34
		// reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(() -> bobClient.data(34).size() == 1, 5000);
		assertFalse(VoiceCallComeDialog.isBeCalling());
	}

	@Test
	public void callsWithNoScreenToTakeThemNotify() throws Exception {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		bobSends(17);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000);
		assertEquals("邀请你视频聊天", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
		bobSends(31);
		// The voice call's text is read from the first notification, so the check expects it to
		// change that notification's text.
		waitFor(() -> "邀请你语音聊天".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()), 5000);
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class and throws
	 * NoSuchFieldException if the field is declared in a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
