/*
 * Runs the IM client against a local server that each test starts fresh. setUp registers two users
 * and makes them mutual friends in the server's store. It then connects bob as a raw peer, logs
 * alice in through the app and waits until bob is in her roster. One test has bob and alice
 * exchange a chat and checks her history, unread count and delivery mark. The other stops the
 * server and waits for alice's outgoing message to go from sending to failed.
 */
package com.sytanor.zeroyeareducation.rainbowchat;

import android.app.Activity;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.eva.android.ArrayListObservable;
import com.x52im.rainbowchat.im.dto.MsgBody4Friend;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The IM client as IMClientManager wires it: login over UDP, a friend's message reaching the chat
 * history, the ACK of a sent message, and a message lost when the server is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class IMClientManagerTest {
	private LocalServer server;
	private String alice, bob;
	private ChatTestSupport.Peer bobClient;
	private Activity activity;
	private IMClientManager im;

	@Before
	public void setUp() throws Exception {
		// Clears static client state left by an earlier test, so each test's login starts from
		// nothing.
		ChatTestSupport.resetSingletons();
		server = ChatTestSupport.startServer();
		alice = register("alice@example.com", "secret1", "alice");
		bob = register("bob@example.com", "secret1", "bob");
		// Friendship is written on both sides directly in the server's store rather than through
		// any request flow.
		server.store.users.get(alice).friends.add(bob);
		server.store.users.get(bob).friends.add(alice);
		// Bob logs in over HTTP for a token, and the Peer uses that token for its own IM
		// connection.
		bobClient = new ChatTestSupport.Peer(bob, login(bob, "secret1").get("token").getAsString());

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		im = ChatTestSupport.logInToIM(activity, alice, "secret1");
		// No test starts before alice's roster holds bob.
		waitFor(() -> im.getRosterProvider().isUserInRoster(bob), 5000);
	}

	@After
	public void tearDown() {
		bobClient.close();
		// The SDK is released before the server stops, and the next test's setUp resets the rest.
		ClientCoreSDK.getInstance().release();
		server.stop();
	}

	@Test
	public void aFriendsMessageArrivesAndASentOneIsAcknowledged() throws Exception {
		// Type 3 data carrying a JSON friend-chat body is a chat message here; the body's last
		// argument is 0, as for text, while the other tests use 1 for images and 2 for voice.
		bobClient.sendData(alice, 3, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(bob, alice, "hello alice", 0)));
		final ArrayListObservable<ChatMsgEntity> fromBob = im.getMessagesProvider().getMessages(activity, bob);
		waitFor(() -> fromBob.getDataList().size() == 1, 5000);
		assertEquals("hello alice", fromBob.get(0).getText());
		assertEquals(2, fromBob.get(0).getMsgType());
		assertTrue(System.currentTimeMillis() - fromBob.get(0).getDate() < 60000);
		// Bob's alarm is the first row, and its unread count is the string "1" after one message.
		assertEquals("1", im.getAlarmsProvider().getAlarmsData().get(0).getFlagNum());

		// the row first, then the packet: the ACK finds the row however fast it comes
		String fp = Protocal.genFingerPrint();
		// The row is keyed by the fingerprint fp, which the send below reuses so the ACK can find
		// it.
		ChatDataHelper.addMsgItemToChat_TO_TEXT(activity, bob, "hi bob", fp);
		// A result of 0 means the send was handed to the SDK.
		assertEquals(0, MessageHelper.sendChatMessage(activity, bob, MsgBody4Friend.constructFriendChatMsgBody(alice, bob, "hi bob", 0), fp));
		// Index 1 is alice's own row, added after bob's message at index 0.
		waitFor(() -> fromBob.get(1).getSendStatus() == ChatMsgEntity.SEND_STATUS_BE_RECEIVED, 5000);
		waitFor(() -> bobClient.data(3).size() == 1, 5000);
		assertTrue(bobClient.data(3).get(0).getDataContent().contains("hi bob"));
		assertEquals(alice, bobClient.data(3).get(0).getFrom());
	}

	@Test
	public void withTheServerGoneASentMessageIsLostAfterTheRetries() throws Exception {
		// With the server stopped first, no ACK can ever come back.
		server.stop();
		MessageHelper.sendPlainTextMessageAsync(activity, bob, "anyone there?", null);
		final ArrayListObservable<ChatMsgEntity> toBob = im.getMessagesProvider().getMessages(activity, bob);
		// The row appears at once and stays in the sending state until the retries end.
		waitFor(() -> toBob.getDataList().size() == 1, 5000);
		assertEquals(ChatMsgEntity.SEND_STATUS_SENDING, toBob.get(0).getSendStatus());
		// Up to 8 seconds are allowed for the retries to run out.
		waitFor(() -> toBob.get(0).getSendStatus() == ChatMsgEntity.SEND_STATUS_SEND_FAILD, 8000);
		// A running server is put back so that tearDown has one to stop.
		server = ChatTestSupport.startServer();
	}
}
