/*
 * Drives sign-in in two stages: the typed name and password are checked, packed into a login
 * request and posted over HTTP by Login$CheckUpdateAsyc, and a reply carrying authed_info then
 * leads, possibly after an update prompt, to storing the user on the IM client manager and calling
 * doLoginIMServer. That method sends the IM login packet and waits for the login-ok observer, and
 * only that observer calls afterLoginIMServerSucess, which saves or removes the remembered name
 * and opens the portal. The static version fields are filled during onCreate and read by the
 * request and the version label. The static logout and exit helpers notify the server, log out of
 * IM and close activities.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.BusinessIntelligence;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.AppManager;
import com.eva.android.AutoUpdateDaemon;
import com.eva.android.widget.Action;
import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.android.x.XToolKits;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.eva.framework.dto.LogoutInfo;
import com.google.gson.Gson;
import com.x52im.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * 未登录前的登录界面。
 * 
 */
public class LoginActivity extends ActivityRoot {
	public final static String TAG = LoginActivity.class.getSimpleName();

	@Override
	protected void configStatusBarTextColorDark() {
	}

	@Override
	public String $$(int resID) {
		return this.getResources().getString(resID);
	}

	/**
	 * Static so getAPKVersionCode and getAPKVersionName can serve other classes; both keep their
	 * initial values until initProgrammVersion runs, and also when the package lookup fails.
	 */
	private static int versionCode = 0;
	private static String versionName = "";

	public final static int REQUEST_CODE_FOR_REGISTER = 3;// 用来代表注册请求的requestCode

	private TextView txtUid = null;
	private TextView txtLoginPsw = null;
	private CheckBox cbSaveDefaultLoginName = null;
	private Button btnSubmit = null;
	private Button btnRegister = null;

	private Button btnForgot = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the register screen fills the form; a cancelled one leaves
		// the fields as they were. The parsed list is read as the name at index 0 and the password
		// at index 1.
		if(requestCode == REQUEST_CODE_FOR_REGISTER && resultCode == Activity.RESULT_OK) {
			ArrayList<String> REGData = IntentFactory.parseLoginFormIntent(data);
			txtUid.setText(REGData.get(0));
			txtLoginPsw.setText(REGData.get(1));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and init, so the status bar setting is applied before any
		// layout is inflated.
		XToolKits.setStatusBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
		// init reads the version first because initViews shows it in the version label, and the
		// views must exist before initListeners attaches handlers to them.
		init();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	protected void init() {
		initProgrammVersion();
		initViews();
		initListeners();
	}

	/**
	 * 初始化程序版本（版本号）。
	 */
	protected void initProgrammVersion() {
		PackageInfo pi;
		try {
			// Flag 0 asks only for the basic package info; on NameNotFoundException the error is
			// only reported with a warning toast and a log line, and the version fields stay
			// unchanged.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			WidgetUtils.showToast(this, $$(R.string.login_form_version_error),
					WidgetUtils.ToastType.WARN);
			Log.d(TAG, "读程序版本信息时出错," + e.getMessage(), e);
		}
	}

	/**
	 * 初始化界面元素。
	 */
	protected void initViews() {
		setContentView(R.layout.login_form);

		txtUid = (TextView) findViewById(R.id.login_form_uidEdit);
		txtLoginPsw = (TextView) findViewById(R.id.login_form_passwordEdit);
		cbSaveDefaultLoginName = (CheckBox) findViewById(R.id.login_form_rememberPswCb);
		btnSubmit = (Button) findViewById(R.id.login_form_submigBtn);
		btnRegister = (Button) findViewById(R.id.login_form_registerBtn);

		btnForgot = (Button) findViewById(R.id.login_form_forgotPswBtn);

		// Wrapping the label in u tags and passing it through Html.fromHtml renders the
		// forgotten-password button text underlined, like a link.
		btnForgot.setText(Html.fromHtml("<u>" + getString(R.string.login_form_btn_forgetpsw)
				+ "</u>"));

		((TextView) findViewById(R.id.login_form_versionView)).setText(MessageFormat.format(
				$$(R.string.login_form_version_info), getAPKVersionName(), getAPKVersionCode()));

		// 如果上次输入过登录名了，直接拿来做默认值
		if(txtUid.getText().length() <= 0) {
			// Only an empty field is prefilled; with no saved name the preference lookup falls
			// back to an empty string and the field stays blank.
			txtUid.setText(getDefaultLoginName());
		}

		setTitle(getText(R.string.app_name2));
	}

