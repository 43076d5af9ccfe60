/*
 * Shows the roster held by RosterProvider with online friends first, and opens a chat when a
 * friend is tapped. The screen loads no data itself: queryData returns null and refreshToView does
 * nothing. The list is redrawn by two observers, one on the roster list and one on friends' live
 * status, and again on every onResume. Each redraw builds a sorted copy, so the provider's own
 * order is left as it is.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.Observer;

/**
 * 主界面的“好友”页：好友列表及其在线状态（在线的在前），点击打开与该好友的聊天。
 */
public class RosterActivity_2_5 extends DataLoadableActivity
{
	private ListView listView;
	private View emptyHint;
	private RosterListAdapter listAdapter;
	/**
	 * Registered in initViews and removed in onDestroy, so the roster list does not keep a
	 * destroyed screen.
	 */
	private final Observer rosterObserver = (o, arg) -> refresh();
	/** 好友上下线推送到达时刷新列表（与聊天界面共用一个监听位，故在onResume时设置） */
	private final Observer liveStatusObserver = (o, arg) -> refresh();

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.roster_list_view_titleBar;
		setContentView(R.layout.roster_list_view);
		setTitle(R.string.portal_activity_partner);
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		listView = (ListView) findViewById(R.id.roster_list_view_listView);
		emptyHint = findViewById(R.id.roster_list_view_emptyHint);
		listAdapter = new RosterListAdapter();
		listView.setAdapter(listAdapter);
		setLoadDataOnCreate(false);
		// From here on, each change notified by the roster list redraws the screen.
		roster().addObserver(rosterObserver);
	}

	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// getItem reads the sorted copy, so the position matches the row the user tapped.
			RosterElementEntity friend = listAdapter.getItem(position);
			if (friend != null)
				startActivity(IntentFactory.createChatIntent(this, friend.getUser_uid()));
		});
	}

	private ArrayListObservable<RosterElementEntity> roster()
	{
		// With refresh false, the cached list is returned and no network request runs on the UI
		// thread.
		return MainApplication.getInstance(this).getIMClientManager().getRosterProvider().getRosterData(this, false);
	}

	private void refresh()
	{
		// Online friends go to the end of the online run and all others to the very end, so each
		// group keeps the provider's order. For example, A off, B on, C on gives B, C, A.
		ArrayList<RosterElementEntity> sorted = new ArrayList<RosterElementEntity>();
		for (RosterElementEntity r : roster().getDataList())
			sorted.add(r.isOnline() ? countOnline(sorted) : sorted.size(), r);
		listAdapter.setListData(sorted);
		listAdapter.notifyDataSetChanged();
		// The empty hint is visible only when there are no friends.
		emptyHint.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Counts the leading online entries, which is where the next online friend is inserted.
	 */
	private static int countOnline(ArrayList<RosterElementEntity> list)
	{
		int n = 0;
		while (n < list.size() && list.get(n).isOnline())
			n++;
		return n;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The screen reclaims the shared status observer on every return and then redraws, picking
		// up changes made while another screen held it.
		RosterElementEntity.setLiveStatusChangeObs(liveStatusObserver);
		refresh();
	}

	@Override
	protected void onDestroy()
	{
		// Removed before super.onDestroy, matching the addObserver in initViews.
		roster().removeObserver(rosterObserver);
		super.onDestroy();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}

	private class RosterListAdapter extends AListAdapter2<RosterElementEntity>
	{
		RosterListAdapter()
		{
			super(RosterActivity_2_5.this, R.layout.roster_list_item);
		}

		@Override
		protected ArrayList<RosterElementEntity> createListData()
		{
			return new ArrayList<RosterElementEntity>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row view is reused when one is given; otherwise a new one is inflated.
			View v = convertView != null ? convertView : layoutInflater.inflate(itemResId, parent, false);
			RosterElementEntity friend = getItem(position);
			((TextView) v.findViewById(R.id.roster_list_item_nickNameView)).setText(friend.getNickname());
			((TextView) v.findViewById(R.id.roster_list_item_statusView)).setText(friend.isOnline()
					? R.string.chat_activity_livestatus_onlie_desc : R.string.chat_activity_livestatus_offline_desc);
			ImageView avatar = (ImageView) v.findViewById(R.id.roster_list_item_avatarView);
			// The default image is set first, so a reused row does not keep the previous friend's
			// avatar when this friend has no cached one.
			avatar.setImageResource(R.drawable.default_avatar_for_list);
			new ShowUserAvatar(RosterActivity_2_5.this, friend.getUser_uid(), avatar, false, 60, 60).showCahedAvatar();
			return v;
		}
	}
}
