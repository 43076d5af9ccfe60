/*
 * Builds, stores and shows chat messages. For a received message, addChatMessageData splits the
 * wire text into content and type, builds an entity with prepareRecievedMessage, and stores it
 * under the friend's uid. It then makes a one-line summary with parseMessageForShow for the
 * notification and the alarm list, and it calls the observer last. Outgoing messages go through
 * the addMsgItemToChat wrappers, which only build and store an entity. For the list,
 * inflateChattingListItemView picks a row layout by type, and setChatMessageItemContentValue fills
 * the content area of the row using an AsyncBitmapLoader for pictures.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.epc.common.util.CommonUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBodyRoot;

import java.util.Observer;

/**
 * 聊天数据辅助类。
 *
 */
public class ChatDataHelper {

	private static final String TAG = ChatDataHelper.class.getSimpleName();
	
	/**
	 * 根据msgType，将消息处理成适合于显示在UI界面上的文本数据格式：
	 * 本函数会处理图片、音频、礼物、文件、短视频等类型的消息，其它类型的消息原样返回。
	 * 
	 * @param context android 上下文对象
	 * @param newMessage 原始的消息，比如为文件发送时，此参数就是一个约定格式的json字符串。
	 * 	   详情参看{@link FileMeta}哈
	 * @param msgType 消息类型，比如文本消息、图片消息等。
	 * */
	public static String parseMessageForShow(Context context, String newMessage, int msgType)
	{	
		// A null message gives an empty summary, not a type label.
		if(newMessage == null)
			return "";
		
		// Types with no case below, such as plain text or 90, are returned unchanged.
		String parsedStr = newMessage;
		
		switch (msgType)
		{
			case 1: // 图片
				parsedStr = "["+context.getString(R.string.general_image_desc)+"]";
				break;
			case 2: // 语音
				parsedStr = "["+context.getString(R.string.general_voice_desc)+"]";
				break;
			case 3: // 送礼物
				parsedStr = "["+context.getString(R.string.general_gift_send_desc)+"]";
				break;
			case 4: // 索要礼物
				parsedStr = "["+context.getString(R.string.general_gift_get_desc)+"]";
				break;
			case 5: // 文件：消息内容是FileMeta的JSON文本
				FileMeta fm = FileMeta.fromJSON(newMessage);
				
				// Example: type 5 with FileMeta JSON naming "a.pdf" gives the bracketed file
				// label, a space and "a.pdf". If the JSON does not parse, only the bracketed label
				// is returned.
				parsedStr = "["+context.getString(R.string.general_bigfile_desc)+"]"+(fm != null ? " "+fm.getFileName(): "");
				break;
			case 6: // 短视频
				parsedStr = "["+context.getString(R.string.general_shortvideo_desc)+"]";
				break;
			default:
				break;
		}
		
		return parsedStr;
	}
	
	/**
	 * 将聊天消息数据加入到发送者（friend）的聊天记录中，
	 * 且可以确保聊天记录自动保存到本地数据库中。
	 * 
	 * @param context android 上下文对象
	 * @param friend 消息发送者其实就是此friend
	 * @param newMessage 此新消息数据内容
	 * @param messageTimeMillis 消息生时的时间戳，以便在画面上显示
	 * @param speak true表示需要播放新消息提示
	 * */
	public static void addChatMessageData(Context context, 
			RosterElementEntity friend, String newMessage, long messageTimeMillis, boolean speak, boolean showInNoticebar, Observer observer)
	{
		// The raw text from the sender carries both the content and the type. MsgBodyRoot
		// separates them, and the typed overload does the rest.
		MsgBodyRoot bodyRoot = MsgBodyRoot.parseFromSender(newMessage);
		
		addChatMessageData(context, friend, bodyRoot.getM(), messageTimeMillis, speak, showInNoticebar, bodyRoot.getTy(), observer);
	}
	
