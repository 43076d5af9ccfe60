/*
 * Turns the messaging SDK's QoS outcomes into chat message states. Lost packets and server
 * acknowledgements are matched by fingerprint against the pending (ghost) collection of a messages
 * provider, either the one-to-one provider or the group provider. A matched entity gets its send
 * status set to failed or received, and the provider is called with the fingerprint and told to
 * notify its observers. The lost-message methods remove matched packets from the list they are
 * given, so a later pass sees only unmatched packets. The receipt methods return whether a match
 * was found, so the caller can try the other provider next.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

import java.util.ArrayList;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 本工具类封装了QoS
 */
public class MessageQoSHelper {
    private static final String TAG = MessageQoSHelper.class.getSimpleName();


    /**
     * 正式数据（聊天数据），丢包处理方式：本地进行通知告之应用层.
     */
    public static void processMessagesLost_forLoverChat(Context ctx, ArrayList<Protocal> lostMessages) {
        int size = lostMessages.size();
        // Records whether any packet matched, so observers are notified once after the loop rather
        // than once per packet.
        boolean needNotify = false;

        //### 开始遍历丢包消息列表
        for (int i = size - 1; i >= 0; i--) {
            Protocal p = lostMessages.get(i);
            if (p != null) {
                String _tmpMsgHashCode = null;
                boolean _delFlag = false;
                // Only protocol type 2 is matched; packets of any other type stay in the list and
                // are only logged.
                if (p.getType() == 2) {
                    Log.d(TAG, "【QoS】[正式聊天]====当前待决消息ghost列表中共有" + MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().size() + "条未决的消息=====");

                    // A null result means this provider has no pending message with that
                    // fingerprint, so the packet stays in the list for the group-chat pass.
                    ChatMsgEntity entity = MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
                    if (entity != null) {
                        _tmpMsgHashCode = p.getFp();
                        _delFlag = true;
                        // 更新此条聊天消息的状态为“失败”，可在聊天界面中进行UI改变
                        entity.setSendStatus(ChatMsgEntity.SEND_STATUS_SEND_FAILD);
                        needNotify = true;

                        Log.d(TAG, "【QoS】[正式聊天]指纹是" + p.getFp() + "的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
                    } else {
                        Log.w(TAG, "【QoS】[正式聊天][正式聊天]指纹是" + p.getFp() + "的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
                    }
                }
                else {
                    Log.w(TAG, "【QoS】[正式聊天]目前不能支持协议类型=" + p.getType() + "的丢包处理哦~！！");
                }

                //### 如果本次是需要删除的
                if (_delFlag) {
                    // This changes the caller's list, so the group-chat pass the listener runs
                    // next sees only packets this loop did not match.
                    lostMessages.remove(i);
                    MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().sendToFriendFaild(_tmpMsgHashCode);
                }
            }
        }

        // Runs after every failed status is set, so observers see all failures from this batch at
        // once.
        if (needNotify) {
            MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().notifyAllObserver();
        }
    }

    /**
     * 正式数据（群聊数据），丢包处理方式：本地进行通知告之应用层.
     */
    public static void processMessagesLost_forGroupChat(Context ctx, ArrayList<Protocal> lostMessages) {
        // With no group provider the method returns at once and leaves the list unchanged.
        MessagesProvider mp = MainApplication.getInstance(ctx).getIMClientManager().getGroupsMessagesProvider();
        if (mp == null)
            return; //没有群聊消息提供者时不处理

        int size = lostMessages.size();
        boolean needNotify = false;

        //### 开始遍历丢包消息列表
        for (int i = size - 1; i >= 0; i--) {
            Protocal p = lostMessages.get(i);
            if (p != null) {
                String _tmpMsgHashCode = null;
                boolean _delFlag = false;
                // Same matching as the one-to-one loop, but against the group provider's pending
                // collection.
                if (p.getType() == 2) {
                    Log.d(TAG, "【QoS】[BBS/群聊]====当前待决消息ghost列表中共有" + mp.getAllFriendsMessagesGhostForNoReceived().size() + "条未决的消息=====");

                    ChatMsgEntity entity = mp.getAllFriendsMessagesGhostForNoReceived().get(p.getFp());
                    if (entity != null) {
                        _tmpMsgHashCode = p.getFp();
                        _delFlag = true;

                        // 更新此条聊天消息的状态为“失败”，可在聊天界面中进行UI改变
                        entity.setSendStatus(ChatMsgEntity.SEND_STATUS_SEND_FAILD);
                        needNotify = true;

                        Log.d(TAG, "【QoS】[BBS/群聊]指纹是" + p.getFp() + "的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");
                    } else {
                        Log.w(TAG, "【QoS】[BBS/群聊]指纹是" + p.getFp() + "的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
                    }
                }
                else {
                    Log.w(TAG, "【QoS】[BBS/群聊]目前不能支持协议类型=" + p.getType() + "的丢包处理哦~！！");
                }

                //### 如果本次是需要删除的
                if (_delFlag) {
                    // Removing matched packets leaves only those no provider claimed in the list
                    // the SDK handed over.
                    lostMessages.remove(i);
                    mp.sendToFriendFaild(_tmpMsgHashCode);
                }
            }
        }

        if (needNotify) {
            mp.notifyAllObserver();
        }
    }


    /**
     * 正式数据（聊天数据），消息送达（收到服务器的确认包）时的回调本地处理.
     *
     * @return boolean 匹配到待决消息则返回true，未匹配到则返回false
     */
    public static boolean processMessagesBeReceived_forLoverChat(Context ctx, String messageFingerPrint) {
        boolean handled = false;
        // The fingerprint is the key into the pending collection; a missing entry means the
        // acknowledgement belongs elsewhere or arrived early.
        ChatMsgEntity entity = MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().get(messageFingerPrint);
        if (entity != null) {
            handled = true;

            // 更新此条聊天消息的状态为“成功”，可在聊天界面中进行UI改变
            entity.setSendStatus(ChatMsgEntity.SEND_STATUS_BE_RECEIVED);
            // Observers are notified before friendReceivedMessage is called, so they see the
            // received status first.
            MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().notifyAllObserver();

            Log.d(TAG, "【QoS】[正式聊天]指纹是" + messageFingerPrint + "的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
        } else {
            Log.w(TAG, "【QoS】[正式聊天]指纹是" + messageFingerPrint + "的应答包不在待决聊天消息ghost列表里.");
        }

        if (handled) {
            // Called only after a match, with the same fingerprint used for the lookup.
            MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().friendReceivedMessage(messageFingerPrint);
        }

        return handled;
    }

    /**
     * 正式数据（群聊数据），消息送达（收到服务器的确认包）时的回调本地处理.
     *
     * @return boolean 匹配到待决消息则返回true，未匹配到则返回false
     */
    public static boolean processMessagesBeReceived_forGroupChat(Context ctx, String messageFingerPrint) {
        // A null group provider yields false, which the listener treats the same as no match.
        MessagesProvider mp = MainApplication.getInstance(ctx).getIMClientManager().getGroupsMessagesProvider();
        if (mp == null)
            return false; //没有群聊消息提供者时不处理

        boolean handled = false;
        ChatMsgEntity entity = mp.getAllFriendsMessagesGhostForNoReceived().get(messageFingerPrint);
        if (entity != null) {
            handled = true;

            // 更新此条聊天消息的状态为“成功”，可在聊天界面中进行UI改变
            entity.setSendStatus(ChatMsgEntity.SEND_STATUS_BE_RECEIVED);
            mp.notifyAllObserver();

            Log.d(TAG, "【QoS】[BBS/群聊]指纹是" + messageFingerPrint + "的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
        } else {
            Log.w(TAG, "【QoS】[BBS/群聊]指纹是" + messageFingerPrint + "的应答包不在待决聊天消息ghost列表里.");
        }

        if (handled) {
            mp.friendReceivedMessage(messageFingerPrint);
        }

        return handled;
    }
}
