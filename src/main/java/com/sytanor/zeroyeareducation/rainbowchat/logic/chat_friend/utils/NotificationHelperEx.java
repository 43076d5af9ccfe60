package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.eva.android.NotificationHelper;

/**
 * 扩展{@link NotificationHelper}。<br>
 */
public class NotificationHelperEx
{
	/**
	 * 在系统状态栏产生一个通知（新消息），当本APP的提示音设置关闭时通知为静音。
	 * 
	 * @param notfiticationID
	 * @param context
	 * @param intent
	 * @param smallIcon
	 * @param contentTitle
	 * @param contentTitle2
	 * @param contentText
	 * @param isPromtSound true表示需要用户需要提示声音，否则不需要
	 * @param needVirbation true表示需要震动，否则不需要震动
	 */
	public static NotificationManager addNotificaction(int notfiticationID, Context context, Intent intent, int smallIcon, String contentTitle
			, String contentTitle2, String contentText, boolean isPromtSound, boolean needVirbation)
	{
		// The last flag is the inverse of the app's tone setting. With tones turned off, the
		// notification is silent even when isPromtSound is true.
		return NotificationHelper.addNotificaction(notfiticationID, context, intent, smallIcon, contentTitle, contentTitle2, contentText
				, isPromtSound, needVirbation, !PreferencesToolkits.isAPPMsgToneOpen(context));
	}
}
