/*
 * Runs a one-to-one chat screen for a single friend, whose uid arrives in the launching intent.
 * The data-loading hooks read that intent, build the views and the list adapter, and attach the
 * friend's shared message list as an observable source. Changes to that list reach an observer,
 * which refreshes the adapter and then either scrolls to the bottom or raises an unread balloon.
 * onResume registers this screen with the IM client: the front chat uid and the live-status,
 * file-upload and voice-call observers, and it also takes a wake lock. onPause clears each of
 * those registrations and releases the lock, so the two must stay paired. Images, voice, files and
 * short videos go out through helper classes, and results from chooser or recorder activities come
 * back through onActivityResult, keyed by request code.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MoreUIWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.ObserverProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryFriendInfo;
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.ToolKits;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 本类是聊天界面的实现。
 */
public class ChatActivity extends DataLoadableActivity
{
	/**
	 * Log tag built from the class's simple name and used by every Log call in this activity.
	 */
	private final static String TAG = ChatActivity.class.getSimpleName();


// 长按菜单中“复制”选项的id
private final int CONTEXT_MENU_ID_COPY = Menu.FIRST;

// 消息输入框
private EditText txtMsg;

/** 发送图片按钮 */
private Button btnSendImage;
/** 发送语音按钮 */
private Button btnSendVoice;
/** 发送文本按钮 */
private Button btnSend;
/** 点击弹出更多聊天功能按钮 */
private Button btnOpenPlusFunctions;

/**
 * Shows the friend's nickname, which initToFriend sets. Tapping it starts the same friend-info
 * query as the live-status view and the see-more button.
 */
private TextView viewNickName;
/**
 * Shows online or offline text, with a matching icon that refreshLiveStatusUI draws on its left
 * side.
 */
private TextView viewLiveStatus;

/** 返回到好友视图按钮 */
private Button btnBackToFriends;

/** 查看好友详细信息按钮 */
private Button btnSeeMore;

/**
 * Message list backed by the inner ChattingListAdapter. Its touch listener hides the keyboard and
 * the more panel.
 */
private ListView listView;
/** 本ListView数据绑定adapter */
private ChattingListAdapter listAdapter;

// 长按菜单的弹出位置
private Point floatMenuShowPoint = new Point();

/**
 * System power service, fetched in initViews only so the wake lock can be created from it.
 */
private PowerManager powerManager = null;
/**
 * Full wake lock held only while the screen is in the foreground: onResume acquires it and onPause
 * releases it, so each acquire is balanced by one release. It is created in initViews, so that
 * hook has to run before the first onResume.
 */
private PowerManager.WakeLock wakeLock = null;

/** 底部新消息气泡形式提示UI实现类实例 */
private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

/** 弹出图片/拍照窗口实例 */
private SendImageWrapper menuWindowForSendPic = null;

/** 发送语音对话框（首次使用时创建） */
private SendVoiceDialog sendVoiceDialog = null;
// 实时语音聊天（界面中的语音通话面板）
private RealTimeVoiceWrapper realTimeVoiceWrapper = null;

/**
 * Root layout passed to SendImageWrapper as the anchor for its picture-choice window.
 */
private LinearLayout layoutChattingRoot = null;

/**
 * 聊天对象的uid.
 */
private String friendUIDForInit = null;

/** true表示本界面刚被创建完时，对方是有语音聊天呼叫过来的，否则没有。本标识位在初始化赋值后永远不变哦 */
private boolean startupRealTimeVoiceBeCallingForInit = false;
/** 本界面刚被创建完时，对方语音聊天呼叫过来的时间。本标识位在初始化赋值后永远不变哦 */
private long startupRealTimeVoiceBeCallingTimeForInit = 0L;

/** 本地记录的好友聊天内容（列表能自动刷新的关键配置如下）
 * 1）类型配置成：ArrayListObservable，
 * 2）并为其绑定一个观察者：chattingDatasObserver
 * 这样这里数据一旦发生变化，绑定的观察者就会收到更新并可以去自动刷新listView啦  */
private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
/** 为 {@link ChatActivity#chattingDatas}绑定一把观察者 */
private Observer chattingDatasObserver = null;

/**
 * Supplies the local and friend avatar bitmaps that the adapter draws. onDestroy releases those
 * bitmaps.
 */
private AvatarGetWrapper avatarGetWrapper = null;

/**
 * 好友在线状态实时变化的观察者.
 * <p>
 * 主要用来修改相应好友的uid所标识的好友的在线状态变化.
 */
private Observer friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();

/**
 * Bottom container into which MoreUIWrapper places its panel of extra chat functions.
 */
private FrameLayout layoutbottomContent = null;

/** 更多的UI界面 */
private MoreUIWrapper moreUIWrapper = null;
/**
 * 文件上传状态变化观察者（主要用于图片/语音/小视频等文件正在上传、上传成功、上传失败的变化）.
 */
private Observer fileStatusChangedObserver = createFileStatusChangedObserver();

/**
 * 内部的ListView数据适配器ChattingListAdapter.
 * 它使用本Activity中的好友聊天记录数据集chattingDatas作为数据来源.
 */
private class ChattingListAdapter extends ChatListAdapter
{
/**
 * Binds the adapter to this activity's list view and friend uid. The trailing true is passed to
 * ChatListAdapter unchanged.
 */
public ChattingListAdapter(Activity context, ListView listView, String friendUID)
{
       super(context, listView, friendUID, true);
}

@Override
protected ArrayListObservable<ChatMsgEntity> getChattingDatas()
{
       // Returns the enclosing activity's field on every call, so whichever list initToFriend
       // later assigns to chattingDatas is the one the adapter reads.
       return chattingDatas;
}

@Override
protected Bitmap getLocalAvatarBitmap()
{
       // Delegates to avatarGetWrapper, which initViews creates right after this adapter is built.
       return avatarGetWrapper.getLocalAvatarBitmap();
}

@Override
protected Bitmap getFriendAvatarBitmap()
{
       return avatarGetWrapper.getFriendAvatarBitmap();
}

/**
 * ChatListAdapter calls this with a content type code. Only 4 and 6 are handled, and any other
 * code sends nothing. Both branches address the uid taken from the intent, and for voice the
 * imageFileName parameter carries the voice file's name.
 */
@Override
protected void sendImageOrVoiceMessageAsyncImpl(int dataContentType, String imageFileName,
               String localFilePath)
{
       // 4：图片消息
       if(dataContentType == 4)
       {
               MessageHelper.sendImageMessageAsync((Activity)this.context, friendUIDForInit
                               , imageFileName, localFilePath, null);
       }
       // 6：语音消息
       else if(dataContentType == 6)
       {
               MessageHelper.sendVoiceMessageAsync((Activity)this.context, friendUIDForInit
                               , imageFileName, localFilePath, null);
       }
}

/**
 * Invoked when the list has scrolled to its bottom. The newest rows are then on screen, so the
 * unread count goes back to zero. The null check covers calls made before initListViewAndAdapter
 * has built the balloon.
 */
@Override
protected void onScrollToBottom()
{
       if(unreadMessageBallonWrapper != null)
               unreadMessageBallonWrapper.resetUnreadCount();
}

/**
 * Hands a failed message to ReSendHelper, using the friendUID field inherited from the base
 * adapter.
 */
@Override
protected void reSendImpl(ChatMsgEntity p)
{
       ReSendHelper.reSend((Activity)context, p, friendUID);
}

}

/**
 * Only defers to the base class; all setup is done in the overridden hooks further down.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
super.onCreate(savedInstanceState);
}

@Override
protected void onResume()
{
// Each registration below replaces whatever observer another screen set earlier, and onPause
// clears each of them to null.
super.onResume();

// 告诉底层，本界面处于前台（正在与之聊天的朋友id）
MainApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(this.friendUIDForInit);
// 设置好友在线状态变化监听器
RosterElementEntity.setLiveStatusChangeObs(friendsLiveStatusChangeObs);
// 设置文件上传状态变化监听器
MainApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

// 界面处于前台时禁止进入休眠
wakeLock.acquire();

// 清除属于本聊天的未读消息提醒数
MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetChatMessageFlagNum(friendUIDForInit);
// 设置实时语音聊天请求监听器；由语音来电打开本界面时即显示来电
MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestObserver(
               new ObserverProvider.RealTimeVoiceChatRequestObserver(this, realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr(), realTimeVoiceWrapper));
// The incoming-call flag from the intent is used once. It is cleared before dispatch so that a
// later resume of the same screen does not show the call again.
if (startupRealTimeVoiceBeCallingForInit)
{
       startupRealTimeVoiceBeCallingForInit = false;
       // Passes the friend uid as the update argument to the voice-call observer registered just
       // above. That setter must therefore run first, or the getter would return a different
       // observer.
       MainApplication.getInstance(this).getIMClientManager().getTransDataListener().getRealTimeVoiceChatRequestObserver().update(null, friendUIDForInit);
}

// 自动刷新当前好友的在线状态
refreshLiveStatusUIAuto();


}

/**
 * Reverses onResume's registrations so events for this friend stop reaching a screen that is no
 * longer in front.
 */
@Override
protected void onPause()
{
super.onPause();

// 告诉底层，本界面已不在前台
MainApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(null);
// 重置好友在线状态变化监听器
RosterElementEntity.setLiveStatusChangeObs(null);
// 重置视频聊天请求监听器
MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setViodeoChatRequestObserver(null);
// 重置实时语音聊天请求监听器
MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setRealTimeVoiceChatRequestObserver(null);
// 重置文件上传状态变化监听器
MainApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);

// 界面已经不处于前台，可以进入休眠了
wakeLock.release();

// The voice dialog exists only after the voice button has been used once, hence the null check. It
// is hidden rather than dismissed so it can be shown again after a resume.
if (sendVoiceDialog != null)
       sendVoiceDialog.hide();
}

