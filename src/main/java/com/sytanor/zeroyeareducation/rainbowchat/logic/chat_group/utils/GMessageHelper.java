/*
 * Builds group chat messages as JSON and sends them in the background, and parses group command
 * bodies from JSON with Gson. Each public send method picks a numeric type code and a content
 * form: raw text, a file name, or a FileMeta serialized to JSON. All of them call
 * sendMessageAsync, which reads the local user and builds a MsgBody4Group on a worker thread. It
 * then hands the body to SendDataHelper with typeu 44. Back on the main thread, a result of 0
 * stores text messages in the local chat and notifies the observer; any other result logs the code
 * and shows an error toast.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.SendDataHelper;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.x52im.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.x52im.rainbowchat.im.dto.MsgBody4Group;

import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 群聊消息的发送（typeu 44发给服务端，由服务端以typeu 45转给各群员）与群聊指令的解析。
 */
public class GMessageHelper
{
	private static final String TAG = GMessageHelper.class.getSimpleName();

	/**
	 * Gson throws on malformed JSON, and nothing here catches it, so the caller sees the
	 * exception.
	 */
	public static MsgBody4Group parseGroupChatMsg_SERVER$TO$B_Message(String content)
	{
		return new Gson().fromJson(content, MsgBody4Group.class);
	}

	/** 无法解析时为null */
	public static CMDBody4MyselfBeInvitedGroupResponse parseResponse4GroupSysCMD4MyselfBeInvited(String content)
	{
		// Any parse exception becomes null, so callers must check the result for null.
		try
		{
			return new Gson().fromJson(content, CMDBody4MyselfBeInvitedGroupResponse.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Like the chat message parser, this has no catch, so malformed JSON throws to the caller.
	 */
	public static CMDBody4GroupNameChangedNotification parseResponse4GroupSysCMD4GroupNameChanged(String content)
	{
		return new Gson().fromJson(content, CMDBody4GroupNameChangedNotification.class);
	}

	/** 发送文本，成功后observer（可为null）被通知 */
	public static void sendPlainTextMessageAsync(Activity activity, String gid, String text, Observer observer)
	{
		// Text uses type 0 and gets a freshly generated fingerprint, while the other senders use
		// the fingerprint the caller passes in.
		sendMessageAsync(activity, 0, gid, text, Protocal.genFingerPrint(), observer);
	}

	public static void sendImageMessageAsync(Activity activity, String gid, String fileName, String fingerPrint, Observer observer)
	{
		// Image messages use type 1 and send only the file name as content.
		sendMessageAsync(activity, 1, gid, fileName, fingerPrint, observer);
	}

	public static void sendVoiceMessageAsync(Activity activity, String gid, String fileName, String fingerPrint, Observer observer)
	{
		// Voice messages use type 2 and send the file name as content, just as images do.
		sendMessageAsync(activity, 2, gid, fileName, fingerPrint, observer);
	}

	public static void sendFileMessageAsync(Activity activity, String gid, FileMeta fileMeta, String fingerPrint, Observer observer)
	{
		// File messages use type 5, and the whole FileMeta is sent as a JSON string in the content
		// field.
		sendMessageAsync(activity, 5, gid, new Gson().toJson(fileMeta), fingerPrint, observer);
	}

	public static void sendShortVideoMessageAsync(Activity activity, String gid, FileMeta fileMeta, String fingerPrint, Observer observer)
	{
		// Short videos use type 6 and the same FileMeta-as-JSON content form as files.
		sendMessageAsync(activity, 6, gid, new Gson().toJson(fileMeta), fingerPrint, observer);
	}

	/**
	 * 异步发出一条群聊消息；文本消息发出后加入本地聊天记录（图片、语音等在发送前已加入）。
	 */
	private static void sendMessageAsync(final Activity activity, final int ty, final String gid, final String content
			, final String fingerPrint, final Observer observer)
	{
		// The user is read on the calling thread before the task starts. Null or empty content, or
		// no logged-in user, returns silently: the observer is not notified and no toast is shown.
		final RosterElementEntity me = MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo();
		if (content == null || content.length() == 0 || me == null)
			return;
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(ty, me.getUser_uid(), me.getNickname(), gid, content);
				// The body is sent as JSON with typeu 44 and the caller's fingerprint, so the
				// entry stored for the message and the wire message share one fingerprint.
				return SendDataHelper.sendMessageImpl(activity, "0", new Gson().toJson(body), true, fingerPrint, 44);
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				if (code == 0)
				{
					// Only type 0 is recorded here, with the same fingerprint it was sent under.
					if (ty == 0)
						GChatDataHelper.addMsgItemToChat_TO_TEXT(activity, gid, content, fingerPrint);
					// The observer is only called on success, with both arguments null.
					if (observer != null)
						observer.update(null, null);
				}
				else
				{
					Log.e(TAG, "群聊消息发送失败，错误码：code=" + code);
					WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
				}
			}
		}.execute();
	}
}
