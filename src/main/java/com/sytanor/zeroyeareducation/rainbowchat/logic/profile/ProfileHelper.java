/*
 * Holds an abstract task that fetches a user's photo and voice counts from the server in the
 * background. On the main thread it hands each count to its own subclass callback.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.profile;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.eva.framework.dto.DataFromServer;

/**
 * 个人相册、个人语音相关。
 */
public class ProfileHelper
{
	/** 从服务端查询某用户的照片数、语音数，结果（在主线程中）交给两个回调 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Context context, String uid)
		{
			this.uid = uid;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.queryPhotosAndPVoiceCountFromServer(uid);
		}

		@Override
		protected void onPostExecute(DataFromServer dfs)
		{
			// On a null or unsuccessful response neither callback runs.
			if (dfs != null && dfs.isSuccess())
			{
				// The return value must be a JSON string; fastjson's getIntValue gives 0 for a
				// missing key.
				JSONObject counts = JSONObject.parseObject((String) dfs.getReturnValue());
				// The photo count is delivered first, then the voice count.
				onPostExecute_findPhotoCount(counts.getIntValue("photo_count"));
				onPostExecute_findPVoiceCount(counts.getIntValue("pvoice_count"));
			}
		}

		protected abstract void onPostExecute_findPhotoCount(int count);

		protected abstract void onPostExecute_findPVoiceCount(int count);
	}
}
