/*
 * Shows a selectable list of users for one group chat and sends the chosen ones to the server, in
 * one of four modes taken from the launching intent. The modes are: building a new group from the
 * local friend roster, viewing members or (for the owner) removing them, inviting friends not yet
 * in the group, or handing ownership to one other member. The intent values are read first.
 * initViews then sets the title, button and selection style, queryData loads rows (the roster
 * locally, members over HTTP), and refreshToView filters them into staticListData, which the
 * adapter shows. Row clicks flip each entity's selected flag, and the adapter's
 * notifyDataSetChanged recounts the selection to enable and label the title-bar button. That
 * button starts SubmitCreateGroupAsyncTask or OperationsAsyncTask, which on success update the
 * cached group, add a local system message, set a result intent and finish the screen.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryFriendInfo;
import com.sytanor.zeroyeareducation.rainbowchat.utils.BroadcastToolKits;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.ArrayListObservable;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.AListAdapter2;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupMemberActivity extends DataLoadableActivity
{
	private static final String TAG = GroupMemberActivity.class.getSimpleName();

	// 用途：0(创建群)、1查看群员（可能包括管理群员功能）、2邀请新成员加入群、3用于转让群主
	public final static int USED_FOR_CREATE_GROUP = 0;
	public final static int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;
	public final static int USED_FOR_INVITE_MEMBERS = 2;
	public final static int USED_FOR_TRANSFER = 3;
	
	/** 用途参数，全局变量，代表着当前界面是用来干什么的 */
	private int usedForForInit = -1;
	/** 本群聊的gid，全局变量 */
	private String gidForInit = null;
	/** 本群聊的群主标识，全局变量 */
	private boolean isGroupOwnerForInit = false;
	
	/** 组件：多选列表数据适配器 */
	private GroupMemberListAdapter groupListAdapter;
	/** 组件：显示多选列表的ListView */
	private ListView groupListView;
	
	/**
	 * 列表中没有任何数据时，显示一行默认的提示信息。
	 */
	private ViewGroup addGroupLL = null;
	
	/** 是否显示多选框，默认显示 */
	private boolean showCheckBox = true;
	/** 本群聊是否是单选，默认为：false（多选） */
	private boolean singleSelection = false;
	
	/** 列表显示的群员数据 */
	private ArrayList<GroupMemberEntity> staticListData = null;
	
	/**
	 * Title bar's right-hand button, reused as the confirm or delete action in every mode; its
	 * enabled state and label are driven by the selection count.
	 */
	private Button btnOK = null;
	
	// ## 界面初始数据加载与initXXXX系列方法 ## ########## BEGIN
	
	@Override
	protected void initDataFromIntent()
	{
		// create时，本参数不起作用（这种情况下为创建新群）
		ArrayList __p = IntentFactory.parseGroupMemberActivityIntent(getIntent());
		// The parsed list is positional: index 0 is the mode, 1 the group id, 2 the owner flag. A
		// null at index 0 or 2 throws NullPointerException when unboxed. A mode other than the
		// four USED_FOR_* values matches no branch in initViews, queryData, refreshToView or the
		// button listener.
		usedForForInit = (Integer)__p.get(0);
		gidForInit = (String)__p.get(1);
		// The owner flag, together with the mode, decides whether the button deletes members and
		// whether the owner's own row can be selected; a successful transfer clears it.
		isGroupOwnerForInit =  (Boolean)__p.get(2);
		Log.w(TAG, "【群成员查看】Intent传进来的参数：usedForForInit="+usedForForInit
				+", gidForInit="+gidForInit
				+", isGroupOwnerForInit="+isGroupOwnerForInit);
	}

	/**
	 * Redraws the rows when the screen comes back; through the adapter's override this also
	 * refreshes the empty hint and the button state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		//更新UI
		groupListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
		setContentView(R.layout.groupchat_groupmember_list);
		
		// Made visible for every mode here; only the non-owner viewing branch below hides it
		// again.
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(getCustomeTitleBar().getRightGeneralButton(), 0, 0, ToolKits.dip2px(this, 15), 0);
		WidgetUtils.setHeight(getCustomeTitleBar().getRightGeneralButton(), ToolKits.dip2px(this, 32));
		
		addGroupLL = (ViewGroup)findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		
		// 标题栏右侧的功能按钮
		btnOK = getCustomeTitleBar().getRightGeneralButton();
		// Starts grey and disabled, labelled from the mode, until the adapter counts at least one
		// selected row.
		_setOkButtonEnable(false);
		
		groupListView = (ListView)findViewById(R.id.groupchat_groupmember_list_listView);
		// staticListData is shared with the adapter, whose createListData returns it, so it must
		// be non-null before the adapter is created here; refreshToView later replaces it.
		if(staticListData == null)
			staticListData = new ArrayList<GroupMemberEntity>();
		
		groupListAdapter = new GroupMemberListAdapter(this);
		groupListView.setAdapter(groupListAdapter);
		
		// Create mode keeps multi-select checkboxes; invite and transfer never change showCheckBox
		// from its default true, so their rows are selectable too.
		if(usedForForInit == USED_FOR_CREATE_GROUP)
		{
			setTitle("创建群聊");
			btnOK.setVisibility(View.VISIBLE);
			
			// showCheckBox is fixed here before any row exists and nothing later changes it, which
			// getView relies on when it casts each row's stored listener back.
			showCheckBox = true;
		}
		else if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
		{
			// 如果不是群主，则显示为查看群人员的功能
			if(!isGroupOwnerForInit)
			{
				setTitle("查看群员");
				// 非群主不允许删除群员
				btnOK.setVisibility(View.GONE);
				
				showCheckBox = false;
			}
			// 如果是群主，则显示为管理群人员（可踢出不符合群规的群员） 
			else
			{
				setTitle("管理群员");
				// 群主可以删除群成员
				btnOK.setVisibility(View.VISIBLE);
				showCheckBox = true;
			}
		}
		else if(usedForForInit == USED_FOR_INVITE_MEMBERS)
		{
			setTitle("邀请入群");
		}
		else if(usedForForInit == USED_FOR_TRANSFER)
		{
			setTitle("选择新群主");
			// Single selection makes a row click clear every other choice, so
			// getSingleSelectedUser finds at most one member; the button then reads 确定 without a
			// count.
			singleSelection = true;
		}
	}

	@Override
	protected void initListeners()
	{
		// The button is enabled only while at least one row is selected, so each branch normally
		// runs with a selection; create mode still checks and warns.
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(usedForForInit == USED_FOR_CREATE_GROUP)
				{
					if(getSelectedItems().size() > 0)
					{
						// 提交后端进行建群的逻辑
						(new SubmitCreateGroupAsyncTask()).execute();
					}
					else
					{
						WidgetUtils.showToast(GroupMemberActivity.this, "请选择要加入群聊的好友！", WidgetUtils.ToastType.WARN);
					}
				}
				else if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
				{
					// 仅在本界面是群主才有的功能
					if(isGroupOwnerForInit)
					{
						// Removal sends group id, uid and nickname triples; the owner's own row
						// cannot be selected in this mode, so the owner is never among them.
						ArrayList<ArrayList> gmels = getSelectedItemsSimple();
						
						if(gmels != null && gmels.size() > 0)
						{
							(new OperationsAsyncTask()).execute(USED_FOR_VIEW_OR_MANAGER_MEMBERS, gmels);
						}
					}
				}
				else if(usedForForInit == USED_FOR_INVITE_MEMBERS)
				{
					// 提交后端邀请新成员进群的逻辑
					(new OperationsAsyncTask()).execute(USED_FOR_INVITE_MEMBERS, getSelectedItemsSimple());
				}
				else if(usedForForInit == USED_FOR_TRANSFER)
				{
					// 提交后端群主转让操作
					(new OperationsAsyncTask()).execute(USED_FOR_TRANSFER);
				}
			}					
		});
	}
	
	/**
	 * 返回单选模式下被选中的群员。
	 * 
	 * @return 被选中的群员，没有选中项时返回null
	 */
	private GroupMemberEntity getSingleSelectedUser()
	{
		// Returns the first selected entity in list order, or null when none is selected.
		for(GroupMemberEntity gme : groupListAdapter.getListData())
		{
			// 找到它（因为是单选模式所以仅会有一个选中项）
			if(gme.isSelected())
				return gme;
		}
		return null;
	}
	
	/**
	 * 返回选中项的简单list，每一项依次为群ID、uid和nickname，
	 * 本方法一般用于为需要提交服务端的业务准备数据。
	 * 
	 * @return
	 */
	private ArrayList<ArrayList> getSelectedItemsSimple()
	{
		// Order follows the adapter's current list; with nothing selected the result is an empty
		// list, not null.
		ArrayList<ArrayList> selectedItemsSimple = new ArrayList<ArrayList>();
		for(GroupMemberEntity gme : groupListAdapter.getListData())
		{
			if(gme.isSelected())
			{
				// 群员的群ID、uid和nickname 
				ArrayList citation = new ArrayList();
				citation.add(gme.getG_id());
				citation.add(gme.getUser_uid());
				citation.add(gme.getNickname());
				
				selectedItemsSimple.add(citation);
			}
		}
		return selectedItemsSimple;
	}
	
	/**
	 * 返回本群聊中选中的群员信息，一般用于提交服务端的业务数据
	 * 
	 * @return
	 */
	private ArrayList<GroupMemberEntity> getSelectedItems()
	{
		// The returned list is new on each call but holds the same entity objects the rows show,
		// so changing an entity changes its row.
		ArrayList<GroupMemberEntity> selectedItems = new ArrayList<GroupMemberEntity>();
		for(GroupMemberEntity gme : groupListAdapter.getListData())
		{
			if(gme.isSelected())
			{
				selectedItems.add(gme);
			}
		}
		return selectedItems;
	}
	
	/**
	 * 多选列表中已被选中的群员数量。
	 * 
	 * @return 被选中的群员数量
	 */
	public int getSelectedCount()
	{
		// Scans the whole list each time; notifyDataSetChanged calls it on every redraw to relabel
		// the button.
		int s = 0;
		for(GroupMemberEntity gme : groupListAdapter.getListData())
			if(gme.isSelected())
				s ++;
		return s;
	}
	
	private void _resetOkButton()
	{
		// Disabled look is a semi-transparent background, half-transparent white text and a label
		// without a count.
		btnOK.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		btnOK.setTextColor(getResources().getColor(R.color.white_50transparent));
		btnOK.setEnabled(false);
		
		// 群主的查看界面，显示“删除按钮”
		if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit)
			btnOK.setText("删除");
		else
			btnOK.setText("确定");
	}
	
	private void _setOkButtonEnable(boolean enable)
	{
		if(enable)
		{
			// Enabling only swaps colour and state; setOkButtonForSelected sets the counted label
			// right after.
			btnOK.setBackgroundResource(R.drawable.common_btn_red_2018);
			btnOK.setTextColor(getResources().getColor(R.color.white));
			btnOK.setEnabled(true);
		}
		else
			_resetOkButton();
	}
	
	private void setOkButtonForSelected(int selectedCount)
	{
		// For example, an owner managing members with three rows ticked sees 删除(3), two friends
		// ticked while creating a group gives 确定(2), and a transfer with one pick shows plain 确定.
		if(selectedCount > 0)
		{
			_setOkButtonEnable(true);
			// 群主的查看界面，显示“删除按钮”
			if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit)
				btnOK.setText("删除("+selectedCount+")");
			// 群主转让不要显示选中数量
			else if(usedForForInit == USED_FOR_TRANSFER)
				btnOK.setText("确定");
			else
				btnOK.setText("确定("+selectedCount+")");
		}
		else
		{
			_setOkButtonEnable(false);
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		DataFromServer dfs = new DataFromServer();
		// Create mode makes no request: it turns the friend roster into unselected entities tagged
		// with gidForInit and marks the result successful itself.
		if(usedForForInit == USED_FOR_CREATE_GROUP)
		{
			// 建群时从本地好友列表中选择群员
			dfs.setSuccess(true);
			ArrayList<GroupMemberEntity> members = new ArrayList<GroupMemberEntity>();
			ArrayListObservable<RosterElementEntity> roster = MainApplication.getInstance(this)
					.getIMClientManager().getRosterProvider().getRosterData(this, false);
			// A null or empty roster leaves the member list empty, so the screen shows the empty
			// hint.
			if(roster != null && roster.getDataList().size() > 0)
			{
				for(RosterElementEntity ree : roster.getDataList())
				{
					GroupMemberEntity gme = constructFromRosterElement(ree);
					if(gme != null)
						members.add(gme);
				}
			}
			dfs.setReturnValue(members);
		}
		else if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		else if(usedForForInit == USED_FOR_INVITE_MEMBERS)
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		else if(usedForForInit == USED_FOR_TRANSFER)
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		// The three server-backed modes fetch the same member list by group id; refreshToView then
		// shapes it per mode.
		return dfs;
	}
	
	@Override
	protected void refreshToView(Object dataToView)
	{
		if(usedForForInit == USED_FOR_CREATE_GROUP)
		{
			// The roster-built list from queryData arrives here unchanged.
			staticListData = (ArrayList<GroupMemberEntity>)dataToView;
		}
		else if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
		{
			// A null payload keeps the previous staticListData.
			if(dataToView != null)
				staticListData = HttpRestHelper.parseGetGroupMembersListFromServer((String)dataToView);
		}
		else if(usedForForInit == USED_FOR_INVITE_MEMBERS)
		{
			// 只列出尚未在群内的好友
			ArrayList<GroupMemberEntity> friendsNotInGroup = new ArrayList<GroupMemberEntity>();
			if(dataToView != null)
			{
				ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGetGroupMembersListFromServer((String)dataToView);
				for(RosterElementEntity friend : MainApplication.getInstance(this).getIMClientManager()
						.getRosterProvider().getRosterData(this, false).getDataList())
				{
					// A friend is kept only when the comparison reaches the last member with no
					// match. With members A and B, friend C fails at i=0 and at i=1, and since i=1
					// equals size-1 it is converted and kept; friend A matches at i=0, breaks, and
					// is skipped.
					for(int i = 0; i < members.size(); i++)
					{
						GroupMemberEntity member = members.get(i);
						boolean matched = friend.getUser_uid().equals(member.getUser_uid());
						if(matched)
						{
							Log.i(TAG, "[i="+i+"]A正在匹配friend.getUser_uid()="+friend.getUser_uid()
									+"，member.getUser_uid()="+member.getUser_uid()
									+"， 匹配了吗？"+matched);
							break;
						}
						Log.i(TAG, "[i="+i+"]B正在匹配friend.getUser_uid()="+friend.getUser_uid()
								+"，member.getUser_uid()="+member.getUser_uid()
								+"， 匹配了吗？"+matched);
						
						// 比对到最后一个群员仍未匹配，说明该好友不在群内
						if(i == members.size() - 1)
						{
							GroupMemberEntity gme = constructFromRosterElement(friend);
							if(gme != null)
								friendsNotInGroup.add(gme);
						}
					}
				}
			}
			// Replaces the list even when the payload was null, which leaves it empty.
			staticListData = friendsNotInGroup;
		}
		else if(usedForForInit == USED_FOR_TRANSFER)
		{
			// Transfer candidates are the members minus the local user, found by uid; only the
			// first matching entry is removed.
			RosterElementEntity localUser = MainApplication.getInstance(this)
					.getIMClientManager().getLocalUserInfo();
			if(localUser != null)
			{
				ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGetGroupMembersListFromServer((String)dataToView);
				// With no local user or no members, staticListData is left as it was.
				if(members.size() > 0)
				{
					// 新群主的候选人中不包括自已
					int myIndex = -1;
					for(int i = 0; i < members.size(); i++)
					{
						if(localUser.getUser_uid().equals(members.get(i).getUser_uid()))
						{
							myIndex = i;
							break;
						}
					}
					if(myIndex != -1)
						members.remove(myIndex);
					
					staticListData = members;
				}
			}
		}
		
		// Hands the adapter the new list and redraws, which also updates the empty hint and the
		// button.
		groupListAdapter.setListData(staticListData);
		groupListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 由好友信息构建一个未选中的群员对象。
	 * 
	 * @param ree 好友信息
	 * @return 参数为null时返回null
	 */
	private GroupMemberEntity constructFromRosterElement(RosterElementEntity ree)
	{
		// Copies uid, nickname and avatar file name from the friend, tags the entity with
		// gidForInit (whatever the intent carried, in create mode too) and starts it unselected.
		if(ree != null)
		{
			GroupMemberEntity gme = new GroupMemberEntity();
			gme.setG_id(gidForInit);
			gme.setUser_uid(ree.getUser_uid());
			gme.setNickname(ree.getNickname());
			gme.setSelected(false);
			gme.setUserAvatarFileName(ree.getUserAvatarFileName());
			return gme;
		}
		return null;
	}
	
	//+++ 异步任务定义 +++
	
	private class SubmitCreateGroupAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		/**
		 * Fetched once when the task is built and reused by doInBackground and
		 * constructMembersForCreateGroup.
		 */
		private RosterElementEntity localUser = null;
		
		public SubmitCreateGroupAsyncTask() 
		{
			super(GroupMemberActivity.this, $$(R.string.general_submitting)); 
			
			localUser = MainApplication.getInstance(GroupMemberActivity.this)
	    			.getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(String... params)
		{
			// Sends the creator's uid and nickname with the selected friends plus the creator's
			// own entry.
			return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid()
					, localUser.getNickname()
					, constructMembersForCreateGroup(true));
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null result shows nothing. A result that does not parse to a group shows an error
			// dialog and keeps the screen open, so the selection can be submitted again.
			if(result != null)
			{
				// 提交成功后解析返回的建群后的群实体
				GroupEntity ge = HttpRestHelper.parseCreateGroupFromServer((String)result);
				// On success the new group is cached, a system message naming only the chosen
				// friends (creator excluded, hence false) is added, the group chat opens, and this
				// screen finishes with RESULT_OK.
				if(ge != null)
				{
					// 放进内存缓存中
					MainApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
						.getGroupsProvider().putGroup(ge);
					
					WidgetUtils.showToast(GroupMemberActivity.this, "建群成功了！", WidgetUtils.ToastType.OK);

					//************ 添加群创建完成后的系统信息显示 */
					GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(
							GroupMemberActivity.this, constructMembersForCreateGroup(false)
							, ge.getG_id(), ge.getG_name());
					// 跳转到群聊界面 */
					startActivity(IntentFactory.createGroupChatIntent(GroupMemberActivity.this, ge.getG_id(), ge.getG_name()));
					//**************************************** */
					
					GroupMemberActivity.this.setResult(RESULT_OK);
					GroupMemberActivity.this.finish();
				}
				else
				{
					new AlertDialog.Builder(GroupMemberActivity.this)
						.setTitle(R.string.general_error) 
						.setMessage("建群失败，请稍后再试！")
						.setPositiveButton(R.string.general_ok, null)
						.setNegativeButton(R.string.general_cancel, null)
						.show();
				}
			}
		}
		
		/**
		 * 构建用于建群的群员list。
		 * 该方式传进来的参数决定了建群的群员时否包含了自已（一般情况下是需要包含的）。
		 * 
		 * @param flag true表示包括自已，否则为不包括自已
		 * @return 
		 */
		private ArrayList<GroupMemberEntity> constructMembersForCreateGroup(boolean flag)
		{
			// getSelectedItems builds a fresh list, so appending the creator does not add a row to
			// the screen.
			ArrayList<GroupMemberEntity> sorted = getSelectedItems();

			if(flag)
			{
				// 把自已加入成员中
				if(localUser != null && sorted.size() > 0)
				{
					// The creator is appended last, and only when localUser is known and at least
					// one friend is selected.
					GroupMemberEntity gme = new GroupMemberEntity();
					gme.setNickname(localUser.getNickname());
					gme.setUser_uid(localUser.getUser_uid());
					gme.setUserAvatarFileName(localUser.getUserAvatarFileName());
					sorted.add(gme);
				}
			}

			return sorted;
		}
	}
	
	
	protected class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		// 用于存放参数（args[0]肯定是由sysActionConst。剩余param由各case分支各自定义意义）
    	private Object[] params = null;
		/**
		 * Mode saved in doInBackground from args[0] and read again in onPostExecuteImpl to choose
		 * the result handling.
		 */
		private int sysActionConst = 0;
		
    	/**
    	 * Fetched in the constructor; removal, invitation and transfer all send this user's uid.
    	 */
    	private RosterElementEntity localUser = null;
    	
		public OperationsAsyncTask() 
		{
			super(GroupMemberActivity.this, $$(R.string.general_submitting)); 
			
			localUser = MainApplication.getInstance(GroupMemberActivity.this)
	    			.getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(Object... args)
		{
			// For removal and invitation args[1] is the list from getSelectedItemsSimple; transfer
			// passes only the mode and reads the selection itself.
			this.params = args;
			this.sysActionConst = (Integer) params[0];
			
			switch (sysActionConst)
			{
				case USED_FOR_VIEW_OR_MANAGER_MEMBERS:
					// Removal and invitation need a known local user; without one the switch
					// breaks to the failure result at the end.
					if(localUser != null)
						return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid()
							, localUser.getNickname()
							, gidForInit
							, (ArrayList<ArrayList>)params[1]);
					break;
				case USED_FOR_INVITE_MEMBERS:
					if(localUser != null)
						return HttpRestHelper.submitInviteToGroupToServer(localUser.getUser_uid()
							, localUser.getNickname()
							, gidForInit
							, (ArrayList<ArrayList>)params[1]);
					break;
				// The selection is read here and again in onPostExecuteImpl, so the chosen member
				// must still be selected when the response arrives.
				case USED_FOR_TRANSFER:
					// 本界面是单选模式，转让群主就只转让给一个人
					GroupMemberEntity transferTo = getSingleSelectedUser();
					GroupEntity ge = MainApplication.getInstance(context)
							.getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
					
					Log.i(TAG
							, "【转让群主-DEBUG-A】gme="+transferTo
							+", ge="+ge
							+", GroupsProvider.sie="
								+MainApplication.getInstance(context)
								.getIMClientManager().getGroupsProvider().size()
							);
					
					// Sent only when a member is selected and the group is cached; the new owner's
					// display name comes from getMickNameInGroup over nickname and group nickname.
					if(transferTo != null && ge != null)
					{
						Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
						return HttpRestHelper.submitTransferGroupToServer(
								localUser.getUser_uid()
								, transferTo.getUser_uid()
								, GroupsProvider.getMickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup())
								, gidForInit);
					}
					break;
			}
			
			// 未满足提交条件时返回失败结果
			DataFromServer dfr = new DataFromServer();
			dfr.setSuccess(false);
			return dfr; 
		}
		
		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Success means the result equals the string 1; any other value, null included, takes
			// the failure path with the generic failure tip.
			boolean updateSucess = "1".equals((String)result);
			String tip = "";
			
			if(updateSucess)
				tip = $$(R.string.user_info_update_success);
			else
				tip = $$(R.string.general_faild);

			Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，"
					+ "updateSucess="+updateSucess
					+"， result="+result
					);
			
			if(updateSucess)
			{
				GroupEntity ge = null;
				ArrayList<GroupMemberEntity> addedMembers = null;
				
				switch (sysActionConst)
				{
					// Removal re-reads the selection to know who was removed, lowers the cached
					// member count by that number, adds a system message and broadcasts a reset of
					// the group avatar cache.
					case USED_FOR_VIEW_OR_MANAGER_MEMBERS:
						addedMembers = getSelectedItems();
						// For example, removing 2 members from a group cached with 5 leaves 3.
						updateCurrentGroupMemberGroupAfterSubmit(gidForInit, -addedMembers.size());
						
						//************ 添加系统信息显示 */
						ge = MainApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
								.getGroupsProvider().getGroupInfoByGid(gidForInit);
						if(ge != null)
						{
							GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(
									GroupMemberActivity.this, addedMembers, gidForInit, ge.getG_name());
							
							// 发消息通知更新群图片
							BroadcastToolKits.resetGroupAvatarCache_SEND(GroupMemberActivity.this, gidForInit);
						}
						//*************************** */		
						break;
					// Transfer writes the new owner's uid and name into the cached group, clears
					// the local owner flag and returns the updated group as a result extra before
					// finishing; the toast below still runs.
					case USED_FOR_TRANSFER:
						GroupMemberEntity transferTo = getSingleSelectedUser();
						
						Log.e(TAG, "【转让群主-DEBUG-D】transferTo="+transferTo);
						
						if(transferTo != null)
						{
							ge = MainApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
									.getGroupsProvider().getGroupInfoByGid(gidForInit);

							Log.e(TAG, "【转让群主-DEBUG-E】ge="+ge);
									
							if(ge != null)
							{
								ge.setG_owner_user_uid(transferTo.getUser_uid());
								ge.setG_owner_name(GroupsProvider.getMickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup()));
								
								// 转让完成后本地用户已不再是群主
								isGroupOwnerForInit = false;
								
								//************ 添加系统信息显示 */
								GChatDataHelper.addSystenInfo_transferSucessForLocalUser(GroupMemberActivity.this
										, ge.getG_owner_name(), gidForInit, ge.getG_name());
								
								Intent intent = new Intent();
								intent.putExtra("__updatedGroupInfo__", ge);
								setResult(Activity.RESULT_OK, intent);
								
								activityFinish();
								
								Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
							}
							//*************************** */
						}
						break;
					// Invitation replaces the tip, raises the cached count by the number invited,
					// and adds a system message and avatar reset as removal does.
					case USED_FOR_INVITE_MEMBERS:
						tip = "邀请成功！";
						addedMembers = getSelectedItems();
						updateCurrentGroupMemberGroupAfterSubmit(gidForInit, addedMembers.size());
						
						//************ 添加系统信息显示 */
						ge = MainApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
								.getGroupsProvider().getGroupInfoByGid(gidForInit);
						if(ge != null)
						{
							GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(
									GroupMemberActivity.this, addedMembers, gidForInit, ge.getG_name());

							// 发消息通知更新群图片
							BroadcastToolKits.resetGroupAvatarCache_SEND(GroupMemberActivity.this, gidForInit);
						}
						//*************************** */		
						break;
				}
			}
			else
			{
				// 转让失败时服务端返回的结果码：2表示本地用户已不是群主，3表示被选中的新群主不在群内
				switch (sysActionConst)
				{
					case USED_FOR_TRANSFER:
						// Codes other than 2 and 3 keep the generic failure tip; code 3 names the
						// member only while a selection still exists.
						if("2".equals((String)result))
							tip = "您已不是群主，本次转让失败！";
						else if("3".equals((String)result))
						{
							GroupMemberEntity transferTo = getSingleSelectedUser();
							if(transferTo != null)
								tip = GroupsProvider.getMickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup())
										+"不在群内，本次转让失败！";
						}
						break;
				}
			}
			
			// Success shows the tip and finishes the screen; failure shows a warning and keeps the
			// screen open for another attempt.
			if(updateSucess)
			{
				WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.OK);	
				// 通知本次操作已经完成
				activityFinish();
			}
			else
			{
				WidgetUtils.showToast(GroupMemberActivity.this, tip, WidgetUtils.ToastType.WARN);
			}
		}
		
		/**
		 * 更新当前群的群成员人数。
		 * 
		 * @param g_id
		 * @param diffCount 人数更新量，负数表示减少。
		 */
		private void updateCurrentGroupMemberGroupAfterSubmit(String g_id, int diffCount)
		{
			// 更新当前群的群成员人数
			GroupEntity g = MainApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(g_id);
			if(g != null)
			{
				// The cached count is changed by diffCount and kept at least 1: 5 with -2 gives 3,
				// 2 with -3 gives 1.
				int g_member = CommonUtils.getIntValue(g.getG_member_count(), 1);
				g_member = g_member + diffCount;
				if(g_member < 1)
					g_member = 1;
				String g_memberStr = g_member + "";
		
				// 更新内存中的群对象中的群成员人数
				g.setG_member_count(g_memberStr);
				
				Intent intent = new Intent();
				intent.putExtra("__currentGroupMemberCount__", g_memberStr);
				// The new count goes back to the caller as a string extra with RESULT_OK; the
				// transfer branch sets its own result instead.
				setResult(Activity.RESULT_OK, intent);
			}
		}
		
		private void activityFinish()
		{
			GroupMemberActivity.this.finish();
		}
	}
	
	/**
	 * 群员多选列表适配器。
	 * 
	 */
	private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity>
	{
		private AsyncBitmapLoader asyncLoader = null;
		
		public GroupMemberListAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);

			// One loader serves every row and saves avatars under the user avatar directory.
			this.asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context)+"/");
		}
		
		/** 返回本适配器需要的初始数据，即本界面的列表数据 */
		@Override
		protected ArrayList<GroupMemberEntity> createListData() 
		{
			return staticListData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 没有可复用的行视图时需要新建
			boolean createNewView = false;
			// A null convertView means a new row must be inflated and given listeners; otherwise
			// the recycled view's listeners are reused.
			if(convertView == null)
				createNewView = true;
						
			final GroupMemberEntity rowData = listData.get(position);
			
			View rowView = convertView;
			if(createNewView)
				rowView = layoutInflater.inflate(itemResId, null);
			
			ViewGroup contentLL = (ViewGroup)rowView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			TextView nameView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView idView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_idView);
			CheckBox selectCb = (CheckBox)rowView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
			ImageView avatarView = (ImageView)rowView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView ownerFlagView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView myselfFlagView = (TextView)rowView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);
			
			// 可选择框的显示控制
			if(showCheckBox)
			{
				// 群主不能选择自己作删除对象
				if(isGroupOwnerCanNotDeleteHimself(rowData))
				{
					selectCb.setVisibility(View.GONE);
				}
				else
				{
					selectCb.setVisibility(View.VISIBLE);
				}
			}
			else
				selectCb.setVisibility(View.GONE); 
			
			// 群主标识的控制
			GroupEntity ge = MainApplication.getInstance(context).
					getIMClientManager().getGroupsProvider().getGroupInfoByGid(gidForInit);
			// The owner badge compares each row's uid with the cached group's owner uid, so the
			// badge follows any owner change written to that cached group.
			if(ge != null && rowData.getUser_uid().equals(ge.getG_owner_user_uid()))
				ownerFlagView.setVisibility(View.VISIBLE);
			else
				ownerFlagView.setVisibility(View.GONE);
			
			// “自已”标识的控制
			if(isMyself(rowData))
				myselfFlagView.setVisibility(View.VISIBLE);
			else
				myselfFlagView.setVisibility(View.GONE);
			
			// 新建行视图时设置头像和其它区域的点击监听器
			if(createNewView)
			{
				// 其它区域响应方式为：用于创建群大家选择要添进的成员、查看/管理群成员时选择要删除的人等
				if(showCheckBox)
				{
					// Listeners are created only for new row views and kept in the view tags;
					// every bind afterwards only gives them the current row's entity, so a click
					// acts on the row now shown. The cast on that tag matches because showCheckBox
					// never changes after initViews.
					ContentOnClickListener oclForTemp = new ContentOnClickListener();
					contentLL.setOnClickListener(oclForTemp);
					contentLL.setTag(oclForTemp);		
				}
				// 其它区域响应方式为：打开好友信息界面
				else
				{
					HeadIconOnClickListener oclForTemp = new HeadIconOnClickListener();
					contentLL.setOnClickListener(oclForTemp);
					contentLL.setTag(oclForTemp);
				}
				
				// 头像点击监听器（查看好友信息），需要全量条目都添加上
				HeadIconOnClickListener oclForTemp2 = new HeadIconOnClickListener();
				avatarView.setOnClickListener(oclForTemp2);
				avatarView.setTag(oclForTemp2);
			}
			
			// Name, id and checkbox are set on every bind because views are recycled between rows.
			nameView.setText(GroupsProvider.getMickNameInGroup(rowData.getNickname(), rowData.getNickname_ingroup()));
			idView.setText("ID："+rowData.getUser_uid());
			// The checkbox only mirrors the entity's selected flag; ContentOnClickListener changes
			// the flag and a redraw shows it.
			selectCb.setChecked(rowData.isSelected());
			
			// 异步加载并显示用户的头像文件
			if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true))
			{
				// A non-null return is shown at once; otherwise the callback sets the bitmap when
				// it arrives and redraws the list.
				Bitmap userAvatarBitmap = asyncLoader.loadBitmap(avatarView
						, AvatarHelper.getUserAvatarDownloadURL(context, rowData.getUser_uid())
						, rowData.getUserAvatarFileName()
						, new AsyncBitmapLoader.ImageCallBack()
						{
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								imageView.setImageBitmap(bitmap);
								GroupMemberListAdapter.this.notifyDataSetChanged();
							}
						}
						, 90, 90);
				
				if(userAvatarBitmap != null)
					avatarView.setImageBitmap(userAvatarBitmap);
			}

			// 响应方式为：用于创建群大家选择要添进的成员、查看/管理群成员时选择要删除的人等
			if(showCheckBox)
				((ContentOnClickListener)contentLL.getTag()).setContentData(rowData);
			else
				// 响应方式为：打开好友信息界面
				((HeadIconOnClickListener)contentLL.getTag()).setContentData(rowData);

			((HeadIconOnClickListener)avatarView.getTag()).setContentData(rowData);
			
			return rowView;
		}
		
		/**
		 * 当前群主用户不允许删除自已。
		 * 在群成员管理模式下才会并且需要进行本方法判断，否则都返回为false(不是不可以删除自已)。
		 * 
		 * @param gme
		 * @return 如果为true表示群主是不可以删除自已的哦
		 */
		private boolean isGroupOwnerCanNotDeleteHimself(GroupMemberEntity gme)
		{
			// 仅在群员管理界面，才需要判断本方法
			if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
				return isGroupOwnerForInit && isMyself(gme);
			else
				return false;
		}
		
		/**
		 * 判断当前listItem（用户）是否为自已。
		 * 
		 * @param gme
		 * @return
		 */
		private boolean isMyself(GroupMemberEntity gme)
		{
			// Looks up the local user on every call; returns false when that user or the row is
			// null.
			RosterElementEntity localUser = MainApplication.getInstance(GroupMemberActivity.this)
	    			.getIMClientManager().getLocalUserInfo();
			if(localUser != null && gme != null)
				return gme.getUser_uid().equals(localUser.getUser_uid());
			return false;
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			// Shows the list when it has rows and the empty hint otherwise, then relabels the
			// button from a fresh count; onResume, refreshToView and row clicks all redraw through
			// here.
			if(this.getListData().size() > 0) 
			{
				addGroupLL.setVisibility(View.GONE);
				groupListView.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupLL.setVisibility(View.VISIBLE);
				groupListView.setVisibility(View.GONE);
			}
			
			setOkButtonForSelected(getSelectedCount());
		}
		
		private void deSelectedAll()
		{
			// Clears every flag without redrawing; the click handler redraws after setting the new
			// choice.
			for(Iterator<GroupMemberEntity> it = this.getListData().iterator(); it.hasNext();)
			{
				GroupMemberEntity gme = (GroupMemberEntity)it.next();
				gme.setSelected(false);
			}	
		}
		
		/**
		 * 其它区域响应方式为：用于创建群大家选择要添进的成员、查看/管理群成员时选择要删除的人等。
		 */
		private class ContentOnClickListener implements View.OnClickListener
		{
			private GroupMemberEntity contentData = null;
			
			public void setContentData(GroupMemberEntity contentData)
			{
				this.contentData = contentData;
			}
			
			@Override
			public void onClick(View v)
			{				
				// Clicks on the owner's own row in management mode are ignored, so the owner
				// cannot be queued for removal.
				if(contentData != null)
				{
					// 群主不能选择自己作删除对象
					if(!isGroupOwnerCanNotDeleteHimself(contentData))
					{
						// 标识位变更：已选择的，会变成未选择；未选择的，会变成选择的
						if(!singleSelection)
							contentData.setSelected(!contentData.isSelected());
						// 仅保留当前选中的
						else
						{
							// Clear-then-set means clicking the already chosen member keeps it
							// chosen instead of toggling it off.
							deSelectedAll();
							contentData.setSelected(true);
						}
						
						// 更新UI（切换选择框的真正显示状态）
						GroupMemberListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		}
		
		/**
		 * 头像点击监听器（查看好友信息）。
		 * 
		 */
		private class HeadIconOnClickListener implements View.OnClickListener
		{
			private GroupMemberEntity contentData = null;
			
			public void setContentData(GroupMemberEntity contentData)
			{
				this.contentData = contentData;
			}
			
			@Override
			public void onClick(View v)
			{		
				if(contentData != null)
				{
					// Rows without a uid do nothing; otherwise QueryFriendInfo is started with
					// this member's uid to show the user's details.
					if(contentData.getUser_uid() != null)
					{
						// 查看用户信息
						QueryFriendInfo qfi = new QueryFriendInfo((Activity)context);
						qfi.execute(false, null, contentData.getUser_uid());
					}
				}
			}
		}
	}
}
