/*
 * Replacement for the maker's IM SDK (not served by any registry): one packet of the IM link,
 * sent as JSON in a UDP datagram. Client and local server share it.
 */
package net.openmob.mobileimsdk.server.protocal;

import com.google.gson.Gson;

import java.util.UUID;

public class Protocal {
	/** Packet types. */
	public static final int TYPE_LOGIN = 0, TYPE_KEEP_ALIVE = 1, TYPE_COMMON_DATA = 2, TYPE_LOGOUT = 3, TYPE_RECEIVED = 4
			, TYPE_LOGIN_RESPONSE = 50, TYPE_KEEP_ALIVE_RESPONSE = 51, TYPE_ERROR = 52;

	private int type;
	private String dataContent;
	private String from;
	private String to;
	private String fp;
	private boolean QoS;
	private int typeu;

	public Protocal(int type, String dataContent, String from, String to, boolean qos, String fp, int typeu) {
		this.type = type;
		this.dataContent = dataContent;
		this.from = from;
		this.to = to;
		this.QoS = qos;
		this.fp = qos && fp == null ? genFingerPrint() : fp;
		this.typeu = typeu;
	}

	public static String genFingerPrint() {
		return UUID.randomUUID().toString();
	}

	public static Protocal fromJson(String json) {
		return new Gson().fromJson(json, Protocal.class);
	}

	public String toJson() {
		return new Gson().toJson(this);
	}

	public int getType() {
		return type;
	}

	public String getDataContent() {
		return dataContent;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getFp() {
		return fp;
	}

	public boolean isQoS() {
		return QoS;
	}

	public int getTypeu() {
		return typeu;
	}
}
