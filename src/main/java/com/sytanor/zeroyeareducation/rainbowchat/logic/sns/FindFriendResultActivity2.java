/*
 * Lists users returned by a random friend search, filtered by the online and sex values carried in
 * the starting intent. initDataFromIntent reads those filters, queryData sends them to the server
 * with the local user's uid, and refreshToView parses the reply into friendInfoList and hands it
 * to the RecyclerView adapter. The refresh button in the title bar calls loadData again, but only
 * after the user confirms a prompt. The adapter and the activity share friendInfoList: a row click
 * looks up the entry by position in it to open that user's info screen, and the adapter swaps in
 * an empty-state panel when there are no items.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * “全员好友随机查找”好友列表界面.
 */
public class FindFriendResultActivity2 extends DataLoadableActivity {

	private RecyclerView friendListView = null;
	private RecyclerViewLinearAdapter friendListViewAdapter = null;
	private LinearLayout llNoAlarms = null;
	/**
	 * Current result set, replaced as a whole on each refresh. The row click listener indexes it
	 * by position, so it must stay the list the adapter is showing.
	 */
	private ArrayList<RosterElementEntity> friendInfoList = new ArrayList<>();
	private Button btnRefresh = null;
	/**
	 * Sex filter, taken from index 1 of the intent list.
	 */
	private String maleForInit;
	/**
	 * Online filter, taken from index 0 of the intent list.
	 */
	private String onlineStatusForInit;

	@Override
	protected void initDataFromIntent() {
		// 从界面传参过来的参数：这些参数是查找范围的限定
		ArrayList<String> list = IntentFactory.parseFriendInfoListIntent(getIntent());
		// The list must hold at least two entries, or get throws IndexOutOfBoundsException here.
		this.onlineStatusForInit = list.get(0);
		this.maleForInit = list.get(1);
	}

	@Override
	protected void initViews() {
		this.customeTitleBarResId = R.id.sns_friend_list_form_titleBar;
		
		setContentView(R.layout.sns_friend_result_list2);
		
		this.setTitle(R.string.sns_friend_list_form_title);
		btnRefresh = getCustomeTitleBar().getRightGeneralButton();
		btnRefresh.setVisibility(View.VISIBLE);
		// Text is cleared so that only the refresh drawable shows on the button.
		btnRefresh.setText("");
		btnRefresh.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		this.llNoAlarms = findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		this.friendListView = findViewById(R.id.sns_friend_list_form_listView);

		// 初始化RecyclerView的控件
		this._initRecyclerView();
	}

	private void _initRecyclerView() {
		// Tells RecyclerView that item content does not change the list's own size, so it can skip
		// re-measuring the view on content updates.
		this.friendListView.setHasFixedSize(true);

		// 为RecyclerView 加入分割线，直接使用它提供的 DividerItemDecoration
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(FindFriendResultActivity2.this, DividerItemDecoration.VERTICAL);
		// 自定义drawable
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(FindFriendResultActivity2.this, R.drawable.sns_find_friend_result_recyclerview_divider2));

		// 为RecyclerView 加入分割线
		friendListView.addItemDecoration(dividerItemDecoration);

