/*
 * Shows the help page. When the first intent argument is 1 (guide mode), it clears the "isFirstIn"
 * preference and, on OK, opens the login screen before finishing; otherwise OK just closes the
 * page.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.widget.BaseActivity;

import java.util.ArrayList;

/**
 * 使用帮助。首次运行时（引导模式）记下首次运行已结束，看完后进入登录界面；从会话列表打开时只是查看。
 */
public class HelpActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		ArrayList<Object> args = IntentFactory.parseHelpActivityIntent(getIntent());
		// The first parsed argument is an Integer, and only the value 1 selects guide mode.
		final boolean guide = (Integer) args.get(0) == 1;
		if (guide)
			getSharedPreferences(AppStart.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		findViewById(R.id.help_activity_okBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (guide)
					startActivity(IntentFactory.createLoginIntent(HelpActivity.this));
				finish();
			}
		});
	}
}
