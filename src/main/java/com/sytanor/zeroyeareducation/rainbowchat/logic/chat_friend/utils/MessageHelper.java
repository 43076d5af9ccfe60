/*
 * Turns server payloads into app objects and wraps outgoing chat, friend-request and
 * call-signalling data for SendDataHelper.sendMessageImpl. The three friend-related parsers decode
 * JSON into RosterElementEntity with Gson, while the online/offline and call parsers hand the
 * string back unchanged. Chat sends enter through typed wrappers that fix a message type and a
 * fingerprint. sendMessageAsync then looks up the friend, sends on a worker thread through
 * sendChatMessage, and back on the UI thread stores the message locally, notifies the observer and
 * adds an alarm entry. Request and notice senders run synchronously and return sendMessageImpl's
 * code, where 0 is treated as success.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.SendDataHelper;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.x52im.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.x52im.rainbowchat.im.dto.MsgBody4Friend;

import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 封装专用于与服务端通信的消息的发送、接送接口。
 *
 */
public class MessageHelper {

	/**
	 * Log tag for the send-failure entry written in sendMessageAsync.
	 */
	private static final String TAG = MessageHelper.class.getSimpleName();


	/**
	 * 将服务端发过来的加好友被拒消息解析成本APP内使用的
	 * RosterElementEntity 对象。
	 * 
	 * @param pWordRequestFromServer
	 * @return
	 */
	public static RosterElementEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String pWordRequestFromServer) {
		System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + pWordRequestFromServer);

		// Gson maps JSON fields onto RosterElementEntity by name; fields missing from the payload
		// keep their defaults, and malformed JSON makes fromJson throw rather than return null.
		RosterElementEntity itemInfo = new Gson().fromJson(pWordRequestFromServer, RosterElementEntity.class);
		return itemInfo;
	}

	/**
	 * 将服务端发过来的新好友信息解析成本APP内使用的
	 * RosterElementEntity 对象。
	 * 
	 * @param pWordRequestFromServer
	 * @return
	 */
	public static RosterElementEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String pWordRequestFromServer) {
		System.out.println("!!!!!!收到服务端发过来的新好友信息：" + pWordRequestFromServer);

		// Decodes exactly like the reject parser and differs only in the printed text, so the two
		// cases are told apart by which method the caller routes the packet to.
		RosterElementEntity itemInfo = new Gson().fromJson(pWordRequestFromServer, RosterElementEntity.class);
		return itemInfo;
	}

	/**
	 * 解析服务端转发过来的加好友请求信息。
	 *
	 * @param pMsgFromServer
	 * @return
	 */
	public static RosterElementEntity parseAddFriendRequestInfo_server$to$b(String pMsgFromServer) {
		System.out.println("!!!!!!收到服务端转发的加好友请求：" + pMsgFromServer);

		// Same Gson decoding as the two parsers above; nothing checks that the result is non-null
		// before it is returned.
		RosterElementEntity itemInfo = new Gson().fromJson(pMsgFromServer, RosterElementEntity.class);
		return itemInfo;
	}

	/**
	 * “获取”收到用户上线的通知。
	 *
	 * @param pMsgFromServer 服务端在上线事件时推送过来的user_uid
	 * @return user_uid值
	 */
	public static String pareseRecieveOnlineNotivication(String pMsgFromServer) {
		System.out.println("!!!!!!!!!!!!》》收到用户" + pMsgFromServer + "的上线通知！");
		// No decoding happens: the pushed payload is the uid itself and passes through as is,
		// including null or empty values.
		return pMsgFromServer;
	}
	
	/**
	 * “获取”收到用户下线的通知。
	 *
	 * @param pMsgFromServer 服务端在下线事件时推送过来的user_uid
	 * @return user_uid值
	 */
	public static String pareseRecieveOfflineNotivication(String pMsgFromServer) {
		System.out.println("!!!!!!!!!!!!《《收到用户" + pMsgFromServer + "的下线通知！");
		// Mirror of the online parser; only the printed text differs.
		return pMsgFromServer;
	}

	/**
	 * Plain text gets a fresh fingerprint from Protocal.genFingerPrint here, while the image,
	 * voice, file and short-video senders take the fingerprint from the caller instead.
	 */
	public static void sendPlainTextMessageAsync(final Activity activity, final String friendUID, final String messageContent
			, final Observer observer) {
		// Type 0 makes onPostExecute store the message with addMsgItemToChat_TO_TEXT.
		sendMessageAsync(activity, 0
				, friendUID, messageContent, Protocal.genFingerPrint(), observer);
	}

	public static void sendImageMessageAsync(final Activity activity, final String friendUID, final String messageContent
			, final String fingerPrint, final Observer observer) {
		// Type 1: after a successful send, no local chat item is added by sendMessageAsync.
		sendMessageAsync(activity, 1
				, friendUID, messageContent, fingerPrint, observer);
	}
	
	public static void sendVoiceMessageAsync(final Activity activity, final String friendUID, final String messageContent
			, final String fingerPrint, final Observer observer) {
		sendMessageAsync(activity, 2
				, friendUID, messageContent, fingerPrint, observer);
	}
	
	/**
	 * Type 3 is stored through addMsgItemToChat_TO_GIFT$FOR$SEND after a successful send.
	 */
	public static void sendGift$For$SendMessageAsync(final Activity activity, final String friendUID, final String messageContent
			, final Observer observer) {
		sendMessageAsync(activity, 3
				, friendUID, messageContent, Protocal.genFingerPrint(), observer);
	}
	
	/**
	 * Type 4 is stored through addMsgItemToChat_TO_GIFT$FOR$GET.
	 */
	public static void sendGift$For$GetMessageAsync(final Activity activity, final String friendUID, final String messageContent
			, final Observer observer) {
		sendMessageAsync(activity, 4
				, friendUID, messageContent, Protocal.genFingerPrint(), observer);
	}
	
	public static void sendFileMessageAsync(final Activity activity, final String friendUID, final FileMeta fileMeta
			, final String fingerPrint, final Observer observer) {
		// FileMeta is sent as its JSON text; Gson always yields a non-empty string ("{}" at least,
		// "null" for a null meta), so the empty-content check never blocks file messages.
		sendMessageAsync(activity, 5
				, friendUID, new Gson().toJson(fileMeta), fingerPrint, observer);
	}
	
	public static void sendShortVideoMessageAsync(final Activity activity, final String friendUID, final FileMeta fileMeta
			, final String fingerPrint, final Observer observer) {
		sendMessageAsync(activity, 6
				, friendUID, new Gson().toJson(fileMeta), fingerPrint, observer);
	}
	
	/**
	 * 用AsyncTask异步发送一条好友聊天消息，发送成功后按消息类型写入本地聊天记录并通知观察者。
	 * 
	 * @see AsyncTask
	 */
	private static void sendMessageAsync(final Activity activity, final int msgType, final String friendUID, final String messageContent
			,final String fingerPring, final Observer observer) {
		// 不能发送空消息
		if(messageContent != null && messageContent.length() > 0) {
			// 根据好友uid获得好友的RosterElementEntity对象
			RosterElementEntity currentChattingUser = MainApplication.getInstance(activity).getIMClientManager()
					.getRosterProvider().getFriendInfoByUid(friendUID);

			// 找到好友时（好友必须存在哦，不然也没有聊天的意义不是？）
			if(currentChattingUser != null) {
				// doInBackground runs on a worker thread, which sendChatMessage requires, and
				// onPostExecute runs on the UI thread, so the toasts and the observer callback
				// happen there.
				new AsyncTask<Object, Integer, Integer>() {
					private Observer sucessObs = null;

					@Override
					protected Integer doInBackground(Object... params) {
						if(params != null) {
							// params is the varargs array from execute(observer), so index 0 holds
							// the observer, which may itself be null.
							sucessObs = (Observer) params[0];
						}

						// 构造消息对象
						MsgBody4Friend qmbc = MsgBody4Friend.constructFriendChatMsgBody(
								MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid()
								, friendUID
								, messageContent
								, msgType);
						// 发送消息
						return MessageHelper.sendChatMessage(activity
								, currentChattingUser.getUser_uid()
								, qmbc, fingerPring);
					}

					@Override
					protected void onPostExecute(Integer code) {
						// Only a code of 0 counts as sent; any other code logs, shows an error
						// toast and stores nothing.
						if (code == 0)
						{
							// Example: a gift with msgType 3 is stored as GIFT$FOR$SEND. Types 1,
							// 2, 5 and 6 store nothing here, and any number outside 0 to 6 is
							// stored as text.
							switch (msgType) {
								case 0:
									ChatDataHelper.addMsgItemToChat_TO_TEXT(activity, friendUID, messageContent, fingerPring);
									break;
								case 1:
									break;
								case 2:
									break;
								case 3:
									ChatDataHelper.addMsgItemToChat_TO_GIFT$FOR$SEND(activity, friendUID, messageContent, fingerPring);
									break;
								case 4:
									ChatDataHelper.addMsgItemToChat_TO_GIFT$FOR$GET(activity, friendUID, messageContent, fingerPring);
									break;
								case 5:
									break;
								case 6:
									break;
								default:
									ChatDataHelper.addMsgItemToChat_TO_TEXT(activity, friendUID, messageContent, fingerPring);
									break;
							}

							// The observer is told only after the local record step, so a listener
							// that reloads the chat sees the new item for types 0, 3 and 4.
							if(sucessObs != null)
								sucessObs.update(null, null); // 通知观察者

							// Runs for every successful type, with the raw content, which for file
							// and short video is the FileMeta JSON.
							AlarmsProvider.addChatMsgAlarmForLocal(activity
									, currentChattingUser
									, messageContent
									, msgType);
						}
						else
						{
							Log.e(TAG
									, "网络发送数据失败，错误码：code="+code);

							WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error)
									, WidgetUtils.ToastType.ERROR);
						}
					}
				}.execute(observer);
			}
			else {
				// Reached when the uid is not in the roster, and nothing is sent. Null or empty
				// content skips the whole method silently, with no toast.
				WidgetUtils.showToastLong(activity
						, "ID:"+friendUID+" is not your lover, please check it!", WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * 向服务器发送聊天信息。
	 * <p>
	 * <b>本方法必须在子线程中被调用！</b>
	 * 
	 * @param activity
	 *            调用者的Activity上下文
	 * @param friendUid
	 *            消息的接收方的uid
	 * @param msgContent
	 *            消息发送的实际内容
	 * @param fingerPrint
	 *            消息的指纹
	 */
	public static int sendChatMessage(Context activity, String friendUid, MsgBody4Friend msgContent, String fingerPrint)
	{
		// The whole MsgBody4Friend is serialized to JSON and sent with code 3. The same
		// fingerprint also goes into the local record made in onPostExecute.
		return SendDataHelper.sendMessageImpl(activity
				, friendUid, new Gson().toJson(msgContent), true, fingerPrint, 3);
	}

	/**
	 * 以指定的CMDBody4AddFriendRequest中的具体内容给服务端发送
	 * 加好友请求的数据包。
	 * <p>
	 * <b>本方法内会用sendMessageImpl做实际数据发送</b>
	 *
	 * @param activity
	 * @param cMBody
	 * @return 返回0表示消息发送成功，否则为错误码
	 * @see SendDataHelper
	 */
	public static int sendAddFriendRequestToServerMessage(Context activity, CMDBody4AddFriendRequest cMBody)
	{
		// Goes to the fixed recipient "0" with no fingerprint argument, unlike sendChatMessage.
		// Code 5 separates it from the agree (8) and reject (9) packets that use the same
		// recipient.
		return SendDataHelper.sendMessageImpl(activity
				, "0"
				, new Gson().toJson(cMBody)
				, true
				, 5);
	}

	/**
	 * 以指定的friendUserUid、desc具体信息给服务端发送
	 * 加好友请求的数据包。
	 * <p>
	 * <b>本方法内会用sendMessageImpl做实际数据发送</b>
	 *
	 * @param activity
	 * @param friendUserUid
	 * @param desc
	 * @return
	 * @see SendDataHelper
	 */
	public static int sendAddFriendRequestToServerMessage(Context activity, String friendUserUid, String desc)
	{
		CMDBody4AddFriendRequest friendRequestInfo = new CMDBody4AddFriendRequest();
		// The sender uid is read from the logged-in user held by IMClientManager, so local user
		// info must already be loaded when this runs.
		friendRequestInfo.setLocalUserUid(
				MainApplication.getInstance(activity)
						.getIMClientManager().getLocalUserInfo().getUser_uid());
		friendRequestInfo.setFriendUserUid(friendUserUid);
		friendRequestInfo.setDesc(desc);

		// Delegates to the overload above, so both entry points send the same packet layout.
		return sendAddFriendRequestToServerMessage(activity, friendRequestInfo);
	}

	/**
	 * 给服务端发送加好友同意的协议数据包。
	 * <p>
	 * <b>本方法内会用sendMessageImpl做实际数据发送</b>
	 * 
	 * @param activity
	 * @param cMBody
	 * @return 返回0表示消息发送成功，否则为错误码
	 * @see SendDataHelper
	 */
	public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context activity, CMDBody4ProcessFriendRequest cMBody)
	{
		// Same recipient and layout as the add request, but with code 8.
		return SendDataHelper.sendMessageImpl(activity
				, "0"
				, new Gson().toJson(cMBody)
				, true
				, 8);
	}

	/**
	 * 给服务端发送加好友拒绝的协议数据包。
	 * <p>
	 * <b>本方法内会用sendMessageImpl做实际数据发送</b>
	 * 
	 * @param activity
	 * @param cMBody
	 * @return 返回0表示消息发送成功，否则为错误码
	 * @see SendDataHelper
	 */
	public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context activity, CMDBody4ProcessFriendRequest cMBody)
	{
		// Same as the agree packet except for code 9.
		return SendDataHelper.sendMessageImpl(activity
				, "0"
				, new Gson().toJson(cMBody)
				, true
				, 9);
	}

	//【|通知】【a -> 服务端 -> b】通知对方通话已结束。
	public static int sendVideoAndVoice$EndChatting_from$a(Context activity, String pToUserUid, String pDestroyPWord)
	{
		// Call-signalling sends go straight to the peer uid with the caller's payload string
		// unchanged; across this group they differ only in their code, 14 to 20.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pDestroyPWord
				, true
				, 14);
	}
	// 通话结束通知的解析方法
	public static String pareseVideoAndVoice$EndChatting_from$a(String pMsgFromServer)
	{
		// Returns the payload as is; like the other call parsers, it only gives the receiving side
		// a named entry point.
		return pMsgFromServer;
	}
	//【|通知】【a -> 服务端 -> b】通知对方：此刻开始将只有音频通信。
	public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context activity, String pToUserUid, String pDestroyPWord)
	{
		// Code 15.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pDestroyPWord
				, true
				, 15);
	}
	// 切换到仅音频通知的解析方法
	public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}
	//【|通知】【a -> 服务端 -> b】通知对方：此刻开始将切换到音频/视频模式。
	public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context activity, String pToUserUid, String pDestroyPWord)
	{
		// Code 16.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pDestroyPWord
				, true
				, 16);
	}
	// 切换到音视频通知的解析方法
	public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}


	//【|请求】【a -> 服务端 -> b】请求通话申请：
	public static int sendVideoAndVoiceRequest$Requestting_from$a(Context activity, String pToUserUid, String pVideoAndVoiceRequestPWord)
	{
		// Code 17; the request payload is sent unmodified.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pVideoAndVoiceRequestPWord
				, true
				, 17);
	}
	// 通话请求的解析方法
	public static String pareseVideoAndVoiceRequest$Requestting_from$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}
	//【|请求】【a -> 服务端 -> b】发起的通话请求被取消：
	public static int sendVideoAndVoiceRequest$Abort_from$a(Context activity, String pToUserUid, String pCancelVideoAndVoiceRequestPWord)
	{
		// Code 18.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pCancelVideoAndVoiceRequestPWord
				, true
				, 18);
	}
	// 通话请求取消的解析方法
	public static String pareseVideoAndVoiceRequest$Abort_from$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}
	//【|请求】【a -> 服务端 -> b】请求通话申请被接受：
	public static int sendVideoAndVoiceRequest$Accept_to$a(Context activity, String pToUserUid, String pConfirmVideoAndVoiceRequestPWord)
	{
		// Code 19; addressed to the uid that made the request.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pConfirmVideoAndVoiceRequestPWord
				, true
				, 19);
	}
	// 通话请求被接受的解析方法
	public static String pareseVideoAndVoiceRequest$Accept_to$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}
	//【|请求】【a -> 服务端 -> b】请求通话申请被拒绝：
	public static int sendVideoAndVoiceRequest$Reject_to$a(Context activity, String pToUserUid, String pReject4VideoAndVoiceRequestPWord)
	{
		// Code 20.
		return SendDataHelper.sendMessageImpl(activity
				, pToUserUid
				, pReject4VideoAndVoiceRequestPWord
				, true
				, 20);
	}
	// 通话请求被拒绝的解析方法
	public static String pareseVideoAndVoiceRequest$Reject_to$a(String pMsgFromServer)
	{
		return pMsgFromServer;
	}

	// 解析服务端返回的加好友请求出错响应
	public static String parseAddFriendRequestResponse_for$error_server$to$a(String pMsgFromServer)
	{
		// The error response is returned raw, so the caller interprets its content.
		return pMsgFromServer;
	}

}
