/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a
 * progress dialog with a message.
 */
package com.eva.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class AProgressDialog extends ProgressDialog {

	public AProgressDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
	}
}
