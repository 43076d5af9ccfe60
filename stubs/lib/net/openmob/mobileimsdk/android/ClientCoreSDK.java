/*
 * Replacement for the maker's IM SDK (not served by any registry): the client's IM link over UDP.
 * It logs in, keeps the link alive (a link with no answer for KEEP_ALIVE_TIMEOUT is lost, and it
 * logs in again until the server answers), hands data packets to the ChatTransDataEvent (ACKing
 * QoS packets and dropping repeats), and resends QoS packets until their ACK comes, reporting
 * them lost after the last retry. Every event reaches the listeners on the main thread.
 */
package net.openmob.mobileimsdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;
import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class ClientCoreSDK {
	private static final String TAG = ClientCoreSDK.class.getSimpleName();
	public static int KEEP_ALIVE_INTERVAL = 3000;
	public static int KEEP_ALIVE_TIMEOUT = 10000;
	public static int QOS_RESEND_INTERVAL = 1000;
	public static int QOS_MAX_RETRIES = 2;

	private static ClientCoreSDK instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChatBaseEvent chatBaseEvent;
	private ChatTransDataEvent chatTransDataEvent;
	private MessageQoSEvent messageQoSEvent;
	private InetAddress serverAddress;
	private int serverPort;
	private DatagramSocket socket;
	private Thread receiver;
	private volatile boolean connectedToServer = false;
	private String currentLoginUserId;
	private String currentLoginToken;
	private long lastAnswerTime = 0;
	/** QoS packets sent and not yet ACKed, with their send count and last send time. */
	private final Map<String, Object[]> sentQoS = new LinkedHashMap<String, Object[]>();
	/** Fingerprints of QoS packets received lately, to drop the server's resends. */
	private final LinkedHashSet<String> receivedQoS = new LinkedHashSet<String>();

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			tick();
			handler.postDelayed(this, Math.min(KEEP_ALIVE_INTERVAL, QOS_RESEND_INTERVAL));
		}
	};
	private long lastKeepAlive = 0;
	private boolean holdingLoginResponse = false;
	private Protocal heldLoginResponse = null;

	public static synchronized ClientCoreSDK getInstance() {
		if (instance == null)
			instance = new ClientCoreSDK();
		return instance;
	}

	/** Opens the link's socket to the server; again with another server closes the old one. */
	public synchronized void init(Context context, String serverHost, int serverUDPPort) {
		release();
		try {
			serverAddress = InetAddress.getByName(serverHost);
			serverPort = serverUDPPort;
			socket = new DatagramSocket();
			final DatagramSocket s = socket;
			receiver = new Thread(() -> receive(s), "im-receiver");
			receiver.setDaemon(true);
			receiver.start();
			handler.post(ticker);
		} catch (Exception e) {
			Log.e(TAG, "cannot open the IM link: " + e.getMessage(), e);
			socket = null;
		}
	}

	/** Closes the link and forgets the login; the listeners stay. */
	public synchronized void release() {
		handler.removeCallbacks(ticker);
		if (socket != null)
			socket.close();
		socket = null;
		connectedToServer = false;
		currentLoginUserId = null;
		currentLoginToken = null;
		holdingLoginResponse = false;
		heldLoginResponse = null;
		synchronized (sentQoS) {
			sentQoS.clear();
		}
	}

	public boolean isConnectedToServer() {
		return connectedToServer;
	}

	public String getCurrentLoginUserId() {
		return currentLoginUserId;
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
		this.chatBaseEvent = chatBaseEvent;
	}

	public void setChatTransDataEvent(ChatTransDataEvent chatTransDataEvent) {
		this.chatTransDataEvent = chatTransDataEvent;
	}

	public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent) {
		this.messageQoSEvent = messageQoSEvent;
	}

	/** Sends a packet; 0 when it went out, -1 without a link. */
	public int send(Protocal p) {
		DatagramSocket s = socket;
		if (s == null)
			return -1;
		try {
			byte[] data = p.toJson().getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(data, data.length, serverAddress, serverPort));
		} catch (Exception e) {
			Log.w(TAG, "send failed: " + e.getMessage());
			return -1;
		}
		if (p.isQoS() && p.getType() == Protocal.TYPE_COMMON_DATA) {
			synchronized (sentQoS) {
				if (!sentQoS.containsKey(p.getFp()))
					sentQoS.put(p.getFp(), new Object[]{p, 0, System.currentTimeMillis()});
			}
		}
		return 0;
	}

	/**
	 * While a login task runs, its answer waits: the task's caller then hears of the login after
	 * it has set up what the answer is to reach.
	 */
	public synchronized void holdLoginResponse(boolean hold) {
		holdingLoginResponse = hold;
		if (!hold && heldLoginResponse != null) {
			final Protocal p = heldLoginResponse;
			heldLoginResponse = null;
			handler.post(() -> dispatch(p));
		}
	}

	public int sendLogin(String userId, String token) {
		currentLoginUserId = userId;
		currentLoginToken = token;
		return send(new Protocal(Protocal.TYPE_LOGIN, token, userId, "0", false, null, -1));
	}

	public int sendLogout() {
		int code = send(new Protocal(Protocal.TYPE_LOGOUT, null, currentLoginUserId, "0", false, null, -1));
		connectedToServer = false;
		currentLoginUserId = null;
		currentLoginToken = null;
		return code;
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65507];
		while (!s.isClosed()) {
			try {
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				s.receive(dp);
				final Protocal p = Protocal.fromJson(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
				handler.post(() -> dispatch(p));
			} catch (Exception e) {
				if (!s.isClosed())
					Log.w(TAG, "bad packet: " + e.getMessage());
			}
		}
	}

	private void dispatch(Protocal p) {
		lastAnswerTime = System.currentTimeMillis();
		switch (p.getType()) {
			case Protocal.TYPE_LOGIN_RESPONSE:
				synchronized (this) {
					if (holdingLoginResponse) {
						heldLoginResponse = p;
						break;
					}
				}
				int code = Integer.parseInt(p.getDataContent());
				connectedToServer = code == 0;
				if (chatBaseEvent != null)
					chatBaseEvent.onLoginMessage(code);
				break;
			case Protocal.TYPE_COMMON_DATA:
				if (p.isQoS()) {
					send(new Protocal(Protocal.TYPE_RECEIVED, p.getFp(), currentLoginUserId, p.getFrom(), false, null, -1));
					if (!receivedQoS.add(p.getFp()))
						break;
					if (receivedQoS.size() > 1000) {
						Iterator<String> it = receivedQoS.iterator();
						it.next();
						it.remove();
					}
				}
				if (chatTransDataEvent != null)
					chatTransDataEvent.onTransBuffer(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu());
				break;
			case Protocal.TYPE_RECEIVED:
				boolean known;
				synchronized (sentQoS) {
					known = sentQoS.remove(p.getDataContent()) != null;
				}
				if (known && messageQoSEvent != null)
					messageQoSEvent.messagesBeReceived(p.getDataContent());
				break;
			case Protocal.TYPE_ERROR:
				if (chatTransDataEvent != null)
					chatTransDataEvent.onErrorResponse(p.getTypeu(), p.getDataContent());
				break;
			default:
				break;
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		if (currentLoginUserId != null && now - lastKeepAlive >= KEEP_ALIVE_INTERVAL) {
			lastKeepAlive = now;
			if (connectedToServer && now - lastAnswerTime > KEEP_ALIVE_TIMEOUT) {
				connectedToServer = false;
				if (chatBaseEvent != null)
					chatBaseEvent.onLinkCloseMessage(-1);
			}
			if (connectedToServer)
				send(new Protocal(Protocal.TYPE_KEEP_ALIVE, null, currentLoginUserId, "0", false, null, -1));
			else
				send(new Protocal(Protocal.TYPE_LOGIN, currentLoginToken, currentLoginUserId, "0", false, null, -1));
		}
		ArrayList<Protocal> lost = new ArrayList<Protocal>();
		ArrayList<Protocal> resend = new ArrayList<Protocal>();
		synchronized (sentQoS) {
			for (Iterator<Object[]> it = sentQoS.values().iterator(); it.hasNext(); ) {
				Object[] e = it.next();
				if (now - (Long) e[2] < QOS_RESEND_INTERVAL)
					continue;
				if ((Integer) e[1] >= QOS_MAX_RETRIES) {
					lost.add((Protocal) e[0]);
					it.remove();
				} else {
					e[1] = (Integer) e[1] + 1;
					e[2] = now;
					resend.add((Protocal) e[0]);
				}
			}
		}
		for (Protocal p : resend)
			send(p);
		if (!lost.isEmpty() && messageQoSEvent != null)
			messageQoSEvent.messagesLost(lost);
	}
}