/**
 * Releases the avatars, the voice dialog and the adapter's resources, then detaches this screen's
 * observer from the shared message list, and only then calls the base class.
 */
@Override
protected void onDestroy()
{
// 释放好友头像bitmap对象
avatarGetWrapper.releaseAvatarBitmap();

if(sendVoiceDialog != null)
       sendVoiceDialog.dismiss();

if (listAdapter != null)
{
       // The adapter's own teardown hook, called only if initViews got far enough to create it.
       listAdapter.forParentDestraoy();
}

// 去除本观察者关联的被观察者
deInitToFriend(this.friendUIDForInit);

super.onDestroy();
}

@Override
protected void initDataFromIntent()
{
// The parsed list has a fixed order: friend uid, incoming-call flag, call time. The casts rely on
// exactly that order and those boxed types, and a null flag or time would throw when unboxed into
// the primitive fields.
ArrayList l = IntentFactory.parseChatIntent(this.getIntent());
this.friendUIDForInit = (String)l.get(0);
this.startupRealTimeVoiceBeCallingForInit = (Boolean)l.get(1);
this.startupRealTimeVoiceBeCallingTimeForInit = (Long)l.get(2);
}

@Override
protected void initViews()
{
// The layout must be set before any findViewById below, or every lookup would return null.
setContentView(R.layout.chatting_list_view);
this.txtMsg = (EditText) this.findViewById(R.id.chatting_list_view_msgEdit);

this.btnSendImage = (Button) this.findViewById(R.id.chatting_list_view_sendImgBtn);
this.btnSendVoice = (Button) this.findViewById(R.id.chatting_list_view_voiceRecordBtn);
// onResume dereferences this wrapper when it registers the voice-call observer, so it has to exist
// before the first resume.
this.realTimeVoiceWrapper = new RealTimeVoiceWrapper(this);
this.btnSend = (Button) this.findViewById(R.id.chatting_list_view_sendBtn);
this.btnOpenPlusFunctions = (Button)this.findViewById(R.id.chatting_list_view_plusBtn);

this.viewNickName = (TextView)this.findViewById(R.id.chatting_list_view_nickNameView);
this.viewLiveStatus = (TextView)this.findViewById(R.id.chatting_list_view_liveStatusView);

this.btnBackToFriends = (Button)this.findViewById(R.id.chatting_list_view_backToFriendsBtn);

this.btnSeeMore = (Button)this.findViewById(R.id.chatting_list_view_seeMoreBtn);

this.layoutChattingRoot = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);

