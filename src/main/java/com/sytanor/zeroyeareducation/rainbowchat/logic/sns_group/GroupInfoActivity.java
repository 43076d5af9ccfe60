package com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 群信息：群名（群主可改名）、群主、人数；查看或管理群员、邀请入群、转让群主（群主）；退出群或解散群（群主）。
 * 退出、解散后以RESULT_CODE_QUIT、RESULT_CODE_DISMISS返回，群聊界面据此关闭。
 */
public class GroupInfoActivity extends DataLoadableActivity
{
	public static final int RESULT_CODE_QUIT = 901, RESULT_CODE_DISMISS = 902;

	private GroupEntity group;
	private boolean isOwner;
	private TextView viewName, viewOwner, viewCount;

	@Override
	protected void initDataFromIntent()
	{
		group = IntentFactory.parseGroupInfoIntent(getIntent());
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.group_info_titleBar;
		setContentView(R.layout.group_info);
		setTitle(R.string.group_info_title);
		viewName = (TextView) findViewById(R.id.group_info_nameView);
		viewOwner = (TextView) findViewById(R.id.group_info_ownerView);
		viewCount = (TextView) findViewById(R.id.group_info_countView);
		setLoadDataOnCreate(false);
		refreshViews();
	}

	private void refreshViews()
	{
		viewName.setText(group.getG_name());
		viewOwner.setText(group.getG_owner_name());
		viewCount.setText(group.getG_member_count());
		// 群主可能已转让：按最新的群信息重设群主才有的操作
		isOwner = GroupsProvider.isGroupOwner(group.getG_owner_user_uid());
		findViewById(R.id.group_info_transferBtn).setVisibility(isOwner ? View.VISIBLE : View.GONE);
		((Button) findViewById(R.id.group_info_quitBtn)).setText(isOwner ? R.string.group_info_dismiss : R.string.group_info_quit);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.group_info_membersBtn).setOnClickListener(v -> startActivity(IntentFactory.createGroupMemberActivityIntent(
				this, GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS, group.getG_id(), isOwner)));
		findViewById(R.id.group_info_inviteBtn).setOnClickListener(v -> startActivity(IntentFactory.createGroupMemberActivityIntent(
				this, GroupMemberActivity.USED_FOR_INVITE_MEMBERS, group.getG_id(), isOwner)));
		findViewById(R.id.group_info_transferBtn).setOnClickListener(v -> startActivity(IntentFactory.createGroupMemberActivityIntent(
				this, GroupMemberActivity.USED_FOR_TRANSFER, group.getG_id(), isOwner)));
		viewName.setOnClickListener(v -> {
			if (!isOwner)
				return;
			final EditText edit = new EditText(this);
			edit.setText(group.getG_name());
			new AlertDialog.Builder(this).setTitle(R.string.group_info_rename).setView(edit)
					.setPositiveButton(R.string.general_save, (d, w) -> {
						String name = edit.getText().toString().trim();
						if (!CommonUtils.isStringEmpty(name) && !name.equals(group.getG_name()))
							new Operation(false, name).execute();
					})
					.setNegativeButton(R.string.general_cancel, null).show();
		});
		findViewById(R.id.group_info_quitBtn).setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(R.string.general_prompt)
				.setMessage(isOwner ? R.string.group_info_dismiss_confirm : R.string.group_info_quit_confirm)
				.setPositiveButton(R.string.general_ok, (d, w) -> new Operation(true, null).execute())
				.setNegativeButton(R.string.general_cancel, null).show());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		GroupEntity g = MainApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(group.getG_id());
		if (g != null)
		{
			group = g;
			refreshViews();
		}
	}

	/** 退出（解散）群，或改群名 */
	private class Operation extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private final boolean quit;
		private final String newName;

		Operation(boolean quit, String newName)
		{
			super(GroupInfoActivity.this, $$(R.string.general_submitting));
			this.quit = quit;
			this.newName = newName;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			if (quit)
			{
				ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
				rows.add(new ArrayList<Object>(Arrays.asList(group.getG_id(), me.getUser_uid(), me.getNickname())));
				return HttpRestHelper.submitDeleteOrQuitGroupToServer(me.getUser_uid(), me.getNickname(), group.getG_id(), rows);
			}
			return HttpRestHelper.submitGroupNameModifyToServer(me.getUser_uid(), me.getNickname(), group.getG_id(), newName);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			if (!"1".equals(result))
			{
				WidgetUtils.showToast(GroupInfoActivity.this, $$(R.string.general_error), WidgetUtils.ToastType.ERROR);
				return;
			}
			GroupsProvider gp = MainApplication.getInstance(GroupInfoActivity.this).getIMClientManager().getGroupsProvider();
			if (quit)
			{
				gp.remove(group.getG_id());
				setResult(isOwner ? RESULT_CODE_DISMISS : RESULT_CODE_QUIT);
				finish();
			}
			else
			{
				group.setG_name(newName);
				GroupEntity local = gp.getGroupInfoByGid(group.getG_id());
				if (local != null)
					local.setG_name(newName);
				refreshViews();
			}
		}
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
}