	/**
	 * 将聊天消息数据加入到发送者（friend）的聊天记录中，
	 * 且可以确保聊天记录自动保存到本地数据库中。
	 * 
	 * @param context android 上下文对象
	 * @param friend 消息发送者其实就是此friend
	 * @param newMessage 此新消息数据内容
	 * @param messageTimeMillis 消息生时的时间戳，以便在画面上显示
	 * @param speak true表示需要播放新消息提示
	 * @param msgType 消息类型，目前用于区分聊天对话是正常的文本消息还是图片消息
	 * */
	public static void addChatMessageData(Context context, 
			RosterElementEntity friend, String newMessage, long messageTimeMillis, boolean speak, boolean showInNoticebar, int msgType, Observer observer)
	{
		// The message is stored only when friend is non-null. The list is keyed by the friend's
		// uid, so reopening the app reloads it from SQLite.
		if(friend != null)
		{
			ChatMsgEntity entity = prepareRecievedMessage(newMessage, friend.getNickname(), context, messageTimeMillis, msgType);
			
			//** 保存聊天记录到本地SQLite中去（以便重进APP时能自动加载之前的聊天历史）
			MainApplication.getInstance(context).getIMClientManager().getMessagesProvider()
				.putMessage(context, friend.getUser_uid(), entity);
		}
			
		if(speak)
		{
			PromtHelper.messagePromt(context);
		}			
		
		String msgForShow = parseMessageForShow(context, newMessage, msgType);
		
		// 正在与该好友聊天时为0，否则为1（新的未读消息）
		int unreadFlag = 0;
		
		// The message counts as read only while the chat currently in front belongs to this
		// friend's uid. A null front uid means no chat is open, so the flag becomes 1.
		if(MainApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID() != null
				&&
			MainApplication.getInstance(context).getIMClientManager().getCurrentFrontChattingUserUID().equals(friend.getUser_uid()))
		{
			// already read
			unreadFlag = 0;
		}
		else
		{
			// new msg
			unreadFlag = 1;
			// A notification is shown only for unread messages, and only when the caller asks for
			// one.
			if(showInNoticebar)
				NotificationPromptHelper.showRecievedFriendMessageNotivication(context, friend.getUser_uid(), friend.getNickname(), msgForShow);
		}				
		// The alarm entry is added in both branches. Only its unread flag differs.
		MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
			.addChatMessageAlarm(context, friend, msgForShow, unreadFlag);
		
		
		// The observer is told after the message and alarm are stored, so it can read both from
		// the providers. It receives no arguments.
		if(observer != null)
			observer.update(null, null);
	}
	
	
	/**
	 * 封装收到的消息实体对象。
	 * 
	 * @param newMessage 文本聊天内容
	 * @param from 消息的发送者
	 * @param context android上下文对象
	 * @param messageTimeMillis 消息生时的时间戳，以便在画面上显示
	 * @return 返回封装后的聊天消息实体对象，未知的消息类型按文本消息处理
	 * */
	public static ChatMsgEntity prepareRecievedMessage(String newMessage, String from, Context context, long messageTimeMillis, int msgType)
	{
		// Every path through the switch assigns entity. An unknown type falls to the text factory
		// rather than returning null.
		ChatMsgEntity entity = null;
		
		switch (msgType)
		{
			case 1:
				entity = ChatMsgEntity.createChatMsgEntity_COME_IMAGE(from, newMessage, messageTimeMillis);
				break;
			case 2:
				entity = ChatMsgEntity.createChatMsgEntity_COME_VOICE(from, newMessage, messageTimeMillis);
				break;
			case 3:
				entity = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$SEND(from, newMessage, messageTimeMillis);
				break;
			case 4:
				entity = ChatMsgEntity.createChatMsgEntity_COME_GIFT$FOR$GET(from, newMessage, messageTimeMillis);
				break;
			case 5:
				// 文件消息的内容是FileMeta的JSON文本
				FileMeta fm = FileMeta.fromJSON(newMessage);
				
				// If the FileMeta JSON does not parse, name and md5 become "" and the length
				// becomes 0, so a row is still created.
				entity = ChatMsgEntity.createChatMsgEntity_COME_FILE(from, 
						fm != null ? fm.getFileName() : ""
						, fm != null ? fm.getFileMd5(): ""
						, fm != null ? fm.getFileLength(): 0
						, messageTimeMillis);
				break;
			
			// A system message has no sender, so from is not passed on.
			case 90:
				entity = ChatMsgEntity.createSystemMsgEntity_TEXT(newMessage, messageTimeMillis);
				break;
			case 6:
				// 短视频消息的内容同样是FileMeta的JSON文本
				FileMeta fm2 = FileMeta.fromJSON(newMessage);
				
				// Short video content uses the same FileMeta JSON and the same empty fallbacks as
				// files.
				entity = ChatMsgEntity.createChatMsgEntity_COME_SHORTVIDEO(from, 
						fm2 != null ? fm2.getFileName() : ""
						, fm2 != null ? fm2.getFileMd5(): ""
						, fm2 != null ? fm2.getFileLength(): 0
						, messageTimeMillis);
				break;
			default:
				entity = ChatMsgEntity.createChatMsgEntity_COME_TEXT(from, newMessage, messageTimeMillis);
	
				break;
		}
		
		return entity;
	}
	
