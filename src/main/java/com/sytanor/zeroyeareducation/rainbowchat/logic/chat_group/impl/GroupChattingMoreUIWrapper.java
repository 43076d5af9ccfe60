/*
 * Builds the group chat "more functions" panel. The constructor fills a SimpleGridView with two
 * cells (照片 and 拍照) and adds it to the parent's bottom FrameLayout. Each cell carries an action
 * that calls the abstract fireChatFunctionsAction with that cell's ID, so a subclass decides what
 * a tap does. Cell data is built inside the constructor and reads parentActivity, so the fields
 * must be set first. show, hide, auto and isShowing act only on the visibility of the outer
 * layout, never on the grid itself.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.SimpleGridView;

import java.util.ArrayList;

/**
 * 群聊聊天更多功能视图包装对象（拍照、照片等功能视图）。
 */
public abstract class GroupChattingMoreUIWrapper
{
	/**
	 * IDs handed to fireChatFunctionsAction so a subclass can tell cells apart;
	 * MORE_ACTION_ID_IMAGE goes with the 照片 cell and MORE_ACTION_ID_PHOTO with the 拍照 cell.
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	public static final int MORE_ACTION_ID_PHOTO = 2;
	public static final int MORE_ACTION_ID_FILE = 3;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 4;

	
	/**
	 * 发起一个聊天动作时，所要求要填上必要的一些参数所需要的上下文Activity。
	 */
	protected Activity parentActivity = null;
	/**
	 * 本对象要实现的聊天功能面板内容最外层Layout。
	 */
	protected FrameLayout layoutbottomContentOfParent = null;
	
	/**
	 * 该对象显示的实际UI控件（本对象采用的是GridView方式来显示功能内容）。
	 */
	protected SimpleGridView thisGridView = null;
	//true表示构造本功能面板视图对象，是为论坛聊天界面而是设计的，否则是为聊天界面而设计的
	private boolean forBBS = true;

	/**
	 * 构造方法。
	 * 
	 * @param parentActivity 发起一个聊天动作时，所要求要填上必要的一些参数所需要的上下文Activity
	 * @param layoutbottomContentOfParent 本对象要实现的聊天功能面板最外层Layout
	 * @param forBBS true表示本功能面板是为论坛聊天界面而设计的
	 */
	public GroupChattingMoreUIWrapper(Activity parentActivity, FrameLayout layoutbottomContentOfParent, boolean forBBS)
	{
		// These assignments must come before the grid is built, because createChatFunctionsData
		// reads parentActivity and forBBS.
		this.parentActivity = parentActivity;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;
		this.forBBS = forBBS;

		this.thisGridView = new SimpleGridView(parentActivity
				, R.layout.chatting_plus_functions_gridview
				, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item 
				, R.id.chatting_plus_functions_gridview_item_nameView
				, R.id.chatting_plus_functions_gridview_item_imageView
				, this.createChatFunctionsData());
		
		//去掉GrideView默认的被点击时的背影色
		this.thisGridView.getGridview().setSelector(new ColorDrawable(0));
		// The grid fills the whole bottom layout, so showing or hiding that layout shows or hides
		// the panel.
		this.layoutbottomContentOfParent.addView(thisGridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

	}
	
	/**
	 * 本方法用于获取本功能面板上功能占位格子的信息。
	 * 
	 * @return GridView上的占位格子信息数据
	 */
	private ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		ArrayList<SimpleGridView.DefaultElementDTO> result = new ArrayList<SimpleGridView.DefaultElementDTO>();
		
		// Each cell gets its own action object bound to its ID, plus a label and an icon loaded
		// from the activity's resources.
		result.add(new SimpleGridView.DefaultElementDTO(this.createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_IMAGE)
				, "照片"
				, this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		result.add(new SimpleGridView.DefaultElementDTO(this.createChatFunctionsAction(this.parentActivity, MORE_ACTION_ID_PHOTO)
				, "拍照"
				, this.parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));

//非论坛聊天时目前没有额外的功能
if(!forBBS)
{
}
		 
		return result;
	}

	/**
	 * 创建点击功能格子时触发的动作。
	 */
	private SimpleGridView.DefaultItemAction createChatFunctionsAction(final Activity context, final int actionID)
	{
		// The callback ignores newValue and forwards only the captured actionID to the subclass.
		return new SimpleGridView.DefaultItemAction(actionID)
		{
			public void actionPerformed(Object newValue)
			{
				fireChatFunctionsAction(actionID);
			}
		};
	}

	/**
	 * 功能格子被点击时的回调，由子类实现具体处理。
	 */
	protected abstract void fireChatFunctionsAction(int actionID);
	
	/**
	 * 根据本功能面板目前是否为显示状态，如果是显示状态则本方法执行后会将它关闭，如果是
	 * 关闭状态则本方法会将它显示出来。
	 */
	public void auto()
	{
		// Toggles by current visibility: VISIBLE becomes GONE, and anything else, GONE or
		// INVISIBLE, becomes VISIBLE.
		if(isShowing())
			this.hide();
		else
			this.show();
	}
	
	/**
	 * 显示功能面板。
	 */
	public void show()
	{
		this.layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏功能面板。
	 */
	public void hide()
	{
		// GONE rather than INVISIBLE, so the panel also gives up its layout space.
		this.layoutbottomContentOfParent.setVisibility(View.GONE);
	}
	
	/**
	 * 本功能面板当前是否为显示状态。
	 * @return true表示显示ing，否则功能面板为关闭状态
	 */
	public boolean isShowing()
	{
		// Only VISIBLE counts as showing; an INVISIBLE layout reports false, so auto would show
		// it.
		return this.layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
}
