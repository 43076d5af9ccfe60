/*
 * Splash screen activity that runs at launch. It finishes a duplicate launcher instance that is
 * not the task root, sets the health flag, and fades the layout in over two seconds. When the fade
 * ends it requests storage permission. If permission is granted, redirectTo sends the user to the
 * help screen on first run or to login otherwise. If it is denied, a dialog that cannot be
 * cancelled explains why and finishes the activity.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.ToolKits;
import com.eva.android.widget.BaseActivity;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.android.x.XToolKits;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AppStart extends BaseActivity {

	/**
	 * Name of the preferences file that redirectTo reads to detect the first run.
	 */
	public static String SHAREDPREFERENCES_NAME = "first_pref";
	
	@Override
	protected void configStatusBarTextColorDark()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 解决一个android在按home键退回程序时退出后有残留的程序再启动一个的问题
	    if (!this.isTaskRoot()) {
	        Intent intent = getIntent();
	        String action = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
	            finish();
	        }
	    }
		
		MainApplication.appHealthCheckFlag = 1;

		// The status bar is made translucent before super.onCreate runs.
		XToolKits.setStatusBarTranslucent(this,true);
		
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.start, null);
		setContentView(view);
		// Opacity goes from 0.3 to 1.0 over 2000 ms; the permission request and redirect wait for
		// onAnimationEnd.
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(2000);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				PermissionManager.requestPermission_STORAGE(AppStart.this, new Observer() {
					@Override
					public void update(Observable o, Object arg)
					{
						redirectTo();
					}
				},
						new Observer() {
							@Override
							public void update(Observable o, Object appStatusObj) {
								// 提示必须开启相关权限才能启动并使用本应用
								List<String> failStrs = (List<String>)appStatusObj;

								String tips = MessageFormat.format(getResources().getString(R.string.rb_permission_fail_to_exite), ToolKits.getAppName(AppStart.this), failStrs);

								// Because the dialog cannot be cancelled, the button is the only
								// way out, and it finishes the activity.
								new AlertDialog.Builder(AppStart.this).setCancelable(false).setTitle(getResources().getString(R.string.general_prompt)).setMessage(tips)
										.setPositiveButton(getResources().getString(R.string.general_got_it), new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												finish();
											}
										}).show();
							}
						}, false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		}); 
	}

	private void redirectTo(){
		
		boolean isFirstIn = false;
		
		SharedPreferences preferences = this.getSharedPreferences(SHAREDPREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		// Counts as first run unless the key exists and is false. Example: a missing key gives
		// true, a stored true gives true, and a stored false gives false. This activity never
		// writes the key.
		isFirstIn = !(preferences.contains("isFirstIn") && !preferences.getBoolean("isFirstIn", true));
		
		if (isFirstIn)
		{
			// On first run the help screen opens with the arguments 1 and false, and this activity
			// finishes so Back does not return to the splash.
			Intent helpActIntent = IntentFactory.createHelpActivityIntent(this, 1, false);
			startActivity(helpActIntent);
			// 首次运行时进入使用帮助界面，并退出当前页
			finish();
		}
		else
		{
			// Later launches go straight to login, and this activity is likewise finished.
			Intent loginIntent = IntentFactory.createLoginIntent(this);
			startActivity(loginIntent);
			finish();
		}
	}
	
}
