/*
 * Builds a grid panel with two entries, photo album and camera, inside a FrameLayout supplied by
 * the host screen, and hands each tap to the subclass through fireChatFunctionsAction with that
 * entry's action ID. The grid is created and attached in the constructor, so the container must
 * already be in the layout. show, hide and auto change only the container's visibility; the grid
 * stays attached the whole time.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.SimpleGridView;
import com.eva.android.widget.SimpleGridView.DefaultElementDTO;

import java.util.ArrayList;

/**
 * 聊天界面上“更多”功能面板的包装类。
 */
public abstract class TMoreUIWrapper
{
	protected Activity parentActivity = null;
	protected FrameLayout layoutbottomContentOfParent = null;
	protected SimpleGridView thisGridView = null;
	
	/**
	 * 图片功能ID。
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	/**
	 * 拍照功能ID。
	 */
	public static final int MORE_ACTION_ID_PHOTO = 2;
	
	public TMoreUIWrapper(Activity parentActivity, FrameLayout layoutbottomContentOfParent) 
	{
		this.parentActivity = parentActivity;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;
		
		// parentActivity must be assigned before this call, because createChatFunctionsData reads
		// the field to build the labels' drawables and actions.
		thisGridView = new SimpleGridView(parentActivity
				, R.layout.chatting_plus_functions_gridview
				, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item
				, R.id.chatting_plus_functions_gridview_item_nameView
				, R.id.chatting_plus_functions_gridview_item_imageView
				, createChatFunctionsData());
		
		// A transparent selector removes the grid's default pressed highlight, so only the item
		// drawables' own selectors show feedback.
		thisGridView.getGridview().setSelector(new ColorDrawable(Color.TRANSPARENT)); 
	
		this.layoutbottomContentOfParent.addView(thisGridView
				, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	////// 聊天界面上更多功能初始化begin =================================>>>>>>>>>>>>>>>>>>>>>
	private ArrayList<DefaultElementDTO> createChatFunctionsData()
	{
		ArrayList<DefaultElementDTO> list = new ArrayList<>();
		list.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE)
				, "照片"
				, parentActivity.getResources().getDrawable(
						R.drawable.chat_plus_func_image_selector
						)));
		list.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO)
				, "拍照"
				, parentActivity.getResources().getDrawable(
						R.drawable.chat_plus_func_photo_selector
						)));
		
		return list;
	}
	
	/**
	 * actionId is final so the anonymous action can capture it; a tap on the "照片" item calls
	 * fireChatFunctionsAction(1) and one on "拍照" calls fireChatFunctionsAction(2).
	 */
	private SimpleGridView.DefaultItemAction createChatFunctionsAction(Activity parentActivity, final int actionId)
	{
		return new SimpleGridView.DefaultItemAction(actionId)
		{
			@Override
			public void actionPerformed(Object data)
			{
				fireChatFunctionsAction(actionId);
			}
		};
	}
    ////// 聊天界面上更多功能初始化end <<<<<<<<<<<<<<<<<<<<================================

	protected abstract void fireChatFunctionsAction(int actionId);
	
	/**
	 * 自动显示或者隐藏功能面板。若当前显示就执行隐藏操作，反之亦然。
	 */
	public void auto()
	{
		if(isShowing())
			hide();
		else
			show();
	}
	
	public void show()
	{
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		// GONE, not INVISIBLE, so the panel also gives up its layout space.
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	public boolean isShowing()
	{
		// Only VISIBLE counts as showing, so a container left INVISIBLE is treated as hidden and
		// auto() would show it.
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
