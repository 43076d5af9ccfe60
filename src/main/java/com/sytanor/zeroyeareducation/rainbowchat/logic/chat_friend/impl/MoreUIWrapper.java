/*
 * Builds a grid of quick chat actions and places it inside a frame supplied by the chat screen.
 * When an item is clicked, it reports its action id to the subclass through
 * fireChatFunctionsAction. show, hide and auto switch the visibility of that frame rather than of
 * the grid itself, so anything else in the frame appears and disappears with it.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.SimpleGridView;

import java.util.ArrayList;

/**
 * “聊天”界面中快速功能按钮的封装类。
 */
public abstract class MoreUIWrapper
{
	/** 右侧更多快捷操作项目功能项：照片. */
	public static final int MORE_ACTION_ID_IMAGE = 0x0001;
	/**
	 * These ids are passed to fireChatFunctionsAction. createChatFunctionsData builds grid items
	 * only for the image and photo ids.
	 */
	public static final int MORE_ACTION_ID_PHOTO = 0x0002;
	public static final int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 0x0003;
	public static final int MORE_ACTION_ID_REALTIME_VIDEO_CHAT = 0x0004;
	public static final int MORE_ACTION_ID_GIFT = 0x0005;
	public static final int MORE_ACTION_ID_FILE = 0x0006;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 0x0007;

	protected Activity parentActivity = null;
	protected FrameLayout layoutbottomContentOfParent = null;
	protected SimpleGridView thisGridView = null;

	public MoreUIWrapper(Activity parentActivity, FrameLayout layoutbottomContentOfParent)
	{
		// parentActivity must be set before the grid is built, because createChatFunctionsData and
		// each item action read it.
		this.parentActivity = parentActivity;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;

		// UI及数据初始化
		this.thisGridView = new SimpleGridView(parentActivity, R.layout.chatting_plus_functions_gridview, R.id.chatting_plus_functions_gridview_id, R.layout.chatting_plus_functions_gridview_item, R.id.chatting_plus_functions_gridview_item_nameView, R.id.chatting_plus_functions_gridview_item_imageView, createChatFunctionsData());
		// A ColorDrawable of 0 is fully transparent, so tapping an item draws no selection
		// highlight.
		thisGridView.getGridview().setSelector(new ColorDrawable(0));
		// The grid is added once, here in the constructor, and is sized to fill the whole frame.
		this.layoutbottomContentOfParent.addView(thisGridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		// The list order is the order handed to SimpleGridView: image first, then photo.
		ArrayList<SimpleGridView.DefaultElementDTO> dataList = new ArrayList<SimpleGridView.DefaultElementDTO>();
		// //菜单项：图片
		SimpleGridView.DefaultElementDTO atomImage = new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE), "\u7167\u7247", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector));
		dataList.add(atomImage);
		// //菜单项：拍照
		SimpleGridView.DefaultElementDTO atomPhoto = new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO), "\u62cd\u7167", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector));
		dataList.add(atomPhoto);

		return dataList;
	}

	private SimpleGridView.DefaultItemAction createChatFunctionsAction(Activity context, final int actionId)
	{
		// actionId is captured per item, so each anonymous action forwards its own id whatever
		// data object the click carries.
		return new SimpleGridView.DefaultItemAction(actionId)
		{
			@Override
			public void actionPerformed(Object dataObject)
			{
				fireChatFunctionsAction(actionId);
			}
		};
	}

	public void auto()
	{
		// Only VISIBLE counts as showing, so auto shows a frame that other code left INVISIBLE.
		if(this.isShowing())
			hide();
		else
			show();
	}

	public void show()
	{
		this.layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		// GONE also gives up the frame's layout space, unlike INVISIBLE.
		this.layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	public boolean isShowing()
	{
		return (this.layoutbottomContentOfParent.getVisibility() == View.VISIBLE);
	}

	protected abstract void fireChatFunctionsAction(int actionId);
}
