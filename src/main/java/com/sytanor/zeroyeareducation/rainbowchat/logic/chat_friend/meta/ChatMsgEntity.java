/*
 * Each factory fixes msgType and fills text with plain text, a file name, or a FileMeta JSON
 * string for files and short videos. Outgoing factories go through createTO, which stores the
 * protocol fingerprint and starts sendStatus at sending. Incoming and system rows keep the default
 * received status. getTextObject parses the JSON on first use and caches it. The two transient
 * fields are skipped by Gson by default, and getDownloadStatus rebuilds downloadStatus when it is
 * null.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天界面中的一条消息。msgType同时是列表行的类型：0发出文本、2收到文本、4/5图片、6/7语音、
 * 8/9送礼、10/11索礼、12/13文件、14系统提示、15/16短视频（偶数的发出、奇数的收到，14、15、16除外）。
 */
public class ChatMsgEntity
{
	/** 发送状态：发送中、已送达、发送失败 */
	public static final int SEND_STATUS_SENDING = 0, SEND_STATUS_BE_RECEIVED = 1, SEND_STATUS_SEND_FAILD = 2;
	/** 附属（上传）状态：无、待上传、上传中、已完成、失败 */
	public static final int SEND_STATUS_SECONDARY_NONE = 0, SEND_STATUS_SECONDARY_PENDING = 1
			, SEND_STATUS_SECONDARY_PROCESSING = 2, SEND_STATUS_SECONDARY_DONE = 3, SEND_STATUS_SECONDARY_FAILD = 4;

	/** 文件、语音等的上传结果回调 */
	public interface SendStatusSecondaryResult
	{
		void processing();

		void processFaild();

		void processOk();
	}

	/** 收到的语音、文件的下载状态：0无、1下载中、2已完成、3失败，及进度（0~100） */
	public static class DownloadStatus
	{
		/**
		 * Both setters store values without checks, so the status stays within 0 to 3 and the
		 * progress within 0 to 100 only if callers keep them there.
		 */
		private int status = 0;
		private int progress = 0;

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public int getProgress()
		{
			return progress;
		}

		public void setProgress(int progress)
		{
			this.progress = progress;
		}
	}

	/**
	 * The sender's name for incoming rows; outgoing and system rows have null.
	 */
	private String name;
	private long date;
	private String text;
	private int msgType;
	/**
	 * Null for incoming and system rows. Outgoing rows carry the fingerprint passed to their
	 * factory.
	 */
	private String fingerPrintOfProtocal = null;
	/**
	 * Only createTO changes this default, setting it to sending.
	 */
	private int sendStatus = SEND_STATUS_BE_RECEIVED;
	private int sendStatusSecondary = SEND_STATUS_SECONDARY_NONE;
	private int sendStatusSecondaryProgress = 0;
	private String uidForBBSCome = null;
	private String userAvatarFileNameForBBSCome = null;
	/**
	 * Marked transient so Gson skips it. getTextObject rebuilds it on demand.
	 */
	private transient Object textObject = null;
	/**
	 * An object built without running this constructor, for example by Gson's allocator, can have
	 * this field null. getDownloadStatus handles that case.
	 */
	private transient DownloadStatus downloadStatus = new DownloadStatus();

	public ChatMsgEntity(String name, long date, String text, int msgType)
	{
		this.name = name;
		// 0或负数的时间表示“现在”
		this.date = date <= 0 ? System.currentTimeMillis() : date;
		this.text = text;
		this.msgType = msgType;
	}

	/**
	 * The shared start for outgoing rows: no sender name, date set to now and status sending.
	 */
	private static ChatMsgEntity createTO(String text, String fingerPrint, int msgType)
	{
		ChatMsgEntity e = new ChatMsgEntity(null, 0, text, msgType);
		e.fingerPrintOfProtocal = fingerPrint;
		e.sendStatus = SEND_STATUS_SENDING;
		return e;
	}

