/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the
 * translucent status bar.
 */
package com.eva.android.x;

import android.app.Activity;
import android.view.WindowManager;

public class XToolKits {

	public static void setStatusBarTranslucent(Activity activity, boolean translucent) {
		if (translucent)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
