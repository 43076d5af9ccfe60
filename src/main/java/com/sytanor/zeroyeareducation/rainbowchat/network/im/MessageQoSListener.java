/*
 * Receives QoS callbacks from the SDK and forwards them to MessageQoSHelper, using the context
 * supplied at construction. Lost packets pass through one-to-one handling and then group handling
 * on the same list. An acknowledgement tries one-to-one first, then group, and if neither matches,
 * its fingerprint is stored through MessagesProvider.receivedBeforePut.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;

import java.util.ArrayList;

import net.openmob.mobileimsdk.android.event.MessageQoSEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

public class MessageQoSListener implements MessageQoSEvent {
    private static final String TAG = MessageQoSListener.class.getSimpleName();

    private Context context = null;

    public MessageQoSListener(Context context) {
        this.context = context;
    }

    /**
     * 本地消息未送达事件通知.
     */
    @Override
    public void messagesLost(ArrayList<Protocal> lostMessages) {
        Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有" + (lostMessages != null ? lostMessages.size() : 0) + "个包QoS保证机制结束，判定为【无法实时送达】！");

        // The prompt fires on every loss callback, even when the list is null or empty.
        PromtHelper.tixintPromt(context);
        if (lostMessages != null) {
            //############ 1，对正式聊天数据的“丢包”进行处理
            if (lostMessages.size() > 0) {
                MessageQoSHelper.processMessagesLost_forLoverChat(context, lostMessages);
            }

            //############ 2，对多人聊天数据的“丢包”进行处理
            if (lostMessages.size() > 0) {
                MessageQoSHelper.processMessagesLost_forGroupChat(context, lostMessages);
            }
        }
    }

    /**
     * 本地消息送达事件通知.
     */
    @Override
    public void messagesBeReceived(String messageFingerPrint) {
        // A null fingerprint is ignored: nothing is matched or recorded.
        if (messageFingerPrint != null) {
            //先从正式聊天消息的QoS列表里试试看
            boolean result = MessageQoSHelper.processMessagesBeReceived_forLoverChat(context, messageFingerPrint);
            if (!result) {
                //试调用群组聊天消息处理来处理此应答包
                result = MessageQoSHelper.processMessagesBeReceived_forGroupChat(context, messageFingerPrint);
            }
            // ### 最后，此条应答包没找到匹配目标：消息可能还没放入列表（在后台发出后才放入），记下它
            if (!result) {
                Log.d(TAG, "【QoS】指纹是" + messageFingerPrint + "的应答包没有找到匹配目标，记下待消息放入列表时匹配...");
                MessagesProvider.receivedBeforePut(messageFingerPrint);
                return;
            }
        }
    }

}
