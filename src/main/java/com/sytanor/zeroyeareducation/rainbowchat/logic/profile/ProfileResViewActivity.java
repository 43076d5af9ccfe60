/*
 * Shared base for a user's photo list and voice list. initDataFromIntent supplies uid and
 * canManage, and queryData picks the server list by getResType. refreshToView fills fileNames from
 * the first column of each JSON row, refreshes the adapter and toggles the empty hint. Long-press
 * deletion works only when canManage is true and reloads the list when the server answers "1".
 * Every close returns the current count in the "__current_count_" extra.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.profile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 个人相册、个人语音界面的共同部分：某用户的文件列表（每行第0列为文件名）从服务端读取，
 * 自己的可以长按删除；关闭时以"__current_count_"返回当前的个数。
 */
public abstract class ProfileResViewActivity extends DataLoadableActivity
{
	/**
	 * Read from intent argument 0.
	 */
	protected String uid;
	/**
	 * Read from intent argument 1; when false, long-press does nothing.
	 */
	protected boolean canManage;
	/**
	 * Shared by the adapter, subclasses and finish; it is only rebuilt in refreshToView.
	 */
	protected final ArrayList<String> fileNames = new ArrayList<String>();
	/** 文件列表的适配器，一项的视图由getItemView给出 */
	protected final BaseAdapter adapter = new BaseAdapter()
	{
		@Override
		public int getCount()
		{
			return fileNames.size();
		}

		@Override
		public Object getItem(int position)
		{
			return fileNames.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getItemView(position, convertView, parent);
		}
	};

	@Override
	protected void initDataFromIntent()
	{
		ArrayList<Object> args = IntentFactory.parseProfileResViewActivityIntent(getIntent());
		uid = (String) args.get(0);
		canManage = (Boolean) args.get(1);
	}

	/** "photo"或"pvoice" */
	protected abstract String getResType();

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	protected abstract View getEmptyHint();

	/** 列表控件的长按：删除自己的一项 */
	protected AdapterView.OnItemLongClickListener deleteOnLongClick()
	{
		return (parent, view, position, id) -> {
			// Returning false leaves the long-press unconsumed for users who cannot manage the
			// list.
			if (!canManage)
				return false;
			// The name is captured before the dialog, so a later reload cannot change which file
			// gets deleted.
			final String name = fileNames.get(position);
			new AlertDialog.Builder(this).setTitle(R.string.general_prompt).setMessage(R.string.profile_res_delete_confirm)
					.setPositiveButton(R.string.general_ok, (d, w) -> new DataLoadingAsyncTask<Object, Integer, DataFromServer>(this, $$(R.string.general_submitting))
					{
						@Override
						protected DataFromServer doInBackground(Object... params)
						{
							return HttpRestHelper.submitDeleteProfileResToServer(uid, getResType(), name);
						}

						@Override
						protected void onPostExecuteImpl(Object result)
						{
							// Only an exact "1" reloads the list; any other result leaves it as it
							// was.
							if ("1".equals(result))
								loadData();
						}
					}.execute())
					.setNegativeButton(R.string.general_cancel, null).show();
			return true;
		};
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Any type other than "photo" loads the voice list.
		return "photo".equals(getResType()) ? HttpRestHelper.queryPhotosPreviewListFromServer(uid) : HttpRestHelper.queryPVoicesListFromServer(uid);
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		fileNames.clear();
		// Expects a JSON array of arrays whose first elements are strings; a null parse leaves the
		// list empty.
		Vector<Vector> rows = new Gson().fromJson((String) returnValue, new TypeToken<Vector<Vector>>(){}.getType());
		if (rows != null)
			for (Vector row : rows)
				fileNames.add((String) row.get(0));
		adapter.notifyDataSetChanged();
		// The hint shows exactly when the list is empty, including after the last item is deleted.
		getEmptyHint().setVisibility(fileNames.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void finish()
	{
		// Setting the result in finish covers every way of closing, so the count reflects uploads
		// and deletions.
		setResult(RESULT_OK, new Intent().putExtra("__current_count_", fileNames.size()));
		super.finish();
	}
}
