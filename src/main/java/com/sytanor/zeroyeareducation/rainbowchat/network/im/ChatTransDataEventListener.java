/*
 * Routes each incoming IM-channel packet by its integer type code. Depending on the code, it
 * updates roster online state, the friend list, alarms or stored chat messages, hands group-chat
 * packets to ChatTransDataEventProcessor, or notifies one of the Observer fields that UI screens
 * register through the setters. onTransBuffer is the entry point for IM packets. It parses the
 * content with the helper that matches the code. When the observer for that code is null, it falls
 * back to a system notification or only logs. Real-time audio/video SDK events enter through
 * onReceiveEvent, are queued to vvEventHandler, and for accept events reuse the same accept
 * helpers as IM code 19. Outcomes of outgoing calls reach the call-out observers as the Integer 1
 * (accept) or 0 (reject).
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;
import com.x52im.rainbowchat.im.dto.MsgBodyRoot;

import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

/**
 * 接收服务端发过来的消息处理类。
 * <p>
 * 收到消息、线下消息事件提示处理。
 */
public class ChatTransDataEventListener
        implements ChatTransDataEvent, IReceiveEventListener {
    private static final String TAG = ChatTransDataEventListener.class.getSimpleName();

    /**
     * Set once by the constructor and used for every helper call, the MainApplication singleton
     * lookup and string resources.
     */
    private Context context = null;
    /**
     * Static, so it is shared by every instance and by the static addChatMessageData wrapper.
     * Setting it through any instance's setter changes it for all of them. It is passed to
     * ChatDataHelper whenever a one-to-one message is stored.
     */
    private static Observer addMessagesObserver = null;
    /**
     * Receives the caller's uid for an incoming video request (code 17). While it is null, a
     * system notification is shown instead.
     */
    private Observer viodeoChatRequestObserver = null;
    private Observer realTimeVoiceChatRequestObserver = null;
    /**
     * Second choice for incoming voice requests (code 31). It is consulted only when
     * realTimeVoiceChatRequestObserver is null.
     */
    private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = null;
    /**
     * Gets Integer 1 when the callee accepts (IM code 19 or SDK event 1) and Integer 0 when the
     * callee rejects (IM code 20).
     */
    private Observer videoCallOutObserver = null;
    /**
     * Gets the caller's uid when an incoming video request is aborted (code 18).
     */
    private Observer videoCallComeObserver = null;
    /**
     * The voice counterpart of videoCallOutObserver: 1 comes from SDK event 2, and 0 comes from IM
     * code 34.
     */
    private Observer realTimeVoiceCallOutObserver = null;
    /**
     * Gets the caller's uid when an incoming voice request is aborted (code 32).
     */
    private Observer realTimeVoiceCallComeObserver = null;
    private Observer receivedGiftObserverForGiftToolsUI = null;
    private Observer receivedGiftObserverForCommonUI = null;

    // 在主线程中处理实时音视频SDK回调过来的事件
    private Handler vvEventHandler = new Handler() {
        // Runs on the looper of the thread that built this listener, which is what moves SDK
        // callbacks off the SDK's thread. Only event codes 1 (video accept) and 2 (voice accept)
        // are acted on; any other what value falls through the switch and is ignored.
        @Override
        public void handleMessage(Message message) {
            // Reads back the value that onReceiveEvent put in the bundle. A missing key yields 0,
            // and 0 is treated below as an invalid sender.
            long fromAccount = message.getData().getLong("fromAccount", 0);
            switch (message.what) {
                case 1://收到来自对方的实时视频聊天"同意"指令
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

                    Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
                    // The numeric account is turned into the string uid the accept helpers expect,
                    // for example 10086 becomes "10086".
                    if(fromAccount!=0){
                        String friendUid = String.valueOf(fromAccount);
                        processVideoChatRequest_forAccept(friendUid);
                    }
                    else{
                        Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                case 2://收到来自对方的实时语音聊天"同意"指令
                    Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
                    // Same guard as the video case. A zero account only logs an error, so the
                    // voice call-out observer is not told anything.
                    if(fromAccount!=0){
                        String friendUid = String.valueOf(fromAccount);
                        processRealTimeVoiceInteractProtocal_forAccept(friendUid);
                    }
                    else{
                        Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
            }
        }
    };

    /**
     * No observers are set here; every Observer field starts null until a screen registers one.
     */
    public ChatTransDataEventListener(Context context)
    {
        this.context = context;
    }

    /**
     * Every packet passes through this if/else chain keyed on typeu. The codes are distinct, so at
     * most one branch runs. Any exception thrown by parsing or by a handler is caught at the end
     * and logged as a warning, so a malformed packet never propagates back to the IM SDK caller.
     */
    @Override
    public void onTransBuffer(String fingerPrint, String from, String content, int typeu)
    {
        try
        {
            Log.d(TAG,
                    "[typeu=" + typeu + "] IM通道收到来自对象" + from + "的数据dataContent=" + content);

            // 给在线用户状态修改
            if (typeu == 1)
            {
                // Code 1 is a friend-online notice. The uid comes from the content, not from the
                // from argument. The offline-message query below runs even when the uid is not in
                // the roster.
                String fromUserUid = MessageHelper.pareseRecieveOnlineNotivication(content);
                RosterElementEntity rosterElementEntity = MainApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(fromUserUid);
                // null判空
                if(rosterElementEntity != null)
                    rosterElementEntity.online();

                // 异步去获取离线消息并解析后存到本地
                new QueryOfflineChatMsgAsync(context).execute(fromUserUid);
            }
            // 给离线用户状
            else if (typeu == 2)
            {
                // Code 2 is the offline notice. It only flips the roster entry's state, and a uid
                // absent from the roster is silently skipped.
                String fromUserUid = MessageHelper.pareseRecieveOfflineNotivication(content);
                RosterElementEntity rosterElementEntity = MainApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(fromUserUid);
                // null判空
                if(rosterElementEntity != null)
                    rosterElementEntity.offline();
            }
            //-------------------------------------------------- 雇员聊透客相关的消息处理块
            else if (typeu == 43)
            {
                // The guest message is parsed once just for this log line and then parsed again
                // for storage.
                Log.d(TAG, TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(content).toString());

                // Code 43 carries a guest-chat message. It is stored through the guest-side
                // TChatDataHelper rather than ChatDataHelper, and no observer is passed.
                MsgBody4Guest objMsg = TMessageHelper.parseTempChatMsg_SERVER$TO$B_Message(content);
                // 添加聊天数据
                TChatDataHelper.addChatMessageData(context, objMsg, 0, true, true);

            }
            //-------------------------------------------------- 群聊相关消息通知类型处理
            else if (typeu == 45)
            {
                // 群聊消息交给处理类
                ChatTransDataEventProcessor.processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(context, content);
            }
            else if (typeu == 46)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(context, content);
            }
            else if (typeu == 47)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(context, from, content);
            }
            else if (typeu == 48)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context, from, content);
            }
            else if (typeu == 49)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(context, from, content);
            }
            else if (typeu == 50)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER(context, from, content);
            } else if (typeu == 51)
            {
                // 群聊系统标识处理类
                ChatTransDataEventProcessor.processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(context, content);
            } else if ((typeu == 6)) {
                //提示用户加好友出错,比如无此用户等
                Log.e(TAG, com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(content));
                // Code 6 reports a failed add-friend request. The error text is parsed twice, once
                // for the log and once for the notification.
                NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context, com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.parseAddFriendRequestResponse_for$error_server$to$a(content));
            }
            //-------------------------------------------------- 好友相关消息处理
            else if ((typeu == 7)) {//收到了好友请求
                // Code 7 is an incoming friend request. If parsing returns null, the getNickname
                // call below throws, and the outer catch logs it, so neither the notification nor
                // the alarm is produced.
                RosterElementEntity friendInfo = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.parseAddFriendRequestInfo_server$to$b(content);
                Log.d(TAG, "收到了来自" + friendInfo.getNickname() + "(" + friendInfo.getUser_uid() + ")的加好友请求！！！");

                NotificationPromptHelper.showAddFriendRequestNotivication(context, friendInfo);
                // Records the request as an alarm entry in addition to the system notification
                // shown just above.
                MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(friendInfo, 1, true, true);
            } else if ((typeu == 10)) {//好友接受了我的加好友请求
                // Code 10 means the other side accepted my request. The friend is put into the
                // roster first, then the sound prompt, the system notification and a chat alarm
                // follow.
                RosterElementEntity friendInfo = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(content);
                Log.d(TAG, "新好友" + friendInfo.getNickname() + "(" + friendInfo.getUser_uid() + ")已成功添加在好友列表中，可以聊天了！");

                MainApplication.getInstance(context).getIMClientManager().getRosterProvider().putFriend(friendInfo);
                PromtHelper.newFriendAddSucessPromt(context);
                NotificationPromptHelper.showNewFriendAddSucessNotivication(context, friendInfo.getNickname(), friendInfo.getUser_uid());
                MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addChatMsgAlarmForAddSuccess(context, friendInfo);
            } else if ((typeu == 12)) {//好友拒绝了加好友请求
                // Code 12 means my request was rejected. The user is alerted with a sound and
                // vibration, a notification and an alarm, and the roster is left unchanged.
                RosterElementEntity friendInfo = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(content);
                Log.d(TAG, friendInfo.getNickname() + "(" + friendInfo.getUser_uid() + ")拒绝了你的加好友请求哦！");

                // Plays the message sound and vibration only.
                PromtHelper.tixintPromt(context);//消息的提示音和震动

                NotificationPromptHelper.showAddFriendBeRejectNotivication(context, friendInfo);
                MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAddFriendBeRejectAlarm(friendInfo);
            }
            //-------------------------------------------------- 处理从客户端A或B的视频或语音聊天结束的消息
            else if (typeu == 14) {
                /*
                 * 说明：此消息既可由A->B发起，也可由B->A发起，收到此指令时先提示用户
                 *      对方已经结束此次音视频聊天，再关闭聊天界面。
                 */
                String friendUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoice$EndChatting_from$a(content);

                // 判断viodeo view若为null则不往下执行
                IVideoActivity activity = MainApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                // Code 14 ends a video or voice call from either side. With a call screen open,
                // the hint is shown before finish() closes the screen. Without one, only a log
                // entry is written, and friendUid serves only that log.
                if(activity != null){
                    activity.showHint(context.getString(R.string.partnet_exit_talk), true);
                    activity.finish();
                }
                else{
                    Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：结束本次音视频聊天指令.");
                }

            }
            //-------------------------------------------------- 处理从客户端A或B的视频或语音聊天"切换到纯音频聊天模式"或"切换到音视频聊天模式"消息
            else if (typeu == 15) {
                // Code 15 asks the open call screen to drop video. If no call screen is open, the
                // request is only logged.
                String friendUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoice$SwitchToVoiceOnly_from$a(content);
                // 判断viodeo view若为null则不往下执行
                IVideoActivity activity = MainApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if(activity != null){
                    activity.switchToVoiceOnly(true);
                }
                else{
                    Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：切换到纯音频聊天模式.");
                }

            }
            else if (typeu == 16) {
                // Code 16 asks the open call screen to restore video. It is handled the same way
                // as code 15.
                String friendUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(content);
                // 判断viodeo view若为null则不往下执行
                IVideoActivity activity = MainApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                if(activity != null){
                    activity.switchToVoiceAndVideo(true);
                }
                else{
                    Log.d(TAG, "收到了来自" + friendUid + "的视频聊天：切换回音视频聊天模式.");
                }
            }
            //-------------------------------------------------- 开启/请求/取消视频或语音聊天时服务端的应答功能代码块
            else if (typeu == 19) {
                // 对方已同意视频聊天请求
                processVideoChatRequest_forAccept(com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoiceRequest$Accept_to$a(content));
            }
            else if (typeu == 20) {
                System.out.println("NTMD:\u6536\u5230\u62d2\u7edd\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");

                // Code 20 means my outgoing video request was rejected. The call-out observer gets
                // 0, the same observer that receives 1 on accept.
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoiceRequest$Reject_to$a(content);
                if (videoCallOutObserver != null) {
                    videoCallOutObserver.update(null, 0);//1 同意 ，0 拒绝
                } else {
                    Log.d(TAG, "收到了来自" + remoteUid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
                }
            }
        /*---视频/语音请求 start-------*/
            // 将收到视频请求的状态通知给观察者
            else if (typeu == 17) {
                // Code 17 is an incoming video request. A null uid is logged as a warning, and no
                // observer or notification is triggered.
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoiceRequest$Requestting_from$a(content);

                if (remoteUid != null) {
                    // A registered request observer takes priority. Otherwise a notification is
                    // shown using the roster nickname, or "null(<uid>)" when the uid is not a
                    // friend; for example, uid 400070 not in the roster shows "null(400070)".
                    if (viodeoChatRequestObserver != null)
                        viodeoChatRequestObserver.update(null, remoteUid);
                    else {
                        //发通知栏的方式通知时用接视用户的nickname
                        RosterElementEntity friendInfo = MainApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(remoteUid);
                        //显示视频...通知
                        NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, remoteUid, friendInfo != null ? friendInfo.getNickname() : "null(" + remoteUid + ")");
                    }
                } else {
                    Log.w(TAG, "收到了好友的视频聊天请求，但传过来的UID=" + remoteUid + ",这中间肯定出错了！");
                }
            }
            else if (typeu == 18) {
                /* 将收到取消请求的状态通知给观察者 */
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper.pareseVideoAndVoiceRequest$Abort_from$a(content);
                // Code 18 is an abort of an incoming video request. Unlike code 17, there is no
                // null check on remoteUid, so a null value is passed through to the observer.
                if (videoCallComeObserver != null)
                    videoCallComeObserver.update(null, remoteUid);
                else
                    Log.d(TAG, "收到了来自" + remoteUid + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
            }
        /*---视频请求 end!-------*/
            else if (typeu == 35) {
                /*
                 * 实时语音聊天结束：此消息既可由A->B发起，也可由B->A发起，收到此指令时
                 * 先提示用户对方已经结束此次聊天，再关闭聊天界面。
                 */
                String friendUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(content);
                // Code 35 ends a voice call. It uses the same current-call screen lookup as the
                // video end (code 14).
                IVideoActivity activity = MainApplication.getInstance(context).getIMClientManager().getCurrentVideoChattingActivity();
                // 判断viodeo view若为null则不往下执行
                if(activity != null){
                    activity.showHint(context.getString(R.string.partnet_exit_talk), true);
                    activity.finish();
                }
                else{
                    Log.d(TAG, "收到了来自" + friendUid + "的实时语音聊天：结束本次实时语音聊天指令.");
                }
            }
        /*---实时语音请求 start-------*/
            else if (typeu == 34) {
                // Code 34 means my outgoing voice request was rejected, so the voice call-out
                // observer gets 0.
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(content);
                if (realTimeVoiceCallOutObserver != null) {
                    realTimeVoiceCallOutObserver.update(null, 0);//1 同意 ，0 拒绝
                } else {
                    Log.d(TAG, "收到了来自" + remoteUid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
                }
            }
            else if (typeu == 31) {
                /* 将收到请求的状态通知给观察者 */
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(content);

                // Code 31 is an incoming voice request. The in-chat observer is tried first, then
                // the not-in-chat observer, and the notification is used only when both are null.
                if (remoteUid != null) {
                    if (realTimeVoiceChatRequestObserver != null)
                        realTimeVoiceChatRequestObserver.update(null, remoteUid);
                    else if (realTimeVoiceChatRequestForNotIntChatUIObserver != null)
                        realTimeVoiceChatRequestForNotIntChatUIObserver.update(null, remoteUid);
                    else {
                        //发通知栏的方式通知时用接视用户的nickname
                        RosterElementEntity friendInfo = MainApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUid(remoteUid);
                        //显示实时语音请求通知
                        NotificationPromptHelper.showRealTimeVoiceRequestNotivication(context, remoteUid, friendInfo != null ? friendInfo.getNickname() : "null(" + remoteUid + ")");
                    }
                } else {
                    Log.w(TAG, "收到了好友的实时语音聊天请求，但传过来的UID=" + remoteUid + ",这中间肯定出错了！");
                }
            }
            else if (typeu == 32) {
                /* 将收到取消请求的状态通知给观察者 */
                String remoteUid = com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(content);
                // Code 32 is an abort of an incoming voice request. The uid is forwarded without a
                // null check.
                if (realTimeVoiceCallComeObserver != null)
                    realTimeVoiceCallComeObserver.update(null, remoteUid);
                else
                    Log.d(TAG, "收到了来自" + remoteUid + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
            }
        /*---实时语音请求 end!-------*/
            else if (typeu == 3) {
                // Code 3 is a one-to-one chat message. The sender is matched by the from user id
                // rather than by a uid parsed from the content, and messages from anyone not in
                // the roster are dropped.
                RosterElementEntity re = MainApplication.getInstance(context).getIMClientManager().getRosterProvider().getFriendInfoByUserId(from);
                if (re != null) {
                    // The body is parsed only to look at its ty field. Content that fails to parse
                    // (null) is still stored, and only bodies whose ty equals 3 are skipped.
                    MsgBodyRoot rootObj = MsgBodyRoot.parseFromSender(content);
                    //刷新聊天记录界面 && 发出提示信息（类型3的消息不处理）
                    if (rootObj == null || (rootObj.getTy() != 3)) {
                        // Going by the wrapper's parameter order, the 0 and the two trues line up
                        // with type, isLeft and playSound. The shared static observer is passed so
                        // an open chat list can refresh.
                        ChatDataHelper.addChatMessageData(context, re, content, 0, true, true, addMessagesObserver);
                    }
                } else {
                    Log.w(TAG, "来自userid=" + from + "的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
                }
            } else {
                // Any code not matched above lands here and is only logged.
                Log.e(TAG, "【非法】来自" + from + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }
        }
        catch (Exception e)
        {
            // Catches everything from the branches above, including runtime exceptions.
            Log.w(TAG, e);
        }
    }


    /**
     * Static entry point that lets code without a listener instance store a message and still
     * notify the shared static addMessagesObserver. Despite its name, friendUid is a roster
     * entity, and msgType is forwarded to the eight-argument overload.
     */
    public static void addChatMessageData(Context context, RosterElementEntity friendUid, String content, long type, boolean isLeft, boolean playSound, int msgType)
    {
        ChatDataHelper.addChatMessageData(context, friendUid, content, type, isLeft, playSound, msgType, addMessagesObserver);
    }


    @Override
    public void onErrorResponse(int errorCode, String errorMsg)
    {
        // Server error responses are only logged; no observer or UI is notified.
        Log.e(TAG, "收到了服务端返回的错误信息：errorCode=" + errorCode + ", errorMsg=" + errorMsg);
    }

    /**
     * 处理收到对方返回"同意"指令后的实时语音聊天的逻辑.
     * @param friendId 对方uid
     */
    private void processRealTimeVoiceInteractProtocal_forAccept(String friendId)
    {
        // A null uid returns without notifying anyone.
        if(friendId == null){
            return ;
        }

        // Reached from SDK event 2. The voice call-out observer gets Integer 1, the counterpart of
        // the 0 sent for code 34.
        if (realTimeVoiceCallOutObserver != null){
            realTimeVoiceCallOutObserver.update(null, 1);//1 同意 ，0 拒绝
        }
        else{
            Log.d(TAG, "收到了来自" + friendId + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    /**
     * 处理收到对方返回"同意"指令后的音视频聊天逻辑.
     * @param friendId  对方uid
     */
    private void processVideoChatRequest_forAccept(String friendId){
        // Reached from IM code 19 and from SDK event 1. A null uid returns silently.
        if(friendId == null){
            return ;
        }

        // Integer 1 tells the waiting outgoing-call screen to proceed; code 20 sends 0 to this
        // same observer.
        if (videoCallOutObserver != null){
            videoCallOutObserver.update(null, 1);//1 同意 ，0 拒绝
        }
        else{
            Log.d(TAG, "收到了来自" + friendId + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    /**
     * Plain accessors follow. Setting an observer to null makes its events fall back to a
     * notification or a log line.
     */
    public Observer getViodeoChatRequestObserver() {
        return viodeoChatRequestObserver;
    }

    public void setViodeoChatRequestObserver(Observer viodeoChatRequestObserver)
    {
        this.viodeoChatRequestObserver = viodeoChatRequestObserver;
    }

    public Observer getRealTimeVoiceChatRequestForNotIntChatUIObserver() {
        return realTimeVoiceChatRequestForNotIntChatUIObserver;
    }

    public void setRealTimeVoiceChatRequestForNotIntChatUIObserver(Observer realTimeVoiceChatRequestForNotIntChatUIObserver) {
        this.realTimeVoiceChatRequestForNotIntChatUIObserver = realTimeVoiceChatRequestForNotIntChatUIObserver;
    }

    public Observer getRealTimeVoiceChatRequestObserver()
    {
        return realTimeVoiceChatRequestObserver;
    }

    public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver) {
        this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
    }

    public Observer getAddMessagesObserver() {
        return addMessagesObserver;
    }

    /**
     * Writes the static field, so the new observer replaces the one used by every instance and by
     * the static wrapper.
     */
    public void setAddMessagesObserver(Observer updateMsgListObserver) {
        ChatTransDataEventListener.addMessagesObserver = updateMsgListObserver;
    }

    public Observer getVideoCallOutObserver() {
        return videoCallOutObserver;
    }

    public void setVideoCallOutObserver(Observer videoCallOutObserver) {
        this.videoCallOutObserver = videoCallOutObserver;
    }

    public Observer getVideoCallComeObserver() {
        return videoCallComeObserver;
    }

    public void setVideoCallComeObserver(Observer videoCallComeObserver) {
        this.videoCallComeObserver = videoCallComeObserver;
    }

    public Observer getRealTimeVoiceCallOutObserver() {
        return realTimeVoiceCallOutObserver;
    }

    public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
        this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
    }

    public Observer getRealTimeVoiceCallComeObserver() {
        return realTimeVoiceCallComeObserver;
    }

    public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
        this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
    }

    public Observer getReceivedGiftObserverForGiftToolsUI()
    {
        return receivedGiftObserverForGiftToolsUI;
    }

    public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserverForGiftToolsUI)
    {
        this.receivedGiftObserverForGiftToolsUI = receivedGiftObserverForGiftToolsUI;
    }


    public Observer getReceivedGiftObserverForCommonUI()
    {
        return receivedGiftObserverForCommonUI;
    }

    public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserverForCommonUI)
    {
        this.receivedGiftObserverForCommonUI = receivedGiftObserverForCommonUI;
    }


    //************************************
    //*            RainbowAVSDK处理扩展部分   begin
    //************************************

    /**
     * 将实时音视频SDK回调的事件转交给主线程的Handler处理。
     */
    @Override
    public void onReceiveEvent(int event, long fromAccount, byte[] data) {
        // Called on the SDK's thread. The event code becomes what, and the bundle carries
        // fromAccount plus the raw bytes under "detail". The handler reads only fromAccount, and
        // sendMessage queues the message so the observers run on the handler's thread.
        Message msg = new Message();
        msg.what = event;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", fromAccount);
        bundle.putByteArray("detail", data);
        msg.setData(bundle);
        vvEventHandler.sendMessage(msg);
    }

    //************************************
    //*            RainbowAVSDK处理扩展部分 end!
    //************************************
}
