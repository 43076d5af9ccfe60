/*
 * Shows one group's chat screen and sends text, image, voice, file and short-video messages to the
 * group id read from the launching intent. The message list is a shared observable list fetched
 * per group from the IM client manager; initToGroup attaches an observer that refreshes the
 * adapter and either scrolls to the bottom or counts unread messages, and onDestroy detaches it.
 * The image, voice and text buttons first ask a per-group speech checker whether sending is
 * currently prohibited, and that checker's observer drives a countdown label. onResume and onPause
 * pair up the foreground group id, the file-progress observer for non-world chats, and the wake
 * lock. A world-chat group id shows a mute toggle instead of the group-info button.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.ChatListAdapter;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.AvatarGetWrapperJustLocal;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupChattingMoreUIWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryGroupInfo;
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.ToolKits;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 群聊的“组”聊天窗口对应的界面。
 * 新消息到来时，如果列表已在底部则自动滚到底部以便看到最新的消息，否则在未读消息提示气泡中累加未读数。
 * the BBS chatting activity.
 */
public class GroupChattingActivity extends DataLoadableActivity {

	/**
	 * Log tag used by the file and short-video branches of onActivityResult.
	 */
	private static final String TAG = GroupChattingActivity.class.getSimpleName();

	/** 聊天内容拷贝菜单的唯一id. */
	private final int CONTEXT_MENU_ID_COPY = 1;

	/**
	 * Index 0 of the parsed list is the group id and index 1 its name, so the list must hold at
	 * least two entries. initViews, isWorldChat and every send path read gidFromIntent, so this
	 * has to run before them.
	 */
	@Override
	protected void initDataFromIntent()
	{
		ArrayList<String> dataFromIntent = IntentFactory.parseBBSChatIntent(this.getIntent());
		gidFromIntent = dataFromIntent.get(0);
		gnameFromIntent = dataFromIntent.get(1);
	}

	/**
	 * onActivityResult tests this code only after the image, file and short-video codes. If one of
	 * those constants also equals 1, that earlier branch handles the result instead.
	 */
	public static final int REQUEST_CODE_FOR_VIEW_GROUP_INFO = 1;

	/**
	 * Written only by refreshTitle, which leaves the existing text when the name is null.
	 */
	private TextView viewTitle;
	/** 浮动菜单窗口呈现时手指点击屏幕的坐标点（在{@link #dispatchTouchEvent(MotionEvent)}中记录）. */
	private Point floatMenuShowPoint = new Point();
	/**
	 * Countdown label controlled by the prohibit observer in initProhibitSpeechChecker. Tapping it
	 * repeats the prohibit hint.
	 */
	private TextView viewProhibit;

	/** 当前聊天群的信息，从intent中传过来的. */
	private String gidFromIntent = null;
	/**
	 * Starts with the intent's name and is overwritten in onResume with the name from the groups
	 * provider when that group is found.
	 */
	private String gnameFromIntent = null;

	/**
	 * Created in initListViewAndAdapter. Most listeners and observers dereference it, so it must
	 * exist before initToGroup runs.
	 */
	private ChattingListAdapter listAdapter;
	/**
	 * initListViewAndAdapter creates an empty list here when it is null. initToGroup then replaces
	 * it with the provider's list for this group, and the adapter reads it through
	 * getChattingDatas, so the adapter always sees the current one.
	 */
	private ArrayListObservable<ChatMsgEntity> chattingDatas = null;// 外挂引用的聊天数据源
	/**
	 * Kept in a field so deInitToGroup can remove the same instance it registered.
	 */
	private Observer chattingDatasObserver = null;
	/**
	 * Built during field initialization, before listAdapter exists. This is fine only because the
	 * observer touches listAdapter when it fires, and onResume registers it after initViews.
	 */
	private Observer fileStatusChangedObserver = createFileStatusChangedObserver();

	private PowerManager powerManager = null;
	/**
	 * Acquired in onResume and released in onPause, so it is held only while the screen is in the
	 * foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private ListView listView;

	/**
	 * btnSend and btnOpenPlusFunctions are never visible together; autoSwitchSendAndPlusBtn picks
	 * one from the input text.
	 */
	private Button btnSendImage, btnSendVoice, btnSend, btnOpenPlusFunctions;
	private EditText txtMsg;
	private Button  btnBack = null;
	/**
	 * layoutUserHint and layoutSilence are visible only in world chat. layoutViewGroupInfo is
	 * visible only in ordinary groups (see initViews).
	 */
	private ViewGroup layoutUserHint = null;
	private ViewGroup layoutSilence = null;
	private CheckBox btnSilence = null;
	private ViewGroup layoutViewGroupInfo = null;
	private Button btnViewGroupInfo = null;

