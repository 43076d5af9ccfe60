/*
 * Builds the "More" tab. The profile button opens UserActivity. The logout button calls
 * LoginActivity.doLogout with a callback that opens the login screen and then finishes every
 * activity AppManager tracks. Nickname, ID and avatar are refreshed in onResume rather than once,
 * so edits made on other screens show up on return. No server data is loaded here.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.LoginActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.AppManager;
import com.eva.android.DataLoadableActivity;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 主界面的“更多”页：我的头像、昵称与账号，进入个人资料，退出登录（确认后注销并回到登录界面）。
 */
public class MoreActivity extends DataLoadableActivity
{
	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.more_activity_titleBar;
		setContentView(R.layout.more_activity);
		setTitle(R.string.portal_activity_more);
		// The page is a tab of the main screen, so the back button is hidden.
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.more_activity_profileBtn).setOnClickListener(v -> startActivity(new Intent(this, UserActivity.class)));
		// The callback runs once logout completes; it starts the login screen first and then
		// closes the tracked activities.
		findViewById(R.id.more_activity_logoutBtn).setOnClickListener(v -> LoginActivity.doLogout(this, null, false, (o, arg) -> {
			startActivity(IntentFactory.createLoginIntent(this));
			AppManager.getAppManager().finishAllActivity();
		}));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RosterElementEntity me = MainApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		// With no logged-in user the views keep their layout defaults.
		if (me != null)
		{
			((TextView) findViewById(R.id.more_activity_nickNameView)).setText(me.getNickname());
			((TextView) findViewById(R.id.more_activity_uidView)).setText("ID：" + me.getUser_uid());
			// The avatar is asked for at 120 by 120 rather than full size; it comes from the local
			// cache, or is downloaded and cached by ShowUserAvatar.
			new ShowUserAvatar(this, me.getUser_uid(), (ImageView) findViewById(R.id.more_activity_avatarView), false, 120, 120).showCahedAvatar();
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
