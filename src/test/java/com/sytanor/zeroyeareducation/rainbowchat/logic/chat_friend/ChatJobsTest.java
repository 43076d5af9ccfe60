/*
 * Drives alice's ChatActivity with bob against a local server. Bob and carol are raw IM peers
 * whose received packets the tests read by type. Each test sends text, images or voice, waits for
 * bob's peer to receive it and for the row's delivery mark. Other tests cover failures and
 * resends, offline delivery, notifications, the header's live status and row taps. restartServer
 * rebuilds the same users on a new server, so tests that stop the server can send again
 * afterwards. The Microphone shadow stands in for the recorder, so voice uploads have known bytes.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.UserActivity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.MessageQoSListener;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ArrayListObservable;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Friend;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice's chat with bob (a raw IM client) through ChatActivity: sending, delivery marks, replies, the header. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	private LocalServer server;
	private String alice, bob, carol;
	private ChatTestSupport.Peer bobClient, carolClient;
	private Activity activity;
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		carol = register("carol@example.com", "secret1", "carol");
		// Carol is a second friend, so a status change that is not bob's can be checked against
		// the header.
		for (String friend : new String[]{bob, carol}) {
			server.store.users.get(alice).friends.add(friend);
			server.store.users.get(friend).friends.add(alice);
		}
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		carolClient = new ChatTestSupport.Peer(carol, login(carol, "secret1").get("token").getAsString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		logInAlice();
		// Waits until both friends are loaded and carol is online, so a later logout by carol is a
		// real change.
		waitFor(() -> im.getRosterProvider().size() == 2 && im.getRosterProvider().getFriendInfoByUid(carol).isOnline(), 5000);
	}

	private void logInAlice() throws Exception {
		// im is replaced on each login, since logInToIM returns the manager in use.
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
	}

	@After
	public void tearDown() {
		bobClient.close();
		carolClient.close();
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	/** A new server with alice and bob under their uids again, friends and both logged in. */
	private void restartServer() throws Exception {
		// Users are registered in the same order as in setUp, and the asserts check they get the
		// same uids back. Carol is not registered again.
		server = ChatTestSupport.startServer();
		assertEquals(alice, register("alice@example.com", "secret1", "alice"));
		assertEquals(bob, register("bob@example.com", "secret1", "bob"));
		server.store.users.get(alice).friends.add(bob);
		server.store.users.get(bob).friends.add(alice);
		// Bob's old peer is closed before a new one logs in to the new server.
		bobClient.close();
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		logInAlice();
	}

	private ChatActivity openChat() {
		return Robolectric.buildActivity(ChatActivity.class, IntentFactory.createChatIntent(activity, bob)).setup().get();
	}

	/**
	 * Fills the input box and clicks send, as a user would.
	 */
	private static void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
	}

	@Test
	public void aTextIsDeliveredTheReplyShowsAndOnlyBobChangesTheHeader() throws Exception {
		ChatActivity chat = openChat();
		TextView status = (TextView) chat.findViewById(R.id.chatting_list_view_liveStatusView);
		assertEquals("bob", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
		// The header starts with bob's nickname and the online text.
		assertEquals(activity.getString(R.string.chat_activity_livestatus_onlie_desc), status.getText().toString());

		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		// Each send waits for its row and its received mark before the next one, so row n-1 is
		// always the message just sent.
		for (int i = 0; i < 3; i++) {
			send(chat, "hello bob " + i);
			final int n = i + 1;
			waitFor(() -> messages.getDataList().size() == n && messages.get(n - 1).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 5000);
		}
		waitFor(() -> bobClient.data(3).size() == 3, 5000);
		assertTrue(bobClient.data(3).get(2).getDataContent().contains("hello bob 2"));

		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice, "hi alice", 0)));
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		// Three sent rows plus bob's reply make four.
		waitFor(() -> list.getAdapter().getCount() == 4, 5000);
		assertEquals("hi alice", ((ChatMsgEntity) list.getAdapter().getItem(3)).getText());

		// A raw logout packet from carol changes her roster state but must leave the header, which
		// follows bob, as online.
		carolClient.send(new Protocal(Protocal.TYPE_LOGOUT, null, carol, "0", false, null, -1));
		waitFor(() -> !im.getRosterProvider().getFriendInfoByUid(carol).isOnline(), 5000);
		assertEquals(activity.getString(R.string.chat_activity_livestatus_onlie_desc), status.getText().toString());
		bobClient.send(new Protocal(Protocal.TYPE_LOGOUT, null, bob, "0", false, null, -1));
		// Bob's own logout switches the header to the offline text.
		waitFor(() -> activity.getString(R.string.chat_activity_livestatus_offline_desc).equals(status.getText().toString()), 5000);
	}

	@Test
	public void aPlainRefreshAtTheBottomOfTheChatScrollsToTheNewestRow() throws Exception {
		ChatActivity chat = openChat();
		ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		for (int i = 0; i < 30; i++)
			messages.add(ChatMsgEntity.createChatMsgEntity_COME_TEXT(bob, "line " + i, 0));
		// Lets the main looper run so the list lays out and scrolls to row 29, the last of 30.
		ChatTestSupport.idleFor(100);
		assertEquals(29, list.getLastVisiblePosition());
		// a row that came in without a notice shows with the next refresh, here an upload's
		messages.getDataList().add(ChatMsgEntity.createChatMsgEntity_COME_TEXT(bob, "line 30", 0));
		// A notice from the upload manager's observer refreshes the list, and with the list at the
		// bottom it scrolls to the new row 30.
		MainApplication.getInstance(chat).getBigFileUploadManager().getFileStatusChangedObserver().update(null, null);
		ChatTestSupport.idleFor(100);
		assertEquals(30, list.getLastVisiblePosition());
	}

	@Test
	public void aTextLostWithTheServerFailsAndItsResendIsDelivered() throws Exception {
		ChatActivity chat = openChat();
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		// The server stops before the send, so the text can only fail after its retries.
		server.stop();
		send(chat, "are you there?");
		waitFor(() -> messages.getDataList().size() == 1 && messages.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_SEND_FAILD, 8000);

		restartServer();

		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		// Builds the row views so that row 0's failed mark exists to be clicked.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.tv_chat_send_faild).performClick();
		// Confirms the resend dialog.
		clickDialogButton(activity.getString(R.string.general_ok));
		// The resend adds a second row instead of reusing the failed one, and that row gets the
		// received mark.
		waitFor(() -> messages.getDataList().size() == 2 && messages.get(1).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 5000);
		// Bob receives exactly one copy, because the first attempt never reached any server.
		waitFor(() -> bobClient.data(3).size() == 1, 5000);
		assertTrue(bobClient.data(3).get(0).getDataContent().contains("are you there?"));
	}

	@Test
	public void anAckThatComesBeforeItsRowStillMarksItDelivered() {
		// The ACK for fp reaches the QoS listener before any row has that fingerprint.
		String fp = Protocal.genFingerPrint();
		new MessageQoSListener(activity).messagesBeReceived(fp);
		ChatDataHelper.addMsgItemToChat_TO_TEXT(activity, bob, "quick", fp);
		// The row added afterwards is still marked received, so an early ACK is kept until its row
		// appears.
		assertEquals(ChatMsgEntity.SEND_STATUS_BE_RECEIVED, im.getMessagesProvider().getMessages(activity, bob).get(0).getSendStatus());
	}

	private void bobSays(String text) throws Exception {
		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice, text, 0)));
	}

	/**
	 * Finds the row of message type 4 whose extra user is bob and returns its unread count, or
	 * null if there is none.
	 */
	private String bobsUnread() {
		for (AlarmsProvider.AlarmMessageDto d : im.getAlarmsProvider().getAlarmsData().getDataList())
			if (d.getMessageType() == 4 && bob.equals(d.getExtraObj_for_reviceMessage().getUser_uid()))
				return d.getFlagNum();
		return null;
	}

	@Test
	public void aMessageOutsideTheChatNotifiesInsideItDoesNotAndItsRowCopiesAndTapsOpenProfiles() throws Exception {
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		bobSays("one");
		// With no chat open, bob's message raises one notification and an unread count of 1.
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1, 5000);
		assertEquals("1", bobsUnread());
		notifications.cancelAll();

		ChatActivity chat = openChat();
		// Opening the chat clears bob's unread count.
		assertEquals("0", bobsUnread());
		bobSays("two");
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		waitFor(() -> list.getAdapter().getCount() == 2, 5000);
		// While the chat is open, a new message adds a row but no notification and no unread
		// count.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals("0", bobsUnread());

		shadowOf(list).populateItems();
		// A long press on row 1, bob's "two", opens a popup. The popup is the newest view in the
		// window manager, and its copy entry is found by label.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews();
		ChatTestSupport.textView(windows.get(windows.size() - 1), "复制内容").performClick();
		assertEquals("two", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// Tapping bob's avatar starts an activity whose "obj" extra is his roster entry.
		list.getChildAt(1).findViewById(R.id.iv_userhead).performClick();
		final Intent[] info = new Intent[1];
		waitFor(() -> (info[0] = shadowOf(chat).getNextStartedActivity()) != null, 5000);
		assertEquals(bob, ((RosterElementEntity) info[0].getSerializableExtra("obj")).getUser_uid());
		send(chat, "mine");
		waitFor(() -> list.getAdapter().getCount() == 3, 5000);
		shadowOf(list).populateItems();
		// On alice's own row (index 2) the avatar opens UserActivity instead.
		list.getChildAt(2).findViewById(R.id.iv_userhead).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageSentWhileAliceWasAwayArrivesAtHerNextLoginOnce() throws Exception {
		// Alice logs out. One type 2 packet at bob's peer shows the server handled it before the
		// SDK is released.
		LocalUDPDataSender.getInstance(activity).sendLoginout();
		waitFor(() -> bobClient.data(2).size() == 1, 5000);
		ClientCoreSDK.getInstance().release();
		bobSays("while you were away");
		// The server queues bob's message for alice while she is away.
		waitFor(() -> server.store.offlineMessages.containsKey(alice), 5000);

		logInAlice();
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		waitFor(() -> messages.getDataList().size() == 1, 5000);
		assertEquals("while you were away", messages.get(0).getText());
		// After a second logout and login the list still has one row, so the queued message is
		// delivered only once.
		ClientCoreSDK.getInstance().release();
		logInAlice();
		ChatTestSupport.idleFor(1000);
		assertEquals(1, messages.getDataList().size());
	}

	@Test
	public void aChatWithSomeoneNotAFriendSaysSoAndCloses() {
		// Uid 499999 is not in alice's roster, so the chat shows a dialog naming it and finishes
		// once the dialog is dismissed.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, IntentFactory.createChatIntent(activity, "499999")).setup().get();
		assertTrue(ChatTestSupport.dialogTexts().contains("499999"));
		clickDialogButton(activity.getString(R.string.general_got_it));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void anImageFromTheAlbumIsRenamedByItsMd5UploadedAndSent() throws Exception {
		ChatActivity chat = openChat();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
		// Serves the PNG bytes for a content URI, as if the photo came from the album.
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
		// Hands the result to the chat directly, which starts the preview screen; its first button
		// sends.
		chat.onActivityResult(SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO, Activity.RESULT_OK, new Intent().setData(photo));
		PreviewAndSendActivity preview = Robolectric.buildActivity(PreviewAndSendActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		preview.getFunctionButton1().performClick();

		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		String fileName = messages.get(0).getText();
		java.io.File sent = new java.io.File(SendImageHelper.getSendPicSavedDirHasSlash(activity) + fileName);
		byte[] bytes = java.nio.file.Files.readAllBytes(sent.toPath());
		// The saved name is built from the 32-digit lowercase hex MD5 of the saved bytes, with
		// %032x keeping leading zeros.
		assertEquals(SendImageHelper.constructImageFileName(String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(bytes)))), fileName);
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		shadowOf(list).populateItems();
		waitFor(() -> bobClient.data(3).size() == 1 && messages.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 8000);
		assertTrue(bobClient.data(3).get(0).getDataContent().contains(fileName));
		// The server's copy at the download URL holds the same bytes as the local one.
		try (java.io.InputStream in = new java.net.URL(SendImageHelper.getImageDownloadURL(activity, fileName, false)).openStream()) {
			assertTrue(java.util.Arrays.equals(bytes, in.readAllBytes()));
		}
	}

	@Test
	public void bobsImageShowsInTheChatAndOpensFullSizeFromTheServer() throws Exception {
		java.io.File image = new java.io.File(activity.getCacheDir(), "0123456789abcdef0123456789abcdef.jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		java.util.HashMap<String, String> form = new java.util.HashMap<String, String>();
		form.put("user_uid", bob);
		form.put("file_name", image.getName());
		// Bob uploads the image himself, under a hash-like name, before sending its name as a type
		// 1 body.
		assertTrue(HttpFileUploadHelper.uploadFile(image.getPath(), image.getName(), com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig.HTTP_ROOT + "/MsgImageUploader", form));
		// The local copy is deleted, so whatever alice ends up with must come from the server.
		image.delete();

		ChatActivity chat = openChat();
		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice, image.getName(), 1)));
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		// Starting the image viewer from the row's tap makes it fetch the file into the send-pic
		// directory.
		Robolectric.buildActivity(com.eva.android.widget.ImageViewActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
		final java.io.File saved = new java.io.File(SendImageHelper.getSendPicSavedDirHasSlash(activity) + image.getName());
		waitFor(() -> saved.length() > 0, 5000);
	}


	/** The host's microphone: what MediaRecorder records is in its output file when it stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Set to the output path when start() runs; tests clear it and poll until it is set.
		 */
		public static volatile String recording;

		@Implementation
		protected void start() {
			super.start();
			recording = getOutputPath();
		}

		@Implementation
		protected void stop() {
			super.stop();
			try {
				// Stopping writes fixed bytes, so the uploaded voice file can be compared exactly.
				java.nio.file.Files.write(java.nio.file.Paths.get(getOutputPath()), "#!AMR\nvoice".getBytes());
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void theVoiceButtonRefusesARecordingUnderASecondAndUploadsAndSendsALongerOne() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		ChatActivity chat = openChat();
		View voiceButton = chat.findViewById(R.id.chatting_list_view_voiceRecordBtn);
		Microphone.recording = null;
		voiceButton.performClick();
		waitFor(() -> Microphone.recording != null, 5000);
		// About 100 ms of recording is under a second, so sending is refused with a toast.
		Thread.sleep(100);
		android.app.Dialog recorder = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		recorder.findViewById(R.id.chatting_list_view_voice_recording_popup_llSend).performClick();
		assertEquals(activity.getString(R.string.chat_sendvoice_voice_is_small), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		Microphone.recording = null;
		voiceButton.performClick();
		waitFor(() -> Microphone.recording != null, 5000);
		// 1200 ms is over a second, so this recording is accepted.
		Thread.sleep(1200);
		recorder.findViewById(R.id.chatting_list_view_voice_recording_popup_llSend).performClick();
		// The dialog closes and one voice row is added.
		assertFalse(recorder.isShowing());
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		assertEquals(1, messages.getDataList().size());
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		shadowOf(list).populateItems();
		waitFor(() -> bobClient.data(3).size() == 1 && messages.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 8000);
		assertTrue(bobClient.data(3).get(0).getDataContent().contains(messages.get(0).getText()));
		// The server's copy equals what the shadow wrote at stop().
		try (java.io.InputStream in = new java.net.URL(SendVoiceHelper.getVoiceDownloadURL(activity, messages.get(0).getText(), false)).openStream()) {
			assertEquals("#!AMR\nvoice", new String(in.readAllBytes()));
		}
	}

	@Test
	public void bobsVoiceIsDownloadedAndPlayedOnATapAndASecondTapStopsIt() throws Exception {
		java.io.File voice = new java.io.File(activity.getCacheDir(), "3_0123456789abcdef0123456789abcdef.amr");
		java.nio.file.Files.write(voice.toPath(), new byte[64 * 1024]);
		java.util.HashMap<String, String> form = new java.util.HashMap<String, String>();
		form.put("user_uid", bob);
		form.put("file_name", voice.getName());
		// Bob uploads 64 KiB of zeros as the voice file before sending its name as a type 2 body.
		assertTrue(HttpFileUploadHelper.uploadFile(voice.getPath(), voice.getName(), com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig.HTTP_ROOT + "/MsgVoiceUploader", form));
		// the host's speaker plays any file for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		ChatActivity chat = openChat();
		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice, voice.getName(), 2)));
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		final ChatMsgEntity row = (ChatMsgEntity) list.getAdapter().getItem(0);
		// After the first tap, waits until the row's download status reads 2 with progress 100 and
		// the full 64 KiB file is saved.
		waitFor(() -> row.getDownloadStatus().getStatus() == 2, 5000);
		assertEquals(100, row.getDownloadStatus().getProgress());
		assertEquals(64 * 1024, new java.io.File(SendVoiceHelper.getSendVoiceSavedDirHasSlash(activity) + voice.getName()).length());
		shadowOf(list).populateItems();
		android.widget.ImageView playStatus = list.getChildAt(0).findViewById(R.id.tv_chatcontent_playStatus_for_voice);
		// While playing, the row shows an AnimationDrawable.
		assertTrue(playStatus.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);

		list.getChildAt(0).findViewById(R.id.tv_chatcontent_main_layout).performClick();
		shadowOf(list).populateItems();
		playStatus = list.getChildAt(0).findViewById(R.id.tv_chatcontent_playStatus_for_voice);
		// The second tap stops playback, and the animation is gone.
		assertFalse(playStatus.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
	}

	@Test
	public void anImageWhoseUploadFailsIsMarkedFailedAndItsResendIsDelivered() throws Exception {
		ChatActivity chat = openChat();
		java.io.File photo = new java.io.File(SendImageHelper.getSendPicSavedDir(activity), "camera_1.jpg");
		photo.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The extras describe the chat with bob and a file-path image source (type 0), opening the
		// preview the way a camera shot would.
		Intent preview = new Intent(activity, PreviewAndSendActivity.class).putExtra("exData1", bob).putExtra("exData2", PreviewAndSendActivity.USED_FOR_LOVER$CHAT)
				.putExtra("imageDataType", 0).putExtra("imageDataSrc", photo.getPath());
		// Stopping the server first makes the upload fail and the row end as failed.
		server.stop();
		Robolectric.buildActivity(PreviewAndSendActivity.class, preview).setup().get().getFunctionButton1().performClick();
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, bob);
		ListView list = (ListView) chat.findViewById(R.id.chatting_list_view_listView);
		shadowOf(list).populateItems();
		waitFor(() -> messages.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_SEND_FAILD, 8000);

		restartServer();
		shadowOf(list).populateItems();
		// After the restart, tapping the failed mark and confirming resends the image as a second
		// row.
		list.getChildAt(0).findViewById(R.id.tv_chat_send_faild).performClick();
		clickDialogButton(activity.getString(R.string.general_ok));
		waitFor(() -> list.getAdapter().getCount() == 2, 5000);
		shadowOf(list).populateItems();
		waitFor(() -> bobClient.data(3).size() == 1 && messages.get(1).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 8000);
		// Bob gets one message, carrying the first row's file name.
		assertTrue(bobClient.data(3).get(0).getDataContent().contains(messages.get(0).getText()));
	}
}
