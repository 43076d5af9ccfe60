package com.sytanor.zeroyeareducation.rainbowchat.logic.sns;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;

import java.util.ArrayList;

/**
 * 好友请求（验证提醒）：服务端保存的、还没回答的加好友请求，可同意或拒绝；点头像看对方资料。
 */
public class VerificationRemindersActivity extends DataLoadableActivity
{
	private ListView listView;
	private View emptyHint;
	private RequestListAdapter listAdapter;

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.verification_reminders_titleBar;
		setContentView(R.layout.verification_reminders);
		setTitle(R.string.verification_reminders_title);
		listView = (ListView) findViewById(R.id.verification_reminders_listView);
		emptyHint = findViewById(R.id.verification_reminders_emptyHint);
		listAdapter = new RequestListAdapter();
		listView.setAdapter(listAdapter);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		RosterElementEntity me = MainApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		return me == null ? null : HttpRestHelper.submitGetOfflineAddFriendsReqToServer(me.getUser_uid());
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		listAdapter.setListData(HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String) returnValue));
		listAdapter.notifyDataSetChanged();
		emptyHint.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		MainApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetAddFriendReqFlagNum();
	}

	/** 同意或拒绝一个请求；发出后从列表中去掉 */
	private void answer(RosterElementEntity requester, boolean agree)
	{
		RosterElementEntity me = MainApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		CMDBody4ProcessFriendRequest body = new CMDBody4ProcessFriendRequest();
		body.setSrcUserUid(requester.getUser_uid());
		body.setLocalUserUid(me.getUser_uid());
		body.setLocalUserNickName(me.getNickname());
		int code = agree ? MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(this, body)
				: MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(this, body);
		if (code == 0)
		{
			listAdapter.getListData().remove(requester);
			listAdapter.notifyDataSetChanged();
			emptyHint.setVisibility(listAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			if (agree)
				MainApplication.getInstance(this).getIMClientManager().getRosterProvider().putFriend(requester);
		}
		else
			WidgetUtils.showToast(this, getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
	}

	private class RequestListAdapter extends AListAdapter2<RosterElementEntity>
	{
		RequestListAdapter()
		{
			super(VerificationRemindersActivity.this, R.layout.verification_reminders_item);
		}

		@Override
		protected ArrayList<RosterElementEntity> createListData()
		{
			return new ArrayList<RosterElementEntity>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView != null ? convertView : layoutInflater.inflate(itemResId, parent, false);
			final RosterElementEntity r = getItem(position);
			((TextView) v.findViewById(R.id.verification_reminders_item_nickNameView)).setText(r.getNickname());
			((TextView) v.findViewById(R.id.verification_reminders_item_uidView)).setText("ID：" + r.getUser_uid());
			ImageView avatar = (ImageView) v.findViewById(R.id.verification_reminders_item_avatarView);
			avatar.setImageResource(R.drawable.default_avatar_for_list);
			new ShowUserAvatar(VerificationRemindersActivity.this, r.getUser_uid(), avatar, false, 60, 60).showCahedAvatar();
			avatar.setOnClickListener(view -> startActivity(IntentFactory.createFriendInfoIntent(VerificationRemindersActivity.this, r)));
			v.findViewById(R.id.verification_reminders_item_agreeBtn).setOnClickListener(view -> answer(r, true));
			v.findViewById(R.id.verification_reminders_item_rejectBtn).setOnClickListener(view -> answer(r, false));
			return v;
		}
	}
}
