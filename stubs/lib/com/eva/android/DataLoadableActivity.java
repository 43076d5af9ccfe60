/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a screen
 * that loads its data. On creation: initDataFromIntent(), initViews() (which sets the content and
 * may give customeTitleBarResId), the title bar, initListeners(), then, unless the screen turned it
 * off in initViews(), loadData(): queryData() off the UI thread and refreshToView() with what a
 * successful answer returned.
 */
package com.eva.android;

import android.os.AsyncTask;
import android.os.Bundle;

import com.eva.android.widget.ActivityRoot;
import com.eva.android.widget.CustomeTitleBar;
import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadableActivity extends ActivityRoot {
	/** The id of the screen's title bar in its layout, 0 for none. */
	protected int customeTitleBarResId = 0;
	private boolean loadDataOnCreate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDataFromIntent();
		initViews();
		CustomeTitleBar titleBar = getCustomeTitleBar();
		if (titleBar != null)
			titleBar.setTitle(getTitle());
		initListeners();
		if (loadDataOnCreate)
			loadData();
	}

	protected void initDataFromIntent() {
	}

	protected void initViews() {
	}

	protected void initListeners() {
	}

	protected abstract DataFromServer queryData(String... params);

	protected abstract void refreshToView(Object returnValue);

	protected void setLoadDataOnCreate(boolean loadDataOnCreate) {
		this.loadDataOnCreate = loadDataOnCreate;
	}

	protected void loadData(final String... params) {
		new AsyncTask<Object, Integer, DataFromServer>() {
			@Override
			protected DataFromServer doInBackground(Object... objects) {
				return queryData(params);
			}

			@Override
			protected void onPostExecute(DataFromServer dfs) {
				if (dfs != null && dfs.isSuccess() && !isFinishing())
					refreshToView(dfs.getReturnValue());
			}
		}.execute();
	}

	public CustomeTitleBar getCustomeTitleBar() {
		return customeTitleBarResId == 0 ? null : (CustomeTitleBar) findViewById(customeTitleBarResId);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		CustomeTitleBar titleBar = getCustomeTitleBar();
		if (titleBar != null)
			titleBar.setTitle(title);
	}
}
