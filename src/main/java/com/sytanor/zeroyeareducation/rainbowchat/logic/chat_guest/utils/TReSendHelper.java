/*
 * Resends a stored chat entry according to its entity type: 0 is text, 4 is image and 6 is voice,
 * with getText() holding the text or the file path. Text goes back through TMessageHelper with no
 * observer. Image and voice paths go to the friend-chat sending logic with "1" as an argument. A
 * null entry or any other type only shows a prompt dialog.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;
import com.eva.android.widget.WidgetUtils;

public class TReSendHelper {
	/**
	 * 复发某消息记录项。
	 */
	public static void reSend(Activity act, ChatMsgEntity cme, String friendUID, String friendNickName)
	{
		if(cme != null)
		{
			// These entity type codes (0, 4, 6) differ from the send type codes 0, 1 and 2 used by
			// TMessageHelper.
			switch(cme.getMsgType())
			{
				// 重发文本类
				case 0:
					reSendTextMessage(act, friendUID, friendNickName, cme.getText());
					break;
				// 重发图片类
				case 4:
					reSendImageMessage(act, friendUID, cme.getText());
					break;
				// 重发语音类
				case 6:
					reSendVoiceMessage(act, friendUID, cme.getText());
					break;
				default:
					WidgetUtils.showWithDialog(act
							, act.getResources().getString(R.string.general_prompt)
							, "暂时不支持重发类型为"+cme.getMsgType()+"的消息！");
					break;
			}
		}
		else
			WidgetUtils.showWithDialog(act
					, act.getResources().getString(R.string.general_prompt)
					, "数据不完整，无法进行消息重发！");
	}

	private static void reSendTextMessage(Activity act, String friendUID, String friendNickName, String text)
	{
		// With a null observer nothing is called back, but the roster check, text echo and local
		// alarm in sendMessageAsync still apply.
		TMessageHelper.sendPlainTextMessageAsync(act, friendUID, friendNickName, text, null);
	}

	private static void reSendImageMessage(Context act, String fid, String imgFilePath)
	{
		// The stored image path is passed as the file to send, with "1" as the third argument.
		PreviewAndSendActivity.doSendLogic(act, fid, "1", imgFilePath);
	}

	private static void reSendVoiceMessage(Context act, String fid, String voiceFilePath)
	{
		SendVoiceProcessor.doSendLogic(act, fid, "1", voiceFilePath);
	}
}
