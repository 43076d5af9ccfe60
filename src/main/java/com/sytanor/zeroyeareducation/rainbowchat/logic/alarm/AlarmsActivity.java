/*
 * Shows the message list screen: a ListView bound to the alarms data held by the IM client
 * manager's alarms provider, with long-press menus for pinning, read state and deletion, and taps
 * that open the right chat, verification, friend info, help or FAQ screen for each entry type. A
 * "+" title-bar button opens a menu for finding friends or creating a group. initViews builds the
 * list, the two hint wrappers, the add menu and a group-avatar broadcast receiver; initListeners
 * then uses listView, listAdapter, btnAdd and floatMenu_forAddButton, so it only works after
 * initViews has set them. Every observer and receiver attached to shared objects is detached again
 * in onDestroy, and dispatchTouchEvent records the finger position that the long-press menu pops
 * up at.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group.GroupsActivity;
import com.sytanor.zeroyeareducation.rainbowchat.utils.BroadcastToolKits;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.LaguageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 消息页面（主listview的第1个tab页面的主页面），实现ContextMenu（长按列表项后弹出的菜单）。
 */
public class AlarmsActivity extends DataLoadableActivity{
	private static final String TAG = AlarmsActivity.class.getSimpleName();
	
	/** 列表中的上下文菜单ID之：表示删除 */
	private final int CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW = 1;
	/** 列表中的上下文菜单ID之：表示置顶聊天 */
	private final int CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 2;
	/** 列表中的上下文菜单ID之：取消保持置顶聊天 */
	private final int CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW = 3;
	/** 列表中的上下文菜单ID之：设为已读信息 */
	private final int CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW = 4;
	/** 列表中的上下文菜单ID之：设为未读信息 */
	private final int CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW = 5;
	
	/** 消息页面右上角添加按钮菜单ID之：添加好友。 */
	private final int FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON = 1;
	/** 消息页面右上角添加按钮菜单ID之：创建群聊。 */
	private final int FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON = 2;
	
	/** 点击列表项的时候列表项的位置index */
	private int current_position_index = -1;
	/** 记当前手指触摸发生的位置：当弹出FloatMenu的时候需要此坐标值（实现在触点出弹出菜单的效果） */
	private Point floatMenuShowPoint_forListView = new Point();
	/** 右上角的添加菜单 */
	private FloatMenu floatMenu_forAddButton = null;
	/** 整个listview的数据通知对象 */
	private Observer listDatasObserver = null;
	
	/** 列表页UI：右上角"+"添加按钮 */
	private Button btnAdd;
	/** 列表页UI：页面大列表 */
	private ListView listView;
	/** 列表页UI：页面大列表的适配器 */
	private AlarmsListAdapter listAdapter;
	/** 列表页UI：列表为空时的UI层布局，布局内容主要是一些提示信息 */
	private LinearLayout llNoAlarms = null;
	/** 列表页UI：无网络提示的wrapper */
	private NetConnectionFaildHintWrapper netConnectionFaildHintWrapper = null;
	/** 全局公告新通知UI的wrapper */
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;
	
	/** 用于重置群头像缓存的广播接收者｛@link #_initBroadCastReciever()}. */
	private BroadcastReceiver resetGroupAvatarCacheBR = null;

	/**
	 * Builds the screen in a fixed order: the layout must be set before any findViewById,
	 * llNoAlarms must be found before _initListView because the adapter's notifyDataSetChanged
	 * override touches it, and _initListView must run before _initFLoatMenu_forAddButton because
	 * that menu is anchored to btnAdd, which _initListView assigns.
	 */
	@Override
	protected void initViews()
	{
		// The title bar id is set before setContentView and before any getCustomeTitleBar call so
		// the base class can find the custom title bar in this layout.
		customeTitleBarResId = R.id.main_alarms_list_titleBar;
		
		setContentView(R.layout.main_alarms_list_view);

		setTitle(R.string.portal_activity_news);
		this.getCustomeTitleBar().setLeftBackButtonVisible(true);
		// The title bar's right general button is reused as the "+" add button: its text is
		// cleared and a drawable background is used instead.
		this.getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		this.getCustomeTitleBar().getRightGeneralButton().setText("");
		this.getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_alarms_head_right_btn);
		
		// 显示列表为空的ui
		llNoAlarms = (LinearLayout)findViewById(R.id.main_alarms_list_noAlarmsLL);
		
