/*
 * Shows another user's profile and lets the viewer add them as a friend, open a chat, or browse
 * their avatar, photos and profile voices. The profile is a RosterElementEntity taken from the
 * launching Intent and stored in friendInfoForInit. initViews reads that field, so it must already
 * be set when initViews runs; every listener and both async tasks read it as well. initViews binds
 * the widgets, hides friend-only controls when the user is already in the roster, renders the
 * entity through refreshToView, and starts the photo-preview task. Friend requests go through a
 * dialog that collects a note, then through checks, then through a background send.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.ProfileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.x52im.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Screen data never comes from the server: queryData returns null and loading on create is
 * switched off, so the Intent entity is the only source.
 */
public class FriendInfoActivity extends DataLoadableActivity
{
	// for debug
	private static String TAG = FriendInfoActivity.class.getSimpleName();

	private ViewGroup layoutOfPhotos = null;
	private ViewGroup layoutOfPVoices = null;
	private TextView viewPhotosCount = null;
	private TextView viewPVoicesCount = null;
	private TextView viewNickname = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	private ImageView viewAvadar = null;
	private Button btnAddFriend = null;
	private Button btnOpenChat = null;
	/**
	 * The user being viewed, taken from the first element of the Intent's vector; the listeners
	 * and both async tasks dereference it.
	 */
	private RosterElementEntity friendInfoForInit = null;



