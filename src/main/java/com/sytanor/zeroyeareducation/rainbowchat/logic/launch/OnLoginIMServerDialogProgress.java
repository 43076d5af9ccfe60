/*
 * Shows a progress dialog while the IM login is pending and, through a Handler, calls a retry
 * observer once RETRY_DELAY ms have passed unless it is stopped first.
 * showProgressDialogForPairing(true) shows the dialog and arms the timer;
 * showProgressDialogForPairing(false) cancels the timer, drops the observer and dismisses the
 * dialog. One instance is created lazily and kept in a static field, built with the activity
 * passed to the first getInstance call.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.AProgressDialog;

import java.util.Observer;

/**
 * 登陆IM服务器时提醒用户的进度提示框（用来自己停止它、通知它重试等）。
 * 
 */
public class OnLoginIMServerDialogProgress {
	private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();
	
	/** 显示进度框后，如果超过本设定时长仍未停止，则通知重试观察者 */
	public final static int RETRY_DELAY = 6000;

	private static OnLoginIMServerDialogProgress instance = null;
	private Handler handler = null;
	private Runnable runnable = null;
	private Observer retryObsrver = null;
	private AProgressDialog progressDialogForPairing = null;
	private Activity parentActivity = null;

	private OnLoginIMServerDialogProgress(Activity parent) {
		parentActivity = parent;
		init();
	}

	public static OnLoginIMServerDialogProgress getInstance(Activity parent) {
		if(instance == null) {
			instance = new OnLoginIMServerDialogProgress(parent);
		}

		return instance;
	}

	private void init() {
		progressDialogForPairing = new AProgressDialog(parentActivity, parentActivity
				.getString(R.string.login_form_connect_chat_server));
		progressDialogForPairing.setTitle(R.string.general_connecting);
		progressDialogForPairing.setCanceledOnTouchOutside(false);

		// 初始化好Handler和Runnable实现（用于在预设的时间后自动执行重试动作）
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				// With no observer set, the timeout passes without any effect.
				if(retryObsrver != null) {
					retryObsrver.update(null, null);
				}
			}
		};
	}

	public void showProgressDialogForPairing(boolean r) {
		if(r) {
			try {
				if(parentActivity != null && !parentActivity.isFinishing()) {
					// The dialog is skipped when the activity is finishing, but the timer below is
					// still armed.
					progressDialogForPairing.show();
				}

				// 开始启动未连上问题的timer
				handler.postDelayed(runnable, RETRY_DELAY);
			} catch (WindowManager.BadTokenException re) {
				// 避免界面关闭后显示progress时带出BadTokenException
				Log.e(TAG, re.getMessage(), re);
			}

		} else {
			// 从此不再需要检查
			handler.removeCallbacks(runnable);
			// Clearing the observer keeps a later timeout from reaching this attempt's retry
			// dialog; the next attempt sets a fresh one.
			retryObsrver = null;

			if(parentActivity != null && !parentActivity.isFinishing()) {
				progressDialogForPairing.dismiss();
			}
		}
	}

	public Observer getRetryObsrver() {
		return retryObsrver;
	}

	public void setRetryObsrver(Observer retryObsrver) {
		this.retryObsrver = retryObsrver;
	}
}