		// 此处仅使用LinearLayoutManager
		friendListView.setLayoutManager(new LinearLayoutManager(FindFriendResultActivity2.this));
		// The clicked position indexes friendInfoList directly. This stays in step with the rows
		// because refreshToView hands the same list to the adapter.
		friendListViewAdapter = new RecyclerViewLinearAdapter(this, new ARecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void OnClick(int position) {
				RosterElementEntity re = FindFriendResultActivity2.this.friendInfoList.get(position);
				if(re != null) {
					startActivity(IntentFactory.createFriendInfoIntent(FindFriendResultActivity2.this, re));
				}
			}
		});
		friendListView.setAdapter(friendListViewAdapter);
		friendListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initListeners() {
		// 刷新按钮被按下时的处理
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FindFriendResultActivity2.this)
						.setTitle($$(R.string.general_prompt))
						.setMessage($$(R.string.find_result_refresh))
						.setPositiveButton($$(R.string.general_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Confirming calls loadData; the cancel button has no listener, so
								// cancelling closes the prompt without reloading.
								loadData();
							}
						}).setNegativeButton($$(R.string.general_cancel), null).show();
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// The arguments go in the order local uid, sex, online status, which is the reverse of the
		// order the two filters have in the intent list.
		return HttpRestHelper.submitGetRandomFindFriendsToServer(
				MainApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid(),
				FindFriendResultActivity2.this.maleForInit, FindFriendResultActivity2.this.onlineStatusForInit);
	}

	@Override
	protected void refreshToView(Object jsonOfResultToView) {
		Log.i("AAAA", "jsonOfResultToView=" + jsonOfResultToView);
		// A null result shows a no-result prompt and leaves the previous list on screen. A
		// non-null reply that parses to null becomes an empty list instead, which dataSetChanged
		// treats as zero items.
		if (jsonOfResultToView != null) {
			ArrayList<RosterElementEntity> friendInfo = HttpRestHelper.parseGetRandomFindFriendsFromServer((String)jsonOfResultToView);
			Log.i("AAAA", "friendInfo=" + friendInfo + ", friendInfo.size=" + (friendInfo != null ? friendInfo.size() : 0));
			if(friendInfo != null) {
				this.friendInfoList = friendInfo;
			} else {
				this.friendInfoList = new ArrayList<>();
			}
			// The new list is given to the adapter before notifyDataSetChanged, so the redraw and
			// the click listener both use the same list.
			this.friendListViewAdapter.setListData(this.friendInfoList);
			Log.i("AAAA", "friendInfoList=" + friendInfoList + ", friendInfoList.size=" + friendInfoList.size());
			this.friendListViewAdapter.notifyDataSetChanged();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.general_prompt))
					.setMessage($$(R.string.fint_result_no_result))
					.setPositiveButton($$(R.string.general_ok), null).show();
		}
	}

	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<RosterElementEntity> {
		/**
		 * 专用于异步图片加载的图片加载工具.
		 */
		private AsyncBitmapLoader asyncLoader = null;

		public RecyclerViewLinearAdapter(Activity context,
										 OnItemClickListener onItemClickListener){
			super(context,
					R.layout.sns_friend_result_list_item2,
					onItemClickListener);
			// One loader per adapter, based on the user avatar directory, serves the avatars for
			// every row.
			this.asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context)+"/");
		}

		@Override
		protected ArrayList<RosterElementEntity> createListData()
		{
			// Starts from the activity's list, which is empty until the first reply; later lists
			// arrive through setListData.
			return FindFriendResultActivity2.this.friendInfoList;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			View v = layoutInflater.inflate(R.layout.sns_friend_result_list_item2, parent, false);
			LinearViewHolder vh = new LinearViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
			super.onBindViewHolder(holder, position);
			LinearViewHolder holderLinear = (LinearViewHolder)holder;
			final RosterElementEntity itemData = listData.get(position);

			holderLinear.viewNikcName.setText(itemData.getNickname());
			// 有签名时显示签名，否则显示uid
			if(!CommonUtils.isStringEmpty(itemData.getWhatsUp(), true))
			{
				holderLinear.viewUserUidLabel.setVisibility(View.GONE);
				holderLinear.viewUserUid.setText(itemData.getWhatsUp());
			}
			else
			{
				holderLinear.viewUserUidLabel.setVisibility(View.VISIBLE);
				holderLinear.viewUserUid.setText(itemData.getUser_uid());

			}

			// 预做图片加载处理
			// 先临时设置一个默认头像
			holderLinear.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// 在线状态显示
			holderLinear.viewOnlineFlag.setVisibility(itemData.isOnline()?View.VISIBLE:View.GONE);
			// Each pair of flags shows exactly one member, so a recycled holder never keeps a flag
			// from the user it showed before.
			holderLinear.viewOfflineFlag.setVisibility(itemData.isOnline()?View.GONE:View.VISIBLE);
			// 性别显示
			holderLinear.viewSexManFlag.setVisibility(itemData.isMan()?View.VISIBLE:View.GONE);
			holderLinear.viewSexWomanFlag.setVisibility(!itemData.isMan()?View.VISIBLE:View.GONE);

			// 异步从网络加载之（可能会清屏，即用默认头像替代，否则真实头像会在重用时被错乱加载哦）
			// 提高判空逻辑，仅当有头像文件名的时候才加载之
			if(!CommonUtils.isStringEmpty(itemData.getUserAvatarFileName(), true)) {
				// A non-null return is a bitmap available straight away and is applied below. The
				// callback covers a bitmap that arrives later by setting it on the ImageView and
				// refreshing the list.
				Bitmap cacheImage = asyncLoader.loadBitmap(holderLinear.viewAdavar,
						AvatarHelper.getUserAvatarDownloadURL(context, itemData.getUser_uid()),
						itemData.getUserAvatarFileName(),
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								notifyDataSetChanged(); // 刷新界面，使效果立即时间
							}
						}, 140, 140);
				if (cacheImage != null) {
					holderLinear.viewAdavar.setImageBitmap(cacheImage);
				}
			}
		}

		@Override
		protected void dataSetChanged()
		{
			// Shows the empty panel instead of the list when the count is zero, for example after
			// a reply that parsed to nothing; otherwise it shows the list.
			if(this.getItemCount() <= 0)
			{
				FindFriendResultActivity2.this.llNoAlarms.setVisibility(View.VISIBLE);
				FindFriendResultActivity2.this.friendListView.setVisibility(View.GONE);
			}
			else
			{
				FindFriendResultActivity2.this.llNoAlarms.setVisibility(View.GONE);
				FindFriendResultActivity2.this.friendListView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Holds each row's views, looked up once when the item is inflated so that binding does
		 * not search the view tree again.
		 */
		class LinearViewHolder extends RecyclerView.ViewHolder{
			private TextView viewNikcName = null;
			private TextView viewUserUid = null;
			private ImageView viewAdavar = null;
			private TextView viewUserUidLabel = null;

			private TextView viewSexManFlag = null;
			private TextView viewSexWomanFlag = null;
			private TextView viewOnlineFlag = null;
			private TextView viewOfflineFlag = null;

			public LinearViewHolder(View rootView)
			{
				super(rootView);

				this.viewNikcName = rootView.findViewById(R.id.sns_friend_list_form_item_nickname);
				this.viewUserUid = rootView.findViewById(R.id.sns_friend_list_form_item_uid);
				this.viewAdavar = rootView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				this.viewUserUidLabel = rootView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				this.viewSexManFlag = rootView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				this.viewSexWomanFlag = rootView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				this.viewOnlineFlag = rootView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				this.viewOfflineFlag = rootView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}
		}
	}
}
