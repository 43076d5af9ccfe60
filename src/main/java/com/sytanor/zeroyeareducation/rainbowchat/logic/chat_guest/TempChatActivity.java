/*
 * Chat screen for a user who is not a friend, keyed by the UID, nickname and number read from the
 * launching Intent. initViews and initListeners use fields set earlier (the UID in
 * initDataFromIntent, the views and wrappers in initViews), so they must run in that order. The
 * message list is taken per UID from the application-wide messages provider; an Observer added in
 * initToGuest refreshes the list view and decides whether to scroll or raise the unread balloon,
 * and onDestroy removes it. Text goes out through TMessageHelper, while image and voice sends and
 * resends go through the adapter's overrides. While in the foreground the screen marks this UID as
 * the active temp chat and holds a wake lock.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.ChatListAdapter;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TReSendHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.sns.FriendInfoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryFriendInfo;
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 本Activy实现临时聊天功能。
 * <p>
 * 所谓“临时聊天”是指：对方不是本人的好友（即“临时关系”）时的聊天。
 */
public class TempChatActivity extends DataLoadableActivity
{
	private static final String TAG = TempChatActivity.class.getSimpleName();

	private PowerManager powerManager = null;
	/**
	 * Created in initViews, acquired in onResume and released in onPause, so each acquire is
	 * paired with one release.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * 最近一次按下时的屏幕坐标，用于确定浮动菜单的显示位置。
	 */
	private Point floatMenuShowPoint = new Point();
	
    /**
     * 消息内容输入框。
     */
	private EditText txtMsg = null;
    /**
     * 发送图片按钮。
     */
	private Button btnSendImage = null;
    /**
     * 发送语音消息按钮。
     */
	private Button btnSendVoice = null;
    /**
     * 发送消息按钮。
     */
    private Button btnSend = null;
    /**
     * 更多（图片、拍照等功能）按钮。
     */
	private Button btnOpenPlusFunctions = null;
	/**
	 * 头顶上准备显示昵称的view。
	 */
    private TextView viewNickName = null;
    /**
     * 返回按钮。
     */
    private Button btnBack = null;
    /**
     * 查看好友（此时为临时好友）详情按钮。
     */
    private Button btnSeeGuestInfo = null;
	/**
	 * 标题区的提示view。
	 */
    private TextView viewTitleHint = null;
    /**
     * 聊天消息内容显示列表对象。
     */
    private ListView listView = null;
    /**
     * {@link #listView}对应的适配器。
     */
    private ChattingListAdapter listAdapter = null;

    /**
     * 本聊天界面根布局对象 .
     */
    private LinearLayout layoutChattingRoot = null;
    /**
     * {@link #tempMoreUIWrapper}关联的根布局。
     */
 	private FrameLayout layoutbottomContent = null;
    /**
     * 发送图片时弹出的底部菜单的包装器对象。
     */
    private SendImageWrapper menuWindowForSendPic = null;
    /**
     * Stays null until the voice button's permission callback first runs; that is why onPause and
     * onDestroy check it before use.
     */
    private SendVoiceDialog sendVoiceDialog = null;
	
	////// 聊天界面上更多功能初始化begin =================================>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 聊天界面上更多功能（图片、拍照等）显示面板的包装类对象。
	 */
	private TMoreUIWrapper tempMoreUIWrapper = null;
    ////// 聊天界面上更多功能初始化end <<<<<<<<<<<<<<<<<<<<================================
	
	////// 聊天消息数据变动的监听观察者定义begin =====================================>>>>>>>>>>>>>>>>>>>>>
	/**
	 * 存放聊天消息的列表对象。
	 */
	private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
	/**
	 * {@link #chattingDatas}数据变动的观察者。
	 */
	private Observer chattingDatasObserver = null;
    ////// 聊天消息数据变动的监听观察者定义end <<<<<<<<<<<<<<<<<<<<<<=====================================
	
