/*
 * The local server's data (a replacement for this product's servers, which cannot be had): users,
 * friends, friend requests, groups, offline messages, all in memory; uploaded files in a temporary
 * folder.
 */
package localserver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
	public static class User {
		String user_uid, user_mail, user_psw, nickname, user_sex, whatsUp, userDesc, userAvatarFileName, token, maxFriend = "0";
		String register_time, latest_login_time;
		public final LinkedHashSet<String> friends = new LinkedHashSet<String>();
	}

	public static class Group {
		public String g_id, g_name, g_owner_user_uid;
		/** member uid -> nickname in group (null for none) */
		public final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
	}

	/** A friend request not yet answered: who asks whom, and what they said. */
	public static class FriendRequest {
		String from, to, desc;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	public final List<FriendRequest> friendRequests = new ArrayList<FriendRequest>();
	/** receiver uid -> messages kept while the receiver was away, handed out once */
	public final Map<String, List<Map<String, Object>>> offlineMessages = new LinkedHashMap<String, List<Map<String, Object>>>();
	public final List<String> forgotPasswordMails = new ArrayList<String>();
	public final File filesDir;
	private int nextUid = 400000, nextGid = 1000;

	public Store() throws Exception {
		filesDir = Files.createTempDirectory("localserver-files").toFile();
		filesDir.deleteOnExit();
	}

	public synchronized User register(String mail, String psw, String nickname, String sex) {
		User u = new User();
		u.user_uid = String.valueOf(nextUid++);
		u.user_mail = mail;
		u.user_psw = psw;
		u.nickname = nickname;
		u.user_sex = sex;
		u.register_time = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		users.put(u.user_uid, u);
		return u;
	}

	public synchronized User byMail(String mail) {
		for (User u : users.values())
			if (mail != null && mail.equalsIgnoreCase(u.user_mail))
				return u;
		return null;
	}

	/** By uid or mail. */
	public synchronized User byLoginName(String name) {
		return users.containsKey(name) ? users.get(name) : byMail(name);
	}

	public synchronized User byToken(String token) {
		for (User u : users.values())
			if (token != null && token.equals(u.token))
				return u;
		return null;
	}

	public synchronized String newToken(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token;
	}

	public synchronized Group newGroup(String name, String ownerUid) {
		Group g = new Group();
		g.g_id = String.valueOf(nextGid++);
		g.g_name = name;
		g.g_owner_user_uid = ownerUid;
		groups.put(g.g_id, g);
		return g;
	}

	public synchronized void keepOffline(String toUid, Map<String, Object> msg) {
		offlineMessages.computeIfAbsent(toUid, k -> new ArrayList<Map<String, Object>>()).add(msg);
	}

	/** The messages kept for uid (only those from fromUid when it is given); they are handed out once. */
	public synchronized List<Map<String, Object>> takeOffline(String uid, String fromUid) {
		List<Map<String, Object>> all = offlineMessages.getOrDefault(uid, new ArrayList<Map<String, Object>>());
		List<Map<String, Object>> taken = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : new ArrayList<Map<String, Object>>(all))
			if (fromUid == null || fromUid.equals(m.get("user_uid"))) {
				taken.add(m);
				all.remove(m);
			}
		return taken;
	}

	public File dir(String... parts) {
		File d = filesDir;
		for (String p : parts)
			d = new File(d, p);
		d.mkdirs();
		return d;
	}
}
