/*
 * Checks the SQLite history behind MessagesProvider and GroupsMessagesProvider, and the parsing of
 * wire message bodies, with no server involved. setUp only resets the singletons and sets a local
 * user with uid 400000. The history test writes through the app's providers and reads back through
 * newly constructed providers. So what it reads comes from storage, not from the first providers'
 * lists.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.sytanor.zeroyeareducation.MainApplication;
import com.google.gson.Gson;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Friend;
import com.x52im.rainbowchat.im.dto.MsgBodyRoot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTableTest {
	private MainApplication app;

	@Before
	public void setUp() throws Exception {
		ChatTestSupport.resetSingletons();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		// The local user is built from JSON holding only a uid, enough for the providers to write
		// and read history.
		app.getIMClientManager().setLocalUserInfo(new Gson().fromJson("{\"user_uid\":\"400000\"}", RosterElementEntity.class));
	}

	@Test
	public void historyIsKeptPerFriendAndPerGroupButNotForTheWorldChannel() {
		IMClientManager im = app.getIMClientManager();
		ChatMsgEntity sent = ChatMsgEntity.createChatMsgEntity_TO_TEXT("one", "fp1");
		// Two friends get separate histories: 400001 gets two messages and 400002 gets one.
		im.getMessagesProvider().putMessage(app, "400001", sent);
		im.getMessagesProvider().putMessage(app, "400001", ChatMsgEntity.createChatMsgEntity_COME_TEXT("bob", "two", 0));
		im.getMessagesProvider().putMessage(app, "400002", ChatMsgEntity.createChatMsgEntity_COME_TEXT("dave", "other", 0));
		ChatMsgEntity file = ChatMsgEntity.createChatMsgEntity_TO_FILE("a.pdf", "md5", 12, "/sdcard/a.pdf", "fp3");
		im.getGroupsMessagesProvider().putMessage(app, "1000", file);
		im.getGroupsMessagesProvider().putMessage(app, "-1", ChatMsgEntity.createChatMsgEntity_COME_TEXT("x", "world", 0));

		MessagesProvider fresh = new MessagesProvider();
		// Order is kept on read-back. The sent message comes back as SEND_STATUS_BE_RECEIVED.
		assertEquals(2, fresh.getMessages(app, "400001").getDataList().size());
		assertEquals("one", fresh.getMessages(app, "400001").get(0).getText());
		assertEquals("two", fresh.getMessages(app, "400001").get(1).getText());
		assertEquals(ChatMsgEntity.SEND_STATUS_BE_RECEIVED, fresh.getMessages(app, "400001").get(0).getSendStatus());
		assertEquals(1, fresh.getMessages(app, "400002").getDataList().size());

		GroupsMessagesProvider freshGroups = new GroupsMessagesProvider();
		// The file message's FileMeta keeps its path and its length of 12 through storage.
		FileMeta fm = (FileMeta) freshGroups.getMessages(app, "1000").get(0).getTextObject();
		assertEquals("/sdcard/a.pdf", fm.getFilePath());
		assertEquals(12, fm.getFileLength());
		// Messages for the world channel "-1" are not stored, so a fresh provider finds none.
		assertEquals(0, freshGroups.getMessages(app, "-1").getDataList().size());
	}

	@Test
	public void wireBodiesParseBackAndAMessageDatedZeroIsDatedNow() {
		// A friend body with type 2 must parse back with its text, type and sender.
		String json = new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody("400000", "400001", "hi", 2));
		MsgBodyRoot root = MsgBodyRoot.parseFromSender(json);
		assertEquals("hi", root.getM());
		assertEquals(2, root.getTy());
		assertEquals("400000", root.getF());
		// Malformed input returns null from both parsers rather than throwing.
		assertNull(MsgBodyRoot.parseFromSender("not json"));
		assertNull(FileMeta.fromJSON("{bad"));
		// A date of 0 is replaced by the current time, checked within 5 seconds. A nonzero date
		// such as 1234 is kept as given.
		assertTrue(System.currentTimeMillis() - ChatMsgEntity.createChatMsgEntity_COME_TEXT("bob", "x", 0).getDate() < 5000);
		assertEquals(1234L, ChatMsgEntity.createChatMsgEntity_COME_TEXT("bob", "x", 1234).getDate());
	}
}
