/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the base
 * of every screen; on creation it asks for dark status-bar text unless the screen overrides
 * configStatusBarTextColorDark().
 */
package com.eva.android.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configStatusBarTextColorDark();
	}

	protected void configStatusBarTextColorDark() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
