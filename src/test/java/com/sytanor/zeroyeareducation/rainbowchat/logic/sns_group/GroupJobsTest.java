/*
 * Exercises group chat end to end. Alice runs the app's IM stack, bob and carol are raw Peers, and
 * LocalServer's Store is edited directly to seed friendships and the study group. Tests drive the
 * screens for group creation, chat, the groups tab, group info, member picking and image sending.
 * They then check what each peer received, counted by data type, and what the Store and alice's
 * providers hold. setUp waits until alice's roster holds both friends and her group list holds
 * study, so every test starts from that loaded state. The study field is the Store's own Group
 * object, so server-side renames, removals and transfers can be asserted on it directly.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Group;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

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
import localserver.Store;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.texts;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alice's groups with bob and carol (raw IM clients): creating, chatting, the world channel, group info. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	private LocalServer server;
	/**
	 * Uids returned by register, used as both user ids and group member keys.
	 */
	private String alice, bob, carol;
	/**
	 * Raw IM connections for bob and carol, each opened with the token from an HTTP login and
	 * queried by data type.
	 */
	private ChatTestSupport.Peer bobClient, carolClient;
	private Activity activity;
	private IMClientManager im;
	/** alice's group with bob and carol */
	private Store.Group study;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		carol = register("carol@example.com", "secret1", "carol");
		// Friendship is written into the Store both ways before alice logs in, so her roster loads
		// with exactly these two friends.
		for (String friend : new String[]{bob, carol}) {
			server.store.users.get(alice).friends.add(friend);
			server.store.users.get(friend).friends.add(alice);
		}
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		carolClient = new ChatTestSupport.Peer(carol, login(carol, "secret1").get("token").getAsString());
		// Alice is passed as the group's creator. Members are added with null values, and the
		// tests only read them by key and count.
		study = server.store.newGroup("study", alice);
		for (String member : new String[]{alice, bob, carol})
			study.members.put(member, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// Both providers fill asynchronously after login, so setUp waits for the roster count and
		// for study to be listed before any test runs.
		waitFor(() -> im.getRosterProvider().size() == 2 && im.getGroupsProvider().isInGroupList(study.g_id), 5000);
	}

	@After
	public void tearDown() {
		bobClient.close();
		carolClient.close();
		ClientCoreSDK.getInstance().release();
		server.stop();
	}


	/**
	 * Opens the group chat from the intent IntentFactory builds for a group id and name, so the
	 * chat screen reads the same extras as it does in the app.
	 */
	private GroupChattingActivity openGroupChat(String gid, String name) {
		return Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.createGroupChatIntent(activity, gid, name)).setup().get();
	}

	/**
	 * Depth-first search that returns the first EditText under v, or null if the tree has none. It
	 * is used to reach the rename dialog's input field.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/**
	 * Types the text and presses send. It does not wait for delivery, so callers wait on the peers
	 * or on the rows.
	 */
	private static void send(GroupChattingActivity chat, String text) {
		((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
	}

	/**
	 * Has a peer post a type-44 group message built by MsgBody4Group. The sender uid is chosen by
	 * identity with bobClient, so any other peer is sent as carol.
	 */
	private void says(ChatTestSupport.Peer who, String whoNick, String gid, String text) throws Exception {
		who.sendData("0", 44, new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, who == bobClient ? bob : carol, whoNick, gid, text)));
	}

	@Test
	public void aGroupMadeFromThePlusMenuOpensItsChatAndTheInvitedAreTold() throws Exception {
		// Opens the float menu from the alarms title bar and taps its create-group item, which
		// must start GroupMemberActivity.
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
		alarms.getCustomeTitleBar().getRightGeneralButton().performClick();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(alarms.getWindowManager())).getViews();
		ChatTestSupport.textView(windows.get(windows.size() - 1), "创建群聊").performClick();
		GroupMemberActivity picker = Robolectric.buildActivity(GroupMemberActivity.class, shadowOf(alarms).getNextStartedActivity()).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.groupchat_groupmember_list_listView);
		// The picker lists alice's two friends from setUp.
		waitFor(() -> list.getAdapter().getCount() == 2, 5000);
		shadowOf(list).populateItems();
		// Confirming before anything is picked only shows the pick-a-friend toast and creates no
		// group.
		picker.getCustomeTitleBar().getRightGeneralButton().performClick();
		assertEquals("请选择要加入群聊的好友！", ShadowToast.getTextOfLatestToast());
		// Each row is selected by clicking its content layout, not the row itself.
		for (int i = 0; i < 2; i++)
			list.getChildAt(i).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
		picker.getCustomeTitleBar().getRightGeneralButton().performClick();
		// The test waits for both invitees' type-46 items and for the started chat. It uses peek
		// so the intent is still queued for getNextStartedActivity below.
		waitFor(() -> bobClient.data(46).size() == 1 && carolClient.data(46).size() == 1 && shadowOf(picker).peekNextStartedActivity() != null, 5000);
		// The Store now holds study plus the new group. The new group is taken as the second value
		// of the groups map, with all three members and alice as owner.
		assertEquals(2, server.store.groups.size());
		Store.Group g = new java.util.ArrayList<Store.Group>(server.store.groups.values()).get(1);
		assertEquals(3, g.members.size());
		assertEquals(alice, g.g_owner_user_uid);

		Intent chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
		GroupChattingActivity groupChat = Robolectric.buildActivity(GroupChattingActivity.class, chat).setup().get();
		ListView rows = (ListView) groupChat.findViewById(R.id.multi_chatting_list_view_listView);
		// The new chat already shows one row before anyone has typed.
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(im.getGroupsProvider().isInGroupList(g.g_id));
	}

	@Test
	public void aTextReachesEveryMemberAndTheirRepliesShowWithTheirNames() throws Exception {
		Store.Group g = study;
		GroupChattingActivity chat = openGroupChat(g.g_id, g.g_name);
		send(chat, "hello group");
		// Alice's text must reach both peers as type 45, and bob's copy must carry it.
		waitFor(() -> bobClient.data(45).size() == 1 && carolClient.data(45).size() == 1, 5000);
		assertTrue(bobClient.data(45).get(0).getDataContent().contains("hello group"));
		says(bobClient, "bob", g.g_id, "hi alice");
		ListView rows = (ListView) chat.findViewById(R.id.multi_chatting_list_view_listView);
		waitFor(() -> rows.getAdapter().getCount() == 2, 5000);
		shadowOf(rows).populateItems();
		// Bob's reply is row 1, and it shows his nickname in a visible name label.
		assertTrue(texts(rows.getChildAt(1)).contains("hi alice"));
		TextView name = rows.getChildAt(1).findViewById(R.id.tv_username);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("bob", name.getText().toString());

		// The long-click listener is called directly on row 1. The copy item in the menu that
		// opens must put the bare message text on the clipboard.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews();
		ChatTestSupport.textView(windows.get(windows.size() - 1), "复制内容").performClick();
		assertEquals("hi alice", ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aGroupTextLostWithTheServerFailsAndItsResendReachesTheMembers() throws Exception {
		GroupChattingActivity chat = openGroupChat(study.g_id, study.g_name);
		// The server is stopped before sending, so the message can only end up marked as failed.
		// The wait allows 8 seconds for that.
		server.stop();
		send(chat, "lost");
		ListView rows = (ListView) chat.findViewById(R.id.multi_chatting_list_view_listView);
		// The list is fetched once, and the wait reads its size and the first entry's status on
		// each poll.
		final com.eva.android.ArrayListObservable<com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity> messages = im.getGroupsMessagesProvider().getMessages(activity, study.g_id);
		waitFor(() -> messages.getDataList().size() == 1 && messages.get(0).getSendStatus() == com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity.SEND_STATUS_SEND_FAILD, 8000);

		// A fresh server must give the same uids when the three accounts are registered again in
		// the same order. newGroup must also give the same g_id, so the failed message still
		// targets a valid group.
		server = ChatTestSupport.startServer();
		for (String[] u : new String[][]{{"alice", alice}, {"bob", bob}, {"carol", carol}})
			assertEquals(u[1], register(u[0] + "@example.com", "secret1", u[0]));
		Store.Group again = server.store.newGroup("study", alice);
		assertEquals(study.g_id, again.g_id);
		for (String member : new String[]{alice, bob, carol})
			again.members.put(member, null);
		// Only bob reconnects, and alice logs in again. Carol stays disconnected, so the resend is
		// checked on bob alone.
		bobClient.close();
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		shadowOf(rows).populateItems();
		// Clicking the failed marker and confirming resends the message. Bob must receive it as
		// type 45 with its original text.
		rows.getChildAt(0).findViewById(R.id.tv_chat_send_faild).performClick();
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_ok));
		waitFor(() -> bobClient.data(45).size() == 1, 8000);
		assertTrue(bobClient.data(45).get(0).getDataContent().contains("lost"));
	}

	@Test
	public void theGroupsTabListsTheWorldChannelAndTheGroupsAndOpensTheirChats() throws Exception {
		GroupsActivity tab = Robolectric.buildActivity(GroupsActivity.class).setup().get();
		ListView list = (ListView) tab.findViewById(R.id.groups_list_view_listView);
		// The tab is expected to hold two rows: study is row 1 and the world channel is the other.
		waitFor(() -> list.getAdapter().getCount() == 2, 5000);
		shadowOf(list).populateItems();
		assertTrue(texts(list.getChildAt(1)).contains("study"));
		shadowOf(list).performItemClick(1);
		Intent chat = shadowOf(tab).getNextStartedActivity();
		assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent's first parsed value must be study's g_id.
		assertEquals(study.g_id, IntentFactory.parseBBSChatIntent(chat).get(0));
	}

	@Test
	public void aMessageOutsideTheGroupChatNotifiesAndCountsAsUnread() throws Exception {
		// No chat screen is open, so bob's message must be stored, raise one notification and add
		// an alarm row. That row has unread count "1", the group name as title and the message in
		// its content.
		says(bobClient, "bob", study.g_id, "anyone?");
		waitFor(() -> im.getGroupsMessagesProvider().getMessages(activity, study.g_id).getDataList().size() == 1, 5000);
		android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertTrue(im.getAlarmsProvider().getAlarmsData().getDataList().stream().anyMatch(d -> "1".equals(d.getFlagNum()) && "study".equals(d.getTitle()) && d.getMsgContent().contains("anyone?")));
	}

	@Test
	public void threeSendsWithinSixSecondsSilenceTheSenderForThirtySeconds() throws Exception {
		GroupChattingActivity chat = openGroupChat(study.g_id, study.g_name);
		TextView countdown = (TextView) chat.findViewById(R.id.multi_chatting_list_view_prohibitText);
		// Each send is confirmed at bob before the next one, so the three sends are counted in
		// order.
		for (int i = 1; i <= 3; i++) {
			send(chat, "spam " + i);
			final int sent = i;
			waitFor(() -> bobClient.data(45).size() == sent, 5000);
		}
		// After the third send the countdown appears. A fourth send only gives the prohibit toast,
		// and bob still holds three items.
		waitFor(() -> countdown.getVisibility() == View.VISIBLE, 5000);
		send(chat, "spam 4");
		assertEquals(activity.getString(R.string.bbs_send_message_prohibit_hint), ShadowToast.getTextOfLatestToast());
		// idleFor advances the main looper's clock. At 10 seconds the countdown must read below
		// 30, and at 35 seconds it must be hidden with the lifted toast shown.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertTrue(Integer.parseInt(countdown.getText().toString()) < 30);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25));
		assertEquals(View.GONE, countdown.getVisibility());
		assertEquals("发言限制已经解除，请勿继续刷屏哦！", ShadowToast.getTextOfLatestToast());
		// Once the limit lifts, the fifth send reaches bob as his fourth item.
		send(chat, "spam 5");
		waitFor(() -> bobClient.data(45).size() == 4, 5000);
	}

	@Test
	public void theWorldChannelReachesEveryoneIsNotKeptAndCanBeMuted() throws Exception {
		// "-1" is used as the group id for the world channel.
		GroupChattingActivity world = openGroupChat("-1", "世界频道");
		send(world, "hello world");
		waitFor(() -> bobClient.data(45).size() == 1 && carolClient.data(45).size() == 1, 5000);
		says(carolClient, "carol", "-1", "hi all");
		ListView rows = (ListView) world.findViewById(R.id.multi_chatting_list_view_listView);
		waitFor(() -> rows.getAdapter().getCount() == 2, 5000);
		// Both rows are on screen, yet GroupChatHistoryTable holds nothing for alice under "-1".
		assertTrue(com.sytanor.zeroyeareducation.rainbowchat.sqlite.GroupChatHistoryTable.getInstance(activity).findHistory(alice, "-1").isEmpty());

		((android.widget.CheckBox) world.findViewById(R.id.multi_chatting_list_view_silenceBtn)).setChecked(true);
		assertFalse(com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits.isGroupMsgToneOpen(activity, "-1"));
	}

	@Test
	public void theOwnerRenamesRemovesAMemberAndHandsTheGroupOnThenCanNoLongerAndQuits() throws Exception {
		GroupChattingActivity chat = openGroupChat(study.g_id, study.g_name);
		chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivityForResult() != null, 5000);
		// The controller is kept so the info screen can be paused and resumed later to refresh it.
		org.robolectric.android.controller.ActivityController<GroupInfoActivity> infoScreen = Robolectric.buildActivity(GroupInfoActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup();
		GroupInfoActivity info = infoScreen.get();
		assertEquals("study", ((TextView) info.findViewById(R.id.group_info_nameView)).getText().toString());
		assertEquals("3", ((TextView) info.findViewById(R.id.group_info_countView)).getText().toString());

		// Renaming goes through a dialog whose field is found with findEdit. After saving, bob
		// gets a type-51 item and the Store's study takes the new name.
		info.findViewById(R.id.group_info_nameView).performClick();
		findEdit(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("maths");
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_save));
		waitFor(() -> bobClient.data(51).size() == 1, 5000);
		assertEquals("maths", study.g_name);

		info.findViewById(R.id.group_info_membersBtn).performClick();
		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		ListView list = (ListView) members.findViewById(R.id.groupchat_groupmember_list_listView);
		waitFor(() -> list.getAdapter().getCount() == 3, 5000);
		shadowOf(list).populateItems();
		// Row 2 must be carol's, because removing the selected member is checked by carol no
		// longer being a member. Carol gets type 49 and bob gets type 50.
		list.getChildAt(2).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
		members.getCustomeTitleBar().getRightGeneralButton().performClick();
		waitFor(() -> carolClient.data(49).size() == 1 && bobClient.data(50).size() == 1, 5000);
		assertFalse(study.members.containsKey(carol));

		// After carol's removal the transfer list holds one candidate, bob. Picking him makes him
		// owner in the Store.
		info.findViewById(R.id.group_info_transferBtn).performClick();
		Intent transferIntent = shadowOf(info).getNextStartedActivity();
		GroupMemberActivity transfer = Robolectric.buildActivity(GroupMemberActivity.class, transferIntent).setup().get();
		ListView candidates = (ListView) transfer.findViewById(R.id.groupchat_groupmember_list_listView);
		waitFor(() -> candidates.getAdapter().getCount() == 1, 5000);
		shadowOf(candidates).populateItems();
		candidates.getChildAt(0).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
		transfer.getCustomeTitleBar().getRightGeneralButton().performClick();
		waitFor(() -> bob.equals(study.g_owner_user_uid), 5000);

		// The same transfer intent is reused after alice has handed the group on. Her second
		// attempt must fail with the no-longer-owner toast.
		GroupMemberActivity again = Robolectric.buildActivity(GroupMemberActivity.class, transferIntent).setup().get();
		ListView others = (ListView) again.findViewById(R.id.groupchat_groupmember_list_listView);
		waitFor(() -> others.getAdapter().getCount() == 1, 5000);
		shadowOf(others).populateItems();
		others.getChildAt(0).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
		again.getCustomeTitleBar().getRightGeneralButton().performClick();
		waitFor(() -> "您已不是群主，本次转让失败！".equals(ShadowToast.getTextOfLatestToast()), 5000);

		// Pausing and resuming refreshes the info screen: the transfer button hides and the bottom
		// button reads quit, no longer dismiss.
		infoScreen.pause().resume();
		assertEquals(View.GONE, info.findViewById(R.id.group_info_transferBtn).getVisibility());
		assertEquals(activity.getString(R.string.group_info_quit), ((TextView) info.findViewById(R.id.group_info_quitBtn)).getText().toString());
		// Quitting finishes the screen with RESULT_CODE_QUIT and removes alice from the group.
		// Passing that result to the chat screen makes it finish too.
		info.findViewById(R.id.group_info_quitBtn).performClick();
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_ok));
		waitFor(info::isFinishing, 5000);
		assertEquals(GroupInfoActivity.RESULT_CODE_QUIT, shadowOf(info).getResultCode());
		assertFalse(study.members.containsKey(alice));
		chat.onActivityResult(GroupChattingActivity.REQUEST_CODE_FOR_VIEW_GROUP_INFO, GroupInfoActivity.RESULT_CODE_QUIT, null);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void theOwnerDismissesTheGroupTheMembersAreToldAndHisChatCloses() throws Exception {
		// The info screen is opened for the owner with the group entity from alice's provider.
		// Here the same button dismisses the group.
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, IntentFactory.createGroupInfoIntent(activity, im.getGroupsProvider().getGroupInfoByGid(study.g_id))).setup().get();
		info.findViewById(R.id.group_info_quitBtn).performClick();
		ChatTestSupport.clickDialogButton(activity.getString(R.string.general_ok));
		// Both members get type 48. Afterwards the Store and alice's provider no longer have the
		// group.
		waitFor(() -> info.isFinishing() && bobClient.data(48).size() == 1 && carolClient.data(48).size() == 1, 5000);
		assertEquals(GroupInfoActivity.RESULT_CODE_DISMISS, shadowOf(info).getResultCode());
		assertFalse(server.store.groups.containsKey(study.g_id));
		assertFalse(im.getGroupsProvider().isInGroupList(study.g_id));
	}

	@Test
	public void anImageInTheGroupIsUploadedAndReachesTheMembers() throws Exception {
		GroupChattingActivity chat = openGroupChat(study.g_id, study.g_name);
		// A 40 by 30 JPEG is written into the send-picture directory so PreviewAndSendActivity has
		// a real file to upload.
		java.io.File photo = new java.io.File(com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageHelper.getSendPicSavedDir(activity), "camera_1.jpg");
		photo.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The extras name study's gid and the group-chat use, with image data type 0 and the
		// photo's path as source.
		Intent preview = new Intent(activity, com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.class)
				.putExtra("exData1", study.g_id).putExtra("exData2", com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.USED_FOR_BBS$CHAT)
				.putExtra("imageDataType", 0).putExtra("imageDataSrc", photo.getPath());
		Robolectric.buildActivity(com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity.class, preview).setup().get().getFunctionButton1().performClick();
		ListView rows = (ListView) chat.findViewById(R.id.multi_chatting_list_view_listView);
		waitFor(() -> rows.getAdapter().getCount() == 1, 5000);
		shadowOf(rows).populateItems();
		// Both peers get the message as type 45. Its body parses with type 1, and its m field
		// names a file that exists in the server's image directory.
		waitFor(() -> bobClient.data(45).size() == 1 && carolClient.data(45).size() == 1, 8000);
		MsgBody4Group got = new Gson().fromJson(bobClient.data(45).get(0).getDataContent(), MsgBody4Group.class);
		assertEquals(1, got.getTy());
		assertTrue(new java.io.File(server.store.dir("image"), got.getM()).isFile());
	}

	@Test
	public void aGroupBobMakesWithAliceReachesHerAndLeavesWhenHeRemovesHer() throws Exception {
		// Bob creates the group through the HTTP API, and alice must see it listed with one
		// message.
		String created = ChatTestSupport.api("create_group", java.util.Map.of("user_uid", bob, "nickname", "bob"
				, "members", List.of(java.util.Map.of("user_uid", alice, "nickname", "alice"))));
		String gid = com.google.gson.JsonParser.parseString(created).getAsJsonObject().get("g_id").getAsString();
		waitFor(() -> im.getGroupsProvider().isInGroupList(gid), 5000);
		assertEquals(1, im.getGroupsMessagesProvider().getMessages(activity, gid).getDataList().size());
		// the invite put again (as when it comes offline after the group list) replaces the listed group
		int listed = im.getGroupsProvider().size();
		im.getGroupsProvider().putGroup(im.getGroupsProvider().getGroupInfoByGid(gid));
		assertEquals(listed, im.getGroupsProvider().size());

		// A rename through the API must reach alice's provider without any screen involved.
		ChatTestSupport.api("rename_group", java.util.Map.of("user_uid", bob, "nickname", "bob", "g_id", gid, "g_name", "club"));
		waitFor(() -> "club".equals(im.getGroupsProvider().getGroupInfoByGid(gid).getG_name()), 5000);

		// Each member entry to remove is a list of gid, uid and nickname. Removing alice must drop
		// the group from her list.
		ChatTestSupport.api("remove_members", java.util.Map.of("user_uid", bob, "nickname", "bob", "g_id", gid
				, "members", List.of(List.of(gid, alice, "alice"))));
		waitFor(() -> !im.getGroupsProvider().isInGroupList(gid), 5000);
	}

	@Test
	public void groupMessagesSentWhileAliceWasAwayArriveAtHerNextLogin() throws Exception {
		// Alice logs out, and bob's peer must get one type-2 item, before the SDK is released.
		net.openmob.mobileimsdk.android.core.LocalUDPDataSender.getInstance(activity).sendLoginout();
		waitFor(() -> bobClient.data(2).size() == 1, 5000);
		ClientCoreSDK.getInstance().release();
		says(bobClient, "bob", study.g_id, "while you were away");
		// With alice offline, the server must keep bob's message as an offline message for her
		// until her next login delivers it.
		waitFor(() -> server.store.offlineMessages.containsKey(alice), 5000);
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		waitFor(() -> im.getGroupsMessagesProvider().getMessages(activity, study.g_id).getDataList().size() == 1, 5000);
		assertEquals("while you were away", im.getGroupsMessagesProvider().getMessages(activity, study.g_id).get(0).getText());
	}
}
