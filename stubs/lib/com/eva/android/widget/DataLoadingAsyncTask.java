/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a
 * server call off the UI thread, with a progress dialog while it runs. Its DataFromServer answer
 * reaches onPostExecuteImpl() as what the server returned, or null when the call failed.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.eva.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected Context context;
	private final String progressMessage;
	private AProgressDialog progressDialog = null;

	public DataLoadingAsyncTask(Context context, String progressMessage) {
		this.context = context;
		this.progressMessage = progressMessage;
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress) {
		this(context, showProgress ? "..." : null);
	}

	@Override
	protected void onPreExecute() {
		if (progressMessage != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			progressDialog = new AProgressDialog(context, progressMessage);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (result instanceof DataFromServer)
			onPostExecuteImpl(((DataFromServer) result).isSuccess() ? ((DataFromServer) result).getReturnValue() : null);
		else
			onPostExecuteImpl(result);
	}

	protected abstract void onPostExecuteImpl(Object result);
}
