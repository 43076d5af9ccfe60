package com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.Observer;

/**
 * 主界面的“群聊”页：世界频道与我的群，点击打开群聊。
 */
public class GroupsActivity extends DataLoadableActivity
{
	private ListView listView;
	private GroupsListAdapter listAdapter;
	private final Observer groupsObserver = (o, arg) -> refresh();

	/** 群头像的下载地址 */
	public static String getGroupAvatarDownloadURL(Context context, String gid)
	{
		return ServerConfig.HTTP_ROOT + "/GroupAvatarDownloader?g_id=" + gid;
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.groups_list_view_titleBar;
		setContentView(R.layout.groups_list_view);
		setTitle(R.string.portal_activity_groups);
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		listView = (ListView) findViewById(R.id.groups_list_view_listView);
		listAdapter = new GroupsListAdapter();
		listView.setAdapter(listAdapter);
		setLoadDataOnCreate(false);
		groups().addObserver(groupsObserver);
	}

	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((parent, view, position, id) -> {
			GroupEntity g = listAdapter.getItem(position);
			if (g != null)
				startActivity(IntentFactory.createGroupChatIntent(this, g.getG_id(), g.getG_name()));
		});
	}

	private ArrayListObservable<GroupEntity> groups()
	{
		return MainApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupsListData(this, false);
	}

	private void refresh()
	{
		ArrayList<GroupEntity> list = new ArrayList<GroupEntity>();
		list.add(GroupsProvider.getDefaultWordChatEntity());
		list.addAll(groups().getDataList());
		listAdapter.setListData(list);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy()
	{
		groups().removeObserver(groupsObserver);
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

	private class GroupsListAdapter extends AListAdapter2<GroupEntity>
	{
		GroupsListAdapter()
		{
			super(GroupsActivity.this, R.layout.groups_list_item);
		}

		@Override
		protected ArrayList<GroupEntity> createListData()
		{
			return new ArrayList<GroupEntity>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView != null ? convertView : layoutInflater.inflate(itemResId, parent, false);
			GroupEntity g = getItem(position);
			((TextView) v.findViewById(R.id.groups_list_item_nameView)).setText(g.getG_name());
			((TextView) v.findViewById(R.id.groups_list_item_countView)).setText(g.getG_member_count() == null ? "" : g.getG_member_count() + "人");
			return v;
		}
	}
}
