/*
 * Binds one conversation's messages to a ListView, choosing each row's layout by message type and
 * filling it through ChatDataHelper. Subclasses supply the observable message list, the avatars,
 * and the send and resend actions. getView recycles rows through a ViewHolder whose click
 * listeners are created once and re-pointed at the current position on every bind. Per-row state
 * lives in the message entities (send status, secondary upload status, download status), and
 * binding a pending image or voice row starts its upload, whose completion observer calls the
 * subclass's send method. One shared voice player and one "current" entity drive the voice
 * animation, and a scroll listener tracks whether the last row is visible so that auto-scrolling
 * happens only when the user is already at the bottom.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.VoicePlayerEx;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.UserActivity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryFriendInfo;
import com.eva.android.ArrayListObservable;
import com.eva.android.HttpFileDownloadHelper;
import com.eva.android.IntentFactory;
import com.eva.android.VoicePlayer;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses must implement getChattingDatas, sendImageOrVoiceMessageAsyncImpl and reSendImpl. The
 * owner calls forParentDestraoy on teardown to release the voice player.
 */
public abstract class ChatListAdapter extends AListAdapter2<ChatMsgEntity>
{
	private final static String TAG = ChatListAdapter.class.getSimpleName();

	/**
	 * The list this adapter serves. It may be null: then no scroll listener is installed,
	 * lastItemVisible stays true, and showLastItem cannot be used.
	 */
	protected ListView theListViewBtContact = null;

	/**
	 * Friend uid queried when the user taps the head icon of an incoming message that has no BBS
	 * uid. If it is null, that tap does nothing.
	 */
	protected String friendUID = null;
    //与好友的消息图片异步加载器(getSendPicSavedDirHasSlash即是
    //图片加载后的缓存位置，实际上也就是本地磁盘缓存)
    protected AsyncBitmapLoader asyncLoader = null;

    /**
     * Loader for short-video preview images, caching under the received short-video directory.
     * getView picks it for types 15 and 16, and asyncLoader for every other type.
     */
    protected AsyncBitmapLoader asyncLoaderForShortVideo = null;
	
    /**
     * True while the list's last row is on screen. It is updated on every scroll callback and read
     * by selectionLastLine to decide whether to auto-scroll.
     */
    private boolean lastItemVisible = true;
    
    private VoicePlayerImpl voicePlayerWrapper = null;
  	/**
  	 * The one entity whose voice is playing, or null. It is compared by identity, so at most one
  	 * row shows the playing animation, and an equal but separate entity object would not match.
  	 */
  	private ChatMsgEntity _currentVoicePlayingCME = null;

	/**
	 * Passed to each ContentOnClickListener and on to the image and voice download URL helpers.
	 */
	private boolean needDump = true;
    
	public ChatListAdapter(Activity context, ListView theListViewBtContact
			, String friendUID, boolean needDump)
	{
		// getView inflates the per-type layouts itself through ChatDataHelper rather than from
		// this argument.
		super(context, -1);
		this.theListViewBtContact = theListViewBtContact;
		this.friendUID = friendUID;
		this.needDump = needDump;
		// 初始化个异步图片加载器（设置了本地磁盘缓存位置）
		asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
		asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());
		voicePlayerWrapper = new VoicePlayerImpl();
		