	/**
	 * 临时聊天对象的UID。
	 */
	private String tempChatUIDForInit = null;
	/**
	 * 临时聊天对象的昵称。
	 */
	private String tempChatFriendName = null;
	/**
	 * Third Intent argument; it is only passed on to the add-friend dialog.
	 */
	private int tempChatMaxFriendForInit = 0;
	
	/**
	 * 显示“未读数”气球的包装器对象。
	 */
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
	/**
     * 头像相关的包装器对象。
     */
	private AvatarGetWrapper avatarGetWrapper = null;
	
    /**
     * Action ID given to the "复制内容" float menu item and matched in its click switch.
     */
    private static final int CONTEXT_MENU_ID_COPY = 1;

    @Override
	protected void onResume() 
	{
		super.onResume();

		// 标记当前正在前台聊天的临时聊天对象
		MainApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(tempChatUIDForInit);

		// A FULL_WAKE_LOCK keeps the screen on while this chat is in the foreground.
		wakeLock.acquire();
		
		// 重置该临时聊天对象的未读消息数
		MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetTempChatMessageFlagNum(tempChatUIDForInit);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();

		//若界面进入后台，则本界面需要设置为“不在”接收消息状态
		MainApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(null);
		
		wakeLock.release();
		
		//若发语音输入法没有隐成则隐藏之
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		// Frees the bitmaps loaded by the avatar wrapper that initViews created.
		avatarGetWrapper.releaseAvatarBitmap();

		//若发语音输入法没有隐成则隐藏之
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();
		
		if(listAdapter != null)
			listAdapter.forParentDestraoy();
		
		// 执行解注销之前保证从实例中获取之
		deInitToGuest(tempChatUIDForInit);

		super.onDestroy();
	}
	
	@Override
	protected void initDataFromIntent()
	{
        // 获取Intent中的参数
		ArrayList<Object> args = IntentFactory.parseTempChatIntent(getIntent());

		// Positions follow IntentFactory.parseTempChatIntent: 0 is the UID, 1 the nickname, 2 a
		// number whose cast to int unboxes an Integer.
		tempChatUIDForInit = (String) args.get(0);
		tempChatFriendName = (String) args.get(1);
		tempChatMaxFriendForInit = (int) args.get(2);
	}

