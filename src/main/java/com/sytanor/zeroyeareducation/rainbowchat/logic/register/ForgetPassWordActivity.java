/*
 * Collects an email address and checks it locally. When it is non-empty and accepted by
 * ToolKits.isEmail, a background task submits it through
 * HttpRestHelper.submitForgotPasswordToServer, then shows a notice whose button closes the screen.
 * The queryData and refreshToView hooks from DataLoadableActivity are left empty, so nothing is
 * loaded for display.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.register;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;

public class ForgetPassWordActivity extends DataLoadableActivity
{
	private EditText emailEditText = null;
	private Button nextButton = null;
	
	@Override
	protected void initViews()
	{
		// Assigned before super.initViews, which is called only at the end of this method after
		// the layout and fields are set.
		this.customeTitleBarResId = R.id.forget_password_title_bar;	
		setContentView(R.layout.forget_password);
		
		this.emailEditText = (EditText)findViewById(R.id.forget_password_edit_text);
		this.nextButton = (Button)findViewById(R.id.forget_password_next_btn);

		// 设置标题栏文本
		setTitle(R.string.forget_password_title);
		
		super.initViews();
	}
	/**
	 * 添加监听器。
	 */
	@Override
	protected void initListeners()
	{
		/**
		  校验邮件地址并提交请求
		 */
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// editText为空时提示：
				if (String.valueOf(emailEditText.getText()).trim().length() <= 0)
				{
					emailEditText.setError($$(R.string.forget_password_mail_address));
					return;
				}
				// editText无效的email地址时提示：
				if (!ToolKits.isEmail(String.valueOf(emailEditText.getText()).trim()))
				{
					emailEditText.setError($$(R.string.forget_password_mail_address_invalid));
				}
				else
				{
					new SendInviteMail().execute();
				}
			}
		});
	}
	@Override
	protected DataFromServer queryData(String... fromWhere)
	{
		return null;
	}
	@Override
	protected void refreshToView(Object dataFromServer)
	{
	}
	private class SendInviteMail extends DataLoadingAsyncTask<String, Integer, DataFromServer>{

		public SendInviteMail() {
			super(ForgetPassWordActivity.this, $$(R.string.general_send));
		}

		@Override
		protected DataFromServer doInBackground(String... principals) {
			// The email is read again and trimmed on the background thread, giving the same
			// trimmed value that passed validation.
			String email=String.valueOf(emailEditText.getText()).trim();
			DataFromServer result=HttpRestHelper.submitForgotPasswordToServer(email);
			return result;
		}

		@Override
		protected void onPostExecuteImpl(Object result){
			// The same notice, followed by finish, is shown whatever the server returned,
			// including a null result.
			new AlertDialog.Builder(ForgetPassWordActivity.this)
					.setTitle(R.string.general_tip)
					.setMessage(R.string.forget_password_send_request_message)
					.setNegativeButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
	}
}