	/** 未读消息提示气泡. */
	private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

	private LinearLayout layoutChattingRoot = null;
	/**
	 * Created with the group id and "2". The image button, the more panel and onActivityResult all
	 * share this one instance, so photo results must route back to it.
	 */
	private SendImageWrapper menuWindowForSendPic = null;
	/**
	 * Created lazily on the first voice tap that passes the permission check, then reused. onPause
	 * hides it and onDestroy dismisses it.
	 */
	private SendVoiceDialog sendVoiceDialog = null;
	private FrameLayout layoutbottomContent = null;
	/**
	 * Its fireChatFunctionsAction override routes panel actions back into this activity.
	 */
	private GroupChattingMoreUIWrapper bbsMoreUIWrapper = null;

	/**
	 * 在聊天窗口中，当前用户（本地用户）自已的头像获取包装对象。
	 */
	private AvatarGetWrapperJustLocal avatarGetWrapper = null;

	/**
	 * The order of steps matters. The list view and adapter must exist before initToGroup, which
	 * calls listAdapter.setListData. menuWindowForSendPic must exist before any more-panel action
	 * can fire. The wake lock is created here, but only acquired in onResume.
	 */
	@Override
	protected void initViews() {

		// 将UI设置到框架中
		this.setContentView(R.layout.groupchat_chatting_list_view);
		
		// ui组件初始化
		this.viewTitle = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
		this.txtMsg = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
		this.btnSendImage = (Button) findViewById(R.id.multi_chatting_list_view_sendImgBtn);
		this.btnSendVoice = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
		this.btnSend = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);
		this.btnBack = (Button) findViewById(R.id.multi_chatting_list_view_backBtn);
		this.viewProhibit = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);

		this.layoutUserHint = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
		this.layoutSilence = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
		this.btnSilence = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);
		this.layoutViewGroupInfo = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
		this.btnViewGroupInfo = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);
		// World chat never calls refreshTitle, so its title keeps whatever the layout defines.
		if(this.isWorldChat())
		{
			this.layoutSilence.setVisibility(View.VISIBLE);
			this.layoutViewGroupInfo.setVisibility(View.GONE);
			this.layoutUserHint.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutSilence.setVisibility(View.GONE);
			this.layoutViewGroupInfo.setVisibility(View.VISIBLE);
			this.layoutUserHint.setVisibility(View.GONE);

			// Uses the intent's name first. onResume may replace it with the provider's current
			// name.
			this.refreshTitle();
		}

		avatarGetWrapper = new AvatarGetWrapperJustLocal(this);
		// Prepares the local user's avatar, which the adapter later reads through
		// getLocalAvatarBitmap. onDestroy releases it.
		avatarGetWrapper.refreshAvatar(true);

		// 消息列表控件及其适配器初始化
		this.listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
		// Must precede initToGroup, because it creates listAdapter and the unread balloon that
		// initToGroup's observer uses.
		this.initListViewAndAdapter();

		this.layoutChattingRoot = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);

		this.layoutbottomContent = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);
		// The group id and "2" are passed as given. The voice dialog, file sender and video sender
		// receive the same pair.
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, gidFromIntent, "2");
		this.initChatFunctionsUI();

		// 初始化与本聊天界面相关的内部参数data
		this.initToGroup();

		// 获取电源管理器对象，用于在界面处于前台时保持屏幕和CPU持续工作
		this.powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps both the screen and the CPU on while held.
		this.wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock GroupChattingAc");

		// 无需启动数据的异步加载（因为本聊天界面的本地聊天数据在init时自动初始化好了，
		// 保证了每次进入时都能快速反显出来）
		this.setLoadDataOnCreate(false);

		// 设置发言限制检查器
		this.initProhibitSpeechChecker();
	}


	/**
	 * Wires the three send buttons through the per-group prohibit check. It also sets up the
	 * world-chat mute toggle or the group-info button, the more-panel listeners, and the
	 * long-press copy menu.
	 */
	@Override
	protected void initListeners() {
		// 发图片按钮的事件监听器：弹出发图片方式选择菜单框
		btnSendImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 发言检查
				// * 如果当前发言还在限制中就Hold住，不继续执行了
				if(!ProhibitSpeechCheckerProvider.getInstance().getChecker(GroupChattingActivity.this.gidFromIntent).isProhibit())
				{
					// Scrolls to the newest message before the picker opens, so the image the user
					// sends lands in view.
					listAdapter.showLastItem();

					menuWindowForSendPic.showChoice();
				}
				else
					hintForProhibit();
			}
		});

		// 发语音事件监听器
		btnSendVoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 发言检查
				// * 如果当前发言还在限制中就Hold住，不继续执行了
				if(!ProhibitSpeechCheckerProvider.getInstance().getChecker(GroupChattingActivity.this.gidFromIntent).isProhibit())
				{
					// 必要的权限申请和检查
					PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							// 消息界面列表滑到底部
							listAdapter.showLastItem();

							// Created only after the RECORD_AUDIO permission callback fires. If
							// permission is refused, no dialog is built.
							if(sendVoiceDialog == null)
								sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, gidFromIntent, "2");
							sendVoiceDialog.show();
						}
					}, null);
				}
				else
					hintForProhibit();
			}
		});
		
		// 发信息按钮的事件监听器
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 发言检查
				// * 如果当前发言还在限制中就Hold住，不继续执行了
				if(!ProhibitSpeechCheckerProvider.getInstance().getChecker(GroupChattingActivity.this.gidFromIntent).isProhibit())
				{
					// 发送普通文本消息
					GroupChattingActivity.this.sendPlainTextMessage(new Observer()
					{
						@Override
						public void update(Observable o, Object arg)
						{
							// Runs only when sendPlainTextMessageAsync invokes this observer, so
							// the input stays filled if that never happens.
							txtMsg.setText("");

							// Records this send with the group's checker. This is what lets the
							// checker count sends and later switch the prohibit state.
							ProhibitSpeechCheckerProvider.getInstance().getChecker(GroupChattingActivity.this.gidFromIntent).updateForSend();
						}
					});
				}
				else
					hintForProhibit();
			}
		});
		
		// 发言限制按钮的事件监听器
		viewProhibit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hintForProhibit();
			}
		});
		
		// 返回按钮事件监听器
		this.btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GroupChattingActivity.this.finish();
			}
		});

		// Only world chat gets the mute toggle. In this branch btnViewGroupInfo gets no listener,
		// since its layout is hidden.
		if(this.isWorldChat())
		{
			// 消息提示音开关事件设置
			btnSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
					{
						// The preference stores "tone open", the inverse of the checkbox. Checked
						// means muted, so false is written for the group key "-1".
						PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, false, "-1");

						// 图标设置及文字对齐方式修改
						btnSilence.setBackgroundDrawable(GroupChattingActivity.this.getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_on));
						btnSilence.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

						WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已开启！", WidgetUtils.ToastType.OK);
					}
					else
					{
						PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, true, "-1");

						// 图标设置及文字对齐方式修改
						btnSilence.setBackgroundDrawable(GroupChattingActivity.this.getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_off));
						btnSilence.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

						WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已关闭！", WidgetUtils.ToastType.OK);
					}
				}
			});

			// 读取上次保存的静音配置
			// 提示音静音标志反逻辑：配置中如果是打开的就是不静音
			boolean isSilence = !PreferencesToolkits.isGroupMsgToneOpen(this, "-1");
			// The listener is already attached, so when the saved state is muted this change from
			// unchecked fires it. That writes the same preference again, sets the icon and shows
			// the toast. An unmuted saved state causes no callback.
			btnSilence.setChecked(isSilence);
		}
		else
		{
			btnViewGroupInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With no local user info the tap does nothing. Otherwise QueryGroupInfo runs
					// with the group id and the user's uid.
					RosterElementEntity tmpLocalUserInfo = MainApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getLocalUserInfo();
					if(tmpLocalUserInfo != null)
					{
						QueryGroupInfo async = new QueryGroupInfo(GroupChattingActivity.this);
						async.execute(gidFromIntent, tmpLocalUserInfo.getUser_uid());
					}
				}
			});
		}

		// 更多功能按钮点击事件监听器
		this.initChatFunctionsLisnter();

		// 消息列表长按式菜单
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores long presses on positions outside the adapter's data, for example a
				// header or a stale index.
				if (listAdapter.checkIndexValid(position)) {
					final ChatMsgEntity entity = (ChatMsgEntity) listAdapter.getListData().get(position);
					if (entity != null) {
						// Only message types 2 and 0 add the copy item. For other types the list
						// stays empty.
						final List<MenuItem> menuItemList = new ArrayList<>();
						// 仅文本消息提供复制菜单
						if (entity.getMsgType() == 2 ||
								entity.getMsgType() == 0) {
							menuItemList.add(new MenuItem().setItem("复制内容").setItemActionId(CONTEXT_MENU_ID_COPY));
						}


						FloatMenu floatMenu = new FloatMenu(GroupChattingActivity.this);
						floatMenu.items(menuItemList);
						floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
							@Override
							public void onClick(View view, int position) {
								// 复制文本及提示
								MenuItem item = menuItemList.get(position);
								if (item != null) {
									if (item.getItemActionId() == CONTEXT_MENU_ID_COPY) {
										// entity is final and captured, so the text copied is the
										// message long-pressed, even if the list changes before
										// the item is tapped.
										ToolKits.copyTextToClipborad(GroupChattingActivity.this, entity.getText());
										WidgetUtils.showToast(GroupChattingActivity.this, "复制成功", WidgetUtils.ToastType.OK);
									}
								}
							}
						});

						// The point was stored on the ACTION_DOWN that began this long press (see
						// dispatchTouchEvent), so the menu opens at the finger in raw screen
						// coordinates.
						floatMenu.show(floatMenuShowPoint);
					}
				}

				// Returning true consumes the long click, so ListView does not also deliver an
				// ordinary item click.
				return true;
			}
		});
	}

	/**
	 * 列表组件及其适配器初始化对象.
	 */
	private void initListViewAndAdapter()
	{
		// Gives the adapter an empty list until initToGroup swaps in the group's real list.
		if(chattingDatas == null)
			chattingDatas = new ArrayListObservable<ChatMsgEntity>();

		// Tapping the unread balloon jumps to the newest message. The null check covers a tap
		// before the adapter exists.
		unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.multi_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void fireOnClickBallon()
			{
				if(listAdapter != null)
					listAdapter.showLastItem();
			}
		};

		// listview初始化之adapter
		listAdapter = new ChattingListAdapter(this, this.listView);
		// The adapter gets its data later, in initToGroup via setListData.
		listView.setAdapter(listAdapter);// 设置适配器
	}

	/**
	 * 主功能区UI初始化.
	 */
	private void initChatFunctionsUI()
	{
		// Each action starts its operation and then hides the panel. These actions do not consult
		// the prohibit checker, unlike the image, voice and text buttons.
		this.bbsMoreUIWrapper = new GroupChattingMoreUIWrapper(this, layoutbottomContent, this.isWorldChat())
		{
			@Override
			protected void fireChatFunctionsAction(int index)
			{
				switch (index)
				{
					// 相册
					case GroupChattingMoreUIWrapper.MORE_ACTION_ID_IMAGE:
					{
						menuWindowForSendPic.doChoosePhoto();
						this.hide();
						break;
					}
					// 拍照
					case GroupChattingMoreUIWrapper.MORE_ACTION_ID_PHOTO:
					{
						menuWindowForSendPic.doTakePhoto();
						this.hide();
						break;
					}
					// 传文件
					case GroupChattingMoreUIWrapper.MORE_ACTION_ID_FILE:
					{
						SendFileHelper.openFileChooser(GroupChattingActivity.this);
						this.hide();
						break;
					}
					// 小视频
					case GroupChattingMoreUIWrapper.MORE_ACTION_ID_SHORTVIDEO:
					{
						// Recording starts only after both camera and audio permissions are
						// granted. The panel hides right away either way.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, new Observer()
						{
							@Override
							public void update(Observable o, Object arg)
							{
								// The recorded video comes back through onActivityResult under
								// SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY, where it is sent.
								GroupChattingActivity.this.startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this)
										, SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY);
							}
						}, null);
						this.hide();
						break;
					}
				}
			}
		};
	}

	/**
	 * 主功能区事件初始化.
	 */
	private void initChatFunctionsLisnter()
	{
		 // “+”号点击事件监听器
        this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 隐藏输入法
						ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);

		            	// 切换“更多功能”面板的显示
		            	bbsMoreUIWrapper.auto();

						// Keeps the last message in view while the panel opens or closes and the
						// list height changes.
						listAdapter.showLastItem();
	            	}
            	});
        
        // 输入框点击事件监听器
        this.txtMsg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping an input that already has focus raises no focus change, so this
					// click handler also hides the panel.
					listAdapter.showLastItem();

					// 隐藏“更多功能”部分UI
					bbsMoreUIWrapper.hide();
				}
			});
        
        // 输入框焦点变化事件监听器
        this.txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
		    {
		    	// Covers focus gained by other means than a tap, such as keyboard navigation.
		    	@Override
		    	public void onFocusChange(View v, boolean hasFocus)
		    	{
		    		// 输入框获取焦点时
		    		if(hasFocus)
		    			// 隐藏“更多功能”部分UI
		    			bbsMoreUIWrapper.hide();
		    	}
        	});

		// 输入框文字改变监听器：用于动态调整发送按钮中和“+”按钮
		// 的显示
		txtMsg.addTextChangedListener(new TextWatcher()
		{
			// All three callbacks run the same check on the current text, so the buttons track
			// each edit. For example, typing "a" shows Send, and deleting it brings back "+".
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				autoSwitchSendAndPlusBtn();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				autoSwitchSendAndPlusBtn();
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				autoSwitchSendAndPlusBtn();
			}

			/**
			 * 依据输入框中有无文字自动在“发送”按钮和“+”按钮中切换.
			 */
			private void autoSwitchSendAndPlusBtn()
			{
				// 按钮的显示切换
				String txt = txtMsg.getText().toString();
				// Only the length decides. A message of just spaces still counts as text and shows
				// Send.
				if(txt != null && txt.length() > 0)
				{
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				}
				else
				{
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
			});

		// Any down, move or up on the list hides the keyboard and the more panel.
		this.listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				// Returning false below leaves the event unconsumed, so the list still scrolls and
				// gets item clicks.
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_MOVE)
				{
					ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
					bbsMoreUIWrapper.hide();
				}
				// 返回false，不消费该触摸事件
				return false;
			}
		});
	}

	/**
	 * 设置发言限制检查事件.
	 */
	private void initProhibitSpeechChecker()
	{
		// The checker is shared per group id and outlives this activity, so onDestroy sets the
		// observer back to null.
		ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).setProhibitObserver(new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				int[] prohibitLevel = (int[])arg;
				// Only a two-element array is handled. Any other argument is ignored silently.
				if(prohibitLevel != null && prohibitLevel.length == 2)
				{
					//  * [i, v] => [状态值, 时间]
					//  * 状态值：0 表示发言限制开始，1 表示发言限制解除，2 表示剩余时间提示
					
					//  * 状态值：0 表示发言限制开始
					int value = prohibitLevel[0];
					if(value == 0)
					{
						viewProhibit.setVisibility(View.VISIBLE);
						// On start the label shows the constant 30. Later value-2 updates replace
						// it with prohibitLevel[1].
						viewProhibit.setText(String.valueOf(30));
					}
					//  * 状态值：1 表示发言限制解除
					else if(value == 1)
					{
						viewProhibit.setVisibility(View.GONE);

						WidgetUtils.showToast(GroupChattingActivity.this, "发言限制已经解除，请勿继续刷屏哦！", WidgetUtils.ToastType.OK);
					}
					//  * 状态值：2 表示剩余时间提示
					else if(value == 2)
					{
						// A value-2 update can arrive without a preceding 0 while this screen was
						// absent, so the label is made visible here too.
						if(viewProhibit.getVisibility() != View.VISIBLE)
							viewProhibit.setVisibility(View.VISIBLE);

						// 这个值是剩余时间，提示给用户即可
						int time = prohibitLevel[1];
						viewProhibit.setText(String.valueOf(time));
					}
				}
			}
		});
	}

	/**
	 * 取出本群的聊天数据并注册数据变化观察者，填充到列表中.
	 */
	private void initToGroup()
	{
		// Every change refreshes the adapter. A change whose extra data is an outgoing message
		// scrolls to the bottom. Any other change scrolls only when the last item is already
		// visible. Otherwise it adds one to the balloon, but only for add updates. For example,
		// three incoming messages while scrolled up leave the balloon at 3. A null argument only
		// refreshes.
		this.chattingDatasObserver = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// arg：真正的发生数据变化的元素内容
				listAdapter.notifyDataSetChanged();
				if(arg != null)
				{
					ArrayListObservable.UpdateDataToObserver updateData = (ArrayListObservable.UpdateDataToObserver)arg;
					// 判断消息是否为自已发送的（如果是，listView列表向后滚动让最新消息可见）
					if(updateData.getExtraData() != null && ((ChatMsgEntity) updateData.getExtraData()).isOutgoing())
					{
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
					else
					{
						// 最后一条不可见时，累加未读消息数
						if(!listAdapter.isLastItemVisible())
						{
							// Removals or in-place updates while scrolled up do not raise the
							// count.
							if(updateData != null && updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add && unreadMessageBallonWrapper != null)
								unreadMessageBallonWrapper.addUnreadCount(1);
						}
						else
						{
							if(listAdapter != null)
								listAdapter.showLastItem();
						}
					}
				}
			}
		};

		// 取出本群的聊天数据
		this.chattingDatas = MainApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gidFromIntent);
		// 注册数据变化观察者
		this.chattingDatas.addObserver(chattingDatasObserver);
		// 将数据填充至adapter
		listAdapter.setListData(this.chattingDatas.getDataList());
		// Followed by a scroll so the newest stored message shows on entry, without waiting for a
		// server load.
		listAdapter.notifyDataSetChanged();
		// 滚列表至底部
		this.listAdapter.showLastItem();
	}

	/**
	 * 仅在聊天界面不在使用时调用.
	 * @param gid 群id
	 */
	private void deInitToGroup(String gid)
	{
		// 重新获取一次本群的聊天数据，以便注销观察者
		this.chattingDatas = MainApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gid);
		if(this.chattingDatas != null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
	}

	/**
	 * 大文件发送状态变化的观察者.
	 */
	private Observer createFileStatusChangedObserver()
	{
		return new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				listAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * 发送输入框中的文本.
	 * @see #sendPlainTextMessage(String, Observer)
	 */
	protected void sendPlainTextMessage(Observer observer)
	{
		// Sends the input's current text. Clearing the input is left to the observer passed in.
		this.sendPlainTextMessage(this.txtMsg.getText().toString(), observer);
	}

	/**
	 * 发送普通文本消息.
	 */
	public void sendPlainTextMessage(String txtSend, Observer observer)
	{
		// Sending is asynchronous, and the observer is handed through to GMessageHelper unchanged.
		GMessageHelper.sendPlainTextMessageAsync(this, gidFromIntent, txtSend, observer);
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * Marks this group as the one in the foreground, keeps the device awake, and resets this
	 * group's new-message flag. For ordinary groups it also registers the file-progress observer
	 * and refreshes the title from the groups provider.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// 设置正在前台聊天的界面所代表的聊天id
		MainApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(gidFromIntent);
		// 如果从当前界面发现有文件正在发送（则需要界面能动态显示进度并刷新），则要注册此观察者
		if(!isWorldChat())
			MainApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

		// 保持CPU持续工作，保持屏幕常亮
		wakeLock.acquire();

		// 本群的新消息标志复位
		if(this.isWorldChat())
			MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().resetFlagNum();
		else
		{
			// Ordinary groups clear their own counter by group id. World chat resets the shared
			// BBS alarm data instead.
			MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetGroupChatMessageFlagNum(gidFromIntent);

			// 刷新聊天界面顶部的群名称标题
			GroupEntity g = MainApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidFromIntent);
			// A null result, for example for a group the provider does not hold, keeps the
			// previous title.
			if(g != null)
			{
				this.gnameFromIntent = g.getG_name();
				this.refreshTitle();
			}
		}
	}

	/**
	 * Branches on requestCode in order: photo pick or capture, file choice, short-video recording,
	 * then the group-info screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 照片选择完成的回调
		if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO)
		{
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		}
		// 选择新的文件要发送时
		else if(requestCode == SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY)
		{
			if(data != null)
			{
				// Only the first chosen path is sent. With paths [a, b], only a goes out.
				List<String> paths = data.getStringArrayListExtra("paths");
				if(paths != null && paths.size() > 0)
				{
					Log.i(TAG, "【文件选择】选中了发送的文件" + paths.get(0));
					// A null path list or an empty one sends nothing and logs nothing.
					new SendFileProcessor(this, "2", gidFromIntent, paths.get(0)).doSend();
				}
			}
			else
			    Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
		}
		// 短视频录制完成的回调
		else if(requestCode == SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY)
		{
			if(data != null)
			{
				String path = data.getStringExtra("path");
				// A missing duration becomes 0, and a missing flag becomes false.
				long duration = data.getLongExtra("duration", 0);
				boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
				Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为："+path);
				new SendShortVideoProcessor(this, "2", gidFromIntent, path, duration, reachedMaxRecordTime).doSend();
			}
			else
			    Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
		}
		// 查看群信息界面的返回时
		else if(requestCode == REQUEST_CODE_FOR_VIEW_GROUP_INFO)
		{
			// 需要关闭聊天界面的返回码
			if(resultCode == 901 || resultCode == 902)
				finish();
		}

	}

	/**
	 * Releases the avatar, closes the voice dialog, lets the adapter clean up, and detaches both
	 * observers before calling super.
	 */
	@Override
	protected void onDestroy()
	{
		// Assumes initViews ran, since avatarGetWrapper is created only there.
		this.avatarGetWrapper.releaseAvatarBitmap();

		if(this.sendVoiceDialog != null)
			this.sendVoiceDialog.dismiss();

		// Lets the adapter release its own resources before the activity goes away.
		if(this.listAdapter != null)
			this.listAdapter.forParentDestraoy();

		// 注销本界面对聊天数据的观察
		deInitToGroup(gidFromIntent);

		// 注销发言检查时间器的消息监听
		ProhibitSpeechCheckerProvider.getInstance().getChecker(this.gidFromIntent).setProhibitObserver(null);

		// Runs last, after this screen has stopped listening to the shared message list and the
		// checker.
		super.onDestroy();
	}

	/**
	 * Undoes onResume: clears the foreground group id, drops the file observer for non-world
	 * chats, and releases the wake lock.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// 清除正在前台聊天的界面所代表的聊天id
		MainApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(null);
		// 如果从当前界面发现有文件正在发送（则需要界面能动态显示进度并刷新），则要注销此观察者
		if(!isWorldChat())
			MainApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);

		// 注销CPU保持工作的要求
		wakeLock.release();

		// 如果录音对话框还没消失，则强制隐藏它
		if(this.sendVoiceDialog != null)
			this.sendVoiceDialog.hide();
	}


	/**
	 * Stores the finger's screen coordinates on each ACTION_DOWN, then passes the event on
	 * unchanged. The long-press menu reads floatMenuShowPoint to position itself.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		//---------------------------------------------------------------------- 此代码为实现聊天内容的contextMenu菜单悬浮在手指处而添加
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			floatMenuShowPoint.x = (int)ev.getRawX();
			floatMenuShowPoint.y = (int)ev.getRawY();
		}
		//---------------------------------------------------------------------- 此代码为实现聊天内容的contextMenu菜单悬浮在手指处而添加

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * No server query is made, because initViews turns off loading on create and the list comes
	 * from local storage.
	 */
	@Override
	protected DataFromServer queryData(String... params){
		return null;
	}

	/**
	 * Left empty, because queryData never supplies data.
	 */
	@Override
	protected void refreshToView(Object objectDTO){}


	/**
	 * chatting消息列表的adapter的实现。
	 */
	private class ChattingListAdapter extends ChatListAdapter
	{
		/**
		 * The null and false arguments are passed to ChatListAdapter as they stand.
		 */
		public ChattingListAdapter(Activity context, ListView listView)
		{
			super(context, listView, null, false);
		}

		/**
		 * Returns -1 for an invalid position instead of reaching into the list.
		 */
		@Override
		public int getItemViewType(int position)
		{
			// 位置无效时直接返回，避免崩溃
			if(!this.positionValid(position))
				return -1;

			return super.getItemViewType(position);
		}

		/**
		 * Returns null for an invalid position instead of letting the base class index past the
		 * data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 位置无效时直接返回，避免崩溃
			if(!this.positionValid(position))
				return null;

			return super.getView(position, convertView, parent);
		}

		/**
		 * 帮助方法：判断数据源是否存在且指定位置在有效范围内。
		 *
		 * @return true表示有效，否则无效
		 */
		private boolean positionValid(int position)
		{
			// True only when the list exists and position lies in 0 to size-1. With 5 messages,
			// positions 0 to 4 pass and 5 fails.
			return this.getChattingDatas() != null
						&& position >= 0 && position <= this.getChattingDatas().getDataList().size()-1;
		}

		/**
		 * Shows the sender nickname for message types 2, 5, 7 and 13 and hides it for every other
		 * type.
		 */
		protected void setupUserNickNameVisible(int messageType, TextView userNickNameView)
		{
			if(messageType == 2
					|| messageType == 5
					|| messageType == 7
					|| messageType == 13
			)
				userNickNameView.setVisibility(View.VISIBLE);
			else
				userNickNameView.setVisibility(View.GONE);
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int messageType, String fileName,
														String fileMD5)
		{
			// Only types 4 and 6 are sent, both to this group with no observer. Any other type
			// does nothing.
			if (messageType == 4)
				GMessageHelper.sendImageMessageAsync((Activity)this.context, gidFromIntent, fileName, fileMD5, null);
			else if(messageType == 6)
				GMessageHelper.sendVoiceMessageAsync((Activity)this.context, gidFromIntent, fileName, fileMD5, null);
		}

		/**
		 * Returns the outer field on each call, so the adapter follows the list swap done in
		 * initToGroup.
		 */
		@Override
		protected ArrayListObservable<ChatMsgEntity> getChattingDatas()
		{
			return chattingDatas;
		}

		@Override
		protected Bitmap getLocalAvatarBitmap()
		{
			// Supplies the avatar loaded by avatarGetWrapper in initViews for the local user's own
			// rows.
			return avatarGetWrapper.getLocalAvatarBitmap();
		}

		/**
		 * The base class sets the icon first. For the listed types it is then replaced with the
		 * sender's avatar, loaded by uid.
		 */
		@Override
		protected void setupHeadIconForGetView(final ChatMsgEntity chatMsgEntity
				, ImageView iv_userhead)
		{
			super.setupHeadIconForGetView(chatMsgEntity, iv_userhead);

			// 仅对他人发来的消息加载发送者头像
			int msgType = chatMsgEntity.getMsgType();
			// The same types that show a nickname, plus 16.
			if(msgType == 2 || msgType == 5 || msgType == 7 || msgType == 13 || msgType == 16)
			{
				// 头像文件名称
				String userAvatarFileName = chatMsgEntity.getUserAvatarFileNameForBBSCome();
				// Stores the downloaded avatar's file name on the entity, so the next getView
				// passes it to the loader as the cached name.
				Observer afterDownloadImgOb = new Observer()
				{
					@Override
					public void update(Observable o, Object ob_avatarFileName)
					{
						String avatarFileName = (String)ob_avatarFileName;
						if(avatarFileName != null)
						{
							chatMsgEntity.setUserAvatarFileNameForBBSCome(avatarFileName);
						}
					}
				};
				// 异步加载头像bitmap对象
				Bitmap userAvatarBitmap = this.asyncLoader.loadBitmap(iv_userhead
						, AvatarHelper.getUserAvatarDownloadURL(context, chatMsgEntity.getUidForBBSCome())
						, userAvatarFileName
						, new AsyncBitmapLoader.ImageCallBack()
						{
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								// When the async load finishes, the view gets the bitmap and the
								// whole list is redrawn.
								imageView.setImageBitmap(bitmap);
								// 异步加载完成后通知列表刷新
								ChattingListAdapter.this.notifyDataSetChanged();
							}
						}
				, afterDownloadImgOb
						, 140
						, 140
						, false);
				// loadBitmap returns null while the download is pending. Clearing the image keeps
				// a reused row view from showing a previous bitmap until the callback arrives.
				if(userAvatarBitmap == null)
				{
					iv_userhead.setImageDrawable(null);
				}
				else
				{
					iv_userhead.setImageBitmap(userAvatarBitmap);
				}
			}
		}



		/**
		 * Clears the unread balloon whenever the base adapter reports the list reached its last
		 * item.
		 */
		@Override
		protected void onScrollToBottom()
		{
			// 归0未读消息数量
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}

		@Override
		protected void reSendImpl(ChatMsgEntity chatMsgEntity)
		{
			// Resends the failed message to this screen's group through GReSendHelper.
			GReSendHelper.reSend((Activity)this.context, chatMsgEntity, gidFromIntent);
		}
	}

	/**
	 * 当前聊天是否是世界频道.
	 *
	 * @return true表示是，否则表示是普通群聊
	 */
	private boolean isWorldChat()
	{
		// Decided only by the group id, so the result stays the same for the life of the screen.
		return GroupEntity.isWorldChat(this.gidFromIntent);
	}

	/**
	 * 当前聊天信息标题刷新.
	 */
	private void refreshTitle()
	{
		// A null name leaves the title unchanged.
		if(this.gnameFromIntent != null)
		this.viewTitle.setText(this.gnameFromIntent);
	}

	/**
	 * 发言受限时向用户提示.
	 */
	private void hintForProhibit()
	{
		// The message text comes from a string resource and is shown as an INFO toast.
		WidgetUtils.showToast(GroupChattingActivity.this, this.$$(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
	}
}