this.layoutbottomContent = (FrameLayout)this.findViewById(R.id.chatting_list_view_bottomContentFL);

this.listView = (ListView)this.findViewById(R.id.chatting_list_view_listView);
// 初始化ListView及其adapter
initListViewAndAdapter();

// 自动下载在线头像并显示出来
avatarGetWrapper = new AvatarGetWrapper(this, this.friendUIDForInit);
// Avatars are loaded right after the wrapper is built, so the adapter has bitmaps to draw once
// rows appear.
avatarGetWrapper.refreshAvatar(true);

// 与本聊天朋友相关内容初始化（内含聊天相关数据初始化哦）
initToFriend();

// 发送图片功能
this.menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, this.friendUIDForInit, "0");

// Only the wake lock is derived from this service.
powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK , "Rainbowchat:My Lock");

// The more panel is built after menuWindowForSendPic because its photo actions call that wrapper.
initChatFunctionsUI();

// 设置数据加载模式（针对DataLoadableActivity）
setLoadDataOnCreate(false);
}

@Override
protected void initListeners()
{
// One listener is shared by the nickname, the live-status text and the see-more button. It queries
// the friend's profile by uid, passing false and null through as they are.
View.OnClickListener onClickForSeeMoreInfo = new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               // 直接用uid查询好友信息
               new QueryFriendInfo(ChatActivity.this)
                               .execute(false, null, friendUIDForInit);
       }
};

