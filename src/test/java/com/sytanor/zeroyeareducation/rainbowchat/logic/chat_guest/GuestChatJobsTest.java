/*
 * Checks alice's guest chat with carol, a registered user who is never made her friend, with carol
 * acting as a bare IM peer. setUp registers both, logs carol's peer in with its token and logs
 * alice into IM. Helpers open the chat through carol's info screen, type and send from its input,
 * and inject carol's messages as type-42 data with a JSON body. Alice's outgoing messages are read
 * back on carol's side as type-43 data and parsed into MsgBody4Guest. Tests cover text both ways,
 * copying, the header link, image upload, notification and offline delivery, the friend request,
 * and resending after the server was lost.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.FriendInfoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ArrayListObservable;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.clickDialogButton;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.texts;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice's guest chat with carol (a raw IM client), who is not her friend. */
@RunWith(RobolectricTestRunner.class)
public class GuestChatJobsTest {
	private LocalServer server;
	private String alice, carol;
	/**
	 * carol's side of the chat: it sends typed messages to alice and records what arrives, grouped
	 * by message type.
	 */
	private ChatTestSupport.Peer carolClient;
	private Activity activity;
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		carol = register("carol@example.com", "secret1", "carol");
		carolClient = new ChatTestSupport.Peer(carol, login(carol, "secret1").get("token").getAsString());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// carol is not in alice's roster, so there is no entry to wait for and setUp only idles
		// 500 ms.
		ChatTestSupport.idleFor(500);
	}

	@After
	public void tearDown() {
		carolClient.close();
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	/**
	 * The info screen is given an entity holding only carol's uid and nickname, its temporary-chat
	 * button is clicked, and the chat is built from the intent that click started.
	 */
	private TempChatActivity openFromCarolsInfo() {
		RosterElementEntity c = new RosterElementEntity();
		c.setUser_uid(carol);
		c.setNickname("carol");
		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, IntentFactory.createFriendInfoIntent(activity, c)).setup().get();
		info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
		return Robolectric.buildActivity(TempChatActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
	}

	/**
	 * Fills the chat's input and clicks send, so the text goes through the activity's own send
	 * path.
	 */
	private static void send(TempChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
	}

	private void carolSays(String text) throws Exception {
		// Sends a type-42 message addressed to "0" whose content is the JSON of a guest message
		// from carol to alice.
		carolClient.sendData("0", 42, new Gson().toJson(TMessageHelper.constructTempChatMsgDTO(0, carol, "carol", alice, text)));
	}

	@Test
	public void aGuestChatFromCarolsInfoCarriesTextBothWaysAndItsHeaderOpensHerInfo() throws Exception {
		TempChatActivity chat = openFromCarolsInfo();
		send(chat, "hello carol");
		waitFor(() -> carolClient.data(43).size() == 1, 5000);
		MsgBody4Guest got = new Gson().fromJson(carolClient.data(43).get(0).getDataContent(), MsgBody4Guest.class);
		// The payload carries the typed text in m and alice's uid in f.
		assertEquals("hello carol", got.getM());
		assertEquals(alice, got.getF());

		carolSays("hi alice");
		ListView rows = (ListView) chat.findViewById(R.id.temp_chatting_list_view_listView);
		// Two rows: alice's sent message and carol's reply.
		waitFor(() -> rows.getAdapter().getCount() == 2, 5000);
		// populateItems creates the row views, so getChildAt(1) returns carol's row.
		shadowOf(rows).populateItems();
		assertTrue(texts(rows.getChildAt(1)).contains("hi alice"));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification is posted while the guest chat is open.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		// The long-click menu is the last window added, so its copy entry is searched for there.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews();
		ChatTestSupport.textView(windows.get(windows.size() - 1), "复制内容").performClick();
		assertEquals("hi alice", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// The header's more button leads back to carol's info screen.
		chat.findViewById(R.id.temp_chatting_list_view_seeMoreBtn).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 5000);
		assertEquals(FriendInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anImageInTheGuestChatIsUploadedAndReachesCarol() throws Exception {
		openFromCarolsInfo();
		// A 40x30 JPEG at quality 90 is written into the send-picture directory as the photo to
		// send.
		java.io.File photo = new java.io.File(com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageHelper.getSendPicSavedDir(activity), "camera_1.jpg");
		photo.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent preview = new Intent(activity, com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.class)
				.putExtra("exData1", carol).putExtra("exData2", com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.USED_FOR_TEMP$CHAT)
				.putExtra("imageDataType", 0).putExtra("imageDataSrc", photo.getPath());
		// Function button 1 of the preview screen sends the image into the guest chat with carol.
		Robolectric.buildActivity(com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.class, preview).setup().get().getFunctionButton1().performClick();
		// The upload runs before delivery, so this wait allows 8000 ms.
		waitFor(() -> carolClient.data(43).size() == 1, 8000);
		MsgBody4Guest got = new Gson().fromJson(carolClient.data(43).get(0).getDataContent(), MsgBody4Guest.class);
		assertEquals(1, got.getTy());
		// ty is 1 and m names a file that now exists in the server's image store.
		assertTrue(new java.io.File(server.store.dir("image"), got.getM()).isFile());
	}

	@Test
	public void aGuestMessageOutsideTheChatNotifiesAndOneSentWhileAwayArrivesOnce() throws Exception {
		// Alarms are loaded first so the incoming message can update the temp-chat alarm entry.
		im.getAlarmsProvider().loadDatasOnce();
		carolSays("are you there?");
		waitFor(() -> im.getMessagesProvider().getMessages(activity, carol).getDataList().size() == 1, 5000);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// With no chat open the message is stored, notified once, and counted as 1 on a
		// TYPE_TEMP_CHAT alarm.
		assertTrue(im.getAlarmsProvider().getAlarmsData().getDataList().stream().anyMatch(d -> d.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT && "1".equals(d.getFlagNum())));

		// alice logs out and releases the core, so carol's next message can only be kept as
		// offline.
		LocalUDPDataSender.getInstance(activity).sendLoginout();
		ChatTestSupport.idleFor(500);
		ClientCoreSDK.getInstance().release();
		carolSays("while you were away");
		waitFor(() -> server.store.offlineMessages.containsKey(alice), 5000);
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// The list fetched after the first re-login is kept and checked again after the second
		// re-login.
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, carol);
		waitFor(() -> messages.getDataList().size() == 2, 5000);
		assertEquals("while you were away", messages.get(1).getText());
		ClientCoreSDK.getInstance().release();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		ChatTestSupport.idleFor(1000);
		// Still 2 a second after the second login, so the offline message was delivered only once.
		assertEquals(2, messages.getDataList().size());
	}

	@Test
	public void theAddFriendButtonAsksCarolAndOnceFriendsTheGuestChatSendsNothing() throws Exception {
		TempChatActivity chat = openFromCarolsInfo();
		chat.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
		clickDialogButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt));
		// Confirming the dialog sends carol one type-7 request.
		waitFor(() -> carolClient.data(7).size() == 1, 5000);

		// carol's type-8 reply names alice as source and carol as the accepting user, which puts
		// carol into alice's roster.
		carolClient.sendData("0", 8, "{\"srcUserUid\":\"" + alice + "\",\"localUserUid\":\"" + carol + "\",\"localUserNickName\":\"carol\"}");
		waitFor(() -> im.getRosterProvider().isUserInRoster(carol), 5000);
		send(chat, "still a guest?");
		assertEquals(java.text.MessageFormat.format(activity.getString(R.string.temp_chat_has_already_be_friend), "carol"), ShadowToast.getTextOfLatestToast());
		ChatTestSupport.idleFor(1000);
		// Once they are friends, sending from the guest chat only shows the toast with carol's
		// nickname and sends carol no type-43 message.
		assertEquals(0, carolClient.data(43).size());
	}

	@Test
	public void aGuestTextLostWithTheServerFailsAndItsResendIsDelivered() throws Exception {
		TempChatActivity chat = openFromCarolsInfo();
		server.stop();
		send(chat, "lost");
		final ArrayListObservable<ChatMsgEntity> messages = im.getMessagesProvider().getMessages(activity, carol);
		// With the server stopped, the message is kept and marked SEND_STATUS_SEND_FAILD within 8
		// s.
		waitFor(() -> messages.getDataList().size() == 1 && messages.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_SEND_FAILD, 8000);

		server = ChatTestSupport.startServer();
		// The new server must give both users the same uids again, since the failed message and
		// the chat are tied to them.
		assertEquals(alice, register("alice@example.com", "secret1", "alice"));
		assertEquals(carol, register("carol@example.com", "secret1", "carol"));
		carolClient.close();
		// carol needs a new peer logged in to the restarted server.
		carolClient = new ChatTestSupport.Peer(carol, login(carol, "secret1").get("token").getAsString());
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		ListView rows = (ListView) chat.findViewById(R.id.temp_chatting_list_view_listView);
		shadowOf(rows).populateItems();
		// Clicking the failed marker on row 0 and confirming resends the stored text.
		rows.getChildAt(0).findViewById(R.id.tv_chat_send_faild).performClick();
		clickDialogButton(activity.getString(R.string.general_ok));
		waitFor(() -> carolClient.data(43).size() == 1, 8000);
		assertEquals("lost", new Gson().fromJson(carolClient.data(43).get(0).getDataContent(), MsgBody4Guest.class).getM());
	}
}
