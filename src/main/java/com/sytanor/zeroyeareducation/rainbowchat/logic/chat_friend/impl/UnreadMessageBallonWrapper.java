/*
 * Keeps an unread counter tied to one view. Every change rewrites the text when the view is a
 * TextView, and shows the view only while the count is positive.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * 聊天界面的“未读消息”气泡：列表没在底部时收到的消息数，点击由子类处理（一般是滚到底部）。
 */
public abstract class UnreadMessageBallonWrapper
{
	private final View ballonView;
	private int unreadCount = 0;

	public UnreadMessageBallonWrapper(Activity activity, int ballonViewId)
	{
		this.ballonView = activity.findViewById(ballonViewId);
		this.ballonView.setOnClickListener(v -> fireOnClickBallon());
		// Runs once at construction, so a count of 0 starts the balloon hidden.
		refresh();
	}

	protected abstract void fireOnClickBallon();

	public void addUnreadCount(int count)
	{
		// A negative count is added as given, and the view hides once the total drops to 0 or
		// below.
		unreadCount += count;
		refresh();
	}

	public void resetUnreadCount()
	{
		unreadCount = 0;
		refresh();
	}

	private void refresh()
	{
		if (ballonView instanceof TextView)
			((TextView) ballonView).setText(unreadCount + "条新消息");
		ballonView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
	}
}