// 点击在线标识查看
this.viewLiveStatus.setOnClickListener(onClickForSeeMoreInfo);
// 点击nickName查看
this.viewNickName.setOnClickListener(onClickForSeeMoreInfo);
// 点击查看更多按钮查看
this.btnSeeMore.setOnClickListener(onClickForSeeMoreInfo);
// 点击文本发送按钮
this.btnSend.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               doSendTextMessage();
       }
});
// 点击“返回”按钮
this.btnBackToFriends.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View view)
       {
               finish();
       }
});
// 发送图片按钮被点击
this.btnSendImage.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               // Scrolls to the newest message before the picture-choice window opens over the
               // list.
               listAdapter.showLastItem();

               menuWindowForSendPic.showChoice();
       }
});

// 发送语音按钮被点击
this.btnSendVoice.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               // 申请/检测录音权限
               PermissionManager.requestPermission_RECORD_AUDIO(ChatActivity.this, new Observer() {
                       // Runs from PermissionManager's callback once record-audio permission is
                       // available. The dialog is created on first use and reused afterwards.
                       @Override
                       public void update(Observable o, Object arg) {
                               listAdapter.showLastItem();

                               if(sendVoiceDialog == null)
                                       sendVoiceDialog = new SendVoiceDialog(ChatActivity.this, friendUIDForInit, "0");
                               sendVoiceDialog.show();
                       }
               }, null);
       }
});

// 更多功能按钮及输入框等的事件处理
initChatFunctionsLisnter();

this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
{
       @Override
       public boolean onItemLongClick(AdapterView<?> parent, View view,
                       int position, long id)
       {
               // Out-of-range positions are skipped. The handler still returns true, so the long
               // press counts as handled either way.
               if(listAdapter.checkIndexValid(position))
               {
                       final ChatMsgEntity entity = (ChatMsgEntity) listAdapter.getListData().get(position);
                       if(entity != null)
                       {
                               // Only text types get a copy item. For any other type this list
                               // stays empty and the menu is shown with no entries.
                               List<MenuItem> menuItemList = new ArrayList<MenuItem>();
                               // 消息类型0和2为文本消息，可复制
                               if(entity.getMsgType() == 2
                                               || entity.getMsgType() == 0)
                                       menuItemList.add(new MenuItem().setItem("复制内容")
                                                       .setItemActionId((int)CONTEXT_MENU_ID_COPY));

                               FloatMenu floatMenu = new FloatMenu(ChatActivity.this);
                               floatMenu.items(menuItemList);
                               floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener()
                               {
                                       @Override
                                       public void onClick(View view, int position)
                                       {
                                               // The click position indexes menuItemList, so it
                                               // maps straight back to the item added above.
                                               MenuItem item = menuItemList.get(position);
                                               if(item != null)
                                               {
                                                       if (item.getItemActionId() == CONTEXT_MENU_ID_COPY)
                                                       {
                                                               // Copies the text of the entity captured when the
                                                               // long press began, not of the row under the finger
                                                               // now.
                                                               ToolKits.copyTextToClipborad(ChatActivity.this, entity.getText());
                                                               WidgetUtils.showToast(ChatActivity.this, "复制成功", WidgetUtils.ToastType.OK);
                                                       }
                                               }
                                       }
                               });
                               // Opens at the raw screen coordinates that dispatchTouchEvent
                               // recorded on the last ACTION_DOWN, which is where this long press
                               // started.
                               floatMenu.show(floatMenuShowPoint);
                       }
               }

               return true;
       }
});
}

