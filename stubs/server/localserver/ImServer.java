/*
 * The local server's IM part (a replacement for this product's IM server, which cannot be had):
 * UDP packets (net.openmob...Protocal as JSON). It answers logins by the token the HTTP login
 * gave, keeps each user's address while the user sends keep-alives, ACKs every QoS packet, relays
 * the app's data packets (typeu) as the client expects, tells friends when a user comes and goes,
 * resends its own QoS packets until ACKed and keeps undelivered chat messages for the offline
 * messages call. Everything runs under the store's lock.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ImServer {
	static final long SESSION_TIMEOUT = 15000, RESEND_INTERVAL = 1000;
	static final int MAX_RETRIES = 2;

	private final Store store;
	private final DatagramSocket socket;
	private final Map<String, SocketAddress> sessions = new HashMap<String, SocketAddress>();
	private final Map<String, Long> lastSeen = new HashMap<String, Long>();
	/** fp -> {Protocal, receiver uid, retries, last send time, offline record or null} */
	private final Map<String, Object[]> pending = new LinkedHashMap<String, Object[]>();
	private final LinkedHashSet<String> received = new LinkedHashSet<String>();
	private volatile boolean running = true;
	private final Thread receiver;

	public ImServer(Store store, int port) throws Exception {
		this.store = store;
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		receiver = new Thread(this::receiveLoop, "im-server");
		receiver.setDaemon(true);
		receiver.start();
		Thread t = new Thread(this::timerLoop, "im-server-timer");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the socket and waits until it is released, so the port can be bound again at once. */
	public void stop() {
		running = false;
		socket.close();
		try {
			receiver.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isOnline(String uid) {
		synchronized (store) {
			return sessions.containsKey(uid);
		}
	}

	private void receiveLoop() {
		byte[] buf = new byte[65507];
		while (running) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				socket.receive(dp);
				Protocal p = Protocal.fromJson(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
				synchronized (store) {
					handle(p, dp.getSocketAddress());
				}
			} catch (Exception e) {
				if (running)
					System.err.println("im-server: " + e);
			}
		}
	}

	private void timerLoop() {
		while (running) {
			try {
				Thread.sleep(300);
				synchronized (store) {
					tick();
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		for (String uid : new ArrayList<String>(lastSeen.keySet()))
			if (now - lastSeen.get(uid) > SESSION_TIMEOUT)
				goOffline(uid);
		for (Iterator<Object[]> it = pending.values().iterator(); it.hasNext(); ) {
			Object[] e = it.next();
			if (now - (Long) e[3] < RESEND_INTERVAL)
				continue;
			String to = (String) e[1];
			if ((Integer) e[2] >= MAX_RETRIES || !sessions.containsKey(to)) {
				it.remove();
				if (e[4] != null)
					store.keepOffline(to, (Map<String, Object>) e[4]);
			} else {
				e[2] = (Integer) e[2] + 1;
				e[3] = now;
				sendTo(sessions.get(to), (Protocal) e[0]);
			}
		}
	}

	private void sendTo(SocketAddress address, Protocal p) {
		try {
			byte[] data = p.toJson().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, address));
		} catch (Exception e) {
			System.err.println("im-server send: " + e);
		}
	}

	/**
	 * Sends a data packet to a user with QoS. When the user is away, or no ACK comes after the
	 * retries, offlineRecord (if any) is kept for the offline messages call.
	 */
	public void push(String toUid, int typeu, String content, String fromUid, Map<String, Object> offlineRecord) {
		synchronized (store) {
			pushImpl(toUid, typeu, content, fromUid, offlineRecord);
		}
	}

	private void pushImpl(String toUid, int typeu, String content, String fromUid, Map<String, Object> offlineRecord) {
		SocketAddress to = sessions.get(toUid);
		if (to == null) {
			if (offlineRecord != null)
				store.keepOffline(toUid, offlineRecord);
			return;
		}
		Protocal p = new Protocal(Protocal.TYPE_COMMON_DATA, content, fromUid, toUid, true, null, typeu);
		pending.put(p.getFp(), new Object[]{p, toUid, 0, System.currentTimeMillis(), offlineRecord});
		sendTo(to, p);
	}

	private void handle(Protocal p, SocketAddress from) {
		String uid = p.getFrom();
		switch (p.getType()) {
			case Protocal.TYPE_LOGIN:
				Store.User u = store.byToken(p.getDataContent());
				int code = u != null && u.user_uid.equals(uid) ? 0 : 1;
				sendTo(from, new Protocal(Protocal.TYPE_LOGIN_RESPONSE, String.valueOf(code), "0", uid, false, null, -1));
				if (code == 0) {
					boolean isNew = !sessions.containsKey(uid);
					sessions.put(uid, from);
					lastSeen.put(uid, System.currentTimeMillis());
					u.latest_login_time = String.valueOf(System.currentTimeMillis());
					if (isNew)
						for (String f : u.friends)
							push(f, 1, uid, "0", null);
				}
				return;
			case Protocal.TYPE_LOGOUT:
				goOffline(uid);
				return;
			case Protocal.TYPE_KEEP_ALIVE:
				if (sessions.containsKey(uid)) {
					lastSeen.put(uid, System.currentTimeMillis());
					sessions.put(uid, from);
					sendTo(from, new Protocal(Protocal.TYPE_KEEP_ALIVE_RESPONSE, null, "0", uid, false, null, -1));
				}
				return;
			case Protocal.TYPE_RECEIVED:
				pending.remove(p.getDataContent());
				return;
			case Protocal.TYPE_COMMON_DATA:
				if (!sessions.containsKey(uid)) {
					sendTo(from, new Protocal(Protocal.TYPE_ERROR, "not logged in", "0", uid, false, null, 301));
					return;
				}
				lastSeen.put(uid, System.currentTimeMillis());
				if (p.isQoS()) {
					sendTo(from, new Protocal(Protocal.TYPE_RECEIVED, p.getFp(), "0", uid, false, null, -1));
					if (!received.add(uid + "/" + p.getFp()))
						return;
					if (received.size() > 5000) {
						Iterator<String> it = received.iterator();
						it.next();
						it.remove();
					}
				}
				dispatch(uid, p.getTo(), p.getTypeu(), p.getDataContent());
				return;
			default:
		}
	}

	private void goOffline(String uid) {
		if (sessions.remove(uid) == null)
			return;
		lastSeen.remove(uid);
		Store.User u = store.users.get(uid);
		if (u != null)
			for (String f : u.friends)
				push(f, 2, uid, "0", null);
	}

	private static Map<String, Object> offline(String chatType, int ty, String from, String nickName, String to, String m) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("chat_type", chatType);
		r.put("msg_type", ty);
		r.put("user_uid", from);
		r.put("nickName", nickName);
		r.put("friend_user_uid", to);
		r.put("msg_content", m);
		r.put("history_time2", String.valueOf(System.currentTimeMillis()));
		return r;
	}

	private void dispatch(String from, String to, int typeu, String content) {
		Store.User sender = store.users.get(from);
		switch (typeu) {
			case 3: {
				JsonObject body = JsonParser.parseString(content).getAsJsonObject();
				push(to, 3, content, from, offline("0", body.get("ty").getAsInt(), from, sender.nickname, to, str(body, "m")));
				break;
			}
			case 42: {
				JsonObject body = JsonParser.parseString(content).getAsJsonObject();
				String t = str(body, "t");
				body.addProperty("userAvatarFileName", sender.userAvatarFileName);
				push(t, 43, body.toString(), from, offline("1", body.get("ty").getAsInt(), from, sender.nickname, t, str(body, "m")));
				break;
			}
			case 44: {
				JsonObject body = JsonParser.parseString(content).getAsJsonObject();
				String gid = str(body, "t");
				if ("-1".equals(gid)) {
					for (String u : new ArrayList<String>(sessions.keySet()))
						if (!u.equals(from))
							push(u, 45, content, from, null);
				} else {
					Store.Group g = store.groups.get(gid);
					if (g == null || !g.members.containsKey(from))
						break;
					for (String member : g.members.keySet())
						if (!member.equals(from)) {
							Map<String, Object> r = offline("2", body.get("ty").getAsInt(), from, str(body, "nickName"), member, str(body, "m"));
							r.put("group_id", gid);
							r.put("group_name", g.g_name);
							push(member, 45, content, from, r);
						}
				}
				break;
			}
			case 5: {
				JsonObject body = JsonParser.parseString(content).getAsJsonObject();
				Store.User target = store.users.get(str(body, "friendUserUid"));
				if (target == null)
					push(from, 6, "用户不存在", "0", null);
				else if (target.user_uid.equals(from))
					push(from, 6, "不能添加自己为好友", "0", null);
				else if (sender.friends.contains(target.user_uid))
					push(from, 6, target.nickname + "已经是你的好友", "0", null);
				else {
					store.friendRequests.removeIf(r -> r.from.equals(from) && r.to.equals(target.user_uid));
					Store.FriendRequest r = new Store.FriendRequest();
					r.from = from;
					r.to = target.user_uid;
					r.desc = str(body, "desc");
					store.friendRequests.add(r);
					push(target.user_uid, 7, HttpApi.userJson(store, this, sender), "0", null);
				}
				break;
			}
			case 8:
			case 9: {
				JsonObject body = JsonParser.parseString(content).getAsJsonObject();
				String requester = str(body, "srcUserUid");
				boolean had = store.friendRequests.removeIf(r -> r.from.equals(requester) && r.to.equals(from));
				Store.User asker = store.users.get(requester);
				if (!had || asker == null)
					break;
				if (typeu == 8) {
					asker.friends.add(from);
					sender.friends.add(requester);
					push(requester, 10, HttpApi.userJson(store, this, sender), "0", null);
				} else
					push(requester, 12, HttpApi.userJson(store, this, sender), "0", null);
				break;
			}
			default:
				if ((typeu >= 14 && typeu <= 20) || (typeu >= 31 && typeu <= 35))
					push(to, typeu, content, from, null);
				else
					System.err.println("im-server: typeu " + typeu + " from " + from + " is not handled");
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	/** A group push (typeu 46-51) to each online member but one. */
	public void pushToGroup(Store.Group g, String except, int typeu, Object body) {
		String json = new Gson().toJson(body);
		for (String member : new ArrayList<String>(g.members.keySet()))
			if (!member.equals(except))
				push(member, typeu, json, "0", null);
	}
}
