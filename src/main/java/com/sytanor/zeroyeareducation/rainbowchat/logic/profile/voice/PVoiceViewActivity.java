package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.VoicePlayerEx;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.ProfileResViewActivity;
import com.eva.android.HttpFileDownloadHelper;
import com.eva.android.VoicePlayer;
import com.eva.android.widget.WidgetUtils;

import java.io.File;

/**
 * 个人语音：语音列表，点击播放（再点停止）；自己的可以录制上传（UploadPVoiceWrapper，本界面中的录音面板）、长按删除。
 */
public class PVoiceViewActivity extends ProfileResViewActivity
{
	private ListView listView;
	private View emptyHint;
	private View recordingPanel;
	private UploadPVoiceWrapper uploadPVoiceWrapper;
	private VoicePlayer voicePlayer;
	private String playing = null;

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.pvoice_view_titleBar;
		setContentView(R.layout.pvoice_view);
		setTitle(R.string.pvoice_view_title);
		listView = (ListView) findViewById(R.id.pvoice_view_listView);
		emptyHint = findViewById(R.id.pvoice_view_emptyHint);
		recordingPanel = findViewById(R.id.pvoice_view_recordingPanel);
		listView.setAdapter(adapter);
		voicePlayer = new VoicePlayerEx(this);
		voicePlayer.setOnCompletionObserver((o, arg) -> {
			playing = null;
			adapter.notifyDataSetChanged();
		});
		if (canManage)
		{
			getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
			getCustomeTitleBar().getRightGeneralButton().setText(R.string.pvoice_view_record);
			uploadPVoiceWrapper = new UploadPVoiceWrapper(this)
			{
				@Override
				protected void processUploadImpl(String fileName)
				{
					SendVoiceHelper.processVoiceUpload(PVoiceViewActivity.this, fileName, new ChatMsgEntity.SendStatusSecondaryResult()
					{
						@Override
						public void processing()
						{
						}

						@Override
						public void processFaild()
						{
							WidgetUtils.showToast(PVoiceViewActivity.this, getString(R.string.user_info_update_failure), WidgetUtils.ToastType.ERROR);
						}

						@Override
						public void processOk()
						{
							loadData();
						}
					}, true);
				}

				@Override
				public void closeUI()
				{
					recordingPanel.setVisibility(View.GONE);
				}

				@Override
				protected View findViewById(int id)
				{
					return PVoiceViewActivity.this.findViewById(id);
				}
			};
		}
	}

	@Override
	protected void initListeners()
	{
		listView.setOnItemClickListener((parent, view, position, id) -> play(fileNames.get(position)));
		listView.setOnItemLongClickListener(deleteOnLongClick());
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(v -> {
			recordingPanel.setVisibility(View.VISIBLE);
			uploadPVoiceWrapper.start();
		});
	}

	/** 播放（本地没有时先下载），正在播放的再点则停止 */
	private void play(final String name)
	{
		voicePlayer.stop();
		if (name.equals(playing))
		{
			playing = null;
			adapter.notifyDataSetChanged();
			return;
		}
		File local = new File(UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(this) + name);
		if (local.exists())
			playFile(name, local.getAbsolutePath());
		else
			new HttpFileDownloadHelper.DownloadAsyncRoot(this, UploadPVoiceHelper.getPVoiceDownloadURL(this, uid, name)
					, UploadPVoiceHelper.getSendVoiceSavedDir(this))
			{
				@Override
				protected void onPostExecute_onSucess(String savedFileFullName)
				{
					playFile(name, savedFileFullName);
				}

				@Override
				protected void onPostExecute_onException(Exception e)
				{
					WidgetUtils.showToast(PVoiceViewActivity.this, getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);
				}
			}.execute();
	}

	private void playFile(String name, String path)
	{
		try
		{
			voicePlayer.play(path);
			playing = name;
		}
		catch (Exception e)
		{
			playing = null;
			WidgetUtils.showToast(this, getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		voicePlayer.release();
		if (uploadPVoiceWrapper != null)
			uploadPVoiceWrapper.stop(false);
		super.onDestroy();
	}

	@Override
	protected String getResType()
	{
		return "pvoice";
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.pvoice_view_item, parent, false);
		String name = fileNames.get(position);
		((TextView) v.findViewById(R.id.pvoice_view_item_durationView)).setText(
				(name.equals(playing) ? "■ " : "▶ ") + SendVoiceHelper.getDurationFromVoiceFileName(name) + "''");
		return v;
	}

	@Override
	protected View getEmptyHint()
	{
		return emptyHint;
	}
}