private void initListViewAndAdapter()
{
// An existing list is kept. Otherwise an empty one is made so the adapter has a source before
// initToFriend runs.
if(this.chattingDatas == null)
       this.chattingDatas = new ArrayListObservable<ChatMsgEntity>();

// The balloon is tied to a button in the layout. Tapping it jumps to the newest message, and
// onScrollToBottom zeroes its count.
this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this,
               R.id.chatting_list_view_unreadBallonBtn)
{
       @Override
       protected void fireOnClickBallon()
       {
               if(listAdapter != null)
                       listAdapter.showLastItem();
       }
};

this.listAdapter = new ChattingListAdapter(this, this.listView, this.friendUIDForInit);
// From here on, notifyDataSetChanged on listAdapter redraws this list view.
this.listView.setAdapter(this.listAdapter);
}

private void initChatFunctionsUI()
{
// Each handled action calls hide() afterwards, so the panel closes once an action is picked.
moreUIWrapper = new MoreUIWrapper(this, layoutbottomContent)
{
   @Override
   protected void fireChatFunctionsAction(int actionType)
   {
           switch (actionType)
           {
                   // 从相册选择图片
                   case MoreUIWrapper.MORE_ACTION_ID_IMAGE:
                           // The picture result returns through onActivityResult under one of
                           // SendImageWrapper's request codes and is handed back to this wrapper.
                           menuWindowForSendPic.doChoosePhoto();
                           hide();
                           break;
                   // 拍照
                   case MoreUIWrapper.MORE_ACTION_ID_PHOTO:
                           menuWindowForSendPic.doTakePhoto();
                           hide();
                           break;
                   // 实时语音聊天
                   case MoreUIWrapper.MORE_ACTION_ID_REALTIME_VOICE_CHAT:
                           // The chat starts only from the permission callback. hide() runs right
                           // away, whether or not that callback has fired yet.
                           PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(ChatActivity.this, new Observer() {
                                   @Override
                                   public void update(Observable o, Object arg) {
                                           // In its current form this only looks up the friend
                                           // record; no call is started.
                                           doRealtimeVoiceChat();
                                   }
                           }, null);
                           hide();
                           break;
                   // 实时视频聊天
                   case MoreUIWrapper.MORE_ACTION_ID_REALTIME_VIDEO_CHAT:
                           PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(ChatActivity.this, new Observer() {
                                   @Override
                                   public void update(Observable o, Object arg) {
                                           doRealtimeVideoChat();
                                   }
                           }, null);
                           hide();
                           break;
                   case MoreUIWrapper.MORE_ACTION_ID_GIFT:

                           hide();
                           break;
                   // 发送文件
                   case MoreUIWrapper.MORE_ACTION_ID_FILE:
                           // The chosen file comes back in onActivityResult under
                           // CHOOSE_FILE_RESULT_FROM_ACTIVITY.
                           SendFileHelper.openFileChooser(ChatActivity.this);

                           hide();
                           break;
                   // 录制短视频
                   case MoreUIWrapper.MORE_ACTION_ID_SHORTVIDEO:
                           PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(ChatActivity.this, new Observer() {
                                   @Override
                                   public void update(Observable o, Object arg) {
                                           // The recorder activity returns path, duration and
                                           // reachedMaxRecordTime extras, which onActivityResult
                                           // reads.
                                           Intent it = IntentFactory.createShortVideoRecordActivityIntent(ChatActivity.this);
                                           // The request code must match the short-video branch in
                                           // onActivityResult.
                                           ChatActivity.this.startActivityForResult(it, SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY);
                                   }
                           }, null);
                           hide();
                           break;

                   // Unknown action ids do nothing and leave the panel as it is.
                   default:
                           break;
           }
   }
};
}

private void initChatFunctionsLisnter()
{
this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               // 隐藏输入法后再切换"更多"功能面板
               ToolKits.hideInputMethod(ChatActivity.this, ChatActivity.this.txtMsg);
               // Toggling happens after the keyboard is hidden, so the panel is not shown
               // underneath an open soft keyboard.
               moreUIWrapper.auto();

               // 自动滚动至底部，优化用户体验
               listAdapter.showLastItem();
       }
});