		if(this.theListViewBtContact != null)
		{
			this.theListViewBtContact.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					// The last row is visible exactly when the first visible index plus the
					// visible count reaches the total. For example, rows 10 to 14 visible out of
					// 15 gives 10 + 5 == 15. An empty list (0 + 0 == 0) also counts as being at
					// the bottom. onScrollToBottom fires on every such callback, not once, so
					// overrides must tolerate repeats.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount)
						{
							setLastItemVisible(true);
							onScrollToBottom();
						}
					else
						setLastItemVisible(false);
						
				}
			});
		}
	}

	/**
	 * Reflects the most recent scroll callback; before any scrolling it is true.
	 */
	public boolean isLastItemVisible()
	{
		return lastItemVisible;
	}
	private void setLastItemVisible(boolean lastItemVisible)
	{
		this.lastItemVisible = lastItemVisible;
	}

	@Override
	public int getViewTypeCount()
	{
		// Android requires getItemViewType to return a value from 0 to count minus 1. Because
		// getItemViewType returns the raw message type, every message type in use must lie between
		// 0 and 16, or row recycling breaks.
		return 17;
	}

	@Override
	public int getItemViewType(int position)
	{
		// The message type doubles as the view type, so a recycled convertView always comes from a
		// row of the same type, and its holder has the fields that type's layout provides.
		ChatMsgEntity coo = getChattingDatas().get(position);
		return coo.getMsgType();
	}

	@Override
	protected ArrayList<ChatMsgEntity> createListData()
	{
		// Rows are read through getChattingDatas in getView and getItemViewType, so that
		// observable is the source the adapter indexes by position.
		return getChattingDatas().getDataList();
	}
	
	protected abstract ArrayListObservable<ChatMsgEntity> getChattingDatas();

	/**
	 * @param position 
	 *            在显示第position项时候，此时会调用getView方法，并且把这个Position传递过来了，
	 *            因此，只需要得到position就可以得到相应项中的数据。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ChatMsgEntity entity = getChattingDatas().get(position);
		final int type = entity.getMsgType();
		ChatDataHelper.ViewHolder holder = null;
		if (convertView == null)
		{
			// The layout is chosen from the type. A type with no layout yields null, and getView
			// then returns null for that row.
			convertView = ChatDataHelper.inflateChattingListItemView(layoutInflater, type);
			if (convertView == null)
				return null;

			// 14：系统消息
			if (type == 14)
			{
				// System rows get only the time and content views and no listeners, so the bind
				// step below must touch only these two fields for type 14.
				holder = new ChatDataHelper.ViewHolder();
				holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
			}
			else
			{
				holder = new ChatDataHelper.ViewHolder();
                
				holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				holder.tvContentMainLayout = (ViewGroup)convertView.findViewById(R.id.tv_chatcontent_main_layout);
				holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
				holder.tvChatSendFaild = (ImageView) convertView.findViewById(R.id.tv_chat_send_faild);
				holder.isComMsg = type;
				holder.tvUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tvSendstatusSencondaryLayout = convertView.findViewById(R.id.tv_sendstatus_sencondary_ll);
				holder.tvSendstatusSencondaryHintView = (TextView) convertView.findViewById(R.id.tv_sendstatus_sencondary_viewHint);

				holder.tvContent_playStatus = (ImageView) convertView.findViewById(R.id.tv_chatcontent_playStatus_for_voice);

				holder.tvGiftRotateEfectView = (ImageView)convertView.findViewById(R.id.tv_chatcontent_gift_rotate_efectView);
				holder.tvDialogueForGiftView = (TextView) convertView.findViewById(R.id.tv_chatcontent_dialogue_4getgift);
				holder.tvPriceForSendView = (TextView) convertView.findViewById(R.id.tv_chatcontent_price_4sendgift);
				holder.tv_chatcontent_fileicon_forFile = (ImageView) convertView.findViewById(R.id.tv_chatcontent_fileicon_forFile);
				holder.tv_chatcontent_filesize_forFile = (TextView) convertView.findViewById(R.id.tv_chatcontent_filesize_forFile);
				//上传、下载进度条
				holder.tvProgressBar = (ProgressBar) convertView.findViewById(R.id.tv_chatcontent_Progress);
				holder.tv_chatcontent_previewimg_forShorVideo = (ImageView)convertView.findViewById(R.id.tv_chatcontent_previewimg_forShortVideo);
				
				// Listeners are created once per row view and kept in the holder; each bind only
				// updates their position. This avoids allocating listeners while scrolling, but
				// the position must be refreshed on every bind or taps would act on an older
				// message.
				ContentOnClickListener contentOnClickListener = new ContentOnClickListener(this.needDump);
				holder.tvContentMainLayout.setOnClickListener(contentOnClickListener);
				holder.contentOnClickListener = contentOnClickListener;
				
				HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
				holder.tvUserHead.setOnClickListener(headIconOnClickListener);
				holder.headIconOnClickListener = headIconOnClickListener;
				
				// Not every layout has the send-failed icon, so both its listener here and its
				// setPosition below are guarded against null.
				if(holder.tvChatSendFaild != null)
				{
					SendFailedImageOnClickListener sendFailedImageOnClickListener = new SendFailedImageOnClickListener();
					holder.tvChatSendFaild.setOnClickListener(sendFailedImageOnClickListener);
					holder.sendFialedOnClickListener = sendFailedImageOnClickListener;
				}
			}
			// Storing the holder as the tag lets later binds of this recycled view skip the
			// findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ChatDataHelper.ViewHolder) convertView.getTag();
		}


		// 展示内容的view，都安排ContentOnClickListener(因为这样方便在用户单击每项消息时，获得其点击数据)
		if (type == 14)
		{
			holder.tvSendTime.setText(entity.getDateHuman());
			((TextView) holder.tvContent).setText(entity.getText());
		}
		else
		{
			// 把item【此项】在ListView中的id值反映射到对应的view中（
			//			重要！！让此View知道自已当前在ListView中对应的数组下标是什么）
			((ContentOnClickListener)holder.contentOnClickListener).setPosition(position);
			((HeadIconOnClickListener)holder.headIconOnClickListener).setPosition(position);
			if(holder.tvChatSendFaild != null)
				((SendFailedImageOnClickListener)holder.sendFialedOnClickListener).setPosition(position);

			holder.tvSendTime.setText(entity.getDateHuman());
			
			//根据此item消息的发送状态，将相应的控件显示或隐藏
			setupSendStatusForGetView(entity, holder.tvChatSendFaild);
			
			//根据此item消息的语音播放状态，将相应的控件显示或隐藏
			setupPlayStatusForVoiceView(entity, holder.tvContent_playStatus);
			
			//根据语音消息的下载状态，将相应的进度条显示或隐藏
			setupDownloadStatusForVoiceView(entity, holder.tvProgressBar);
			
			// Types 15 and 16 load previews through the short-video cache loader; all other types
			// use the sent-picture loader.
			boolean isShortVidioType = (entity.getMsgType() == 16
					|| entity.getMsgType() == 15);
			//最后，根据消息具体类型及获得相应的消息内容并展示（无论“发出”还是“来自”消息，都在此完成）
			ChatDataHelper.setChatMessageItemContentValue(
					context, 
					this
					, holder
					, entity.getText()
					, entity.getMsgType()
					, isShortVidioType ? this.asyncLoaderForShortVideo : this.asyncLoader);
			
			//特殊处理：由于发送图片、语音的方式与发送文字消息的方式不一样，因此，需要显示二级状态，用于提示用户此
			//时正在经网络上传文件。
			if(entity.getMsgType() == 4 
					|| entity.getMsgType() == 6)
			{
				// For types 4 and 6 the secondary upload state is shown here, and while still
				// pending the upload is started from this bind. The observer turns upload success
				// into a call to sendImageOrVoiceMessageAsyncImpl with the same type.
				processImageOrVoiceMessageOfSentForGetView(
						context, 
						entity, 
						holder.tvSendstatusSencondaryLayout,  
						holder.tvSendstatusSencondaryHintView, 
						createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType())
						, entity.getMsgType());
			}
			//特殊处理：同图片发送
			if(entity.getMsgType() == 12)
			{
				processBigFileMessageOfSentForGetView(
						context, 
						entity
						, holder);
			}
			//特殊处理：同图片发送
			if(entity.getMsgType() == 15)
			{
				processShortVideoMessageOfSentForGetView(
						context, 
						entity
						, holder);
			}
			// 给消息对象设置头像图片（因为用户的头像，在单用户聊天列表的场景中是相同的头像图片，也就没必当子item上单独去弄异步图片
			// 加载了，因为同一幅图片资源可以让item与item间重复利用起来，节省资源以提升性能）
			setupHeadIconForGetView(entity, holder.tvUserHead);
			// Only layouts that include a name view get the sender name. Its visibility is then
			// left to setupUserNickNameVisible, which hides it unless a subclass overrides it.
			if(holder.tvUserName != null)
			{
				holder.tvUserName.setText(entity.getName());
				setupUserNickNameVisible(type, holder.tvUserName);
			}
			
			if(entity.getMsgType() == 9)
			{
				// For type 9 the gift view's background is cast to AnimationDrawable and restarted
				// on each bind. That layout's background must therefore be an animation drawable,
				// or the cast throws ClassCastException.
				AnimationDrawable animDrawable = (AnimationDrawable)holder.tvGiftRotateEfectView.getBackground();
				animDrawable.start();
			}
		}

		return convertView;
	}
	
	/**
	 * 根据语音消息的播放状态，显示播放中的动画或静止的语音图标。
	 */
	protected void setupPlayStatusForVoiceView(ChatMsgEntity entity, ImageView tvContent_playStatusForVoice)
	{
		// Only types 6 and 7 have a play-status icon; rows of other types leave that view
		// untouched.
		if(entity.getMsgType() == 7
				|| entity.getMsgType() == 6)
		{
			// Playing state comes from identity with the shared current entity. Type 7 gets the _l
			// animation and type 6 the _r one, restarted on each bind.
			boolean isPlaying = this.voicePlayerWrapper.isEntityVoicePlaying(entity);
			if(isPlaying)
			{
				int resId = 0;
				if(entity.getMsgType() == 7)
					resId = R.drawable.chatting_voice_playing_anim_l;
				else if(entity.getMsgType() == 6)
					resId = R.drawable.chatting_voice_playing_anim_r;
				
				if(resId != 0)
				{
					tvContent_playStatusForVoice.setImageResource(resId);
					AnimationDrawable voiceAnimation = (AnimationDrawable)tvContent_playStatusForVoice.getDrawable(); 
					voiceAnimation.start();
				}

			}
			else
			{
				// The static icon replaces any running animation, so once the current entity is
				// cleared and the list refreshed, the row stops animating.
				int resId = 0;
				if(entity.getMsgType() == 7)
					resId = R.drawable.chatting_voice_normal_l;
				else if(entity.getMsgType() == 6)
					resId = R.drawable.chatting_voice_normal_r;
				
				tvContent_playStatusForVoice.setImageResource(resId);
			}
		}
	}
	
	/***
	 * 根据收到的语音消息的下载状态，将进度条显示或隐藏
	 * @param entity
	 * @param tvProgressBar
	 */
	protected void setupDownloadStatusForVoiceView(ChatMsgEntity entity, ProgressBar tvProgressBar)
	{
		// Only type 7 rows show download progress. Status 1 is set when a download starts and
		// shows the bar with the latest progress. Statuses 2 (set on success), 3 (set on failure)
		// and 0 hide it.
		if(entity.getMsgType() == 7)
		{
			int status = entity.getDownloadStatus().getStatus();
			switch(status)
			{
				case 0:
				case 2:
				case 3:
				{
					tvProgressBar.setVisibility(View.GONE);
					break;
				}
				case 1:
				{
					tvProgressBar.setVisibility(View.VISIBLE);
					//更新进度
					tvProgressBar.setProgress(entity.getDownloadStatus().getProgress());
					break;
				}
			}
		}
	}
	
	/**
	 * 图片或语音文件上传完成后的观察者，用于接着发送对应的消息。
	 */
	protected Observer createObserverForImageOrVoiceUploadProcessOK(final int msgType)
	{
		return new Observer(){
			@Override
			public void update(Observable o, Object arg)
			{
				// The argument must be an Object[] holding the file name first and the message
				// fingerprint second, which is the array processOk builds. The fingerprint is
				// passed on as the conversation identifier.
				Object[] apgs = (Object[])arg;
				String fileNameWithMd5 = (String)apgs[0];
				String conversitionIdentify = (String)apgs[1];
				
				sendImageOrVoiceMessageAsyncImpl(msgType, fileNameWithMd5, conversitionIdentify);
			}
		};
	}
	
	/**
	 * <b>功能描述：</b>根据消息类型为“发出”时的发送状态（已送达、发送失败、正在发送
	 * 中的哪一个），显示相应的图标提示用户。
	 * <p>
	 * 该方法在getView()方法中被调用。
	 */
	protected void setupSendStatusForGetView(ChatMsgEntity entity, ImageView tvChatSendFaild)
	{
	
		// Only outgoing messages show the status icon. Delivered hides it; failed shows the error
		// icon, whose click listener offers a resend; every other status counts as still sending
		// and shows the loading drawable.
		if(entity.isOutgoing())
		{
			switch(entity.getSendStatus())
			{
				/** 消息已送达 */
				case ChatMsgEntity.SEND_STATUS_BE_RECEIVED:
					tvChatSendFaild.setImageDrawable(null);
					tvChatSendFaild.setVisibility(ImageView.GONE);
					break;
				/** 消息没有发送成功   */
				case ChatMsgEntity.SEND_STATUS_SEND_FAILD:
					tvChatSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
					tvChatSendFaild.setVisibility(ImageView.VISIBLE);
					break;
				default:
				{
					// 设置消息发送中的loading图片
					tvChatSendFaild.setImageResource(R.drawable.common_loading_small1);
					tvChatSendFaild.setVisibility(ImageView.VISIBLE);
					break;
				}
			}
			// 启动loading动画
			if((tvChatSendFaild.getDrawable() != null)
				&& (tvChatSendFaild.getDrawable() instanceof AnimationDrawable))
			{
				AnimationDrawable animDrawable = (AnimationDrawable)tvChatSendFaild.getDrawable();
				animDrawable.start();
			}
		}
	}
	
	/**
	 * <b>功能描述：</b>给消息设置相应的头像图片（发出方消息时取自已的头像图片，否则取对方的头像图片）。
	 * <p>
	 * 因用户的头像，在单用户聊天列表的场景中是相同的头像图片，也就没必当子item上单独去弄异步图片加载了，
	 * 直接把图片资源设置到相应item中即可。
	 * <p>
	 * 该方法在getView()方法中被调用。
	 * @param tvUserHead
	 * @see #getLocalAvatarBitmap()
	 * @see #getFriendAvatarBitmap()
	 */
	protected void setupHeadIconForGetView(final ChatMsgEntity entity, ImageView tvUserHead)
	{
		// A null avatar leaves the image view unchanged, so the row keeps whatever image the
		// layout or an earlier bind set. Subclasses override the two getters to supply bitmaps.
		if(entity.isOutgoing())
		{
			// 【发出】时，取登陆用户自已的头像图片
			Bitmap icon = getLocalAvatarBitmap();
			if(icon != null)
				tvUserHead.setImageBitmap(icon);
		}
		else
		{
			Bitmap icon = getFriendAvatarBitmap();
			if(icon != null)
				tvUserHead.setImageBitmap(icon);
		}
	}
	
	
	/** 发送者昵称默认不显示（群聊界面对收到的消息显示） */
	protected void setupUserNickNameVisible(int messageType, TextView userNickNameView)
	{
		userNickNameView.setVisibility(View.GONE);
	}

	/**
	 * 获取本地用户的头像图片资源。
	 * 
	 * @return 头像图片资源（null则说明未设置此值，子类也没有复写获取头像的方法，此时请调用者自已设置好<b>ERROR</b>图片）
	 * @see #getFriendAvatarBitmap()
	 */
	protected Bitmap getLocalAvatarBitmap()
	{
		return null;
	}

	/**
	 * 获取聊天好友的头像图片资源。
	 * 
	 * @return 头像图片资源（null则说明未设置此值，子类也没有复写获取头像的方法，此时请调用者自已设置好<b>ERROR</b>图片）
	 * @see #getLocalAvatarBitmap()
	 */
	protected Bitmap getFriendAvatarBitmap()
	{
		return null;
	}

	/**
	 * Called by the upload observer once a type 4 or 6 file has been uploaded, with the stored
	 * file name and the message fingerprint.
	 */
	protected abstract void sendImageOrVoiceMessageAsyncImpl(int msgType, String fileNameWithMd5, String conversitionIdentify);
	/**
	 * Called only after the user confirms the resend dialog opened from the failed-status icon.
	 */
	protected abstract void reSendImpl(ChatMsgEntity cme);
	
	//--------------------------------------------------------------------------------------- Inner class    start

	/**
	 * 展示文本、语音、等消息内容的view上的onClick监听器实现类。
	 */
	private class ContentOnClickListener implements View.OnClickListener
	{
		/**
		 * The row position this listener acts on. getView resets it on every bind, since the
		 * listener stays with a recycled view.
		 */
		private int position = 0;
		private boolean needDump = true;
		
		public ContentOnClickListener(boolean _needDump) { this.needDump = _needDump; }

		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			final ChatMsgEntity cme = getItem(position);
			// Type 4 opens the image from the sent-picture directory by its stored file name.
			if(cme.getMsgType() == 4)
			{
				String imgName = cme.getText();
				if(imgName != null)
				{
					Intent intent = IntentFactory.createImageViewActivityIntent_fromFile(context
							, SendImageHelper.getSendPicSavedDirHasSlash(context) + imgName);
					((Activity) context).startActivity(intent);
				}
			}
			else if(cme.getMsgType() == 5)
			{
				String imgName = cme.getText();
				if(imgName != null)
				{
					//本地磁盘存在图片文件，则先从磁盘加载
					File imgCache = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + imgName);
					// Type 5 uses a copy already in that directory if one exists. Otherwise the
					// viewer gets the download URL plus that directory as its save location.
					if(imgCache.exists())
					{
						Intent intent = IntentFactory.createImageViewActivityIntent_fromFile(context
								, imgCache.getAbsolutePath());
						((Activity) context).startActivity(intent);
					}
					else
					{
						Intent intent = IntentFactory.createImageViewActivityIntent_fromUrl(context
								, SendImageHelper.getImageDownloadURL(context, imgName, this.needDump)
								, SendImageHelper.getSendPicSavedDir(context));
						((Activity) context).startActivity(intent);
					}
				}
			}
			else if((cme.getMsgType() == 7)
					|| (cme.getMsgType() == 6))
			{
				// Tapping the playing row stops it. Tapping any other voice row first marks it as
				// current, because playVoice reads the file name from the current entity, and then
				// starts playback.
				if(voicePlayerWrapper.isEntityVoicePlaying(cme))
					voicePlayerWrapper.stopVoice();
				else
				{
					voicePlayerWrapper.setPlayingStatus(cme, true);
					// For a received voice that must first be downloaded, playVoice also returns
					// false. The playing state is therefore cleared here and set again only when
					// the download succeeds and playback starts.
					if(!voicePlayerWrapper.playVoice(cme, this.needDump))
					{
						// 没的播放就要清除状态了，否则播放图标会一直显示(图标代表有语音在播放)
						voicePlayerWrapper.clearPlayingStatus(true);
					}
				}
			}
			else if(cme.getMsgType() == 12 
					|| cme.getMsgType() == 13)
			{
				// For types 12 and 13 the save directory is the parent of the stored path, and
				// type 13 opens the viewer in received mode. Any exception, such as a path with no
				// parent, is logged and the tap does nothing.
				FileMeta fm = (FileMeta)cme.getTextObject();
				if(fm != null)
				{
					try
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileLength = fm.getFileLength();
						String filePath = fm.getFilePath();
						
						boolean isReceivedType = cme.getMsgType() == 13;
						
						File targetFile = new File(filePath);
						String saveDir = targetFile.getParentFile().getAbsolutePath();
						
						Intent intent = com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory.createBigFileViewerIntent((Activity) context, fileName,  saveDir
								, fileMd5, fileLength, isReceivedType);
						((Activity) context).startActivity(intent);
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
			else if(cme.getMsgType() == 15
					|| cme.getMsgType() == 16)
			{
				FileMeta fm = (FileMeta)cme.getTextObject();
				if(fm != null)
				{
					try
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileLength = fm.getFileLength();
						String filePath = fm.getFilePath();
						
						File targetFile = new File(filePath);
						String saveDir = targetFile.getParentFile().getAbsolutePath();
						
						//本地文件
						if(targetFile.exists() && targetFile.length() == fileLength)
						{
							Log.d(TAG, "点击的视频文件："+fileName+"已经存在，直接播放之！");
							Intent intent = IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath);
							((Activity) context).startActivity(intent);							
						}
						//网络下载文件
						else
						{
							Log.d(TAG, "点击的视频文件："+fileName+"不存在或不完整，播放前可能需要下载哦。。。");
							
							Intent intent = IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context
									, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5)
									, saveDir);
							((Activity) context).startActivity(intent);
						}
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the single voice player shared by all rows and owns changes to the adapter's current
	 * playing entity; setPlayingStatus is the only writer of that field.
	 */
	private class VoicePlayerImpl
	{
		private VoicePlayer voicePlayer = null;
		public VoicePlayerImpl()
		{
			this.voicePlayer = new VoicePlayerEx(context, true);
			// When playback finishes, the current entity is cleared and the list refreshed, which
			// swaps the row's animation back to the static icon.
			this.voicePlayer.setOnCompletionObserver(new Observer(){
				@Override
				public void update(Observable observable, Object data)
				{
					clearPlayingStatus(true);
				}
			});
		}
		
		private void release()
		{
			// Reached only through forParentDestraoy; the wrapper never creates another player.
			this.voicePlayer.release();
		}
		
		private boolean isEntityVoicePlaying(ChatMsgEntity cme)
		{
			return ((ChatListAdapter.this._currentVoicePlayingCME != null) && (ChatListAdapter.this._currentVoicePlayingCME == cme));
		}
		
		/**
		 * notifyUI false lets a caller change other state first and refresh once, as the download
		 * success path does.
		 */
		private void clearPlayingStatus(boolean notifyUI)
		{
			setPlayingStatus(null, notifyUI);
		}
		
		private void setPlayingStatus(ChatMsgEntity cme, boolean notifyUI)
		{
			ChatListAdapter.this._currentVoicePlayingCME = cme;
			if(notifyUI)
				ChatListAdapter.this.notifyDataSetChangedNotSelectLastLine();
		}
		
		private boolean  playVoice(final ChatMsgEntity cme, boolean needDump)
		{
			boolean startOk = false;
			// The file name comes from the current entity, not from the cme argument, so
			// setPlayingStatus(cme, ...) must run before this call. With no current entity or a
			// null text, nothing happens and false is returned.
			String voiceIdentityStr = ChatListAdapter.this._currentVoicePlayingCME != null ? ChatListAdapter.this._currentVoicePlayingCME.getText() : null;
			if(voiceIdentityStr != null)
			{
				String fileLoacl = SendVoiceHelper.getSendVoiceSavedDirHasSlash(context) + voiceIdentityStr ;
				File voiceFile = new File(fileLoacl);
				// A file already in the voice directory plays at once. If play throws, a toast is
				// shown and false is returned, which makes the caller clear the playing state.
				if(voiceFile.exists())
				{
					// 直接播放吧
					try
					{
						voicePlayer.play(fileLoacl);
						startOk = true;
					}
					catch (Exception e)
					{
						WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
					}
				}
				else
				{
					// 先异步下载，再播放（只有收到的语音才需要下载）
					boolean canDownload = (cme.getMsgType() == 7);

					if(canDownload)
					{
						// 下载语音文件
						HttpFileDownloadHelper.DownloadAsyncRoot httpFileDownloadHelper = new HttpFileDownloadHelper.DownloadAsyncRoot((Activity)context
								, SendVoiceHelper.getVoiceDownloadURL(context, voiceIdentityStr, needDump)
								, SendVoiceHelper.getSendVoiceSavedDir(context))
						{
							@Override
							protected void onPreExecute()
							{
								// Status 1 makes setupDownloadStatusForVoiceView show the bar.
								// Each progress callback stores the value and refreshes the list
								// without jumping to the last row.
								cme.getDownloadStatus().setStatus(1);
								notifyDataSetChangedNotSelectLastLine();
							}
	
							@Override
							protected void onProgressUpdate(Integer... arg)
							{
								cme.getDownloadStatus().setProgress(arg[0]);
								notifyDataSetChangedNotSelectLastLine();
							}
							
							@Override
							protected void onPostExecute_onSucess(String savedFileFullName)
							{
								// Playback starts before the row is marked current and status 2 is
								// set, and a single refresh then shows both changes.
								try
								{
									// 下载成功后就开始播放
									voicePlayer.play(savedFileFullName);
									
									//设置播放中状态
									setPlayingStatus(cme, false);
									
									cme.getDownloadStatus().setStatus(2);
									notifyDataSetChangedNotSelectLastLine();
								}
								catch (Exception e)
								{
									WidgetUtils.showToast(ChatListAdapter.this.context, ChatListAdapter.this.context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);
									clearPlayingStatus(true);
								}
							}
							
							@Override
							protected void onPostExecute_onException(Exception e)
							{
								WidgetUtils.showToast(ChatListAdapter.this.context, ChatListAdapter.this.context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);

								// Status 3 hides the bar, and clearing with notify refreshes the
								// row.
								cme.getDownloadStatus().setStatus(3);
								//下载失败后，清除“播放中”状态，因为语音并没被播放
								clearPlayingStatus(true);
							}
						};
						httpFileDownloadHelper.execute();
					}
					else
					{
						WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild2), WidgetUtils.ToastType.INFO);
					}
				}
			}
			return startOk;
		}
		
		private void stopVoice()
		{
			// Clearing comes first so the row resets even if stop throws; the exception is only
			// logged.
			clearPlayingStatus(true);
			
			try
			{
				voicePlayer.stop();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
	}

	
	private class HeadIconOnClickListener implements View.OnClickListener
	{
		private int position = 0;
		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			ChatMsgEntity cme = getItem(position);
			int msgType = cme.getMsgType();
			// Tapping an incoming message's avatar looks up the BBS uid attached to that message
			// if there is one, otherwise the chat friend, through QueryFriendInfo. Tapping your
			// own avatar opens UserActivity.
			if(!cme.isOutgoing())
			{
				//如果消息带有BBS来源的uid，则查询该uid的资料
				if(!CommonUtils.isStringEmpty(cme.getUidForBBSCome()))
				{
					QueryFriendInfo QueryFriendInfo = new QueryFriendInfo((Activity)context);
					QueryFriendInfo.execute(false, null, cme.getUidForBBSCome());
				}
				//否则，查询当前聊天好友的资料
				else
				{
					if(friendUID != null)
					{
						QueryFriendInfo QueryFriendInfo = new QueryFriendInfo((Activity)context);
						QueryFriendInfo.execute(false, null, friendUID);
					}
				}
			}
			//是自已，则打开个人资料信息界面
			else
			{
				Intent intent = new Intent(context, UserActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * 聊天列表中item上发送失败按钮onclick事件侦听器的实现类.
	 */
	private class SendFailedImageOnClickListener implements View.OnClickListener
	{
		private int position = 0;

		public void setPosition(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			// Only outgoing messages get the resend prompt, and confirming calls reSendImpl with
			// this entity.
			final ChatMsgEntity entity = getItem(position);
			if (entity != null)
			{
				if (entity.isOutgoing())
				{
					new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.chat_resend_prompt_title)).setMessage(context.getResources().getString(R.string.chat_resend_prompt_msg))
							.setPositiveButton(context.getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									reSendImpl(entity);
								}
							}).setNegativeButton(context.getResources().getString(R.string.general_cancel), null)
							.show();
				}
			}
			else
			{
				Log.w(TAG, "entity是null，消息重发不能继续哦。");
			}
		}
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	/**
	 *  如果ListView之前就在最后一行的话，就自动选中页尾来达到自动滚屏之功能。
	 */
	protected void selectionLastLine()
	{
		// Auto-scrolls only if the last row was visible at the last scroll callback, so a user
		// reading older messages is not pulled down.
		if(isLastItemVisible())
		{
			showLastItem();
		}
	}
	
	/**
	 * 定位聊天列表的显示位置到最后一条记录（此方法特别适合当新记录进入本地数据源时直接调用） 。
	 */
	public void showLastItem()
	{
		// Selects the final row; for example, with 20 rows it selects index 19. Requires
		// theListViewBtContact to be non-null.
		theListViewBtContact.setSelection(theListViewBtContact.getCount() - 1); // scroll to the bottom
	}
	
	public void forParentDestraoy()
	{
		// Releases the shared voice player; call this when the owning screen is destroyed.
		this.voicePlayerWrapper.release();
	}
	
	/**
	 * 通知聊天数据数据改变了，但相关listview组件不要使用选中最后一行（一般在加载更多聊天记录时适用哦）。
	 */
	public void notifyDataSetChangedNotSelectLastLine()
	{
		// Calls the superclass directly, bypassing any override of notifyDataSetChanged. Voice
		// playback and download updates use it so the list does not move.
		super.notifyDataSetChanged();
	}

	/**
	 * 列表滚动到底部时会调用，子类需要时可覆盖.
	 */
	protected void onScrollToBottom()
	{
	}
	
	/**
	 * 根据发出的图片或语音消息的上传二级状态，显示相应的提示，并在等待状态时开始上传文件.
	 */
	private static void processImageOrVoiceMessageOfSentForGetView(
			final Context context
			, final ChatMsgEntity entity
			, final View tvSendstatusSencondaryLayout
			, final TextView tvSendstatusSencondaryHintView
			, final Observer observerForImageAndVoiceUploadProcessOK
			, final int type)
	{
		// The secondary status picks the display. NONE and DONE hide it; PENDING shows the pending
		// hint and starts the upload; PROCESSING and FAILD show the sending or failed hint. Hiding
		// passes a null hint, so the old text stays in the hidden view.
		switch(entity.getSendStatusSecondary())
		{
			/** 二级状态：无状态 */
			case ChatMsgEntity.SEND_STATUS_SECONDARY_NONE:
			/** 二级状态：上传完成 */
			case ChatMsgEntity.SEND_STATUS_SECONDARY_DONE:
			{
				setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
			}
			/** 二级状态：上传处于等待中 */
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PENDING:
			{
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				
				// With no file name, the row stays in the pending display and no upload starts.
				if(entity.getText() != null)
				{
					final String imageOrVoiceFileName = entity.getText();
					final String fingerPring = entity.getFingerPrintOfProtocal();
					// The callbacks update the entity so later binds show the right case. Once
					// processing runs, later binds fall into PROCESSING instead of starting
					// another upload. processFaild marks both statuses failed without touching
					// views, so the failure appears on the next refresh. processOk moves to DONE,
					// hides the hint, and hands the file name and fingerprint to the observer.
					ChatMsgEntity.SendStatusSecondaryResult sendStatusSecondaryResult = new ChatMsgEntity.SendStatusSecondaryResult(){
						@Override
						public void processing()
						{
							entity.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING);
							
							ChatListAdapter.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
						}
	
						@Override
						public void processFaild()
						{
							entity.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD);
							entity.setSendStatus(ChatMsgEntity.SEND_STATUS_SEND_FAILD);
						}
	
						@Override
						public void processOk()
						{
							entity .setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_DONE);
							
							setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
							
							if(observerForImageAndVoiceUploadProcessOK != null)
								observerForImageAndVoiceUploadProcessOK.update(null, new Object[]{imageOrVoiceFileName, fingerPring});
						}
					};
					

					// Type 4 uploads through SendImageHelper and type 6 through SendVoiceHelper;
					// any other type builds the callbacks but uploads nothing.
					if(type == 4)
						SendImageHelper.processImageUpload(context, imageOrVoiceFileName, sendStatusSecondaryResult, false);
					else if(type == 6)
						SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, sendStatusSecondaryResult, false);
				}
				break;
			}
			/** 二级状态：上传中 */
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING:
			{
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			}
			
			/** 二级状态：上传失败 */
			case ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD:
			{
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
				break;
			}

		}
	}
	
	/**
	 * 根据发出的大文件消息的上传二级状态，显示或隐藏上传进度.
	 */
	private static void processBigFileMessageOfSentForGetView(
			final Context context
			, final ChatMsgEntity entity
			, final ChatDataHelper.ViewHolder holder)
	{
		// Big-file rows only toggle the progress area and set the bar; no upload is started here.
		// NONE and DONE reset the stored progress to 0, with DONE first drawing its final value,
		// and PROCESSING draws the current value.
		switch(entity.getSendStatusSecondary())
		{
			case ChatMsgEntity.SEND_STATUS_SECONDARY_NONE:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PENDING:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				holder.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_DONE:
			{
				holder.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				holder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * 根据发出的短视频消息的上传二级状态，显示或隐藏上传进度.
	 */
	private static void processShortVideoMessageOfSentForGetView(
			final Context context
			, final ChatMsgEntity entity
			, final ChatDataHelper.ViewHolder holder)
	{
		// Short-video rows show progress as text rather than a bar. PENDING shows "%0" and
		// PROCESSING shows, for example, "%37" for a stored progress of 37. NONE and DONE hide the
		// area and blank the text, while FAILD only hides it.
		switch(entity.getSendStatusSecondary())
		{
			case ChatMsgEntity.SEND_STATUS_SECONDARY_NONE:
			case ChatMsgEntity.SEND_STATUS_SECONDARY_DONE:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				holder.tvSendstatusSencondaryHintView.setText("");
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PENDING:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				holder.tvSendstatusSencondaryHintView.setText("%0");
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_PROCESSING:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				holder.tvSendstatusSencondaryHintView.setText("%"+entity.getSendStatusSecondaryProgress());
				break;
			}
			case ChatMsgEntity.SEND_STATUS_SECONDARY_FAILD:
			{
				holder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	/**
	 * 显示或隐藏发消息时二级状态UI控件（不改变提示文字）.
	 */
	private static void setVisibleForImageAndVoiceMessageSecondaryProgress(final View tvSendstatusSencondaryLayout, 
			final TextView tvSendstatusSencondaryHintView, boolean visible)
	{
		// Passing a null hint leaves the hint view's text unchanged.
		setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, visible, null);
	}
	
	/**
	 * 显示或隐藏发消息时二级状态UI控件，hint不为null时同时设置提示文字.
	 */
	private static void setVisibleForImageMessageSecondaryProgress(final View tvSendstatusSencondaryLayout
			, final TextView tvSendstatusSencondaryHintView, boolean visible, String hint)
	{
		// Either view may be null, since not every row layout has them, and a null one is skipped.
		if(tvSendstatusSencondaryLayout != null)
		{
			if(visible)
				tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
			else
				tvSendstatusSencondaryLayout.setVisibility(View.GONE);
		}
		if(tvSendstatusSencondaryHintView != null && hint != null)
		{
			tvSendstatusSencondaryHintView.setText(hint);
		}
	}

//--------------------------------------------------------------------------------------- Inner class    end


}
