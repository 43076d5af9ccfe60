/*
 * Shows the registration form, validates it in a fixed order that stops at the first failing
 * field, and submits it through RegisterSubmitAsyncTask. The task parses the server reply into a
 * uid: empty means failure, "0" means the email is already registered, and any other value is
 * stored on the DTO and sent to the success screen, which is started for a result. When that
 * screen returns RESULT_OK, this activity forwards the returned intent to its own caller and
 * finishes.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.register;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.LaguageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.LoginActivity;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.UserRegisterDTO;

public class RegisterActivity extends DataLoadableActivity {

	private TextView txtNickname = null;
	private TextView txtEmail = null;
	private TextView txtPassword = null;
	private TextView txtConformPassword = null;
	private RadioButton cbMan = null;
	private RadioButton cbWomen = null;
	private CheckBox cbAgreeLisence = null;
	private Button btnLookCaluse = null;
	private Button btnSubmit = null;
	private Button btnCancel = null;

	@Override
	protected void initViews() {
		this.customeTitleBarResId = R.id.register_form_titleBar;
		setContentView(R.layout.register_form);

		// 设置标题栏文本
		setTitle(R.string.register_form_title);
		// 禁止启动时自动请求数据
		setLoadDataOnCreate(false);

		// init views
		this.txtNickname = (TextView) findViewById(R.id.resigter_form_nicknameEdit);
		this.txtEmail = (TextView) findViewById(R.id.register_form_emailEdit);
		this.txtPassword = (TextView) findViewById(R.id.register_form_passwordEdit);
		this.txtConformPassword = (TextView) findViewById(R.id.register_form_conformPswEdit);
		this.cbMan = (RadioButton) findViewById(R.id.register_form_manCb);
		this.cbWomen = (RadioButton) findViewById(R.id.register_form_womanCb);
		this.cbAgreeLisence = (CheckBox) findViewById(R.id.register_form_agreeLisenseCb);
		this.btnLookCaluse = (Button) findViewById(R.id.register_form_to_clause);

		this.btnSubmit = (Button) findViewById(R.id.register_form_submitBtn);
		this.btnCancel = (Button) findViewById(R.id.register_form_cancelBtn);
		
	}

	@Override
	protected void initListeners() {
		// 点击查看服务条款按钮的监听器
		btnLookCaluse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The clause page depends on language: simplified Chinese gets agreement_cn.html
				// and every other language gets agreement.html, both under ServerConfig.HTTP_ROOT.
				startActivity(IntentFactory.createCommonWebActivityIntent(RegisterActivity.this
						, LaguageHelper.isChinese_SimplifiedChinese()
						? ServerConfig.HTTP_ROOT + "/clause/agreement_cn.html"
						: ServerConfig.HTTP_ROOT + "/clause/agreement.html"));
			}
		});

		// 点击提交按钮的监听器
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fireSave();
			}
		});

		// 点击取消按钮的监听器
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
	}

	/**
	 * 提取用户输入的表单数据。
	 * 
	 */
	public UserRegisterDTO getFormData() {
		// Reads the fields at call time, and the task calls it from doInBackground. Sex is "1"
		// when the man radio button is checked and "0" otherwise, including when neither button is
		// checked.
		UserRegisterDTO form = new UserRegisterDTO();
		form.setNickname(String.valueOf(this.txtNickname.getText()));
		// The email is trimmed, as validated, and lowercased before submission so that case does
		// not create distinct accounts.
		form.setUser_mail(String.valueOf(this.txtEmail.getText()).trim().toLowerCase());
		form.setUser_psw(String.valueOf(this.txtPassword.getText()));
		form.setUser_sex(cbMan.isChecked()?"1":"0");
		return form;
	}

	/**
	 * 提交注册信息到服务器。
	 * 
	 */
	private void fireSave() {
		// 验证用户的表单输入的合法性
		// 用户昵称
		if (String.valueOf(this.txtNickname.getText()).trim().length() <= 0) {
			// Each failure sets an error on its own field and returns, so only the first problem
			// is shown per tap.
			this.txtNickname.setError($$(R.string.register_form_valid_nick_name));
			return;
		}
		// 注册邮件
		if (String.valueOf(this.txtEmail.getText()).trim().length() <= 0) {
			this.txtEmail.setError($$(R.string.register_form_valid_mail));
			return;
		}
		if (!ToolKits.isEmail(String.valueOf(this.txtEmail.getText()).trim())) {
			this.txtEmail.setError($$(R.string.general_invild));
			return;
		}
		// 登陆密码
		if (String.valueOf(this.txtPassword.getText()).trim().length() <= 0) {
			this.txtPassword.setError($$(R.string.register_form_valid_psw));
			return;
		}
		// 重复密码方面检查
		String password = String.valueOf(this.txtPassword.getText());
		// The password is checked for emptiness after trimming but compared with the confirmation
		// untrimmed, so a difference in spaces counts as a mismatch.
		if (password != null
				&& !password.equals(String.valueOf(this.txtConformPassword.getText()))) {
			this.txtConformPassword.setError($$(R.string.register_form_valid_psw_not_same));
			return;
		}
		// 是否同意服务条款
		if (!this.cbAgreeLisence.isChecked()) {
			// The request is sent only after every check above has passed.
			this.cbAgreeLisence.setError($$(R.string.register_form_valid_agree_role));
			return;
		}


		// 此步骤会触发服务端注服请求
		new RegisterSubmitAsyncTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 接收注册完成的返回
		if (requestCode == LoginActivity.REQUEST_CODE_FOR_REGISTER && resultCode == RESULT_OK)
		{
			// 将结果回传给调用者
			this.setResult(RESULT_OK, data);
			// Any other request code or a non-OK result is ignored, so backing out of the success
			// screen leaves the form open.
			this.finish();			
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object dataFromServer) {
	}

	/**
	 * 异步提交注册请求到服务器。
	 * 
	 */
	protected class RegisterSubmitAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
		private UserRegisterDTO registerData = null;
		public RegisterSubmitAsyncTask() {
			super(RegisterActivity.this, $$(R.string.general_submitting));
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The submit button stays disabled until onPostExecute re-enables it, so a second tap
			// cannot start a second request while one is running.
			RegisterActivity.this.btnSubmit.setEnabled(false);
		}
		@Override
		protected DataFromServer doInBackground(String... args) {
			// 提交到服务器器
			registerData = RegisterActivity.this.getFormData();
			DataFromServer result = HttpRestHelper.submitRegisterToServer(registerData);
			return result;
		}
		@Override
		protected void onPostExecute(DataFromServer result)
		{
			super.onPostExecute(result);
			RegisterActivity.this.btnSubmit.setEnabled(true);
		}
		@Override
		protected void onPostExecuteImpl(Object result) {
			// A null reply and an empty parsed uid show the same generic error dialog.
			if (result == null) {
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.general_error)
						.setMessage(R.string.register_form_error_message)
						.setPositiveButton(R.string.general_ok, null)
						.setNegativeButton(R.string.general_cancel, null)
						.show();
			}
			else {
				// 解析result数据 
				String uid_forResultMappting = HttpRestHelper.parseRegisterFromServer((String)result);
				// 注册没有成功
				if(CommonUtils.isStringEmpty(uid_forResultMappting)) {
					new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.general_error)
					.setMessage(R.string.register_form_error_message)
					.setPositiveButton(R.string.general_ok, null)
					.setNegativeButton(R.string.general_cancel, null)
					.show();
				}
				else {
					// uid为0说明邮件已存在
					if(uid_forResultMappting.equals("0"))
					{
						new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.general_error)
						.setMessage(R.string.register_form_error_mail_exist)
						.setPositiveButton(R.string.general_ok, null)
						.setNegativeButton(R.string.general_cancel, null)
						.show();
					}
					// 注册成功
					else
					{
						// Example: a reply parsed to uid "400070" is set on the DTO, which then
						// goes to the success screen; that screen's result returns to
						// onActivityResult under REQUEST_CODE_FOR_REGISTER.
						registerData.setUser_uid(uid_forResultMappting);

						Intent intent = IntentFactory.createRegisterSuccessIntent(RegisterActivity.this, registerData);
						startActivityForResult(intent, LoginActivity.REQUEST_CODE_FOR_REGISTER);
					}
				}
			}
		}
	}
}