	/**
	 * 初始化各种事件。
	 */
	protected void initListeners() {
		// The login button runs doLogin, which validates the form and then posts the request in
		// the background.
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result with REQUEST_CODE_FOR_REGISTER so the new account's name
				// and password come back to onActivityResult.
				LoginActivity.this.startActivityForResult(
						IntentFactory.createRegisterIntent(LoginActivity.this),
						LoginActivity.REQUEST_CODE_FOR_REGISTER);
			}
		});

		btnForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plain startActivity: the forgotten-password screen returns nothing to this form.
				startActivity(IntentFactory.createForgetPassWordIntent(LoginActivity.this));
			}
		});
	}

	/**
	 * Checks that the trimmed name is not empty and that the password has at least one character,
	 * marking the offending field and stopping at the first failure; only then is the request
	 * built and handed to Login$CheckUpdateAsyc. A password made only of spaces passes here and is
	 * then sent as an empty string, since constructLoginInfo trims it.
	 */
	private void doLogin() {
		// 界面输入校验
		final String uid = String.valueOf(txtUid.getText()).trim();
		if(uid.length() <= 0) {
			txtUid.setError($$(R.string.login_form_validate_login_name_empty));
			return;
		}
		if(txtLoginPsw.getText().length() <= 0) {
			txtLoginPsw.setError($$(R.string.login_form_validate_login_psw_length_less_six));
			return;
		}

		// 校验通过，提交服务端
		new Login$CheckUpdateAsyc().execute(constructLoginInfo());
	}

	/**
	 * 读取默认的用户名（即存储在SharedPreferences中的当前用户最后一次成功登录的用户名）。
	 * <p>
	 * 本方法用于进入本类时自动设置到用户名输入框中，以方便用户使用。
	 */
	protected String getDefaultLoginName() {
		// getPreferences(0) opens this activity's own private preferences (0 is MODE_PRIVATE); the
		// key "name" is shared with saveDefaultLoginName and removeDefaultLoginName.
		SharedPreferences perferences = this.getPreferences(0);
		return perferences.getString("name", "");
	}

	/**
	 * 保存当前登录用户名（<font color=red><b>前提是登录成功后，其它情况都不应保存</b></font>）。
	 * 
	 */
	protected void saveDefaultLoginName(String loginName) {
		// 保存默认登录用户名
		SharedPreferences perferences = this.getPreferences(0);
		SharedPreferences.Editor editor = perferences.edit();
		editor.putString("name", loginName);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		editor.commit();
	}

	protected void removeDefaultLoginName() {
		// 删除默认登录用户名
		SharedPreferences perferences = this.getPreferences(0);
		SharedPreferences.Editor editor = perferences.edit();
		// Removing the key instead of storing a value makes getDefaultLoginName fall back to its
		// default on the next visit.
		editor.remove("name");
		editor.commit();
	}

	/**
	 * 将登录界面录返的数据转换为登录信息实体对象。
	 * 
	 * @return 登录信息实体对象
	 */
	private LoginInfo2 constructLoginInfo() {
		// Device details are serialized as pretty-printed JSON (second argument true) and sent as
		// the device info.
		String bi = JSON.toJSONString(new BusinessIntelligence(this), true);
		// The name is lowercased only for the request, so "Alice " is sent as "alice", while
		// afterLoginIMServerSucess saves the trimmed text as typed, "Alice".
		String uid = String.valueOf(txtUid.getText()).trim().toLowerCase();

		LoginInfo2 li = new LoginInfo2();
		li.setLoginName(uid);
		li.setLoginPsw(String.valueOf(txtLoginPsw.getText()).trim());
		// The version code goes as a decimal string, e.g. 27 becomes "27"; if the package lookup
		// failed it is "0".
		li.setClientVersion(getAPKVersionCode() + "");
		li.setDeviceInfo(bi);
		// The same OS type "0" is sent by the logout request in doLogoutNoConfirm.
		li.setOsType("0");

		return li;
	}

	/**
	 * 是否需要保存上次的登录用户名。
	 * 
	 * @return 复选框是否勾选
	 */
	protected boolean needSaveDefaultLoginName() {
		// Read only when the IM login succeeds, so toggling the box while the login is running
		// still takes effect.
		return cbSaveDefaultLoginName.isChecked();
	}

	/**
	 * 登录IM服务器成功后的处理。
	 */
	protected void afterLoginIMServerSucess() {
		// 保存此次登录的合法用户名到偏好设置中
		String userName = String.valueOf(txtUid.getText()).trim();
		// 用户没有勾选记录上次用户名，则在此把它删除
		if(needSaveDefaultLoginName()) {
			saveDefaultLoginName(userName);
		} else {
			removeDefaultLoginName();
		}

		// 成功的话进入首界面
		Intent it = IntentFactory.createPortalIntent(LoginActivity.this);
		startActivity(it);

		// The portal is started before finish, so the login screen closes only once the next
		// screen has been requested.
		this.finish();
	}

	/**
	 * 登录IM服务器：登录包发出后显示连接进度（超时则提示重试），服务器确认后进入主界面。
	 */
	private void doLoginIMServer(final String userId, final String token) {
		// The IM SDK is initialized on every attempt, including retries from the timeout dialog,
		// and then the login packet is sent in the background; a non-zero code in
		// fireAfterSendLogin ends the attempt with an error toast and no progress dialog.
		MainApplication.getInstance(this).getIMClientManager().initMobileIMSDK();
		new LocalUDPDataSender.SendLoginDataAsync(this, userId, token) {
			@Override
			protected void fireAfterSendLogin(int code) {
				if(code != 0) {
					WidgetUtils.showToast(LoginActivity.this, "Connect failed, please check your network.", WidgetUtils.ToastType.ERROR);
					return;
				}
				// The progress helper is one shared instance; its retry observer is replaced on
				// each attempt, so the timeout dialog retries with this attempt's uid and token.
				final OnLoginIMServerDialogProgress progress = OnLoginIMServerDialogProgress.getInstance(LoginActivity.this);
				progress.setRetryObsrver((o, arg) -> new AlertDialog.Builder(LoginActivity.this)
						.setTitle($$(R.string.login_form_connect_to_chatserver_timeout_title))
						.setMessage($$(R.string.login_form_connect_to_chatserver_timeout_content))
						.setPositiveButton($$(R.string.login_form_connect_to_chatserver_timeout_retry), (dialog, id) -> doLoginIMServer(userId, token))
						.setNegativeButton($$(R.string.general_cancel), null)
						.show());
				// Showing the dialog also arms the RETRY_DELAY timer; if no login-ok event has
				// stopped it after 6000 ms, the retry dialog set above appears.
				progress.showProgressDialogForPairing(true);
				// On login-ok, hiding the progress also cancels the timer and clears the retry
				// observer, and only after that are the alarms loaded once and the portal opened.
				MainApplication.getInstance(LoginActivity.this).getIMClientManager().getBaseEventListener()
						.setLoginOkForLaunchObserver((o, data) -> {
							progress.showProgressDialogForPairing(false);
							MainApplication.getInstance(LoginActivity.this).getIMClientManager().getAlarmsProvider().loadDatasOnce();
							afterLoginIMServerSucess();
						});
			}
		}.execute();
	}

	/**
	 * Reflects the last initProgrammVersion call, and is 0 before any call.
	 */
	public static int getAPKVersionCode() {
		return versionCode;
	}

	public static String getAPKVersionName() {
		return versionName;
	}

	/**
	 * 注销操作（无确认提示）.
	 * @param actContext 执行注销操作的activity上下文对象
	 * @param isNeedExit 未使用
	 * @param obsAfterLogoutIMServer 本方法的注销是为异步进行的，本参数是为确保IM注销完成后的后序操作回调函数（如果没有，请传null）
	 */
	public static void doLogout(final Activity actContext, final boolean isNeedExit,
			final Observer obsAfterLogoutIMServer) {
		// Delegates straight to doLogoutNoConfirm with no confirmation dialog.
		doLogoutNoConfirm(actContext, false, obsAfterLogoutIMServer);
	}

	/**
	 * 弹出退出确认提示框.
	 * @param actContext 执行注销操作的activity上下文对象
	 */
	public static void doLogout(final Activity actContext, final Action action,
			final boolean isNeedExit, final Observer obsAfterLogoutIMServer) {
		// Only the OK button logs out; cancel just closes the dialog.
		new AlertDialog.Builder(actContext)
				.setTitle(actContext.getResources().getString(R.string.general_prompt))
				.setMessage(actContext.getResources().getString(R.string.login_form_exit_app_tip))
				.setPositiveButton(actContext.getResources().getString(R.string.general_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doLogoutNoConfirm(actContext, isNeedExit, obsAfterLogoutIMServer);
							}
						}).setNegativeButton(actContext.getResources().getString(R.string.general_cancel), null)
				.show();
	}

	/**
	 * 开始注销操作.
	 * 
	 * @param actContext 执行注销操作的上下文对象
	 * @param isNeedExit 未使用
	 * @param obsAfterLogoutIMServer 本方法的注销是为异步进行的，本参数是为确保IM注销完成后的后序操作回调函数（如果没有，请传null）
	 */
	public static void doLogoutNoConfirm(final Context actContext, final boolean isNeedExit,
			final Observer obsAfterLogoutIMServer) {
		// 通知服务端本次为注销操作
		final AsyncTask<Object, Integer, Object> excuteTask = new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// Runs on a background thread so the HTTP logout call stays off the UI thread;
				// with no local user (re == null) nothing is sent.
				RosterElementEntity re = MainApplication.getInstance(actContext).getIMClientManager()
						.getLocalUserInfo();
				if(re != null) {
					LogoutInfo li = new LogoutInfo();
					li.setUid(re.getUser_uid());
					li.setDeviceInfo("just in android!");
					li.setOsType("0");

					HttpRestHelper.submitLogoutToServer(li);
				}

				return null;
			}
		};
		// execute returns at once, so the server notification and the IM logout below run side by
		// side and the IM logout does not wait for the HTTP call.
		excuteTask.execute();

		// 注销IM服务器
		IMClientManager.doLogoutIMServer(actContext, new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// 注销后处理
				if(obsAfterLogoutIMServer != null) {
					// The caller's observer gets two nulls; the observable and data from the IM
					// logout are not passed on.
					obsAfterLogoutIMServer.update(null, null);
				}
			}
		});
	}

	/**
	 * 关闭应用所有界面.
	 * 
	 * @param context 上下文
	 * @param isComplete 是否完全关闭程序
	 */
	public static void systemExit(final Context context, boolean isComplete) {
		// 关闭程序前的善后处理
		NotificationPromptHelper.cancalAllNotification(context);

		if(isComplete) {
			// Notifications are cancelled in both cases; true hands the whole shutdown to
			// AppManager.AppExit, while false only finishes the tracked activities and logs any
			// exception as a warning under MainApplication's tag.
			AppManager.getAppManager().AppExit(context);
		} else {
			try {
				AppManager.getAppManager().finishAllActivity();
			} catch (Exception e) {
				Log.w(MainApplication.class.getSimpleName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * 提交登录请求，并处理服务端返回的版本更新信息和认证结果。
	 */
	protected class Login$CheckUpdateAsyc extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
		/**
		 * Passes this activity and the logging-in text to DataLoadingAsyncTask.
		 */
		public Login$CheckUpdateAsyc() {
			super(LoginActivity.this, LoginActivity.this.$$(R.string.login_form_loading_login));
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			// params[0] must be the LoginInfo2 built by constructLoginInfo.
			return HttpRestHelper.submitLoginToServer((LoginInfo2) params[0]);
		}

		@Override
		protected void onPostExecuteImpl(Object result) {
			// Only a String result is parsed, as a JSON object with the fields update_info and
			// authed_info; any other result, null included, is only logged and the user stays on
			// the form.
			if(result instanceof String) {
				JSONObject nwObj = JSONObject.parseObject((String) result);
				String updateInfoJson = nwObj.getString("update_info");
				String userInfoJson = nwObj.getString("authed_info");
				System.out.println("服务端返回>>updateInfoJson=" + updateInfoJson + ", userInfoJson="
						+ userInfoJson);

				// 认证失败
				if(userInfoJson == null) {
					// A missing authed_info is treated as a failed authentication; the error
					// dialog is shown only while the activity is not finishing.
					if(!LoginActivity.this.isFinishing()) {
						new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.login_form_error_psw_tip)
								.setMessage(R.string.login_form_error_psw_message)
								.setPositiveButton(R.string.general_ok, null).show();
					}
				} else {
					// update_info is read with Gson and authed_info through HttpRestHelper; both
					// are parsed before the update check picks the path.
					final AutoUpdateInfoFromServer aui = new Gson().fromJson(updateInfoJson,
							AutoUpdateInfoFromServer.class);
					final RosterElementEntity userAuthedInfo = HttpRestHelper.parseLoginFromServer(userInfoJson);

					// 有新版本时提示用户更新
					if(aui.isNeedUpdate()) {
						Log.d(TAG, "isNeedUpdate?" + aui.isNeedUpdate() + ",getLatestClientAPKVercionCode="
								+ aui.getLatestClientAPKVercionCode() + ",getLatestClientAPKFileSize="
								+ aui.getLatestClientAPKFileSize() + ",getLatestClientAPKURL"
								+ aui.getLatestClientAPKURL());

						// With an update offered, the login pauses on this dialog: update now
						// starts AutoUpdateDaemon and does not go on to the IM login, while ignore
						// continues after the forced-version check.
						new AlertDialog.Builder(LoginActivity.this)
								.setTitle($$(R.string.login_form_have_latest_version))
								.setMessage($$(R.string.login_form_have_latest_version_descrption))
								.setPositiveButton($$(R.string.login_form_have_latest_version_update_now),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												AutoUpdateDaemon daemon = new AutoUpdateDaemon(LoginActivity.this,
														aui.getLatestClientAPKVercionCode(),
														aui.getLatestClientAPKFileSize(),
														aui.getLatestClientAPKURL());
												try {
													// Download errors are only reported with a toast and
													// a log line; the user stays on the login screen.
													daemon.doUpdate();
												} catch (Exception e) {
													WidgetUtils.showToast(LoginActivity.this,
															$$(R.string.login_form_version_error),
															WidgetUtils.ToastType.ERROR);
													Log.d(TAG, "新版下载时遇到错误，" + e.getMessage(), e);
												}
											}
										})
								.setNegativeButton($$(R.string.login_form_have_latest_version_ignore),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// 低于强制版本时不允许继续
												if(userAuthedInfo != null && userAuthedInfo.getMustVersion4A() != null) {
													// mustVersion4A is compared numerically with this
													// build's version code, e.g. must 30 with installed
													// 28 shows the must-update dialog and stops, while
													// an installed 30 or above goes on to the IM login.
													int mustVersion = CommonUtils.getIntValue(userAuthedInfo.getMustVersion4A());
													String mustVersionDesc4A = userAuthedInfo.getMustVersionDesc4A();
													if(getAPKVersionCode() < mustVersion) {
														new AlertDialog.Builder(LoginActivity.this)
																.setTitle("You must update version")
																.setMessage(mustVersionDesc4A)
																.setPositiveButton("Got it", null).show();
														return;
													}
												}
												// The authenticated user is stored on the IM client
												// manager before the IM login starts, in the same
												// order as the no-update branch.
												MainApplication.getInstance(LoginActivity.this).getIMClientManager()
														.setLocalUserInfo(userAuthedInfo);
												doLoginIMServer(userAuthedInfo.getUser_uid(), userAuthedInfo.getToken());
											}
										}).show();
					} else {
						// No update needed: the authenticated user is stored at once, then the IM login.
						MainApplication.getInstance(LoginActivity.this).getIMClientManager()
								.setLocalUserInfo(userAuthedInfo);
						doLoginIMServer(userAuthedInfo.getUser_uid(), userAuthedInfo.getToken());
					}
				}
			} else {
				Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + result);
			}
		}
	}
}