	@Override
	protected void initDataFromIntent()
	{
		// Only element 0 is used; an empty vector makes get(0) throw, so callers must always put
		// at least one entity in the Intent.
		Vector<RosterElementEntity> inputParamsV = IntentFactory.parseFriendInfoIntent(getIntent());
		friendInfoForInit = inputParamsV.get(0);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.sns_friend_info_form_titleBar;
		this.setContentView(R.layout.sns_friend_info);


		viewNickname = (TextView)findViewById(R.id.sns_friend_info_form_nickNameView);
		viewRegisterTime = (TextView)findViewById(R.id.sns_friend_info_form_registerTimeView);
		viewLatestLoginTime = (TextView)findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		viewGuestFlag = (TextView)findViewById(R.id.sns_friend_info_form_guestFlagView);
		btnAddFriend = (Button)findViewById(R.id.sns_friend_info_form_addFriendBtn);
		btnOpenChat = (Button)findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		viewAvadar = (ImageView)findViewById(R.id.sns_friend_info_form_friendAdavarImageView);

		viewStatus = (TextView)findViewById(R.id.sns_friend_list_form_item_status);
		viewWhatsup = (TextView)findViewById(R.id.sns_friend_list_form_item_whatsupView);
		viewOtherCaption = (TextView)findViewById(R.id.sns_friend_list_form_item_othercaptionView);

		layoutOfPhotos = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_LL);
		layoutOfPVoices = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		viewPhotosCount = (TextView)findViewById(R.id.sns_friend_list_form_item_photos_count);
		viewPVoicesCount = (TextView)findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		// 如果对方已经是好友，则隐藏"添加好友"按钮，聊天按钮改为进入正式聊天界面
		if(friendInfoForInit != null
				&& MainApplication.getInstance(this).getIMClientManager().getRosterProvider() != null
				&& MainApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
		{
			// The separator is hidden with the add button so no divider is left dangling. The
			// guest flag is also hidden for roster members.
			btnAddFriend.setVisibility(View.GONE);
			findViewById(R.id.sns_friend_info_form_btns_seperator).setVisibility(View.GONE);
			btnOpenChat.setText("进入聊天界面");
			viewGuestFlag.setVisibility(View.GONE);
		}


		this.setTitle(R.string.sns_friend_info_form_title);
		// No data load is wanted because queryData returns nothing useful, so the Intent entity is
		// pushed to the views directly on the next line.
		setLoadDataOnCreate(false);
		refreshToView(this.friendInfoForInit);

		// 显示缓存的头像
		new ShowUserAvatar(this, this.friendInfoForInit.getUser_uid(), viewAvadar, true, 197, 197){}.showCahedAvatar();

		// 相册预览图片的显示
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initListeners() {
		btnAddFriend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// If the local user info is missing, the limit defaults to "1", which in
				// sendAddFriendRequest blocks the request as soon as the roster holds one entry.
				RosterElementEntity user = MainApplication.getInstance(
						FriendInfoActivity.this).getIMClientManager().getLocalUserInfo();
				int maxFriendCount = CommonUtils
						.getIntValue(user == null ? "1" : user.getMaxFriend());
				sendAddFriendRequestWidthDialog(FriendInfoActivity.this,
						FriendInfoActivity.this.friendInfoForInit.getUser_uid(),
						FriendInfoActivity.this.friendInfoForInit.getNickname(), maxFriendCount);
			}
		});
		btnOpenChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the "not myself" check runs here; the roster check is skipped because
				// roster members are routed to the regular chat just below instead of being
				// rejected.
				if (!checkValidForTempChat(true, false)) {
					return;
				}
				if (MainApplication.getInstance(
						FriendInfoActivity.this).getIMClientManager()
						.getRosterProvider() != null
						&& MainApplication
								.getInstance(FriendInfoActivity.this)
								.getIMClientManager()
								.getRosterProvider().isUserInRoster(
										FriendInfoActivity.this.friendInfoForInit
												.getUser_uid())) {
					// A roster member opens the regular chat by uid only. Anyone else gets a
					// temporary chat, which also needs the nickname.
					startActivity(IntentFactory.createChatIntent(
							FriendInfoActivity.this,
							FriendInfoActivity.this.friendInfoForInit.getUser_uid()));
				} else {
					startActivity(IntentFactory.createTempChatIntent(
							FriendInfoActivity.this,
							FriendInfoActivity.this.friendInfoForInit.getUser_uid(),
							FriendInfoActivity.this.friendInfoForInit.getNickname()));
				}
			}
		});
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AvatarHelper.showAvatarImage(
								FriendInfoActivity.this,
								FriendInfoActivity.this.friendInfoForInit
										.getUser_uid(), null);
					}
				});
		layoutOfPhotos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards both album entries so a missing entity never reaches the intent factory.
				if (FriendInfoActivity.this.friendInfoForInit != null) {
					startActivity(IntentFactory
							.createPhotosViewActivityIntent(
									FriendInfoActivity.this,
									FriendInfoActivity.this.friendInfoForInit
											.getUser_uid(), false));
				}
			}
		});
		layoutOfPVoices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FriendInfoActivity.this.friendInfoForInit != null) {
					startActivity(IntentFactory
							.createPVoiceViewActivityIntent(
									FriendInfoActivity.this,
									FriendInfoActivity.this.friendInfoForInit
											.getUser_uid(), false));
				}
			}
		});
	}

	/**
	 * 进入临时聊天界面前的检查.
	 *
	 * @param checkSelf 为true时检查对方是否是本人
	 * @param isForViewFriendInfoMode 为true时检查对方是否已是好友
	 * @return 检查通过返回true，否则返回false
	 */
	private boolean checkValidForTempChat(boolean checkSelf, boolean isForViewFriendInfoMode){
		// Rejects the case where the viewed uid equals the logged-in user's uid, showing a warning
		// toast.
		if(checkSelf)
		{
			// 不能是自已
			if(this.friendInfoForInit.getUser_uid().equals(MainApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid()))
			{
				WidgetUtils.showToastLong(FriendInfoActivity.this, getString(R.string.sns_friend_info_form_tempchat_self_tip), WidgetUtils.ToastType.WARN);
				return false;
			}
		}
		// When set, rejects users already in the roster, formatting their nickname into the
		// warning. The chat button passes false, so this branch is unused there.
		if(isForViewFriendInfoMode)
		{
			// 不允许是已添加的好友
			if(MainApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(this.friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(FriendInfoActivity.this, MessageFormat.format($$(R.string.sns_friend_info_form_tempchat_hasadd_tip), this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.WARN);
				return false;
			}
		}

		return true;
	}

	@Override
	protected void refreshToView(Object dto) {
		// A null or non-entity argument only logs and toasts a warning. Execution still falls
		// through to the check below, which depends on friendInfoForInit rather than on dto.
		if(dto == null || !(dto instanceof RosterElementEntity)){
			Log.w(TAG, "dateToView="+dto);
			WidgetUtils.showToast(this, "dateToView="+dto, WidgetUtils.ToastType.WARN);
		}
		else{
			RosterElementEntity friendInfo = (RosterElementEntity)dto;
			viewNickname.setText(friendInfo.getNickname());
			viewRegisterTime.setText(friendInfo.getRegister_time());
			// An empty latest-login value shows the literal "never logged in" text; otherwise the
			// server timestamp is converted to local time.
			viewLatestLoginTime.setText(CommonUtils.isStringEmpty(friendInfo.getLatest_login_time())?"从未登陆":getLatestLoginTimeStr(friendInfo.getLatest_login_time()));
			viewStatus.setText(friendInfo.isOnline()?$$(R.string.sns_friend_list_form_item_status_online):$$(R.string.sns_friend_list_form_item_status_offline));
			viewStatus.setTextColor(friendInfo.isOnline()?getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online):getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));
			// The whatsup text is only replaced when non-empty, so the layout's own default stays
			// otherwise. The description instead falls back to "-".
			if(!CommonUtils.isStringEmpty(friendInfo.getWhatsUp(), true))
				viewWhatsup.setText(friendInfo.getWhatsUp());
			if(!CommonUtils.isStringEmpty(friendInfo.getUserDesc(), true))
				viewOtherCaption.setText(friendInfo.getUserDesc());
			else
				viewOtherCaption.setText("-");


			int drawableResId = friendInfo.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;
			// 设置性别图标
			Drawable leftDrawable = getResources().getDrawable(drawableResId);
			// Bounds must be set explicitly because setCompoundDrawables uses the drawable's
			// current bounds. The gender icon goes in the right-hand slot of the status text.
			leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
			viewStatus.setCompoundDrawables(null, null, leftDrawable, null);
		}

		// 进一步检查
		if(this.friendInfoForInit == null)
		{
			// With no entity there is nothing to query. The dialog is shown, and the return skips
			// the photo and voice count request.
			new AlertDialog.Builder(this).setTitle("提示").setMessage("APP出现了未知异常，请退出后再重新启动应用！")
					.setPositiveButton($$(R.string.general_ok), null)
					.show();
			return;
		}
		else{
			// 查询照片和个人语音的数量
			ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask paptask =
					new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, this.friendInfoForInit.getUser_uid())
					{
						// A positive count reveals the album row and its number; zero only hides
						// the number and leaves the row at its layout visibility. For example, a
						// count of 3 shows the row with "3".
						@Override
						protected void onPostExecute_findPhotoCount(int photosCount) {
							if(photosCount > 0){
								layoutOfPhotos.setVisibility(View.VISIBLE);
								viewPhotosCount.setVisibility(View.VISIBLE);
								viewPhotosCount.setText(String.valueOf(photosCount));
							}
							else
								viewPhotosCount.setVisibility(View.GONE);
						}

						@Override
						protected void onPostExecute_findPVoiceCount(int pvoiceCount) {
							if(pvoiceCount > 0){
								layoutOfPVoices.setVisibility(View.VISIBLE);
								viewPVoicesCount.setVisibility(View.VISIBLE);
								viewPVoicesCount.setText(String.valueOf(pvoiceCount));
							}
							else
								viewPVoicesCount.setVisibility(View.GONE);
						}
					};
			// A new count query is started on every refreshToView call, including the one from
			// initViews.
			paptask.execute();
		}
	}

	/**
	 * Formats the server timestamp in the device's default time zone with the pattern "yyyy-MM-dd
	 * HH:mm".
	 */
	private static String getLatestLoginTimeStr(String serverBaseLatestLoginTimeStamp){
		// 将服务端时间戳转换为本地默认时区的显示时间
		return OfflineMsgDTO.convertTimstampToDefaultTimeZone(serverBaseLatestLoginTimeStamp, "yyyy-MM-dd HH:mm");
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns null; no server query is made for this screen.
		return null;
	}

	/**
	 * 以对话框方式发送添加好友请求（允许用户填写附言）。
	 */
	public static void sendAddFriendRequestWidthDialog(Activity activity
			, String friendUserUid
			, String friendUserNickName
			, int maxFriend)
	{
		// Static so other activities can reuse it. The dialog wrapper collects the note, and its
		// sendRequest hook forwards the note together with the captured uid, nickname and limit.
		new SendLoverRequestUIWrapper(activity, friendUserNickName)
		{
			@Override
			protected void sendRequest(String saySomething)
			{
				sendAddFriendRequest(activity, friendUserUid, friendUserNickName, maxFriend, saySomething);
			}
		}.show();
	}

	/**
	 * 添加新朋友请求的检查和发起发送任务。
	 */
	public static void sendAddFriendRequest(final Activity activity
			, final String friendUserUid
			, final String friendUserNickName
			, int maxFriend
			, final String saySomethingToHim)
	{

		// A null uid returns silently, with no toast or request.
		if(friendUserUid == null)
		{
			return;
		}

		// The checks run in order (self, already a friend, friend limit) and only the first match
		// shows its message. The request is sent only when none match.
		if(friendUserUid.equals(MainApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid()))
		{
			WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip), WidgetUtils.ToastType.WARN);
		}
		else if(MainApplication.getInstance(activity).getIMClientManager().getRosterProvider().isUserInRoster(friendUserUid))
		{
			WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.sns_friend_info_form_has_friend_tip), friendUserNickName), WidgetUtils.ToastType.WARN);
		}
		// 检查用户是否已经超出最大好友限额
		else if(maxFriend > 0 && MainApplication.getInstance(activity).getIMClientManager().getRosterProvider().size() >= maxFriend)
		{
			// The limit applies only when maxFriend > 0. For example, with maxFriend 50 and a
			// roster size of 50, this dialog appears and nothing is sent. A value of 0 or less
			// disables the check.
			new AlertDialog.Builder(activity)
					.setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), maxFriend))
					.setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), maxFriend))
					.setPositiveButton(R.string.general_ok, null)
					.show();
		}
		else // ok, send add friend request
		{
			new AsyncTask<Object, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(Object... params)
				{
					// Runs the network send off the UI thread and returns its result code;
					// onPostExecute treats 0 as success and any other code as failure.
					return MessageHelper.sendAddFriendRequestToServerMessage(activity, friendUserUid, saySomethingToHim);
				}
				@Override
				protected void onPostExecute(Integer code)
				{
					// 发送成功时
					if(code == 0)
					{
						ToolKits.showCommonTosat(activity, true, R.string.sns_friend_info_form_request_success, 0);
					}
					else
					{
						ToolKits.showCommonTosat(activity, false, R.string.sns_friend_info_form_request_fialure, 0);
					}
				}
			}.execute();
		}
	}

	/**
	 * 发送添加好友请求UI处理的简单封装类（弹框形式）。
	 */
	private static abstract class SendLoverRequestUIWrapper
	{
		/**
		 * The activity provides the inflater, string resources and dialog context. The layout and
		 * text field are built once in the constructor and reused by show.
		 */
		private Activity activity = null;
		private View layout = null;
		private TextView editSaySomething = null;
		private String nickNameOfFriend = null;

		public SendLoverRequestUIWrapper(Activity activity, String nickNameOfFriend)
		{
			this.activity = activity;
			this.nickNameOfFriend = nickNameOfFriend;
			// The layout is inflated in the constructor, so show can be called straight after
			// construction and reads the note from this same field.
			initViews();
		}

		private void initViews()
		{
			layout = activity.getLayoutInflater().inflate(R.layout.sns_friend_request_send_form,
					(LinearLayout) activity.findViewById(R.id.sns_friend_request_send_form_LL));

			editSaySomething = (TextView)layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);
			// The hint embeds the friend's nickname through MessageFormat placeholders.
			editSaySomething.setHint(MessageFormat.format(activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint)
					, nickNameOfFriend));
		}

		public void show()
		{
			// 弹框
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
					.setView(layout)
					.setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt)
							, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// An empty field gives an empty string, which is forwarded
									// unchanged as the note.
									String saySomething =
											String.valueOf(editSaySomething.getText());

									sendRequest(saySomething);
								}
							})
					.setNegativeButton(activity.getString(R.string.general_cancel)
							, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Cancel only dismisses; no request is sent.
									dialog.dismiss();
								}
							})
					.show();
		}

		/**
		 * Called from the submit button with the typed note. Subclasses decide what sending means.
		 */
		protected abstract void sendRequest(String saySomething);
	}


	/**
	 * 打开好友信息页面时，异步加载好友相册的预览图片。
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		private Context parentActivity = null;
		/**
		 * Thumbnails are cached under the photo save directory, so previews already loaded come
		 * from disk instead of the network.
		 */
		private AsyncBitmapLoader asyncLoader = null;

		public PreviewPhotosAsyncTask(Context parentActivity)
		{
			this.parentActivity = parentActivity;
			// 异步图加载！
			this.asyncLoader = new AsyncBitmapLoader(
					UploadPhotoHelper.getSendPhotoSavedDirHasSlash(parentActivity), 1024);
		}

		/**
		 * 向Server请求本朋友相册中的预览照片列表（网络请求，需在后台执行）.
		 */
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Runs on a background thread. As an inner class, the task reads the outer activity's
			// friendInfoForInit directly.
			return HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}

		/**
		 * 在UI层显示来自Server的照片（实质是显示照片们的缩略图）
		 */
		@Override
		protected void onPostExecute(DataFromServer rs)
		{
			// A null or unsuccessful result leaves the preview row at its layout default with
			// nothing shown.
			if(rs != null && rs.isSuccess())
			{
				try
				{
					Gson gson = new Gson();
					// The return value is a JSON array of arrays; element 0 of each inner array is
					// taken as the photo's file name.
					Vector<Vector> photoList = gson.fromJson((String)rs.getReturnValue()
							, new TypeToken<Vector<Vector>>(){}.getType());

					if(photoList.size()>0)
					{
						ViewGroup previewLL = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						// 注意，当前是4个预览图，如果数字发生变化，这里也必须跟着变化哦
						ImageView previewImgViews[] = new ImageView[]{
								(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview1View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview2View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview3View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview4View)
						};
						previewLL.setVisibility(View.VISIBLE);

						// Each item fills the next of the four preview views in order, so the list
						// must hold at most four entries. Views beyond the list size stay as the
						// layout sets them.
						int index = 0;
						for(Vector photoItem : photoList)
						{
							String photoName = (String)photoItem.get(0);
							ImageView iv = previewImgViews[index++];

							iv.setVisibility(View.VISIBLE);

							// 显示到UI：如果图片缓存中有图片就直接从缓存加载 否则到网络上异步加载并自动缓存
							Bitmap bitmap = asyncLoader.loadBitmap(iv
									, UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_" + photoName)
									, "th_" + photoName
									, new AsyncBitmapLoader.ImageCallBack()
									{
										@Override
										public void imageLoad(ImageView imageView, Bitmap bitmap)
										{
											imageView.setImageBitmap(bitmap);
										}

										@Override
										public void imageLoadFaild(ImageView imageView)
										{
											imageView.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
										}
									}, 100, 100);

							// 返回null表示缓存中没有，图片正在异步加载，加载完成后会回调imageLoad
							if(bitmap == null)
							{
								// Shows a placeholder until the async load calls imageLoad, or
								// imageLoadFaild, which keeps the same placeholder.
								iv.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
							}
							else// 读取缓存成功！
							{
								iv.setImageBitmap(bitmap);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any parse or cast failure is only logged. Previews filled before the failure
					// stay on screen.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}

}
