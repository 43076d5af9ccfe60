/*
 * Shows the uid and email of a newly registered account, read from the intent by
 * IntentFactory.parseRegisterSuccessIntent. Its button returns RESULT_OK with a login intent built
 * from that uid and password, then finishes.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.register;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.widget.ActivityRoot;
import com.x52im.rainbowchat.http.logic.dto.UserRegisterDTO;

public class RegisterSuccessActivity extends ActivityRoot
{
	private TextView uidTextView;
	private TextView mailTextView;
	private Button goButton;
	private UserRegisterDTO u;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success);
		
		// 获取传过来的数据对像
		u = IntentFactory.parseRegisterSuccessIntent(getIntent());
		
		// The DTO is parsed before initViews, which fills the text views from it and leaves them
		// empty when it is null.
		initViews();
		bindListener();
	}

	private void initViews()
	{
		uidTextView = (TextView)findViewById(R.id.register_sucess_uid_text);
		mailTextView = (TextView)findViewById(R.id.register_sucess_email_text);
		if(u != null)
		{
			uidTextView.setText(u.getUser_uid());
			mailTextView.setText(u.getUser_mail());			
		}
		goButton = (Button)findViewById(R.id.register_success_go_btn);
	}
	
	private void bindListener()
	{
		this.goButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// 通知调用者登陆操作
				RegisterSuccessActivity.this.setResult(RESULT_OK
					, IntentFactory.createLoginIntent(RegisterSuccessActivity.this, u.getUser_uid(), u.getUser_psw()));
				
				// The result is set before finish so that it reaches the activity that started
				// this one.
				RegisterSuccessActivity.this.finish();
			}
		});
	}
}