// A tap on the input box closes the more panel so the keyboard and the panel do not both take the
// bottom area.
this.txtMsg.setOnClickListener(new View.OnClickListener()
{
       @Override
       public void onClick(View v)
       {
               // 自动滚动至底部，优化用户体验
               listAdapter.showLastItem();

               // 隐藏"更多"功能UI面板
               moreUIWrapper.hide();
       }
});

this.txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener()
{
       @Override
       public void onFocusChange(View v, boolean hasFocus)
       {
               // Only gaining focus matters. Losing focus leaves the panel alone.
               if (hasFocus)
               {
                       // 隐藏"更多"功能UI面板（因为输入法唤起时你有可能已经打开了）
                       moreUIWrapper.hide();
               }
       }
});

// All three callbacks run the same check. It reads txtMsg itself rather than the callback
// arguments, so the result is the same whichever one fires.
this.txtMsg.addTextChangedListener(new TextWatcher()
{
       @Override
       public void onTextChanged(CharSequence s, int start, int before, int count)
       {
               // 自动切换发送和“更多”按钮
               autoSwitchSendAndPlusBtn();
       }

       @Override
       public void beforeTextChanged(CharSequence s, int start, int before, int count)
       {
               // 自动切换发送和“更多”按钮
               autoSwitchSendAndPlusBtn();
       }

       @Override
       public void afterTextChanged(Editable s)
       {
               // 自动切换发送和“更多”按钮
               autoSwitchSendAndPlusBtn();
       }

       // Keeps exactly one of the two buttons visible. For example, typing "h" makes the length 1,
       // so Send is shown and the plus button is removed; clearing back to "" reverses that.
       private void autoSwitchSendAndPlusBtn()
       {
               String content = txtMsg.getText().toString();
               if(content != null && content.length() > 0)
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

// Any down, up or move on the list hides the keyboard and the more panel. Returning false lets the
// list still scroll and pass clicks to its items.
this.listView.setOnTouchListener(new View.OnTouchListener()
{
       @Override
       public boolean onTouch(View v, MotionEvent event)
       {
               switch (event.getAction())
               {
                       case MotionEvent.ACTION_DOWN:
                       case MotionEvent.ACTION_UP:
                       case MotionEvent.ACTION_MOVE: // 滚动
                               // 隐藏输入法
                               ToolKits.hideInputMethod(ChatActivity.this, ChatActivity.this.txtMsg);
                               // 隐藏"更多"功能面板
                               moreUIWrapper.hide();
                               break;

                       default:
                               break;
               }

               return false;
       }
});
}

/** 创建"好友在线状态实时变化"观察者实例. */
private Observer createFriendsLiveStatusChangeObs()
{
// Both callbacks fire for every friend's status change, but only events whose uid equals
// friendUIDForInit update the header; the rest are just logged. The uid is compared when the
// callback runs, so building this at field initialization, before the intent is read, is fine.
return new ObserverProvider.FriendLiveStatusChangeObs()
{
       @Override
       protected void fireOnline(String userUid, String nickNmae)
       {
               if(userUid != null && userUid.equals(friendUIDForInit))
                       ChatActivity.this.refreshLiveStatusUI(true);

               Log.i(TAG, MessageFormat.format(ChatActivity.this.$$(R.string.chat_friend_on_line), userUid));

       }

       @Override
       protected void fireOffline(String userUid, String nickName)
       {
               if(userUid != null && userUid.equals(friendUIDForInit))
                       ChatActivity.this.refreshLiveStatusUI(false);

               Log.d(TAG, MessageFormat.format(ChatActivity.this.$$(R.string.chat_friend_off_line), userUid));
       }
};
}

/** 创建"文件上传状态变化"观察者实例. */
private Observer createFileStatusChangedObserver()
{
// Any upload status change for any file redraws the whole list. The observable and data arguments
// are not inspected.
return new Observer()
{
       @Override
       public void update(Observable observable, Object data)
       {
               // just for refreshing UI
               listAdapter.notifyDataSetChanged();
       }
};
}

/**
 * Fetches the friend's roster record and discards the result.
 */
private void doRealtimeVoiceChat()
{
// 目前仅查询好友信息
MainApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);
}

private void doRealtimeVideoChat()
{
// TODO 待实现
}

// 点击发送按钮
private void doSendTextMessage()
{
// The input box is cleared only when the send helper invokes this callback, so the typed text
// stays if the callback never runs.
this.sendPlainTextMessageImpl(new Observer() {
       @Override
       public void update(Observable o, Object arg) {
               // 输入框内容清空
               txtMsg.setText("");
       }
});
}

/**
 * 发送输入框中的文本消息.
 *
 * @param callback 发送完成后的回调
 */
protected void sendPlainTextMessageImpl(final Observer callback) {
// When triggered by the send button this text is never empty, because that button is visible only
// while txtMsg holds at least one character.
sendPlainTextMessageImpl(txtMsg.getText().toString(), callback);
}

/**
 * 异步发送文本消息.
 *
 * @param msg 文本类型的IM消息内容
 * @param callback 发送完成后的回调
 */
public void sendPlainTextMessageImpl(String msg, final Observer callback)
{
// Public overload so arbitrary text can be sent to the current friend, with the same asynchronous
// helper and callback.
MessageHelper.sendPlainTextMessageAsync(this, friendUIDForInit, msg, callback);
}

private void initToFriend()
{
// A null roster entry means the uid is not a friend. The dialog's only button closes the screen,
// and in that branch no message list or observer is attached.
RosterElementEntity friend = MainApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
if(friend == null)
{
       new AlertDialog.Builder(this)
                       .setTitle($$(R.string.general_prompt))
                       .setMessage(MessageFormat.format($$(R.string.chat_has_been_not_lover_hint), this.friendUIDForInit))
                       .setPositiveButton($$(R.string.general_got_it), new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                       finish();
                               }
                       })
                       .show();
}
else
{
       this.viewNickName.setText(friend.getNickname());
       this.refreshLiveStatusUI(friend.isOnline());

       // Called on every change to the shared message list. The argument is an
       // UpdateDataToObserver whose extra data is the changed message.
       this.chattingDatasObserver = new Observer() {
               @Override
               public void update(Observable o, Object arg)
               {
                       // The list is refreshed first, so any scroll below targets rows that
                       // already exist.
                       listAdapter.notifyDataSetChanged();

                       if(arg != null)
                       {

                               ArrayListObservable.UpdateDataToObserver d = (ArrayListObservable.UpdateDataToObserver)arg;
                               // 是自已主动发送的消息，此时应该自动滚动到列表底部
                               if(d.getExtraData() != null && ((ChatMsgEntity)d.getExtraData()).isOutgoing())
                               {
                                       if(listAdapter != null)
                                               listAdapter.showLastItem();
                               }
                               // 添加了消息，并且是消息接收，且ListView的滚动条并不在底部，则弹出新消息浮标提示给用户
                               else if(!listAdapter.isLastItemVisible())
                               {
                                       // Example: two incoming messages arrive while older history
                                       // is on screen. Each add raises the balloon count by 1, to
                                       // 2 in total; other update types leave the count as it is.
                                       if(d != null
                                                       && d.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add
                                                       && unreadMessageBallonWrapper != null)
                                               unreadMessageBallonWrapper.addUnreadCount(1);
                               }
                               // 列表恰好在底部时，直接滚动到最新消息
                               else
                               {
                                       // The view was already at the bottom, so it follows the new
                                       // incoming message instead of showing a balloon.
                                       if(listAdapter != null)
                                       {
                                               listAdapter.showLastItem();
                                       }
                               }
                       }
               }
       };

       // The messages provider owns this list, so messages it adds for this uid elsewhere reach
       // this screen through the observer attached next.
       this.chattingDatas = MainApplication.getInstance(this).getIMClientManager().getMessagesProvider()
                       .getMessages(ChatActivity.this, friend.getUser_uid());
       // 数据集变化时由观察者刷新UI
       this.chattingDatas.addObserver(this.chattingDatasObserver);

       // set as new data set
       this.listAdapter.setListData(this.chattingDatas.getDataList());
       // Forces a redraw with the newly bound data, since swapping the list does not notify anyone
       // by itself.
       this.listAdapter.notifyDataSetChanged();
       // Opens the conversation scrolled to the newest message.
       this.listAdapter.showLastItem();
}
}