	@Override
	protected void initViews()
	{
        // Must come before the findViewById calls below, which search this layout.
        setContentView(R.layout.temp_chatting_list_view);

        ////// header UI组件定义begin --------------------------------------------------------------->>>>>>>>>>>>>>>>>>>>>>>
        txtMsg = (EditText)this.findViewById(R.id.temp_chatting_list_view_msgEdit);
        btnSendImage = (Button)this.findViewById(R.id.temp_chatting_list_view_sendImgBtn);
        btnSendVoice = (Button)this.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
        btnSend = (Button)this.findViewById(R.id.temp_chatting_list_view_sendBtn);
        btnOpenPlusFunctions = (Button)this.findViewById(R.id.temp_chatting_list_view_plusBtn);
        viewNickName = (TextView)this.findViewById(R.id.temp_chatting_list_view_nickNameView);
        btnBack = (Button)this.findViewById(R.id.temp_chatting_list_view_backBtn);
        btnSeeGuestInfo = (Button)this.findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
        viewTitleHint = (TextView)this.findViewById(R.id.temp_chatting_list_view_titleHintView);

        ////// header UI组件定义end <<<<<<<<<<<<<<<<<<<<================================

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 头像显示（来自缓存或服务端）
        avatarGetWrapper = new AvatarGetWrapper(this, tempChatUIDForInit);
        // The wrapper is built with the UID from the Intent, so initDataFromIntent must already
        // have run.
        avatarGetWrapper.refreshAvatar(true);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        listView = (ListView)this.findViewById(R.id.temp_chatting_list_view_listView);

        // Needs listView found just above; it creates listAdapter, which initToGuest and the
        // listeners use later.
        initListViewAndAdapter();
        
        layoutChattingRoot = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);
		layoutbottomContent = (FrameLayout)this.findViewById(R.id.temp_chatting_list_view_bottomContentFL);

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////// 图片发送包装器初始化begin
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, tempChatUIDForInit, "1");   
		/////////////////////////////////////////////////////////////////////////////////////////////////////////////////  图片发送包装器初始化end

		////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
       initChatFunctionsUI();
       ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
       
       initToGuest();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:MyLockTempchat");
		
		setLoadDataOnCreate(false);// 本Activity不需要从服务加载数据，故修改掉安卓基类中的同名变量

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 执行图片选择/拍照界面的相关操作
		if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO 
				|| requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO)
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes every view and wrapper from initViews exists; a missing one would throw on first use
	 * here.
	 */
	@Override
	protected void initListeners()
	{
	    // “添加好友”按钮的点击事件
		OnClickListener addFriendClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				// 弹出一个加好友的（自定义）对话框
				FriendInfoActivity.sendAddFriendRequestWidthDialog(TempChatActivity.this
						, tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);
			}
	    };

		// 相关点击事件处理
		OnClickListener clickListenerShowFriendInfo = new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// 查看临时聊天对象的用户信息
				new QueryFriendInfo(TempChatActivity.this).execute(false, null, tempChatUIDForInit);
			}
		};

		// 头顶上准备显示昵称的view：点击后打开——查看好友详情
		viewNickName.setOnClickListener(clickListenerShowFriendInfo);
		// 头顶上提示view：点击后打开——查看好友详情
        viewTitleHint.setOnClickListener(clickListenerShowFriendInfo);
        // Nickname, title hint and the see-more button all open the same user info.
        btnSeeGuestInfo.setOnClickListener(clickListenerShowFriendInfo);
		
        //“图片发送”按钮被点击时
		btnSendImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 默认一弹出菜单就是最新消息
				listAdapter.showLastItem();
				// 底部菜单（用于图片/拍照等选择）
				menuWindowForSendPic.showChoice();
			}
		});
		//“语音消息发送”按钮被点击时
		btnSendVoice.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The list scroll and the voice dialog run inside the Observer handed to
				// PermissionManager, so nothing happens until it calls that Observer.
				PermissionManager.requestPermission_RECORD_AUDIO(
						TempChatActivity.this
						, new Observer() {
							@Override
							public void update(Observable o, Object arg) {
								// 默认一弹出菜单就是最新消息
								listAdapter.showLastItem();

								// 语音录制发送窗口的包装类对象初始化
								if(sendVoiceDialog == null)
									sendVoiceDialog = new SendVoiceDialog(TempChatActivity.this
											, tempChatUIDForInit, "1");

								// 显示之
								sendVoiceDialog.show();
							}
						}
						, null
				);
			}
		});
		//“发送文本消息”按钮被点击时
		btnSend.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// 发送文本消息
				sendPlainTextMessage(new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						//发送后清空消息文本框
						txtMsg.setText("");
					}
		        });
			}
		});
		//“返回”按钮被点击后触发的事件监听器
		btnBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// finish leads to onPause and onDestroy, which release the wake lock and
				// unregister the observer.
				finish();
			}
		});
        ////// 发送（按钮）初始化end <<<<<<<<<<<<<<<<<<<<================================

		// 弹出一个加好友的（自定义）对话框
        findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).setOnClickListener(addFriendClickListener);

        // 各种功能按钮初始化事件监听器
    	initChatFunctionsLisnter();

		// Returns true below, so a long press is consumed and no normal item click follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				int index = position;

				// Guards the get below against a position outside the adapter's data.
				if (listAdapter.checkIndexValid(index)) {
					final ChatMsgEntity entity = (ChatMsgEntity) listAdapter.getListData().get(position);

					if (entity != null) {
						// 长按消息时弹出的浮动菜单
						final List<MenuItem> menuItemList = new ArrayList<>();
						// Only messages whose type is 2 or 0 get a copy item; for any other type
						// the list stays empty and the menu shows with no entries.
						if (entity.getMsgType() == 2
								|| entity.getMsgType() == 0) {
							menuItemList.add(new MenuItem().setItem("复制内容").setItemActionId(CONTEXT_MENU_ID_COPY));
						}

						FloatMenu menu = new FloatMenu(TempChatActivity.this);
						menu.items(menuItemList);
						menu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
							@Override
							public void onClick(View v, int position) {
								// The menu was built from menuItemList, so its position indexes
								// that same list.
								MenuItem operationItem = menuItemList.get(position);

								if (operationItem == null) {
									return;
								}

								switch (operationItem.getItemActionId()) {
									case CONTEXT_MENU_ID_COPY: {
										ToolKits.copyTextToClipborad(TempChatActivity.this, entity.getText());
										WidgetUtils.showToast(TempChatActivity.this, "复制成功", WidgetUtils.ToastType.OK);

										break;
									}
									default: {
										break;
									}
								}

							}
						});
						// Shown at the screen point recorded by dispatchTouchEvent on the last
						// finger-down.
						menu.show(floatMenuShowPoint);
					}
				}

				return true;
			}
		});
	}

	private void initListViewAndAdapter()
	{
		// An empty placeholder list; initToGuest replaces it with the provider's list for this
		// UID.
		if(chattingDatas == null) 
			chattingDatas = new ArrayListObservable<ChatMsgEntity>();
		
		// Bound to the balloon view by ID; tapping it scrolls to the newest message, and the
		// adapter's onScrollToBottom resets its count.
		unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.temp_chatting_list_view_unreadBallonBtn)
        {
			@Override
			protected void fireOnClickBallon() 
			{
				// 当用户单击了气泡后，执行聊天列表的显示滚动条后最底部的代码
				if(listAdapter != null)
					listAdapter.showLastItem();
			}
        };
        
    	// Created without data; initToGuest hands it the message list.
    	listAdapter = new ChattingListAdapter(this, listView, tempChatUIDForInit);

		listView.setAdapter(listAdapter);//将消息内容列表和适配器关联 
	}
	
	////// 聊天界面上更多功能初始化begin =================================>>>>>>>>>>>>>>>>>>>>>
    private void initChatFunctionsUI()
    {
		// Maps the panel's action IDs to the image-send wrapper and then closes the panel; other
		// IDs are ignored.
		this.tempMoreUIWrapper = new TMoreUIWrapper(this, layoutbottomContent)
		{
			@Override
			protected void fireChatFunctionsAction(int actionId)
			{
				switch (actionId)
				{
					// “图片”功能被点击时
					case TMoreUIWrapper.MORE_ACTION_ID_IMAGE:
					{
						menuWindowForSendPic.doChoosePhoto();
						// Inside this anonymous subclass, hide() is TMoreUIWrapper.hide, so it
						// hides the panel, not the Activity.
						hide();
						break;
					}
					case TMoreUIWrapper.MORE_ACTION_ID_PHOTO:
					{
						menuWindowForSendPic.doTakePhoto();
						hide();
						break;
					}
					default:
						break;
				}
			}
		};
    }
    
    private void initChatFunctionsLisnter()
    {
    	//“more”按钮被点击后的事件监听器
		btnOpenPlusFunctions.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The keyboard is hidden before the panel toggles so both are not on screen at
				// once, then the list jumps to the newest message.
				ToolKits.hideInputMethod(TempChatActivity.this, txtMsg);
				tempMoreUIWrapper.auto();
				listAdapter.showLastItem();
			}
		});
		
		//输入框被点击后的事件监听器
		txtMsg.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				listAdapter.showLastItem();
				// Tapping the input closes the panel to leave room for the keyboard.
				tempMoreUIWrapper.hide();
			}
		});
		//输入框的焦点更改后的事件监听器
		txtMsg.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus can arrive without a tap, so the panel is also hidden here.
				if(hasFocus)
				{
					tempMoreUIWrapper.hide();
				}
			}
		});

		//输入框文本内容更改监听器
		txtMsg.addTextChangedListener(new TextWatcher() 
		{
			@Override  
		    public void onTextChanged(CharSequence s, int start, int before,  
		            int count) 
		    {
				// All three callbacks read the field's current text, so the last call wins; typing
				// "a" into an empty field shows Send and hides the plus button, and deleting it
				// swaps them back.
				autoSwitchSendAndPlusBtn();
		    }
  
		    @Override  
		    public void beforeTextChanged(CharSequence s, int start, int count,  
		            int after)
		    {
		    	autoSwitchSendAndPlusBtn();
		    }
  
		    @Override  
		    public void afterTextChanged(Editable s) 
		    {
		    	autoSwitchSendAndPlusBtn();
		    }

			private void autoSwitchSendAndPlusBtn()
			{
				//取输入框内容
				String txtMsgText = txtMsg.getText().toString();
				//如果内容不为空，就显示“发送”按钮（并隐藏“更多”按钮）
				if(txtMsgText != null && txtMsgText.length() > 0)
				{
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				}
				//否则显示“更多”按钮（并隐藏“发送”按钮）
				else
				{
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// 消息列表的触摸事件监听器
		listView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				//按下、抬起或移动时，隐藏输入法和更多功能面板
				switch (event.getAction()) 
				{
				    case MotionEvent.ACTION_DOWN:
				    case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						ToolKits.hideInputMethod(TempChatActivity.this, txtMsg);
						
						tempMoreUIWrapper.hide();
						break;
				}
				
				// Returns false so the list still scrolls and gets clicks and long presses.
				return false;
			}
		});
    }
    ////// 聊天界面上更多功能初始化end <<<<<<<<<<<<<<<<<<<<================================

	private void initToGuest()
	{
        // 昵称显示
        viewNickName.setText(tempChatFriendName);// 默认值

        // Refreshes the list on every change; with null data it does nothing more. An outgoing
        // message always scrolls to the end. For other changes, if the last row is visible the
        // list scrolls; if not, each add raises the balloon by one. E.g. the user scrolls up and
        // two messages arrive: the count becomes 2 with no scrolling.
        chattingDatasObserver = new Observer()
        {
			@Override
			public void update(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();

				// 消息数据刷新后，根据消息类型等执行相应的处理：
				// 若用户已经滚动到其它显示区域时就不自动滚动以免影响用户阅读
				if(data != null)
				{
					// Any non-null data is assumed to be an UpdateDataToObserver; another type
					// would throw ClassCastException here.
					ArrayListObservable.UpdateDataToObserver uddto = (ArrayListObservable.UpdateDataToObserver)data;
					//如果是自已发送的消息就直接显示最后一条
					if(uddto.getExtraData() != null && ((ChatMsgEntity)uddto.getExtraData()).isOutgoing())
					{
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
					//否则就执行正常的逻辑
					else
					{
						// 若用户已经自已滚动滑到了显示区城外，则不显示最新消息以方便用户阅读前面的消息
						if(!listAdapter.isLastItemVisible())
						{
							// 消息数据刷新类型为“ADD”时
							if(uddto != null
									&& uddto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
							{
								// 成功插入数据后再来更新未读消息数
								if(unreadMessageBallonWrapper != null)
									unreadMessageBallonWrapper.addUnreadCount(1);
							}
						}
						//若有新消息时，当前列表已经在最后一条（即用户已滚动滑到最新消息处时）,则直接滚动列表到最后一条消息以确保新消息在最底部
						else
						{
							if(listAdapter != null)
								listAdapter.showLastItem();
						}
					}
				}
			}
        };
        
		// Replaces the placeholder with the provider's list for this UID; the observer is added
		// only after this.
		chattingDatas = MainApplication.getInstance(this).getIMClientManager().getMessagesProvider()
				.getMessages(this, tempChatUIDForInit);

		//设置消息记录列表的绑定监听器
		chattingDatas.addObserver(chattingDatasObserver);
		//当前聊天用户的消息列表关联到适配器
		listAdapter.setListData(chattingDatas.getDataList());
		// 消息内容
		listAdapter.notifyDataSetChanged();

		// 跳到列表最后一项
		listAdapter.showLastItem();
	}
	 
    /**
     * Fetches the list again by UID rather than trusting the field, and skips removal when either
     * is null, e.g. if initToGuest never ran and chattingDatasObserver is still null.
     */
    private void deInitToGuest(String fuid)
    {
        // 先直接从实例中获取，此处分返回值的null判断
    	chattingDatas = MainApplication.getInstance(this).getIMClientManager().getMessagesProvider()
    			.getMessages(this, fuid);

        // 确保获取到实例的前提下进行执行解注销
        if(chattingDatas != null && chattingDatasObserver != null)
             chattingDatas.removeObserver(chattingDatasObserver);
    }
    
	/**
	 * 将{@link #txtMsg}中的内容按文本消息发出去.
	 *
	 * @param callBack 处理发送结果的回调
	 */
	protected void sendPlainTextMessage(final Observer callBack) 
	{
		// Nothing here checks for empty text; the Send button only becomes visible while the input
		// holds text.
		String msg = txtMsg.getText().toString();
		
		// 发送文本消息
		sendPlainTextMessage(msg, callBack);
    }

	 /**
	  * 将参数txt的内容按文本消息发出去.
	  *
	  * @param txt 要发送的文本内容
	  * @param callBack 处理发送结果的回调
	  */
	public void sendPlainTextMessage(String txt, Observer callBack) {
		// Sends asynchronously to this chat's UID and nickname; callBack is passed through to the
		// helper.
		TMessageHelper.sendPlainTextMessageAsync(TempChatActivity.this, tempChatUIDForInit, tempChatFriendName, txt, callBack);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// 记录按下时的位置，供浮动菜单显示使用
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Raw screen coordinates are stored before dispatching, so the point is set even when
			// a child view consumes the event.
			floatMenuShowPoint.x = (int) event.getRawX();
			floatMenuShowPoint.y = (int) event.getRawY();
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Connects the shared chat list adapter to this screen's state: balloon reset, avatars, the
	 * message list, and the image, voice and resend paths.
	 */
	private class ChattingListAdapter extends ChatListAdapter {
		public ChattingListAdapter(Activity _context, ListView listView, String chattingUserUID) {
			super(_context, listView, chattingUserUID, true);
		}

		@Override
		protected void onScrollToBottom()
		{
			// Reaching the bottom means the user has seen the newest messages, so the balloon
			// count is cleared.
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected Bitmap getLocalAvatarBitmap() {
			return avatarGetWrapper.getLocalAvatarBitmap();
		}

		@Override
		protected Bitmap getFriendAvatarBitmap() {
			return avatarGetWrapper.getFriendAvatarBitmap();
		}

		@Override
		protected ArrayListObservable<ChatMsgEntity> getChattingDatas() {
			return chattingDatas;
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int contentType, String message, String voiceDuration) {

			// Content type 4 goes to the image sender and 6 to the voice sender, both with
			// voiceDuration passed along; any other type sends nothing.
			if (contentType == 4) {
				TMessageHelper.sendImageMessageAsync((Activity) context, tempChatUIDForInit, tempChatFriendName, message, voiceDuration, null);
			} else if (contentType == 6) {
				TMessageHelper.sendVoiceMessageAsync((Activity) context, tempChatUIDForInit, tempChatFriendName, message, voiceDuration, null);
			}
		}

		@Override
		protected void reSendImpl(ChatMsgEntity fpme) {
			//进行消息的重发
			TReSendHelper.reSend((Activity) this.context, fpme, tempChatUIDForInit, tempChatFriendName);
		}
	}


	/**************************************************************************
	 *
	 * 下面的内容是继承自{@link DataLoadableActivity}基类时必须的实现：
	 *
	 **************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// Never used to load data, because initViews turns loading on create off.
		return null;
	}

	@Override
	protected void refreshToView(Object dataFromServer) {

	}
}
