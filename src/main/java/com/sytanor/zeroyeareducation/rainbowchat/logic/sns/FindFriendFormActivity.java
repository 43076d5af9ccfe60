/*
 * Shows a form with two ways to find users. The first is an exact lookup by the uid typed into a
 * text field, which starts a QueryFriendInfo task. The second is a random search whose online and
 * sex filters are read from the tags of the checked radio buttons and passed by intent to the
 * result list screen. The form loads no data of its own, so queryData and refreshToView do nothing
 * and loading on create is switched off. initListeners uses the view fields that initViews binds.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.sns;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryFriendInfo;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;

/**
 * 添加好友表单界面.
 */
public class FindFriendFormActivity extends DataLoadableActivity {

	/**
	 * Panel that holds the exact uid search, forced visible in initListeners.
	 */
	private ViewGroup strictSearchLL = null;
	private EditText uidEditText = null;
	private Button searchBtn = null;
	private RadioGroup onlineRadioGroup = null;
	private RadioGroup sexRadioGroup = null;
	private Button randomSearchBtn = null;

	@Override
	protected void initViews() {
		this.customeTitleBarResId = R.id.sns_add_friend_form_random_titleBar;
		
		setContentView(R.layout.sns_find_friend_form_all);

		this.strictSearchLL = (ViewGroup)findViewById(R.id.sns_add_friend_form_strict_search_LL);
		this.uidEditText = (EditText)findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		this.searchBtn = (Button)findViewById(R.id.sns_add_friend_form_search_btn);
		this.onlineRadioGroup = (RadioGroup)findViewById(R.id.sns_add_friend_form_random_onlineRG);
		this.sexRadioGroup = (RadioGroup)findViewById(R.id.sns_add_friend_form_random_sexRG);
		this.randomSearchBtn = (Button)findViewById(R.id.sns_add_friend_form_random_search_btn);
		
		setTitle(R.string.sns_find_firend_form_title);

		// 由于本界面不需要做数据的加载，所以请一定禁用本功能
		setLoadDataOnCreate(false);
	}
	
	@Override
	protected DataFromServer queryData(String... params) {
		// 不需要做数据的加载
		return null;
	}

	@Override
	protected void refreshToView(Object jsonOfResultToView) {
		// 不需要做数据的加载
	}

	@Override
	protected void initListeners() {
		// Shows the uid search panel whatever visibility the layout gives it.
		this.strictSearchLL.setVisibility(View.VISIBLE);
		
		this.searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that input made only of spaces counts as empty and shows the field
				// error instead of sending a request.
				String uid = String.valueOf(uidEditText.getText()).trim();

				// 检查用户的输入有效性
				if(CommonUtils.isStringEmpty(uid)) {
					uidEditText.setError($$(R.string.sns_find_firend_form_check_text_empty));
					return;
				}
				
				// 发起查人请求
				new QueryFriendInfo(FindFriendFormActivity.this).execute(false, null, uid);
			}
		});
		
		
		// 随机找人：所选单选钮的tag即查找条件（在线：1只看在线；性别：1男、0女；-1不限）
		this.randomSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each checked button's tag string is passed on unchanged as a filter. For
				// example, online tag "1" with sex tag "0" asks for online women only, and "-1" in
				// either group removes that filter.
				String online = (String)findViewById(onlineRadioGroup.getCheckedRadioButtonId()).getTag();
				String sex = (String)findViewById(sexRadioGroup.getCheckedRadioButtonId()).getTag();
				startActivity(IntentFactory.createFriendInfoListIntent(FindFriendFormActivity.this, online, sex));
			}
		});
	}
}
