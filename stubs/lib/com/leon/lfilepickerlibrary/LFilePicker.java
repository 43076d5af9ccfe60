/*
 * Replacement for the LFilePicker library (a file-list picker, not served by any registry): starts
 * the picker screen for a result; it returns the chosen file under the extra "paths".
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

public class LFilePicker {
	private Activity activity;
	private int requestCode;
	private boolean mutilyMode = true;
	private String startPath;

	public LFilePicker withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public LFilePicker withRequestCode(int requestCode) {
		this.requestCode = requestCode;
		return this;
	}

	public LFilePicker withMutilyMode(boolean mutilyMode) {
		this.mutilyMode = mutilyMode;
		return this;
	}

	public LFilePicker withMyDefualtDir(String startPath) {
		this.startPath = startPath;
		return this;
	}

	public void start() {
		activity.startActivityForResult(new Intent(activity, LFilePickerActivity.class)
				.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath)
				.putExtra(LFilePickerActivity.EXTRA_MUTILY_MODE, mutilyMode), requestCode);
	}
}