	/**
	 * 向本地聊天信息列表中添加一条即将发送的信息（即我发出的信息）。
	 * 有了它，本地用户发送的聊天信息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static void addMsgItemToChat_TO_TEXT(Context context, String friendUIDOrGroudID, String content, String timestamp)
	{
		// Each TO_ wrapper below only picks the entity factory. addMsgItemToChat stores the
		// entity, and the caller still has to refresh its adapter.
		addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_TEXT(content, timestamp));
	}
	
	/**
	 * 向本地聊天信息列表中添加一条即将发送出的信息（即我发出的信息）。
	 * 有了它，本地用户发送的聊天信息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static void addMsgItemToChat_TO_IMAGE(Context context, String friendUIDOrGroudID, String content, String timestamp)
	{
		addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_IMAGE(content, timestamp));
	}

	/**
	 * 向本地聊天信息列表中添加一条即将发送出的信息（即我发出的信息）。
	 * 有了它，本地用户发送的聊天信息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static void addMsgItemToChat_TO_VOICE(Context context, String friendUIDOrGroudID, String content, String timestamp)
	{
		addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_VOICE(content, timestamp));
	}
	
	/** 送礼物给朋友 */
	public static void addMsgItemToChat_TO_GIFT$FOR$SEND(Context context, String friendUIDOrGroudID, String content, String timestamp)
	{
		addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$SEND(content, timestamp));
	}

	/** 添加一条我发出的GIFT$FOR$GET类型消息 */
	public static void addMsgItemToChat_TO_GIFT$FOR$GET(Context context, String friendUIDOrGroudID, String content, String timestamp)
	{
		addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_GIFT$FOR$GET(content, timestamp));
	}

	/**
	 * 向本地聊天信息列表中添加一条即将发送出的信息（文件，即我发出的信息）。
	 * 有了它，本地用户发送的聊天信息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String friendUIDOrGroudID
			, String fileName, String fileMd5, long fileLength, String timestamp, String fileTag)
	{
		// The file and short video variants return the stored entity, so the caller keeps a
		// reference to the row it just added.
		return addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, fileMd5, fileLength, timestamp, fileTag));
	}

	/**
	 * 向本地聊天信息列表中添加一条即将发送出的信息（视频，即我发出的消息）。
	 * 有了它，本地用户发送的聊天消息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String friendUIDOrGroudID
			, String fileName, String fileMd5, long fileLength, String timestamp, String fileTag)
	{
		return addMsgItemToChat(context, friendUIDOrGroudID, ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, fileMd5, fileLength, timestamp, fileTag));
	}

	
	/**
	 * 向本地聊天信息列表中添加一条即将发送出的信息（即我发出的信息）。
	 * 有了它，本地用户发送的聊天信息才会及时显示在自己的聊天记录界面上了。消息别忘了调用adapter的notifyDataSetChanged()哦！
	 * */
	public static ChatMsgEntity addMsgItemToChat(Context context, String friendUIDOrGroudID, ChatMsgEntity entity)
	{	
		// The entity is stored under the given friend uid or group id, and the same object is
		// returned unchanged.
		MainApplication.getInstance(context).getIMClientManager().getMessagesProvider()
			.putMessage(context, friendUIDOrGroudID, entity);
		
		return entity;
	}
	
	
	
	/**
	 * ChattiingListView中列表中一条item的UI封装对象，便于快速优化列表效率。
	 * 
	 */
	public static class ViewHolder{
		/** 聊天信息列表item如果添显示用时间信息，则本控件中需要显示时间文本 */
		public TextView tvSendTime;
		/** 聊天信息列表item对应了每条消息中的主要内容 */
		public View tvContent;
		/** 聊天信息列表item整个item的主区域布局对象 */
		public ViewGroup tvContentMainLayout;

		// ------------------- 下面这些块，均针对于某一种类消息，业务上比较复杂 -------------
		public TextView tvDialogueForGiftView;
		/**
		 * Used only by gift rows, whose content setChatMessageItemContentValue leaves untouched.
		 */
		public TextView tvPriceForSendView;
		public ImageView tvGiftRotateEfectView;

		/**
		 * Filled by loadThumbImageForShortVideo for short video rows (prop 15 and 16).
		 */
		public ImageView tv_chatcontent_previewimg_forShorVideo;
		/**
		 * Set only for file rows (prop 12 and 13), from the FileMeta length.
		 */
		public TextView tv_chatcontent_filesize_forFile;
		/**
		 * Set only for file rows, with an icon chosen from the file name.
		 */
		public ImageView tv_chatcontent_fileicon_forFile;
		
		// ------------------- 上面这些块，均针对于某一种类消息，业务上比较复杂 -------------

		public int isComMsg = 0;
		
		/** 仅针对自己发出的聊天消息有意义：本控件用于在发送未成功时显示重发按钮用 */
		public ImageView tvChatSendFaild = null;
		/** 用户头像 */
		public ImageView tvUserHead = null;
		/** 发送者昵称（仅收到的群聊消息显示） */
		public TextView tvUserName = null;
		
		/**
		 * These listeners are kept on the holder so a reused row can be given new handlers.
		 */
		public View.OnClickListener contentOnClickListener = null;
		public View.OnClickListener headIconOnClickListener = null;
		public View.OnClickListener sendFialedOnClickListener = null;
		
		/** 对于聊天列表中的第二层状态（也就是发送中、已发送、未发送三种）的容器对象 */
		public View tvSendstatusSencondaryLayout = null;
		/** 对于聊天列表中的第二层状态（也就是发送中、已发送、未发送三种）的显示对象 */
		public TextView tvSendstatusSencondaryHintView = null;

		/** 仅语音消息有意义，播放状态显示用 */
		public ImageView tvContent_playStatus = null;
		/** 仅语音消息有意义，进度条显示用哈 */
		public ProgressBar tvProgressBar = null;
	}
	
	/**
	 * 获得指定layoutType对应的item的view实例并返回它.
	 * @param inflater 布局填充器
	 * @param layoutType 条目的布局类型
	 * @return 不支持的布局类型或填充出错时返回null
	 */
	public static View inflateChattingListItemView(LayoutInflater inflater, int layoutType)
	{
		// Layout numbers match the prop values used by setChatMessageItemContentValue. For
		// example, 5 is a received image in a left layout and 4 is a sent image in a right layout.
		// Any other value leaves rowView null.
		View rowView = null;
		
		try{
			switch (layoutType)
			{
				case 2:
					// Because the root is null, layout_* attributes on the XML root are not
					// applied to the inflated row.
					rowView = inflater.inflate(R.layout.chatting_list_item_left, null);
					break;
				case 5:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_image, null);
					break;
				case 7:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_voice, null);
					break;
				case 0:
					rowView = inflater.inflate(R.layout.chatting_list_item_right, null);
					break;
				case 4:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_image, null);
					break;
				case 6:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_voice, null);
					break;
					
				case 9:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_gift4send, null);
					break;
				case 11:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_gift4get, null);
					break;
				case 8:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_gift4send, null);
					break;
				case 10:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_gift4get, null);
					break;
					
				case 13:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_file, null);
					break;
				case 12:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_file, null);
					break;

				case 16:
					rowView = inflater.inflate(R.layout.chatting_list_item_left_shortvideo, null);
					break;
				case 15:
					rowView = inflater.inflate(R.layout.chatting_list_item_right_shortvideo, null);
					break;

				case 14:
					rowView = inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
					break;
			}
			
		}catch(Exception e)
		{
			// An inflation failure is only logged, and the method returns null.
			Log.w(TAG, e);
		}
		
		return rowView;
	}
	

	/**
	 * 根据消息类型，设置指定的聊天界面消息item中的内容区域显示处理：
	 * 即，当为普过文本消息时，这块区域显示消息内容文本，当为图片消息时这块
	 * 区域显示图片信息，语音消息时显示语音时长之类的。
	 */
	public static void setChatMessageItemContentValue(Context context, BaseAdapter listAdapter
			, ViewHolder holder, String msgContent, int prop, AsyncBitmapLoader loader)
	{
		// The casts below assume the row came from inflateChattingListItemView with the same
		// number. For example, tvContent is an ImageView for 4 and 5 and a TextView for the other
		// types.
		switch (prop)
		{
			case 4:
				{
					// 自己发出的图片：仅从本地加载
					if(msgContent != null)
					{
						// The url is null for a sent image, so the loader tries only the local
						// name msgContent.
						loadImageForMessage(context, listAdapter, (ImageView)holder.tvContent, null, msgContent, loader);
					}
				}
				break;
			case 5:
				{
					// 收到的图片：加载缩略图
					if(msgContent != null)
					{
						// The "th_" prefix names the thumbnail both on the server and in the local
						// cache. Example: "abc.jpg" is fetched and cached as "th_abc.jpg".
						String imgURL = SendImageHelper.getImageDownloadURL(context, "th_"+msgContent, false);
						loadImageForMessage(context, listAdapter, (ImageView)holder.tvContent, imgURL, "th_"+msgContent, loader);
					}
				}
				break;
			case 6:
			case 7:
				{
					// 录音文件的名字中包含了录音持续时间
					if(msgContent != null)
					{
						// The voice file name encodes the duration, shown with two single quotes.
						// Example: 5 is displayed as 5''.
						int duration = SendVoiceHelper.getDurationFromVoiceFileName(msgContent);
						((TextView) holder.tvContent).setText(duration+"''");
					}
				}
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				// 礼物消息内容在UI界面上做了特殊处理，故此处不需要更新
				break;
			case 12:
			case 13:
				{
					// 文件消息的内容是FileMeta的JSON文本（文件名、文件MD5、文件大小）
					FileMeta fm = FileMeta.fromJSON(msgContent);
					
					// If the JSON does not parse, the row's views are left as they are.
					if(fm != null)
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileSize = fm.getFileLength();
						
						((TextView) holder.tvContent).setText(fileName);
						holder.tv_chatcontent_filesize_forFile.setText(CommonUtils.getConvenientFileSize(fileSize, 2));
						holder.tv_chatcontent_fileicon_forFile.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
					}
					
				}
				break;
			case 15:
			case 16:
				{
					// ** 同文件类型哦
					FileMeta fm = FileMeta.fromJSON(msgContent);

					if(fm != null)
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileSize = fm.getFileLength();

						// A short video file name carries its duration, so the voice file name
						// parser reads it here.
						if(fileName != null)
						{
							// 短视频文件的名字中包含了持续时间
							int duration = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
							((TextView) holder.tvContent).setText(duration+"''");
						}

						// The thumbnail name is built from the file name for both directions. Only
						// the received case (16) adds a download URL built from that name and the
						// md5.
						String shortVideoThumbName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
						// 收到的短视频需从服务端下载缩略图，自己发出的仅从本地加载
						if(prop == 16)
						{
							String videoThumbURL = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, shortVideoThumbName, fileMd5);
							loadThumbImageForShortVideo(context, listAdapter, holder.tv_chatcontent_previewimg_forShorVideo
									, videoThumbURL, shortVideoThumbName, loader);
						}
						else
						{
							// A sent video passes a null url, so only the locally saved thumbnail
							// is used.
							loadThumbImageForShortVideo(context, listAdapter, holder.tv_chatcontent_previewimg_forShorVideo
									, null, shortVideoThumbName, loader);
						}
					}
			 	}
				break;
			// Text and system rows, and any unmatched prop, show the content string directly.
			default:
				((TextView)holder.tvContent).setText(msgContent);
				break;
		}
	}
	

	/**
	 * 通过异步方式加载消息图片.
	 * 
	 * @param context android上下文对象
	 * @param listAdapter ChattingListView中使用的到适配器对象，该对象需要在异步回调完成后调用notifyDataSetChanged()
	 * @param imageView 要显示图片的imageview控件对象
	 * @param url 服务端图片访问地址
	 * @param cacheName 要显示的本地目标地址（对该图片在本地的存放的完整文件名，通常是要给缩略图名）
	 * @param loader image异步加载器对象，本方法中会引用它执行异步图片加载工作
	 */
	public static void loadImageForMessage(Context context, final BaseAdapter listAdapter
			, ImageView imageView, String url, String cacheName, AsyncBitmapLoader loader)
	{	
		// 大图(原图)和缩略图，显示到聊天记录界面上时都使用一个大小
		final int showWidth = 450;
		// Both the full image and the thumbnail are scaled to the same 450 by 450 bounds.
		final int showHeight = 450;
		
		// 本方法中有可能会被执行异步加载操作，请注意本下面这个实现了回调的方法
		// 将会在loadBitmap方法执行几少秒后被执行（如果执行了异步加载的话）
		Bitmap bitmap = loader.loadBitmap(imageView, url, cacheName, new AsyncBitmapLoader.ImageCallBack(){
			
			// This runs only when loadBitmap has to load asynchronously. Calling
			// notifyDataSetChanged afterwards lets the list redraw the row with the new image
			// height.
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap)
			{
				imageView.setImageBitmap(bitmap);
				// 通知adapter刷新列表
				listAdapter.notifyDataSetChanged();
			}
			
			// A failed download or decode replaces the placeholder with the failure picture.
			@Override
			public void imageLoadFaild(ImageView imageView)
			{
				// 如果图片下载（或加载）失败，则显示一预设好的“加载失败”提示图
				imageView.setImageResource(R.drawable.chatting_send_pic_faild);
			}
		}, showWidth, showHeight);
		
		// A non-null result means the bitmap was available at once. Otherwise the placeholder
		// stays until one of the callbacks replaces it.
		if(bitmap == null)
			//如果图片不存在或未加载成功，则显示默认占位图
			imageView.setImageResource(R.drawable.chatting_send_pic_defalt);
		else
			//如果图片已经加载成功（如：从本地或缓存中读取），则显示
			imageView.setImageBitmap(bitmap);
	}


	/**
	 * 通过异步方式加载短视频消息的预览缩略图.
	 *
	 * @param context android上下文对象
	 * @param listAdapter ChattingListView中使用的到适配器对象，该对象需要在异步回调完成后调用notifyDataSetChanged()
	 * @param imageView 要显示图片的imageview控件对象
	 * @param url 服务端图片访问地址
	 * @param cacheName 要显示的本地目标地址（对该图片在本地的存放的完整文件名，通常是要给缩略图名）
	 * @param loader image异步加载器对象，本方法中会引用它执行异步图片加载工作
	 */
	public static void loadThumbImageForShortVideo(Context context, final BaseAdapter listAdapter
			, ImageView imageView, String url, String cacheName, AsyncBitmapLoader loader)
	{
		// 本方法中有可能会被执行异步加载操作，请注意本下面这个实现了回调的方法
		// 将会在loadBitmap方法执行几少秒后被执行（如果执行了异步加载的话）
		Bitmap bitmap = loader.loadBitmap(imageView, url, cacheName, new AsyncBitmapLoader.ImageCallBack(){

			// This mirrors the image callback: set the bitmap, then refresh the list.
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap)
			{
				imageView.setImageBitmap(bitmap);
				// 通知adapter刷新列表
				listAdapter.notifyDataSetChanged();
			}

			// The failure drawable here is the same one used as the placeholder below.
			@Override
			public void imageLoadFaild(ImageView imageView)
			{
				// 如果图片下载（或加载）失败，则显示一预设好的“加载失败”提示图
				imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
			}
		});

		// This call to loadBitmap passes no size. A null result shows the same failure image until
		// the callback delivers a thumbnail.
		if(bitmap == null)
			//如果图片不存在或未加载成功，则显示默认占位图
			imageView.setImageResource(R.drawable.common_default_img_no_border_fail_120dp_3x);
		else
			//如果图片已经加载成功（如：从本地或缓存中读取），则显示
			imageView.setImageBitmap(bitmap);
	}
}
