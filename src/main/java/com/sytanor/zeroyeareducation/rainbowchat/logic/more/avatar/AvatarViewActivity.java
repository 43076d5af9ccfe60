/*
 * Extends the image viewer for avatars: it sets the title and, when EXTRA_CAN_CHANGE is true,
 * shows the function button labelled to change the avatar. Pressing that button returns RESULT_OK
 * and closes the viewer.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar;

import android.view.View;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.ImageViewActivity;

/**
 * 查看大头像；查看自己的头像时，功能按钮“更换头像”返回RESULT_OK，由ProfileAvatarChangeWrapper接着选择新头像。
 */
public class AvatarViewActivity extends ImageViewActivity
{
	/**
	 * Boolean extra; when it is absent the default is false and the button stays hidden.
	 */
	public static final String EXTRA_CAN_CHANGE = "canChange";

	@Override
	protected void initViews()
	{
		super.initViews();
		setTitle($$(R.string.user_info_avatar_title));
		if (getIntent().getBooleanExtra(EXTRA_CAN_CHANGE, false))
		{
			getFunctionButton1().setVisibility(View.VISIBLE);
			getFunctionButton1().setText($$(R.string.user_info_avatar_change));
		}
	}

	@Override
	protected void fireOpr()
	{
		// No data is returned; the result code alone signals the change request.
		setResult(RESULT_OK);
		finish();
	}
}
