/*
 * Checks that text content is present and passes it to LocalUDPDataSender.sendCommonData with the
 * target user, the fingerprint flag, the fingerprint and the type value, returning the sender's
 * result code.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class SendDataHelper {
    private final static String TAG = SendDataHelper.class.getSimpleName();

    /**
     * 提交数据（类型为String）给服务器.
     *
     * @return 发送接口返回的结果码
     */
    public static int sendMessageImpl(Context context, String toUserId, String dataContent, boolean needFingerPrint, int typeu) {
        // A fresh fingerprint is made only when needFingerPrint is true; otherwise null is passed
        // on.
        return sendMessageImpl(context, toUserId, dataContent, needFingerPrint, (needFingerPrint ? Protocal.genFingerPrint() : null), typeu);
    }

    /**
     * Takes an explicit fingerprint, which is passed to the sender unchanged.
     */
    public static int sendMessageImpl(Context context, String toUserId, String dataContent, boolean needFingerPrint, String fingerPrint, int typeu) {
        int code = 0;
        // Null or empty content returns 0 without sending; 0 is also returned when no sender
        // instance is available.
        if (dataContent == null || dataContent.length() <= 0) {
            Log.w(TAG, "message为null或length<=0，请检查参数.");
            return code;
        }

        //调用发送接口
        LocalUDPDataSender sender = LocalUDPDataSender.getInstance(context);
        if (sender != null) {
            code = sender.sendCommonData(dataContent, toUserId, needFingerPrint, fingerPrint, typeu);
        }

        return code;
    }
}