	public static ChatMsgEntity createChatMsgEntity_COME_TEXT(String from, String text, long time)
	{
		return new ChatMsgEntity(from, time, text, 2);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_IMAGE(String from, String fileName, long time)
	{
		return new ChatMsgEntity(from, time, fileName, 5);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_VOICE(String from, String fileName, long time)
	{
		return new ChatMsgEntity(from, time, fileName, 7);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$SEND(String from, String text, long time)
	{
		return new ChatMsgEntity(from, time, text, 9);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_GIFT$FOR$GET(String from, String text, long time)
	{
		return new ChatMsgEntity(from, time, text, 11);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_FILE(String from, String fileName, String fileMd5, long fileLength, long time)
	{
		// The saved path joins the directory and the file name with nothing between them, so the
		// directory must end with a separator; /x/ and a.pdf give /x/a.pdf.
		String dir = ReceivedFileHelper.getReceivedFileSavedDirHasSlash();
		return new ChatMsgEntity(from, time, new Gson().toJson(new FileMeta(fileName, fileMd5, fileLength, dir + fileName)), 13);
	}

	public static ChatMsgEntity createChatMsgEntity_COME_SHORTVIDEO(String from, String fileName, String fileMd5, long fileLength, long time)
	{
		String dir = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash();
		// Works the same way as for files, but uses the short-video directory and type 16.
		return new ChatMsgEntity(from, time, new Gson().toJson(new FileMeta(fileName, fileMd5, fileLength, dir + fileName)), 16);
	}

	public static ChatMsgEntity createSystemMsgEntity_TEXT(String text, long time)
	{
		return new ChatMsgEntity(null, time, text, 14);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_TEXT(String text, String fingerPrint)
	{
		return createTO(text, fingerPrint, 0);
	}

	/** 图片、语音发出前先要上传，故附属状态从“待上传”开始 */
	public static ChatMsgEntity createChatMsgEntity_TO_IMAGE(String fileName, String fingerPrint)
	{
		ChatMsgEntity e = createTO(fileName, fingerPrint, 4);
		e.sendStatusSecondary = SEND_STATUS_SECONDARY_PENDING;
		return e;
	}

	public static ChatMsgEntity createChatMsgEntity_TO_VOICE(String fileName, String fingerPrint)
	{
		ChatMsgEntity e = createTO(fileName, fingerPrint, 6);
		e.sendStatusSecondary = SEND_STATUS_SECONDARY_PENDING;
		return e;
	}

	public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$SEND(String text, String fingerPrint)
	{
		return createTO(text, fingerPrint, 8);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_GIFT$FOR$GET(String text, String fingerPrint)
	{
		return createTO(text, fingerPrint, 10);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_FILE(String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		// An outgoing file keeps the caller's local path instead of a path derived from a
		// directory.
		return createTO(new Gson().toJson(new FileMeta(fileName, fileMd5, fileLength, filePath)), fingerPrint, 12);
	}

	public static ChatMsgEntity createChatMsgEntity_TO_SHORTVIDEO(String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		return createTO(new Gson().toJson(new FileMeta(fileName, fileMd5, fileLength, filePath)), fingerPrint, 15);
	}

	public boolean isOutgoing()
	{
		switch (msgType)
		{
			// 14 and every incoming type fall through to false.
			case 0: case 4: case 6: case 8: case 10: case 12: case 15:
				return true;
			default:
				return false;
		}
	}

	/** 文件、短视频消息的FileMeta（由JSON内容解析而来），其它类型为null */
	public Object getTextObject()
	{
		// If parsing yields null, the next call parses again, because null is also the
		// not-yet-parsed marker.
		if (textObject == null && (msgType == 12 || msgType == 13 || msgType == 15 || msgType == 16))
			textObject = FileMeta.fromJSON(text);
		return textObject;
	}

	public String getDateHuman()
	{
		// A new formatter is built on each call, in the default time zone. Unlike the conversation
		// list, it includes the year.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(date));
	}

	public String getName()
	{
		return name;
	}

	public long getDate()
	{
		return date;
	}

	public String getText()
	{
		return text;
	}

	public int getMsgType()
	{
		return msgType;
	}

	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	public int getSendStatus()
	{
		return sendStatus;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}

	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}

	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}

	public int getSendStatusSecondaryProgress()
	{
		return sendStatusSecondaryProgress;
	}

	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}

	public DownloadStatus getDownloadStatus()
	{
		// Covers instances whose transient field was never initialised.
		if (downloadStatus == null)
			downloadStatus = new DownloadStatus();
		return downloadStatus;
	}

	public String getUidForBBSCome()
	{
		return uidForBBSCome;
	}

	public void setUidForBBSCome(String uidForBBSCome)
	{
		this.uidForBBSCome = uidForBBSCome;
	}

	public String getUserAvatarFileNameForBBSCome()
	{
		return userAvatarFileNameForBBSCome;
	}

	public void setUserAvatarFileNameForBBSCome(String userAvatarFileNameForBBSCome)
	{
		this.userAvatarFileNameForBBSCome = userAvatarFileNameForBBSCome;
	}
}