/** 本方法用于释放掉观察者绑定的被观察者. */
private void deInitToFriend(String UID)
{
// Fetches the list again from the provider by uid, then removes only this screen's observer, so
// the shared list no longer calls into a destroyed activity. The null checks cover the case where
// initToFriend found no friend and never created the observer.
this.chattingDatas = MainApplication.getInstance(this).getIMClientManager().getMessagesProvider()
               .getMessages(ChatActivity.this, UID);
if(this.chattingDatas != null && this.chattingDatasObserver != null)
       this.chattingDatas.removeObserver(this.chattingDatasObserver);
}

private void refreshLiveStatusUIAuto()
{
// A uid missing from the roster is shown as offline.
RosterElementEntity theFriendRef = MainApplication.getInstance(this).getIMClientManager()
               .getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);
if(theFriendRef != null)
       refreshLiveStatusUI(theFriendRef.isOnline());
else
       refreshLiveStatusUI(false);
}

private void refreshLiveStatusUI(boolean onlineStatus)
{
// The text and the left icon are always set together, so they cannot disagree.
if(onlineStatus)
{
       this.viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
       com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_online_ico2, this.viewLiveStatus);
}
else
{
       this.viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
       com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_offline_ico2, this.viewLiveStatus);
}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
// The base class handles the result first; the branches below then dispatch on the request code.
super.onActivityResult(requestCode, resultCode, data);

