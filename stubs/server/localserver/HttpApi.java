/*
 * The local server's HTTP part (a replacement for this product's HTTP server, which cannot be
 * had): the JSON calls the app makes (POST /rainbowchat_pro/api/<call>, answered with
 * {"success":..,"returnValue":".."}), the file upload and download servlets, and the terms and FAQ
 * pages.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpApi {
	static final String ROOT = "/rainbowchat_pro";

	private final Store store;
	private final ImServer im;
	private final HttpServer server;
	/** latest client version (an int) and its APK's URL, from -Dupdate.version / -Dupdate.url */
	private final int latestVersion = Integer.getInteger("update.version", 0);
	private final String latestUrl = System.getProperty("update.url");

	public HttpApi(Store store, ImServer im, int port) throws Exception {
		this.store = store;
		this.im = im;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(ROOT + "/", this::serve);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath().substring(ROOT.length() + 1);
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			byte[] body = readAll(x.getRequestBody());
			if (path.startsWith("api/")) {
				String result;
				boolean ok = true;
				try {
					synchronized (store) {
						result = call(path.substring(4), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
					}
				} catch (Exception e) {
					ok = false;
					result = String.valueOf(e.getMessage());
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("success", ok);
				reply.put("returnValue", result);
				send(x, 200, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8), null);
			} else if (path.endsWith("Uploader")) {
				synchronized (store) {
					upload(path, multipart(x, body));
				}
				send(x, 200, "text/plain", "1".getBytes(), null);
			} else if (path.startsWith("clause/")) {
				byte[] page = page(path.substring(7));
				send(x, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? new byte[0] : page, null);
			} else
				download(x, path, q);
		} catch (Exception e) {
			try {
				send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
			} catch (Exception ignored) {
			}
		}
	}

	// ------------------------------------------------------------------ the JSON calls
	private static String s(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	private Store.User user(String uid) {
		Store.User u = store.users.get(uid);
		if (u == null)
			throw new IllegalArgumentException("no user " + uid);
		return u;
	}

	static Map<String, Object> userMap(Store store, ImServer im, Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("user_uid", u.user_uid);
		m.put("user_mail", u.user_mail);
		m.put("nickname", u.nickname);
		m.put("user_sex", u.user_sex);
		m.put("register_time", u.register_time);
		m.put("latest_login_time", u.latest_login_time);
		m.put("liveStatus", im != null && im.isOnline(u.user_uid) ? 1 : 0);
		m.put("userAvatarFileName", u.userAvatarFileName);
		m.put("whatsUp", u.whatsUp);
		m.put("userDesc", u.userDesc);
		m.put("maxFriend", u.maxFriend);
		return m;
	}

	static String userJson(Store store, ImServer im, Store.User u) {
		return new Gson().toJson(userMap(store, im, u));
	}

	private Map<String, Object> groupMap(Store.Group g, String askerUid) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("g_id", g.g_id);
		m.put("g_name", g.g_name);
		m.put("g_owner_user_uid", g.g_owner_user_uid);
		Store.User owner = store.users.get(g.g_owner_user_uid);
		m.put("g_owner_name", owner == null ? null : owner.nickname);
		m.put("g_member_count", String.valueOf(g.members.size()));
		m.put("imIsInGroup", askerUid != null && g.members.containsKey(askerUid) ? "1" : "0");
		return m;
	}

	private String call(String name, JsonObject a) throws Exception {
		Gson gson = new Gson();
		switch (name) {
			case "register": {
				if (store.byMail(s(a, "user_mail")) != null)
					return "0";
				return store.register(s(a, "user_mail"), s(a, "user_psw"), s(a, "nickname"), s(a, "user_sex")).user_uid;
			}
			case "login": {
				String loginName = s(a, "loginName"), psw = s(a, "loginPsw");
				Store.User u = loginName == null || loginName.isEmpty() ? store.byToken(psw) : store.byLoginName(loginName);
				if (u != null && !(loginName == null || loginName.isEmpty()) && !u.user_psw.equals(psw))
					u = null;
				Map<String, Object> update = new LinkedHashMap<String, Object>();
				int clientVersion = parseInt(s(a, "clientVersion"));
				update.put("needUpdate", latestUrl != null && clientVersion >= 0 && clientVersion < latestVersion);
				update.put("latestClientAPKVercionCode", latestVersion);
				update.put("latestClientAPKFileSize", 0);
				update.put("latestClientAPKURL", latestUrl);
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("update_info", update);
				if (u != null) {
					Map<String, Object> authed = userMap(store, im, u);
					authed.put("token", u.token == null || !(loginName == null || loginName.isEmpty()) ? store.newToken(u) : u.token);
					reply.put("authed_info", authed);
				}
				return gson.toJson(reply);
			}
			case "logout":
				return "1";
			case "forgot_password":
				store.forgotPasswordMails.add(s(a, "user_mail"));
				return "1";
			case "update_password": {
				Store.User u = user(s(a, "user_uid"));
				if (!u.user_psw.equals(s(a, "old_psw")))
					return "2";
				u.user_psw = s(a, "new_psw");
				return "1";
			}
			case "update_base_info": {
				Store.User u = user(s(a, "user_uid"));
				u.nickname = s(a, "nickname");
				u.user_sex = s(a, "user_sex");
				return "1";
			}
			case "update_whats_up":
				user(s(a, "user_uid")).whatsUp = s(a, "whatsUp");
				return "1";
			case "update_user_desc":
				user(s(a, "user_uid")).userDesc = s(a, "userDesc");
				return "1";
			case "friend_info": {
				Store.User u = a.get("use_mail").getAsBoolean() ? store.byMail(s(a, "user_mail")) : store.users.get(s(a, "user_uid"));
				return u == null ? null : userJson(store, im, u);
			}
			case "roster": {
				List<Object> list = new ArrayList<Object>();
				for (String f : user(s(a, "user_uid")).friends)
					list.add(userMap(store, im, store.users.get(f)));
				return gson.toJson(list);
			}
			case "random_users": {
				Store.User me = user(s(a, "user_uid"));
				String sex = s(a, "user_sex"), online = s(a, "online");
				List<Object> list = new ArrayList<Object>();
				for (Store.User u : store.users.values())
					if (!u.user_uid.equals(me.user_uid) && !me.friends.contains(u.user_uid)
							&& (!"0".equals(sex) && !"1".equals(sex) || sex.equals(u.user_sex))
							&& (!"0".equals(online) && !"1".equals(online) || im.isOnline(u.user_uid) == "1".equals(online)))
						list.add(userMap(store, im, u));
				return gson.toJson(list.subList(0, Math.min(list.size(), 20)));
			}
			case "offline_friend_requests": {
				List<Object> list = new ArrayList<Object>();
				for (Store.FriendRequest r : store.friendRequests)
					if (r.to.equals(s(a, "user_uid")) && store.users.containsKey(r.from))
						list.add(userMap(store, im, store.users.get(r.from)));
				return gson.toJson(list);
			}
			case "offline_messages":
				return gson.toJson(store.takeOffline(s(a, "user_uid"), s(a, "from_user_uid")));
			case "groups": {
				List<Object> list = new ArrayList<Object>();
				for (Store.Group g : store.groups.values())
					if (g.members.containsKey(s(a, "user_uid")))
						list.add(groupMap(g, s(a, "user_uid")));
				return gson.toJson(list);
			}
			case "group_info": {
				Store.Group g = store.groups.get(s(a, "g_id"));
				return g == null ? null : gson.toJson(groupMap(g, s(a, "user_uid")));
			}
			case "group_members":
				return gson.toJson(members(store.groups.get(s(a, "g_id"))));
			case "create_group":
				return createGroup(a);
			case "invite_members":
				return inviteMembers(a);
			case "remove_members":
				return removeMembers(a);
			case "transfer_group": {
				Store.Group g = store.groups.get(s(a, "g_id"));
				if (g == null || !s(a, "user_uid").equals(g.g_owner_user_uid))
					return "2";
				if (!g.members.containsKey(s(a, "new_owner_uid")))
					return "3";
				g.g_owner_user_uid = s(a, "new_owner_uid");
				im.pushToGroup(g, s(a, "user_uid"), 47, groupInfo(g, "\"" + s(a, "new_owner_name") + "\"成为了新群主"));
				return "1";
			}
			case "rename_group": {
				Store.Group g = store.groups.get(s(a, "g_id"));
				if (g == null || !g.members.containsKey(s(a, "user_uid")))
					return "2";
				g.g_name = s(a, "g_name");
				Map<String, Object> n = new LinkedHashMap<String, Object>();
				n.put("gid", g.g_id);
				n.put("nnewGroupName", g.g_name);
				n.put("notificationContent", "\"" + s(a, "nickname") + "\"修改群名为\"" + g.g_name + "\"");
				im.pushToGroup(g, s(a, "user_uid"), 51, n);
				return "1";
			}
			case "profile_counts": {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("photo_count", profileFiles("photo", s(a, "user_uid")).size());
				m.put("pvoice_count", profileFiles("pvoice", s(a, "user_uid")).size());
				return gson.toJson(m);
			}
			case "photos":
			case "pvoices": {
				List<List<String>> rows = new ArrayList<List<String>>();
				for (String f : profileFiles(name.equals("photos") ? "photo" : "pvoice", s(a, "user_uid")))
					rows.add(Arrays.asList(f));
				return gson.toJson(rows);
			}
			case "delete_profile_res": {
				File f = new File(store.dir(s(a, "res_type"), s(a, "user_uid")), s(a, "file_name"));
				new File(f.getParentFile(), "th_" + f.getName()).delete();
				return f.delete() ? "1" : "0";
			}
			case "bigfile_info": {
				String md5 = s(a, "file_md5");
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				int next = 1;
				while (new File(store.dir("bigfile"), md5 + ".chunk" + next).exists())
					next++;
				m.put("retCode", new File(store.dir("bigfile"), md5).exists() ? "1" : next > 1 ? "2" : "0");
				m.put("chunkCount", String.valueOf(next));
				return gson.toJson(m);
			}
			default:
				throw new IllegalArgumentException("no call " + name);
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private List<String> profileFiles(String kind, String uid) {
		List<String> names = new ArrayList<String>();
		String[] files = store.dir(kind, uid).list();
		if (files != null) {
			Arrays.sort(files);
			for (String f : files)
				if (!f.startsWith("th_"))
					names.add(f);
		}
		return names;
	}

	private List<Object> members(Store.Group g) {
		List<Object> list = new ArrayList<Object>();
		if (g != null)
			for (Map.Entry<String, String> e : g.members.entrySet()) {
				Store.User u = store.users.get(e.getKey());
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("g_id", g.g_id);
				m.put("user_uid", u.user_uid);
				m.put("nickname", u.nickname);
				m.put("nickname_ingroup", e.getValue());
				m.put("userAvatarFileName", u.userAvatarFileName);
				list.add(m);
			}
		return list;
	}

	/** A group system line (typeu 47-50 body): a MsgBody4Group of type 90 from the server. */
	private static Map<String, Object> groupInfo(Store.Group g, String text) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ty", 90);
		m.put("f", "0");
		m.put("t", g.g_id);
		m.put("m", text);
		return m;
	}

	private Map<String, Object> invited(Store.Group g, String inviterNick) {
		Map<String, Object> m = groupMap(g, null);
		m.put("imIsInGroup", "1");
		m.put("initveBeNickName", inviterNick);
		return m;
	}

	private String createGroup(JsonObject a) {
		String owner = s(a, "user_uid");
		JsonArray members = a.getAsJsonArray("members");
		StringBuilder name = new StringBuilder();
		for (JsonElement e : members)
			if (name.length() < 20)
				name.append(name.length() == 0 ? "" : "、").append(s(e.getAsJsonObject(), "nickname"));
		Store.Group g = store.newGroup(name.toString(), owner);
		g.members.put(owner, null);
		for (JsonElement e : members)
			g.members.put(s(e.getAsJsonObject(), "user_uid"), null);
		Map<String, Object> inv = invited(g, s(a, "nickname"));
		for (String m : g.members.keySet())
			if (!m.equals(owner))
				im.push(m, 46, new Gson().toJson(inv), "0", null);
		return new Gson().toJson(groupMap(g, owner));
	}

	private String inviteMembers(JsonObject a) {
		Store.Group g = store.groups.get(s(a, "g_id"));
		if (g == null || !g.members.containsKey(s(a, "user_uid")))
			return "2";
		List<String> added = new ArrayList<String>();
		for (JsonElement row : a.getAsJsonArray("members")) {
			String uid = row.getAsJsonArray().get(1).getAsString();
			if (store.users.containsKey(uid) && !g.members.containsKey(uid)) {
				g.members.put(uid, null);
				added.add(uid);
			}
		}
		Map<String, Object> inv = invited(g, s(a, "nickname"));
		for (String uid : added)
			im.push(uid, 46, new Gson().toJson(inv), "0", null);
		return "1";
	}

	/** The owner removes members; a member alone in the list quits (the owner quitting dismisses the group). */
	private String removeMembers(JsonObject a) {
		String me = s(a, "user_uid");
		Store.Group g = store.groups.get(s(a, "g_id"));
		if (g == null || !g.members.containsKey(me))
			return "2";
		JsonArray rows = a.getAsJsonArray("members");
		boolean quit = rows.size() == 1 && me.equals(rows.get(0).getAsJsonArray().get(1).getAsString());
		if (quit && me.equals(g.g_owner_user_uid)) {
			im.pushToGroup(g, me, 48, groupInfo(g, "群主解散了本群"));
			store.groups.remove(g.g_id);
		} else if (quit) {
			g.members.remove(me);
			im.pushToGroup(g, me, 47, groupInfo(g, "\"" + s(a, "nickname") + "\"退出了群聊"));
		} else {
			if (!me.equals(g.g_owner_user_uid))
				return "2";
			for (JsonElement row : rows) {
				String uid = row.getAsJsonArray().get(1).getAsString();
				String nick = row.getAsJsonArray().get(2).getAsString();
				if (uid.equals(me) || !g.members.containsKey(uid))
					continue;
				g.members.remove(uid);
				im.push(uid, 49, new Gson().toJson(groupInfo(g, "你已被移出群聊")), "0", null);
				im.pushToGroup(g, me, 50, groupInfo(g, "\"" + nick + "\"被移出了群聊"));
			}
		}
		return "1";
	}

	// ------------------------------------------------------------------ files
	/** Multipart form: the text fields by name, the file under "file" (as ISO-8859-1 text of its bytes). */
	private static Map<String, String> multipart(HttpExchange x, byte[] body) {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<String, String>();
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			int n = head.indexOf("name=\"");
			if (n < 0)
				continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			String value = part.substring(headEnd + 4, part.length() - 2);
			parts.put(name, name.equals("file") ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return parts;
	}

	private static void save(File f, String latin1) throws Exception {
		Files.write(f.toPath(), latin1.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void upload(String servlet, Map<String, String> p) throws Exception {
		String file = p.get("file");
		switch (servlet) {
			case "MsgVoiceUploader":
				save(new File(store.dir("voice"), p.get("file_name")), file);
				break;
			case "MsgImageUploader":
				save(new File(store.dir("image"), p.get("file_name")), file);
				break;
			case "MyVoiceUploader":
				save(new File(store.dir("pvoice", p.get("user_uid")), p.get("file_name")), file);
				break;
			case "MyPhotoUploader":
				save(new File(store.dir("photo", p.get("user_uid")), p.get("file_name")), file);
				break;
			case "UserAvatarUploader": {
				Store.User u = user(p.get("user_uid"));
				save(new File(store.dir("avatar"), u.user_uid + ".jpg"), file);
				u.userAvatarFileName = u.user_uid + "_" + System.currentTimeMillis() + ".jpg";
				break;
			}
			case "ShortVideoThumbUploader":
				save(new File(store.dir("thumb"), p.get("file_name")), file);
				break;
			case "BigFileUploader":
			case "ShortVideoUploader": {
				String md5 = p.get("file_md5");
				int chunk = Integer.parseInt(p.get("chunk")), chunks = Integer.parseInt(p.get("chunks"));
				File dir = store.dir("bigfile");
				save(new File(dir, md5 + ".chunk" + chunk), file);
				if (chunk == chunks) {
					try (OutputStream out = Files.newOutputStream(new File(dir, md5 + ".part").toPath())) {
						for (int i = 1; i <= chunks; i++) {
							File c = new File(dir, md5 + ".chunk" + i);
							out.write(Files.readAllBytes(c.toPath()));
						}
					}
					for (int i = 1; i <= chunks; i++)
						new File(dir, md5 + ".chunk" + i).delete();
					new File(dir, md5 + ".part").renameTo(new File(dir, md5));
				}
				break;
			}
			default:
				throw new IllegalArgumentException("no uploader " + servlet);
		}
	}

	private void download(HttpExchange x, String servlet, Map<String, String> q) throws Exception {
		File f = null;
		String name = null;
		long skip = 0;
		boolean dump = false;
		switch (servlet) {
			case "BinaryDownloader": {
				String action = q.get("action"), fn = q.get("file_name");
				if ("voice_d".equals(action))
					f = new File(store.dir("voice"), fn);
				else if ("image_d".equals(action)) {
					f = new File(store.dir("image"), fn);
					if (!f.exists() && fn.startsWith("th_"))
						f = new File(store.dir("image"), fn.substring(3));
				} else if ("pvoice_d".equals(action))
					f = new File(store.dir("pvoice", q.get("user_uid")), fn);
				else if ("photo_d".equals(action))
					for (String uid : store.users.keySet()) {
						File c = new File(store.dir("photo", uid), fn);
						if (c.exists())
							f = c;
					}
				dump = "1".equals(q.get("need_dump"));
				break;
			}
			case "BigFileDownloader":
				f = new File(store.dir("bigfile"), q.get("file_md5"));
				skip = Long.parseLong(q.getOrDefault("skip_length", "0"));
				break;
			case "ShortVideoDownloader":
				f = new File(store.dir("bigfile"), q.get("file_md5"));
				break;
			case "ShortVideoThumbDownloader":
				f = new File(store.dir("thumb"), q.get("video_file_md5") + ".jpg");
				break;
			case "UserAvatarDownloader": {
				Store.User u = store.users.get(q.get("user_uid"));
				if (u != null && u.userAvatarFileName != null) {
					f = new File(store.dir("avatar"), u.user_uid + ".jpg");
					name = u.userAvatarFileName;
				}
				break;
			}
			default:
		}
		if (f == null || !f.isFile()) {
			send(x, 404, "text/plain", new byte[0], null);
			return;
		}
		byte[] data;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(Math.min(skip, raf.length()));
			data = new byte[(int) (raf.length() - raf.getFilePointer())];
			raf.readFully(data);
		}
		send(x, 200, "application/octet-stream", data, name);
		if (dump)
			f.delete();
	}

	private static byte[] page(String name) {
		boolean cn = name.endsWith("_cn.html");
		if (name.startsWith("agreement"))
			return html(cn ? "服务条款" : "Terms of Service", cn ? "使用本应用即表示你同意遵守本条款：文明交流，不发布违法或侵犯他人权利的内容。"
					: "By using this app you agree to these terms: be civil and post nothing unlawful or infringing.");
		if (name.startsWith("qna"))
			return html(cn ? "常见问题" : "FAQ", cn ? "问：如何添加好友？答：在“消息”页点右上角的“+”，选择“添加好友”。"
					: "Q: How do I add a friend? A: On the messages tab tap + and choose Add friend.");
		return null;
	}

	private static byte[] html(String title, String text) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ plumbing
	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange x, int code, String type, byte[] data, String fileName) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		if (fileName != null)
			x.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + fileName);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(data);
		}
	}
}
