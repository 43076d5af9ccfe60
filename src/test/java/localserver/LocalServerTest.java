package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.Peer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.api;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.login;
import static com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local server's rules, over its HTTP API and UDP, as the app's clients use them. */
public class LocalServerTest {
	private LocalServer server;

	@Before
	public void start() throws Exception {
		server = ChatTestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void waitUntil(java.util.concurrent.Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!c.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	@Test
	public void registerLoginByPasswordOrTokenAndDuplicateMail() throws Exception {
		String uid = register("alice@example.com", "secret1", "alice");
		assertEquals("0", register("ALICE@example.com", "other12", "alice2"));
		assertNull(login("alice@example.com", "wrong"));
		JsonObject byMail = login("alice@example.com", "secret1");
		assertEquals(uid, byMail.get("user_uid").getAsString());
		JsonObject byUid = login(uid, "secret1");
		String token = byUid.get("token").getAsString();
		JsonObject reply = JsonParser.parseString(api("login", Map.of("loginName", "", "loginPsw", token, "clientVersion", "1.0"))).getAsJsonObject();
		assertEquals(uid, reply.getAsJsonObject("authed_info").get("user_uid").getAsString());
		assertFalse(reply.getAsJsonObject("update_info").get("needUpdate").getAsBoolean());
		assertNull(JsonParser.parseString(api("login", Map.of("loginName", "", "loginPsw", "nope", "clientVersion", "1"))).getAsJsonObject().get("authed_info"));
		assertEquals("2", api("update_password", Map.of("user_uid", uid, "old_psw", "bad", "new_psw", "secret2")));
		assertEquals("1", api("update_password", Map.of("user_uid", uid, "old_psw", "secret1", "new_psw", "secret2")));
		assertNotNull(login(uid, "secret2"));
	}

	@Test
	public void friendRequestsAreAnsweredAndOfflineMessagesHandedOutOnce() throws Exception {
		String a = register("a@example.com", "secret1", "A"), b = register("b@example.com", "secret1", "B"), c = register("c@example.com", "secret1", "C");
		Peer pa = new Peer(a, login(a, "secret1").get("token").getAsString());
		Peer pb = new Peer(b, login(b, "secret1").get("token").getAsString());
		try {
			pa.sendData("0", 5, "{\"localUserUid\":\"" + a + "\",\"friendUserUid\":\"" + b + "\",\"desc\":\"hi\"}");
			waitUntil(() -> pb.data(7).size() == 1);
			assertTrue(pb.data(7).get(0).getDataContent().contains("\"nickname\":\"A\""));
			assertTrue(api("offline_friend_requests", Map.of("user_uid", b)).contains(a));
			pb.sendData("0", 8, "{\"srcUserUid\":\"" + a + "\",\"localUserUid\":\"" + b + "\"}");
			waitUntil(() -> pa.data(10).size() == 1);
			assertTrue(api("roster", Map.of("user_uid", a)).contains(b));
			assertEquals("[]", api("offline_friend_requests", Map.of("user_uid", b)));
			pa.sendData("0", 5, "{\"localUserUid\":\"" + a + "\",\"friendUserUid\":\"" + b + "\"}");
			waitUntil(() -> pa.data(6).size() == 1);

			pa.sendData("0", 5, "{\"localUserUid\":\"" + a + "\",\"friendUserUid\":\"" + c + "\"}");
			Peer pc = new Peer(c, login(c, "secret1").get("token").getAsString());
			pc.sendData("0", 9, "{\"srcUserUid\":\"" + a + "\",\"localUserUid\":\"" + c + "\"}");
			waitUntil(() -> pa.data(12).size() == 1);
			assertFalse(api("roster", Map.of("user_uid", a)).contains(c));

			pc.close();
			waitUntil(() -> !server.store.users.isEmpty());
			pa.sendData(c, 3, "{\"ty\":0,\"f\":\"" + a + "\",\"t\":\"" + c + "\",\"m\":\"later\"}");
			waitUntil(() -> server.store.offlineMessages.containsKey(c) && !server.store.offlineMessages.get(c).isEmpty());
			String first = api("offline_messages", Map.of("user_uid", c));
			assertTrue(first, first.contains("\"msg_content\":\"later\""));
			assertEquals("[]", api("offline_messages", Map.of("user_uid", c)));
		} finally {
			pa.close();
			pb.close();
		}
	}

	@Test
	public void groupRulesOwnerAndMembership() throws Exception {
		String a = register("a@example.com", "secret1", "A"), b = register("b@example.com", "secret1", "B"), c = register("c@example.com", "secret1", "C");
		Peer pb = new Peer(b, login(b, "secret1").get("token").getAsString());
		try {
			waitUntil(() -> server.store.users.get(b).latest_login_time != null);
			JsonObject g = JsonParser.parseString(api("create_group", Map.of("user_uid", a, "nickname", "A",
					"members", List.of(Map.of("user_uid", b, "nickname", "B"))))).getAsJsonObject();
			String gid = g.get("g_id").getAsString();
			waitUntil(() -> pb.data(46).size() == 1);
			assertTrue(pb.data(46).get(0).getDataContent().contains("\"initveBeNickName\":\"A\""));
			assertTrue(api("group_members", Map.of("g_id", gid)).contains(b));
			assertEquals("0", JsonParser.parseString(api("group_info", Map.of("g_id", gid, "user_uid", c))).getAsJsonObject().get("imIsInGroup").getAsString());

			assertEquals("2", api("invite_members", Map.of("user_uid", c, "nickname", "C", "g_id", gid, "members", List.of(List.of(gid, c, "C")))));
			assertEquals("2", api("transfer_group", Map.of("user_uid", b, "new_owner_uid", b, "new_owner_name", "B", "g_id", gid)));
			assertEquals("3", api("transfer_group", Map.of("user_uid", a, "new_owner_uid", c, "new_owner_name", "C", "g_id", gid)));
			assertEquals("2", api("remove_members", Map.of("user_uid", b, "nickname", "B", "g_id", gid, "members", List.of(List.of(gid, a, "A")))));
			assertEquals("1", api("remove_members", Map.of("user_uid", a, "nickname", "A", "g_id", gid, "members", List.of(List.of(gid, b, "B")))));
			waitUntil(() -> pb.data(49).size() == 1);
			assertFalse(api("groups", Map.of("user_uid", b)).contains(gid));
		} finally {
			pb.close();
		}
	}

	@Test
	public void anUploadIsReadBackAndDumpedWhenAsked() throws Exception {
		String boundary = "XyZ";
		HttpURLConnection up = (HttpURLConnection) new URL(com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig.HTTP_ROOT + "/MsgVoiceUploader").openConnection();
		up.setDoOutput(true);
		up.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		byte[] voice = {0, 1, 2, (byte) 0xFF, 13, 10, 65};
		try (OutputStream out = up.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_name\"\r\n\r\n1200_abc.amr\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"1200_abc.amr\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(voice);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, up.getResponseCode());
		String url = com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig.HTTP_ROOT + "/BinaryDownloader?action=voice_d&file_name=1200_abc.amr&need_dump=1";
		HttpURLConnection down = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(java.util.Arrays.toString(voice), java.util.Arrays.toString(down.getInputStream().readAllBytes()));
		assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertNotEquals(200, ((HttpURLConnection) new URL(url.replace("voice_d", "image_d")).openConnection()).getResponseCode());
	}
}