// 处理聊天时选择相册图片、拍照等请求回调
if(requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO
       || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO)
{
       // Both photo request codes belong to SendImageWrapper, which finishes the pick or capture
       // and sends the image.
       this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
}

// 选择好文件后的处理回调
else if(requestCode == SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY)
{
       if(data != null)
       {
               // 选中的文件路径
               List<String> paths = data.getStringArrayListExtra("paths");
               // Only the first path is sent. For example, a selection of two files sends just the
               // first. An empty list does nothing and logs nothing, while null data logs the
               // warning below.
               if(paths != null && paths.size() > 0)
               {
                       Log.i(TAG, "【文件选择】选中了发送的文件" + paths.get(0));

                       SendFileProcessor pp = new SendFileProcessor(this
                                       , "0", this.friendUIDForInit, paths.get(0));
                       // SendFileProcessor handles the upload for the chosen file, and upload
                       // status changes reach fileStatusChangedObserver.
                       pp.doSend();
               }
       }
       else
               Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
}
// 短视频录制完成后的回调处理
else if (requestCode == SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY)
{
       if(data != null)
       {
               String path = data.getStringExtra("path");
               // If an extra is missing, the duration falls back to 0 and the max-time flag to
               // false.
               long dulation = data.getLongExtra("duration", 0);
               boolean flagReachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);

               Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + dulation + "ms)，存放路径为：" + path);

               SendShortVideoProcessor pp = new SendShortVideoProcessor(this
                               , "0", this.friendUIDForInit, path, dulation
                               , flagReachedMaxRecordTime);
               // Sends the recorded clip with its duration and whether recording stopped at the
               // time limit.
               pp.doSend();
       }
       else
               Log.w(TAG, "无效的回调数据，发送短视频没有继续！");

}
}

/**
 * Stores the raw screen coordinates on every ACTION_DOWN before dispatching the event. By the time
 * a long press fires, floatMenuShowPoint holds where that press began. An exception thrown while
 * dispatching is logged and the event is reported as not handled.
 */
@Override
public boolean dispatchTouchEvent(MotionEvent event)
{
// 记录按下的位置，用作长按菜单的弹出位置
if(event.getAction() == MotionEvent.ACTION_DOWN)
{
       floatMenuShowPoint.x = (int) event.getRawX();
       floatMenuShowPoint.y = (int) event.getRawY();
}
try
{
           return super.dispatchTouchEvent(event);
       }
catch(Exception e)
{
           Log.w(TAG, e);
       }

       return false;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
// Returning false means this activity shows no options menu.
return false;
}

/**
 * initViews turns off loading on create, so this screen does not depend on these hooks: queryData
 * returns null and refreshToView does nothing.
 */
@Override
protected DataFromServer queryData(String... object)
{
return null;
}

@Override
protected void refreshToView(Object retValue) {
}


}
