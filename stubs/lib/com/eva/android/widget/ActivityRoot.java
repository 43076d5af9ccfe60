/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a screen
 * with the $$ shortcut for its strings.
 */
package com.eva.android.widget;

public class ActivityRoot extends BaseActivity {

	public String $$(int resId) {
		return getString(resId);
	}
}
