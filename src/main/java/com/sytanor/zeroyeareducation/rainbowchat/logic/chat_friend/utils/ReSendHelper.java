/*
 * Re-sends a stored chat message to a given user by reading its message type and passing its saved
 * payload to the sender for that type. reSend is the single public entry; each private helper
 * forwards to exactly one sending routine, giving the processor-based senders the literal "0"
 * before the payload and the MessageHelper senders null as their last argument. A null entity or
 * an unhandled type only shows a prompt dialog and sends nothing.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;
import com.eva.android.widget.WidgetUtils;

public class ReSendHelper {

    /**
     * Text, image, voice and both gift types hand getText() over unchanged, while file and short
     * video read the path and MD5 from the FileMeta in getTextObject(). act must be non-null on
     * every path, because even the error dialogs take their title from its resources.
     */
    public static void reSend(final Activity act, ChatMsgEntity msgEntity, final String to_user_id) {
        if (msgEntity == null) {
            WidgetUtils.showWithDialog(act, act.getResources().getString(R.string.general_prompt)
                    , "数据不完整，无法进行消息重发！");
        } else {
            int msgType = msgEntity.getMsgType();
            switch (msgType) {
                // text
                case 0: {
                    reSendTextMessage(act, to_user_id, msgEntity.getText());
                    break;
                }
                // image
                case 4: {
                    reSendImageMessage(act, to_user_id, msgEntity.getText());
                    break;
                }
                // voice
                case 6: {
                    reSendVoiceMessage(act, to_user_id, msgEntity.getText());
                    break;
                }
                // gift sent
                case 8: {
                    reSendGiftForSend(act, to_user_id, msgEntity.getText());
                    break;
                }
                // gift request
                case 10: {
                    reSendGiftForGet(act, to_user_id, msgEntity.getText());
                    break;
                }
                // file
                case 12: {
                    // The cast assumes the entity holds a FileMeta; another object type throws
                    // ClassCastException, and a null object throws NullPointerException at
                    // getFilePath().
                    FileMeta fileMeta = (FileMeta) msgEntity.getTextObject();
                    reSendFileMessage(act, to_user_id, fileMeta.getFilePath(), fileMeta.getFileMd5());
                    break;
                }
                // short video
                case 15: {
                    FileMeta fileMeta = (FileMeta) msgEntity.getTextObject();
                    reSendShortVideoMessage(act, to_user_id, fileMeta.getFilePath(), fileMeta.getFileMd5());
                    break;
                }
                // Types such as 1, 5 or any other code not listed above end here: the dialog text
                // embeds the numeric type and no send happens.
                default:
                    WidgetUtils.showWithDialog(act, act.getResources().getString(R.string.general_prompt)
                            , "暂时不支持重发类型为" + msgEntity.getMsgType() + "的消息！");
            }
        }
    }

    private static void reSendTextMessage(Activity act, String to_user_id, String text) {
        MessageHelper.sendPlainTextMessageAsync(act, to_user_id, text, null);
    }

    /**
     * Image, voice, file and short-video resends pass the fixed "0" as the third argument of their
     * processor's doSendLogic, and need only a Context, not an Activity.
     */
    private static void reSendImageMessage(Context act, String to_user_id, String text) {
        PreviewAndSendActivity.doSendLogic(act, to_user_id, "0", text);
    }

    private static void reSendVoiceMessage(Context act, String to_user_id, String text) {
        SendVoiceProcessor.doSendLogic(act, to_user_id, "0", text);
    }

    private static void reSendGiftForSend(Activity act, String to_user_id, String text) {
        MessageHelper.sendGift$For$SendMessageAsync(act, to_user_id, text, null);
    }

    private static void reSendGiftForGet(Activity act, String to_user_id, String text) {
        MessageHelper.sendGift$For$GetMessageAsync(act, to_user_id, text, null);
    }

    private static void reSendFileMessage(Context act, String to_user_id, String filePath, String fileMd5) {
        SendFileProcessor.doSendLogic(act, to_user_id, "0", filePath, fileMd5);
    }

    private static void reSendShortVideoMessage(Context act, String to_user_id, String filePath, String fileMd5) {
        SendShortVideoProcessor.doSendLogic(act, to_user_id, "0", filePath, fileMd5);
    }
}
