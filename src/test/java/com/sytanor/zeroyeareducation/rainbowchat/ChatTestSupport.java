package com.sytanor.zeroyeareducation.rainbowchat;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.OnLoginIMServerDialogProgress;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.service.GeniusService;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.AlarmsHistoryTable;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.ChatHistoryTable;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.DBHelper;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.GroupChatHistoryTable;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.MediaPlayerHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import localserver.LocalServer;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: the local server in-process on the app's setting, a second IM user played
 * over raw UDP, waiting with the main looper running, and the reset of singletons that keep an
 * earlier test's Context.
 */
public class ChatTestSupport {

	public static LocalServer startServer() throws Exception {
		return new LocalServer(ServerConfig.HTTP_PORT, ServerConfig.IM_PORT);
	}

	/** The host's part of binding the app's local service: it hands over the service's binder. */
	public static void bindServicesAsTheHost(android.app.Application app) {
		android.content.Intent intent = new android.content.Intent(app, GeniusService.class);
		GeniusService service = org.robolectric.Robolectric.buildService(GeniusService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new android.content.ComponentName(app, GeniusService.class), service.onBind(intent));
	}

	/** Forgets singletons that hold the Context, looper or folders of an earlier test. */
	public static void resetSingletons() throws Exception {
		ClientCoreSDK.getInstance().release();
		Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((java.util.Map<?, ?>) paths.get(null)).clear();
		for (Class<?> c : new Class<?>[]{AlarmsHistoryTable.class, ChatHistoryTable.class, GroupChatHistoryTable.class
				, DBHelper.class, MediaPlayerHelper.class, ClientCoreSDK.class, OnLoginIMServerDialogProgress.class
				, com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Runs the main looper until the condition holds, its clock keeping step with the real time in
	 * which background work goes on.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/** A call of the local server's HTTP API; the returnValue text (null for a failed call). */
	public static String api(String call, Object args) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.HTTP_ROOT + "/api/" + call).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new Gson().toJson(args).getBytes(StandardCharsets.UTF_8));
		}
		JsonObject reply = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		return reply.get("success").getAsBoolean() && !reply.get("returnValue").isJsonNull() ? reply.get("returnValue").getAsString() : null;
	}

	public static String register(String mail, String psw, String nickname) throws Exception {
		return api("register", Map.of("user_mail", mail, "user_psw", psw, "nickname", nickname, "user_sex", "1"));
	}

	/** Logs in over HTTP; the authed_info object. */
	public static JsonObject login(String loginName, String psw) throws Exception {
		JsonObject r = JsonParser.parseString(api("login", Map.of("loginName", loginName, "loginPsw", psw, "clientVersion", "1"))).getAsJsonObject();
		return r.has("authed_info") ? r.getAsJsonObject("authed_info") : null;
	}

	/** Logs the app's user in as the login screen does (HTTP, then the IM link); the app's IM client. */
	public static IMClientManager logInToIM(android.app.Activity activity, String uid, String psw) throws Exception {
		IMClientManager im = MainApplication.getInstance(activity).getIMClientManager();
		RosterElementEntity me = HttpRestHelper.parseLoginFromServer(login(uid, psw).toString());
		im.setLocalUserInfo(me);
		im.initMobileIMSDK();
		new LocalUDPDataSender.SendLoginDataAsync(activity, uid, me.getToken()) {}.execute();
		waitFor(() -> ClientCoreSDK.getInstance().isConnectedToServer(), 5000);
		return im;
	}

	/** Another user's IM client over raw UDP: logs in, ACKs what it receives and keeps it. */
	public static class Peer {
		public final String uid;
		private final DatagramSocket socket = new DatagramSocket();
		public final List<Protocal> received = new ArrayList<Protocal>();

		public Peer(String uid, String token) throws Exception {
			this.uid = uid;
			socket.setSoTimeout(200);
			Thread t = new Thread(this::receive);
			t.setDaemon(true);
			t.start();
			send(new Protocal(Protocal.TYPE_LOGIN, token, uid, "0", false, null, -1));
		}

		public void send(Protocal p) throws Exception {
			byte[] data = p.toJson().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), ServerConfig.IM_PORT));
		}

		public void sendData(String to, int typeu, String content) throws Exception {
			send(new Protocal(Protocal.TYPE_COMMON_DATA, content, uid, to, true, null, typeu));
		}

		private void receive() {
			byte[] buf = new byte[65507];
			while (!socket.isClosed()) {
				try {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					socket.receive(dp);
					Protocal p = Protocal.fromJson(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
					if (p.getType() == Protocal.TYPE_COMMON_DATA && p.isQoS())
						send(new Protocal(Protocal.TYPE_RECEIVED, p.getFp(), uid, "0", false, null, -1));
					synchronized (received) {
						received.add(p);
					}
				} catch (Exception e) {
					// timeout: poll again
				}
			}
		}

		/** The data packets of one typeu received so far. */
		public List<Protocal> data(int typeu) {
			List<Protocal> list = new ArrayList<Protocal>();
			synchronized (received) {
				for (Protocal p : received)
					if (p.getType() == Protocal.TYPE_COMMON_DATA && p.getTypeu() == typeu)
						list.add(p);
			}
			return list;
		}

		public void close() {
			socket.close();
		}
	}

	/** The button with this text under v, or null. */
	public static Button button(View v, String text) {
		return find(v, text, Button.class);
	}

	/** The text view with this text under v, or null. */
	public static TextView textView(View v, String text) {
		return find(v, text, TextView.class);
	}

	private static <T extends TextView> T find(View v, String text, Class<T> type) {
		if (type.isInstance(v) && text.contentEquals(((TextView) v).getText()))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), text, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Every text shown under v, joined. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of the dialog shown last (null when none shows). */
	public static String dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : texts(d.getWindow().getDecorView());
	}

	public static void clickDialogButton(String text) {
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
