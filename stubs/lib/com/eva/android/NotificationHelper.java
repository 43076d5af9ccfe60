/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): puts a
 * notification in the status bar that opens the given intent.
 */
package com.eva.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationHelper {
	private static final String CHANNEL_ID = "messages";
	private static final String CHANNEL_SILENT_ID = "messages_silent";

	public static NotificationManager addNotificaction(int id, Context context, Intent intent, int smallIcon, String title
			, String title2, String text, boolean promptSound, boolean vibrate, boolean silent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean quiet = silent || !promptSound;
		String channel = quiet ? CHANNEL_SILENT_ID : CHANNEL_ID;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null) {
			NotificationChannel c = new NotificationChannel(channel, channel
					, quiet ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
			c.enableVibration(vibrate && !silent);
			nm.createNotificationChannel(c);
		}
		PendingIntent pi = PendingIntent.getActivity(context, id, intent
				, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, channel) : new Notification.Builder(context);
		b.setSmallIcon(smallIcon).setTicker(title2).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis());
		nm.notify(id, b.build());
		return nm;
	}
}