		// 列表相关的ui初使化
		_initListView();
		// 初使化页面extra数据
		_initExtraDatas();
		// 初使化其它ui
		_initOtherUI();
		// 右上角添加按钮菜单初使化（实现添加好友等功能）
		_initFLoatMenu_forAddButton();
		// 初使化广播接收者
		_initBroadCastReciever();
	}
	
	/*
	 * 列表相关的ui初始化
	 */
	private void _initListView()
	{
		// 后台数据异步通知本listview更新所需要实例化的observer对象
		this.listDatasObserver = new Observer()
		{
			// Called whenever the shared alarms data notifies its observers; the adapter re-reads
			// that data and toggles the empty-state layout.
			@Override
			public void update(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();
			}
		};
		// 将listview数据observer对象注册到消息数据对象中
		MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData().addObserver(this.listDatasObserver);
		
		// "+"按钮
		btnAdd = getCustomeTitleBar().getRightGeneralButton();
		// 大页面列表
		listView = (ListView) findViewById(R.id.main_alarms_list_listView); 
		// 列表数据适配器
		listAdapter = new AlarmsListAdapter(this);
		// 列表ui设置适配器
		listView.setAdapter(listAdapter);
		// 通知数据已经更新
		listAdapter.notifyDataSetChanged();
	}

	/*
	 * 其它ui初始化
	 */
	private void _initOtherUI() {
		// 初始化wrapper鉴于"网络未连接"提示
		netConnectionFaildHintWrapper = new NetConnectionFaildHintWrapper(this);

		// 本监听器观察IMClientManager里的网络链路状况
		Observer netStatusObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object data) 
			{
				// Refreshes the "no network" banner from the SDK's current connection state each
				// time the manager reports a network change.
				if(netConnectionFaildHintWrapper != null)
					netConnectionFaildHintWrapper.refreshUI();
			}
		};
		// setNetworkStatusObserver holds one observer, so this replaces any earlier one; onDestroy
		// sets it back to null to release this activity.
		MainApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver((netStatusObserver));
		
		// 全局公告宣传
		bbsAlarmUIWrapper = new BBSAlarmUIWrapper(this);

		// 公告本地通知的观察者实例化关联
		Observer bbsObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// 表示有新的未读公告通知
				if(data != null)
				{
					bbsAlarmUIWrapper.refreshData((AlarmsProvider.AlarmMessageDto)data);
				}
			}
		};
		// The bulletin data also takes a single observer through setObserver, cleared again in
		// onDestroy.
		MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(bbsObserver);
	}
	
	@Override
	protected void initListeners()
	{
		// 列表中的项目点击时的事件响应监听器实现
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position, long id) 
	        {
	        	// Invalid positions are ignored and no menu appears; the stored index is read
	        	// later by fireContextMenuItemSelected_forListView when a menu item is chosen.
	        	if(listAdapter.checkIndexValid(position))
	        	{
	        		// 记住触发长按点击事件的列表项所对应的item位置（这个信息将在列表项被点击后产生的FloatMenu事件中用到）
	        		current_position_index = position;
	        		// 通知列表更新（以刷新背景的方式实现点击效果）
	        		listAdapter.setSelectedListViewIndex(position);
	        		
	        		// The entry decides which menu items are built, e.g. a pinned chat gets
	        		// "cancel pin" instead of "pin".
	        		AlarmsProvider.AlarmMessageDto msg = (AlarmsProvider.AlarmMessageDto)listAdapter.getListData().get(current_position_index);
	        		
	        		// 创建列表上下文菜单
	        		final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();//创建菜单项存储列表
	        		// 创建列表上下文菜单的菜单项
	        		addContextMenuItems_forListView(menuItemList, msg);// 添加菜单项
	        		// This menu has no anchor view; it is shown at floatMenuShowPoint_forListView,
	        		// the raw screen point recorded in dispatchTouchEvent on the last ACTION_DOWN.
	        		FloatMenu menu = new FloatMenu(AlarmsActivity.this);//创建菜单并设置包容控件
	        		menu.items(menuItemList);//设置菜单项
	        		// 菜单项的点击监听
	        		menu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {//设置点击事件监听器 
	        			public void onClick(View v, int index)							   
	        			{
	        				// The index from FloatMenu maps straight into menuItemList because the
	        				// same list was passed to items(), so the chosen MenuItem and its
	        				// action id line up.
	        				MenuItem menuItem = menuItemList.get(index);
	        				if(menuItem != null)
	        				{
	        					fireContextMenuItemSelected_forListView(menuItem);
	        				}
	        			} 
	        		});
	        		// 菜单显示时需要一个手指点击时屏幕上的坐标值，此值来自方法：AlarmsActivity.dispatchTouchEvent(...)
	        		menu.show(floatMenuShowPoint_forListView);//显示菜单
	        	}
	            // Returning true marks the long press as consumed, so the item click listener does
	            // not also fire for the same gesture.
	            return true;
	        }
	    });

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
        {
        	// 点击以后刷新列表，刷新等效于把点击到列表项加上了背景色，可以起到视觉上选中效果
        	listAdapter.setSelectedListViewIndex(position);
        	
        	// The selected index was just set to position, so this reads the tapped entry; a null
        	// entry means nothing to open.
        	AlarmsProvider.AlarmMessageDto dto = (AlarmsProvider.AlarmMessageDto)listAdapter.getItem(listAdapter.getSelectedListViewIndex());
        	if(dto == null)
        	{
        		return;
        	}

        	// 如果是验证提醒
        	if(dto.getMessageType() == AlarmsProvider.TYPE_ADD_FRIEND_REQUEST)
			{
        		startActivity(IntentFactory.createVerificationRemindersActivityIntent(AlarmsActivity.this));
			}
        	// 如果是临时聊天提醒，则要打开的就不再是verification remind界面啦
			else if(dto.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT)
			{
				MsgBody4Guest message = dto.getExtraObj_for_tempChatMessage();
				if(message != null)
				{
					// The guest's uid comes from getF(); a sender who is not in the roster opens a
					// temporary chat with their nickname, otherwise the normal chat opens.
					String guestUid = message.getF();
					// 看看传过来的uid，是否已经是我的好友了
					// 未成为好友，说明是陌生人
					if(!MainApplication.getInstance(AlarmsActivity.this).getIMClientManager()
						.getRosterProvider().isUserInRoster(guestUid))
					{ 
						startActivity(IntentFactory.createTempChatIntent(AlarmsActivity.this, guestUid, message.getNickName()));
					}
					// 好友
					else
					{
						// 打开普通聊天界面
						startActivity(IntentFactory.createChatIntent(AlarmsActivity.this, guestUid));
					}
				}
			}
			// 如果是单聊消息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_FRIEND_CHAT)
			{
				// Friend-chat entries still check the roster: if the user is no longer a friend,
				// the temporary chat screen opens instead of the normal chat.
				RosterElementEntity message = dto.getExtraObj_for_reviceMessage();
				if(message != null)
				{
					// 未成为好友，说明是陌生人
					if(!MainApplication.getInstance(AlarmsActivity.this).getIMClientManager()
						.getRosterProvider().isUserInRoster(message.getUser_uid()))
					{
						startActivity(IntentFactory.createTempChatIntent(
								AlarmsActivity.this, message.getUser_uid(), 
								message.getNickname()));
					}
					// 好友
					else
					{
						startActivity(IntentFactory.createChatIntent(
								AlarmsActivity.this, 
								message.getUser_uid()));
					}
				}
			}
			// 如果是加好友被拒提醒
			else if(dto.getMessageType() == AlarmsProvider.TYPE_ADD_FRIEND_BE_REJECT)
			{
				RosterElementEntity r = dto.getExtraObj_for_addFriendBeReject();
				if(r != null)
					startActivity(IntentFactory.createFriendInfoIntent(AlarmsActivity.this, r));
			}
			// 如果是群聊消息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_GROUP_CHAT)
			{
				// ====== 从首页点击进入群聊界面所必须的两个信息：gid和gname
				String gid = dto.getExtraObj_for_groupChatMessage();
				// A group chat needs both the gid stored in the entry's extra and the group name,
				// which is taken from the entry title; if either is null nothing opens.
				String gname = dto.getTitle();
				Log.i(TAG, "从首页点击进入群聊：gid="+gid+", gname="+gname);
				if(gid != null  && gname != null)
				{
					// 进入群聊
					startActivity(IntentFactory.createGroupChatIntent(AlarmsActivity.this, gid, gname));
				}
			}
			// 如果是帮助信息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_HELP)
			{
				startActivity(IntentFactory.createHelpActivityIntent(AlarmsActivity.this, 0, true));
			}
			// 如果是常见问题信息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_FAQ)
			{
				// The FAQ page is chosen by language: Simplified Chinese loads qna_cn.html, any
				// other language loads qna.html, both under ServerConfig.HTTP_ROOT.
				startActivity(IntentFactory.createCommonWebActivityIntent(AlarmsActivity.this
						, LaguageHelper.isChinese_SimplifiedChinese()
							?ServerConfig.HTTP_ROOT + "/clause/qna_cn.html"
							:ServerConfig.HTTP_ROOT + "/clause/qna.html"));
			}
			//其余几类消息还未完善，暂时弹提示
			else
			{
				// Any message type not matched above only shows this toast.
				WidgetUtils.showToast(AlarmsActivity.this, "Temporarily do not have this function.");
			}
        }
    });
		
		// ui上显示的+按钮点击时的监听器实现
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The add menu was built with btnAdd as its anchor, so it shows next to the button
				// rather than at a touch point.
				floatMenu_forAddButton.show();
			}
		});
	}

	/** 初始化右上角添加按钮菜单的ui实现 */
	private void _initFLoatMenu_forAddButton() 
	{
		final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();//创建菜单项存储列表

		// Each item carries an action id, and the click handler compares those ids rather than
		// list positions, so reordering items keeps the actions correct.
		menuItemList.add(new MenuItem().setItem("添加好友").setItemResId(R.drawable.main_alarms_floatmenu_adduser).setItemActionId(FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem("创建群聊").setItemResId(R.drawable.main_alarms_floatmenu_addgroup).setItemActionId(FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON));
		
		floatMenu_forAddButton = new FloatMenu(this,btnAdd);//创建菜单并设置包容控件
		floatMenu_forAddButton.items(menuItemList);//设置菜单项
		
		// 菜单项的点击监听
		floatMenu_forAddButton.setOnItemClickListener(new FloatMenu.OnItemClickListener() 
		{
			public void onClick(View v, int index)							   
			{
				// Like the list menu, the clicked index is resolved against the same list that was
				// given to items().
				MenuItem menuItem = menuItemList.get(index);
				if(menuItem != null)
				{
					int selectedItemActionId = menuItem.getItemActionId();
					// 点的是“添加好友”
					if(selectedItemActionId == FLOAT_MENU_ID_ADD$USER_FOR_ADD_BUTTON)
					{
						// 打开“添加好友”界面
						startActivity(IntentFactory.createFindFriendIntent(AlarmsActivity.this));
					}
					// 点的是“创建群聊”
					else if (selectedItemActionId == FLOAT_MENU_ID_CREATE$GROUP_FOR_ADD_BUTTON) 
					{
						// 打开“创建群聊”界面
						Intent intent = IntentFactory.createGroupMemberActivityIntent(
								AlarmsActivity.this, 
								0, 
								null, true);
						startActivity(intent);
					}
				}
			} 
		});
	}

	/**
	 * 注册重置群头像缓存的广播接收者。
	 * <p>
	 * 收到广播后将清理对应群的头像缓存，以便列表能重新加载最新的群头像。
	 */
	protected void _initBroadCastReciever()
	{
		// The receiver reads the group id from the "gid" extra and clears the cached avatar for
		// that group's download URL, so the next getView reloads it.
		resetGroupAvatarCacheBR = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String gid = intent.getStringExtra("gid");
				Log.i(TAG, "【首页\"消息\"-收到重置群聊"+gid+"头像缓存的广播！】");

				listAdapter.clearGroupAvatarCache(gid);
			}
		};
		// The same receiver instance is unregistered in onDestroy; it must stay in
		// resetGroupAvatarCacheBR for that to match.
		BroadcastToolKits.resetGroupAvatarCache_REGISTER(this, resetGroupAvatarCacheBR);
	}
	
	protected void _initExtraDatas()
	{
		// 暂时不需要
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this activity.
		return false;
	}
	
	@Override
	protected void onResume()
	{
		// Each resume refreshes the list so changes made on other screens show up, then passes the
		// resume on to the bulletin wrapper.
		super.onResume();
		
		// 每次onResume的时候更新一下数据并通知UI更新
		listAdapter.notifyDataSetChanged();
		
		// 本次onResume时刷新全局公告提醒的ui显示
		bbsAlarmUIWrapper.onParentResume();
	}
	
	/**
	 * Detaches everything this activity attached to long-lived objects: the network observer slot
	 * is cleared, the list observer is removed only if both it and the data exist, the bulletin
	 * observer slot is cleared and the broadcast receiver unregistered, then super runs last.
	 */
	@Override
	protected void onDestroy() 
	{
		// ★ 本行代码不能少，它能保证底层SDK不持有本对象导致activity无法被释放
		MainApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver(null);
		// 本行代码非常重要，否则将因为IMClientManager持有activity导致activity无法被释放
		ArrayListObservable<AlarmsProvider.AlarmMessageDto> data = MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData();
		if(data != null && this.listDatasObserver != null)
		{
			data.removeObserver(this.listDatasObserver);
		}
		
		// ★ 本行代码不能少，它能保证底层SDK不持有本对象导致activity无法被释放
		MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(null);
		// 注销广播接收者
		BroadcastToolKits.resetGroupAvatarCache_UNREGISTER(this, resetGroupAvatarCacheBR);
		
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only ACTION_DOWN is recorded, using raw screen coordinates; a press at raw (540, 1200)
		// makes a later long-press menu appear at that point. The event is always passed on, so
		// normal touch handling continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) 
		{
			floatMenuShowPoint_forListView.x = (int) ev.getRawX();
			floatMenuShowPoint_forListView.y = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }
	
	/** 
	 * 会话列表的长按菜单项数据实现。
	 * 不同的会话列表项应在这里定义不同的菜单项（实现不同的效果）。
	 * 
	 * @param menuItemList
	 * @param dto 列表中正在被长按点击的项对象，通过此对象的状态实现不同的菜单效果
	 * @see #fireContextMenuItemSelected_forListView(com.noober.floatmenu.MenuItem)
	 */
	protected void addContextMenuItems_forListView(ArrayList<MenuItem> menuItemList , AlarmsProvider.AlarmMessageDto dto)
	{
		// Chat entries (group, friend, temp) get a pin or unpin item plus a read or unread item;
		// every entry gets delete as the last item. A friend chat that is not pinned with flag
		// number "3" yields: pin, mark as read, delete.
		if(menuItemList == null)
			return;
		
		// 按群聊、单聊、临时聊来区分菜单项
		if(dto.getMessageType() == AlarmsProvider.TYPE_GROUP_CHAT
				|| dto.getMessageType() == AlarmsProvider.TYPE_FRIEND_CHAT
				|| dto.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT)
		{
			if(dto.isAlwaysTop())
				menuItemList.add(new MenuItem().setItem("取消置顶").setItemResId(R.drawable.main_alarms_menu_item_uptop_ico).setItemActionId(CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			else
				menuItemList.add(new MenuItem().setItem("置顶聊天").setItemResId(R.drawable.main_alarms_menu_item_top_ico).setItemActionId(CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW));
			
			// The unread count is parsed with 0 as default: above zero offers "mark as read",
			// anything else offers "mark as unread".
			if(CommonUtils.getIntValue(dto.getFlagNum(), 0) > 0)
			{
				menuItemList.add(new MenuItem().setItem("设为已读").setItemResId(R.drawable.main_alarms_menu_item_read_ico).setItemActionId(CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW));
			}
			else
			{
				menuItemList.add(new MenuItem().setItem("设为未读").setItemResId(R.drawable.main_alarms_menu_item_unread_ico).setItemActionId(CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW));
			}
		}

		menuItemList.add(new MenuItem().setItem($$(R.string.general_delete)).setItemResId(R.drawable.main_alarms_menu_item_del_ico).setItemActionId(CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW));
	}
	
	/** 
	 * 会话列表的长按菜单项事件通知。
	 * 
	 * @param menuItem
	 * @see #addContextMenuItems_forListView(java.util.ArrayList, AlarmsProvider.AlarmMessageDto)
	 */
	protected void fireContextMenuItemSelected_forListView(MenuItem menuItem)
	{		
		// The entry is read from the provider's data list at the index stored by the long-press
		// listener, the same list the adapter was built from.
		AlarmsProvider.AlarmMessageDto dto = (AlarmsProvider.AlarmMessageDto)MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().get(current_position_index);

		int selectedItemActionId = menuItem.getItemActionId();
		
		// 点的是“删除”
		if(selectedItemActionId == CONTEXT_MENU_ID_DELETE$ALARMS_FOR_LIST_VIEW) 
		{
			if(dto != null)
			{
				// System-defined alarm types can't be deleted: a toast explains this and the
				// method returns before removeAlarm; a null entry skips this check.
				if(AlarmsProvider.isSystemDefineAlarm(dto.getMessageType()))
				{
					WidgetUtils.showToast(AlarmsActivity.this, getString(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
					return;
				}
			}
			
			// 删除会话项
			MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().removeAlarm(this, current_position_index, true);
		}
		// 点的是“置顶聊天”菜单
		else if(selectedItemActionId == CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW
				// 或者是“取消置顶”菜单项
				|| selectedItemActionId == CONTEXT_MENU_ID_CANCEL$ALWAYSTOP$ALARMS_FOR_LIST_VIEW)
		{
			// 通过拿到菜单项的item id来判断是置顶还要是取消置顶
			boolean isAlwaysTop = selectedItemActionId == CONTEXT_MENU_ID_ALWAYSTOP$ALARMS_FOR_LIST_VIEW;
			
			MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setAlwaysTop(this, isAlwaysTop, dto);
			
			// 更新会话界面视图数据
			listAdapter.notifyDataSetChanged();
		}
		// 点的是“设为已读”菜单
		else if(selectedItemActionId == CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW
				// 或者是设为“未读”菜单项
				|| selectedItemActionId == CONTEXT_MENU_ID_SETUP$UN$READ_FOR_LIST_VIEW)
		{
			// Both read-state items share this branch; true for "mark as read", false for "mark as
			// unread".
			boolean setupHasRead = selectedItemActionId == CONTEXT_MENU_ID_SETUP$HAS$READ_FOR_LIST_VIEW;
			
			MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setupReadOrUnread(this, dto , setupHasRead);//setupHasRead=true表示点的是“设为已读”菜单项，否则就是点的“设为未读”菜单项
			
			// 更新会话界面视图数据
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * listview的adapter实现类。
	 */
	private class AlarmsListAdapter extends AListAdapter2<AlarmsProvider.AlarmMessageDto>
	{
		/** 用于在被点击的列表序号处实现“设置了背景”的效果 */
		protected int selectedListViewIndex = -1;

		/** 头像异步加载工具引用 */
		private AsyncBitmapLoader asyncLoader = null;
		
		/** 本listview的adapter完整构造函数 */
		public AlarmsListAdapter(Activity context)
		{
			// Each row uses main_alarms_list_item2; the loader caches user and group avatars under
			// the user avatar directory.
			super(context, R.layout.main_alarms_list_item2);
			
			// 用户头像和群头像的异步加载
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context)//必须要是根目录下
					);
		}

		/**
		 * 构建整个listview的数据。
		 */
		@Override
		protected ArrayList<AlarmsProvider.AlarmMessageDto> createListData()
		{
			// The adapter's data is the provider's own alarms list, the same one the long-press
			// handler indexes with current_position_index.
			return MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList();
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	final AlarmsProvider.AlarmMessageDto dto = listData.get(position);
        	
     	   	// 列表项要异步加载的用户头像文件名和uid
     		String loadAvataFileName = null;
     		String loadAvatarUid = null;
     		// 异步下载用户头像的标志位
     		boolean b_need_download_avatar = false;
     		// 头像文件名有更新时的观察者
     		Observer avatarDownloadOberserver = null;

            // 将列表项的xml转换为view对象
        	View itemView = convertView;
            // Rows are recycled, so every view below has its visibility and image set on each
            // call; otherwise a reused row would keep flags or avatars from the entry it showed
            // before.
            if(itemView == null)
                itemView = layoutInflater.inflate(itemResId, null);
			
            // 标题
            TextView titleView = (TextView)itemView.findViewById(R.id.main_alarms_list_item_titleView);
            // 消息摘要信息
            TextView msgView = (TextView)itemView.findViewById(R.id.main_alarms_list_item_msgView);
            // 会话日期（人性化可读形式）
            TextView dateView = (TextView)itemView.findViewById(R.id.main_alarms_list_item_dateView);
            // 新消息数量
            TextView flagNumView = (TextView)itemView.findViewById(R.id.main_alarms_list_item_flagNumView);
            // 列表左侧小图标
            ImageView iconView = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_iconView);
            // 勿扰模式图标
            ImageView silentIconView = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_silentIconView);
            // 始终位于列表顶部的图标
            ImageView alwaysTopIconView = (ImageView)itemView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
            // 列表标题左侧额外提示标签
            TextView titleLeftFlagView = (TextView)itemView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
			
   			// 要显示的标题
            titleView.setText(dto.getTitle());
            // 要显示的信息摘要就是最后一条聊天内容摘要
            msgView.setText(dto.getMsgContent());
            // 要显示的时间
            dateView.setText(dto.getDateHuman());
            
            // 处理是否显示新条目数（未读消息数）
            if (dto.getFlagNum() != null && dto.getFlagNum().length()>0
            		&& Integer.parseInt(dto.getFlagNum())>0)
            {
                flagNumView.setVisibility(View.VISIBLE);
                flagNumView.setText(dto.getFlagNum());
            }
            else
            {
                flagNumView.setVisibility(View.GONE);
            }
			
            // 处理始终置顶图标
            if(dto.isAlwaysTop())
            {
            	alwaysTopIconView.setVisibility(View.VISIBLE);
            }
            else
            {
            	alwaysTopIconView.setVisibility(View.GONE);
            }
			
            // 处理临时聊天标志
        	if(dto.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT)
        	{
            	titleLeftFlagView.setVisibility(View.VISIBLE);
            	titleLeftFlagView.setText($$(R.string.main_alarms_list_view_item_title_flag_guest));
            	titleLeftFlagView.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
        	}
        	else
        	{
        		titleLeftFlagView.setVisibility(View.GONE);
          	}
        	
        	// 处理勿扰模式标识
        	silentIconView.setVisibility(View.GONE);
        	
			// 处理左侧小图标：单聊消息
			if(dto.getMessageType() == AlarmsProvider.TYPE_FRIEND_CHAT)
			{	
				// A default chat icon is set first; the avatar is downloaded only when the friend
				// has a non-empty avatar file name, and only then is the uid set, which the
				// download check below requires.
				iconView.setImageResource(R.drawable.main_alarms_chat_message_icon);
				
				RosterElementEntity extra = dto.getExtraObj_for_reviceMessage();
				if(extra == null)
        		{
					loadAvataFileName = null;
					loadAvatarUid = null;
				}
        		else
        		{
        			loadAvataFileName = extra.getUserAvatarFileName();

        			// 头像名不为空时才有必要异步下载头像
        			if(!CommonUtils.isStringEmpty(loadAvataFileName, true))
        			{
        				loadAvatarUid = extra.getUser_uid();
        				b_need_download_avatar = true;
              		}
        		}
			}
			// 临时聊天消息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_TEMP_CHAT)
			{
				// For a temporary chat a download is requested whenever the message exists, even
				// with an empty file name.
				iconView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
				
				final MsgBody4Guest tempChatMessage = dto.getExtraObj_for_tempChatMessage();
				if(tempChatMessage != null)
				{
					loadAvatarUid = tempChatMessage.getF();
					loadAvataFileName = tempChatMessage.getUserAvatarFileName();
					// 头像下载后记下新的头像文件名
					avatarDownloadOberserver = new Observer()
					{
						@Override
						public void update(Observable observable, Object data)
						{
							String fileName = (String)data;
							if(fileName != null)
								tempChatMessage.setUserAvatarFileName(fileName);
						}
					};
					b_need_download_avatar = true;
				}
			}
			// 加好友被拒提醒
			else if(dto.getMessageType() == AlarmsProvider.TYPE_ADD_FRIEND_BE_REJECT)
			{
				// Same rule as friend chat: the avatar downloads only when the rejecting user has
				// a non-empty avatar file name.
				iconView.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);
				
				RosterElementEntity r = dto.getExtraObj_for_addFriendBeReject();
				if(r == null)
        		{
					loadAvataFileName = null;
					loadAvatarUid = null;
        		}
				else
				{
        			loadAvataFileName = r.getUserAvatarFileName();
        			
        			if(!CommonUtils.isStringEmpty(loadAvataFileName, true))
        			{
        				loadAvatarUid = r.getUser_uid();
        				b_need_download_avatar = true;
        			}
				}
			}
			// 群聊消息
			else if (dto.getMessageType() == AlarmsProvider.TYPE_GROUP_CHAT)
        	{
				// Shows the default group icon until the avatar arrives; the download URL is built
				// from the gid, the same URL clearGroupAvatarCache uses as its cache key.
				String _GID = dto.getExtraObj_for_groupChatMessage();
				// 先设置默认群头像
            	iconView.setImageResource(R.drawable.groupchat_groups_icon_default);
            	
            	if(_GID != null)
            	{
            		// 群的免打扰图标
            		if(PreferencesToolkits.isGroupMsgToneOpen(AlarmsActivity.this, _GID))
            		{
            			silentIconView.setVisibility(View.GONE);
            		}
                	else
                	{
            			silentIconView.setVisibility(View.VISIBLE);
                	}

                	// 异步加载群头像
                	Bitmap avatarBitmap = asyncLoader.loadBitmap(iconView
                  		, GroupsActivity.getGroupAvatarDownloadURL(AlarmsActivity.this, _GID)   // 图片下载用的URL地址
                  		, null
                  		, new AsyncBitmapLoader.ImageCallBack()
                  		{
                  			// After an async load finishes the bitmap is set on the view and the
                  			// whole list is refreshed.
                  			public void imageLoad(ImageView imageView, Bitmap bitmap)
                  			{
                  				imageView.setImageBitmap(bitmap);
                  				notifyDataSetChanged();
                  			}
                  		}
                  		, null
                  		, 100, 100, true);
                	
                	// A bitmap returned at once, e.g. from the cache, is shown directly without
                	// waiting for the callback.
                	if(avatarBitmap != null)
                		iconView.setImageBitmap(avatarBitmap);
            	}
        	}
			// 验证提醒
			else if(dto.getMessageType() == AlarmsProvider.TYPE_ADD_FRIEND_REQUEST)
			{
				iconView.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			}
			// 帮助信息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_HELP)
			{
				iconView.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			// 常见问题信息
			else if(dto.getMessageType() == AlarmsProvider.TYPE_FAQ)
			{
				iconView.setImageResource(R.drawable.main_alarms_sns_undefine_icon);
			}
			//如果没有单独定义图标的话，就用系统信息图标
			else
			{
				// Types with no icon of their own get the system message icon.
				iconView.setImageResource(R.drawable.main_alarms_system_message_icon);
			}

			// 异步图片下载初使化
			if(b_need_download_avatar && loadAvatarUid != null)
			{
            	String url = AvatarHelper.getUserAvatarDownloadURL(context, loadAvatarUid);  
            	Bitmap avatatBitmap = asyncLoader.loadBitmap(
            			iconView,
              			url   // 图片下载用的URL地址
              			, loadAvataFileName
              			, new AsyncBitmapLoader.ImageCallBack()
              			{   
              				// 该回调方法是在AsyncBitmapLoader内部加载完图片后被执行
              				public void imageLoad(ImageView imageView, Bitmap bitmap)
                  			{
                  				imageView.setImageBitmap(bitmap);
                  				
                  				// 通知刷新整个listview的ui
                  				notifyDataSetChanged();
                  			}
                  		}
              			, avatarDownloadOberserver
              			, 100
              			, 100
              			, false
            		);
             	
        		if(avatatBitmap != null)
        			iconView.setImageBitmap(avatatBitmap);
			}
			
            return itemView;
        }

		public int getSelectedListViewIndex() 
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedItemIndex) 
		{
			this.selectedListViewIndex = selectedItemIndex;
		}
		
		/**
		 * After the normal refresh, an empty list (count 0) shows llNoAlarms and hides the
		 * ListView; otherwise the reverse. Both views must exist before the first call.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			
			if(getCount() <= 0)
			{
				llNoAlarms.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			else
			{
				llNoAlarms.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 由指定的群头像请求URL（GroupsActivity.getGroupAvatarDownloadURL(...)）清理其群头像的缓存。
		 * 
		 * @param gid 要清理缓存的群gid
		 */
		public void clearGroupAvatarCache(String gid)
		{
			// Rebuilds the same group avatar URL that getView loads from, so the cache entry
			// removed is the one the list uses.
			String url = GroupsActivity.getGroupAvatarDownloadURL(AlarmsActivity.this, gid);
			asyncLoader.clearCache(url);
		}
	}

	@Override
	protected void refreshToView(Object dataFromServer)
	{}
	
	/**
	 * No server query is made; the list is filled from the alarms provider through createListData
	 * and the data observer.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}
	
	/**
	 * “全局公告”UI实现wrapper。
	 * 
	 * @see NetConnectionFaildHintWrapper
	 */
	private static class BBSAlarmUIWrapper
	{
		/** 头像异步加载工具引用 */
		protected AsyncBitmapLoader asyncLoader = null;
			
		/** 该wrapper所服务的Activity的引用 */
		private Activity parentActivity = null;
		
		/** 本wrapper的完整构造函数. */
		public BBSAlarmUIWrapper(Activity parent)
		{
			this.parentActivity = parent;
			// The wrapper keeps the hosting activity and its own avatar loader rooted at the user
			// avatar directory.
			this.asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(parent), 1024);
			
			// 初始化相关ui
			initViews();
			// 初始化相关监听器
			initListeners();
		}

		/**
		 * 初始化界面ui引用。
		 */
		private void initViews()
		{

		}
		
		/**
		 * 初使化相关监听器实现。
		 */
		private void initListeners()
		{
			
		}
		
		/**
		 * Called from the activity's onResume to refresh the bulletin alert switch display.
		 */
		private void onParentResume()
		{
			refreshSilenceUI();
		}
		
		/**
		 * 刷新全局公告消息提醒开关的ui显示。
		 */
		private void refreshSilenceUI()
		{
			
		}

		/**
		 * 刷新ui。
		 */
		public void refreshData(AlarmsProvider.AlarmMessageDto data)
		{
			// 全局公告有新通知
			if(data != null)
			{
				this.setMessageAlarmVisible(true);
			}
			else
			{
				this.setMessageAlarmVisible(false);
			}
		}

		/**
		 * 设置未读公告提示的可见性。
		 */
		private void setMessageAlarmVisible(boolean visible)
		{
		}
	}
	
	/**
	 * “无网络提示语”UI实现wrapper。
	 * 
	 * @see BBSAlarmUIWrapper
	 */
	private static class NetConnectionFaildHintWrapper {
		/** 该wrapper所服务的Activity的引用 */
		private Activity parentActivity = null;

		/** 处于页面顶部的无网络提示条ui，可点击进入到网络设置界面 */
		private ViewGroup layoutOfNetFaild = null;

		/** 本wrapper的完整构造函数. */
		public NetConnectionFaildHintWrapper(Activity parent) {
			// Construction order matters: initViews finds the banner, initListeners then attaches
			// its click handler and needs that view, and refreshUI sets the first visibility; the
			// activity's layout must already be set.
			this.parentActivity = parent;

			// 初始化相关ui
			initViews();
			// 初始化相关监听器
			initListeners();
			// 刷新最新ui信息
			refreshUI();
		}

		/**
		 * 初始化界面ui引用。
		 */
		private void initViews()
		{
			// The banner lives in the activity's layout, so this lookup only works after
			// setContentView.
			this.layoutOfNetFaild = ((ViewGroup)this.parentActivity.findViewById(R.id.main_alarms_list_netFaildRL));
		}

		/**
		 * 初使化相关监听器实现。
		 */
		private void initListeners() {
			// 无网络连接状态提示条UI的点击事件实现
			// 点击后为打开网络设置界面
			layoutOfNetFaild.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the banner opens the system settings screen so the user can fix the
					// connection.
					parentActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
		}

		public void refreshUI() {
			// The banner shows while the SDK reports no server connection and hides once it is
			// connected.
			if (!ClientCoreSDK.getInstance().isConnectedToServer())
				layoutOfNetFaild.setVisibility(View.VISIBLE);
			else
				layoutOfNetFaild.setVisibility(View.GONE);
		}
	}
}
