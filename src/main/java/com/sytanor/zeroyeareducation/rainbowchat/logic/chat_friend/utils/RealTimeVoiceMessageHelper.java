/*
 * Sends the real-time voice and video signalling messages and reads their content back. Each send
 * method forwards context, toUserId and content to SendDataHelper.sendMessageImpl with true and
 * its own fixed code, and returns that call's int result unchanged. The parse methods return
 * content exactly as received, so null in gives null out.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.sytanor.zeroyeareducation.rainbowchat.network.im.SendDataHelper;

public class RealTimeVoiceMessageHelper {

    /**
     * Codes by method: request 31, abort 32, accept 33, reject 34, end chatting 35.
     */
    public static int sendRealTimeVoiceRequest$Requestting_from$a(final Context context, final String toUserId, final String content, boolean qos, int fpName) {
        return SendDataHelper.sendMessageImpl(context, toUserId, content, true, 31);
    }

    public static int sendVideoAndVoice$EndChatting_from$a(final Context context, final String toUserId, final String content) {
        return SendDataHelper.sendMessageImpl(context, toUserId, content, true, 35);
    }

    public static int sendVideoAndVoiceRequest$Abort_from$a(final Context context, final String toUserId, final String content) {
        return SendDataHelper.sendMessageImpl(context, toUserId, content, true, 32);
    }

    public static int sendVideoAndVoiceRequest$Accept_to$a(final Context context, final String toUserId, final String content, boolean qos, int fpName) {
        return SendDataHelper.sendMessageImpl(context, toUserId, content, true, 33);
    }

    public static int sendVideoAndVoiceRequest$Reject_to$a(final Context context, final String toUserId, final String content, boolean qos, int fpName) {
        return SendDataHelper.sendMessageImpl(context, toUserId, content, true, 34);
    }

    /**
     * No decoding takes place; callers get the raw message content.
     */
    public static String pareseRealTimeVoice$EndChatting_from$a(String content) {
        return content;
    }

    public static String pareseRealTimeVoiceRequest$Abort_from$a(String content) {
        return content;
    }

    public static String pareseRealTimeVoiceRequest$Accept_to$a(String content) {
        return content;
    }

    public static String pareseRealTimeVoiceRequest$Reject_to$a(String content) {
        return content;
    }

    public static String pareseRealTimeVoiceRequest$Requestting_from$a(String content) {
        return content;
    }
}
