/*
 * Re-sends a failed group message by switching on the type stored in its chat entity. Text goes
 * back through GMessageHelper, which gives it a new fingerprint. Image, voice, file and
 * short-video entries rerun the matching send processor with the group id and "2". A null entity
 * or an unsupported type only shows a prompt dialog.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils;

import android.app.Activity;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.PreviewAndSendActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;
import com.eva.android.widget.WidgetUtils;

/**
 * 群聊中发送失败的消息的重发（同ReSendHelper，用于群聊"2"）。
 */
public class GReSendHelper
{
	public static void reSend(Activity act, ChatMsgEntity cme, String gid)
	{
		if (cme == null)
		{
			WidgetUtils.showWithDialog(act, act.getString(R.string.general_prompt), "数据不完整，无法进行消息重发！");
			return;
		}
		// These stored entity codes (0, 4, 6, 12, 15) are not the wire type codes that
		// GMessageHelper sends (0, 1, 2, 5, 6).
		switch (cme.getMsgType())
		{
			case 0:
				// A null observer means nothing is told when the resend succeeds.
				GMessageHelper.sendPlainTextMessageAsync(act, gid, cme.getText(), null);
				break;
			case 4:
				// Image and voice entries keep their file reference in getText().
				PreviewAndSendActivity.doSendLogic(act, gid, "2", cme.getText());
				break;
			case 6:
				SendVoiceProcessor.doSendLogic(act, gid, "2", cme.getText());
				break;
			case 12:
				// File and video entries must hold a FileMeta in getTextObject(); its path and MD5
				// are passed on to the processor.
				FileMeta file = (FileMeta) cme.getTextObject();
				SendFileProcessor.doSendLogic(act, gid, "2", file.getFilePath(), file.getFileMd5());
				break;
			case 15:
				FileMeta video = (FileMeta) cme.getTextObject();
				SendShortVideoProcessor.doSendLogic(act, gid, "2", video.getFilePath(), video.getFileMd5());
				break;
			default:
				WidgetUtils.showWithDialog(act, act.getString(R.string.general_prompt), "暂时不支持重发类型为" + cme.getMsgType() + "的消息！");
				break;
		}
	}
}
