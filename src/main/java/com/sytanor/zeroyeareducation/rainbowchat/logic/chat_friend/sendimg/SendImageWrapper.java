/*
 * Starts the image-sending flow: showChoice, or a direct call, launches the gallery picker or the
 * camera for a result. The hosting activity hands that result back to onParantActivityResult, and
 * a valid image opens PreviewAndSendActivity with the recipient id and chat kind. photoFile
 * carries the camera target between the launch and the result.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendimg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.ImageViewActivity;
import com.eva.android.widget.WidgetUtils;

import java.io.File;

/**
 * 发图片：从相册选或拍照（请求码991、996），得到的图片交给预览发送界面（PreviewAndSendActivity）。
 */
public class SendImageWrapper
{
	public static final int REQUEST_CODE_CHOOSE_PHOTO = 991;
	public static final int REQUEST_CODE_TAKE_PHOTO = 996;

	private final Activity parentActivity;
	private final String toId;
	private final String usedFor;
	/**
	 * Null until doTakePhoto runs; the camera writes into this file, and the result handler checks
	 * that it exists.
	 */
	private File photoFile = null;

	/**
	 * @param usedFor PreviewAndSendActivity.USED_FOR_*：好友聊天、临时聊天或群聊
	 */
	public SendImageWrapper(Activity parentActivity, View parentForPopup, String toId, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/** 选择：相册或拍照 */
	public void showChoice()
	{
		new android.app.AlertDialog.Builder(parentActivity)
				.setItems(new String[]{parentActivity.getString(R.string.chat_sendpic_from_album)
						, parentActivity.getString(R.string.chat_sendpic_from_camera)}, (dialog, which) -> {
					// Item 0 is the album; any other index opens the camera.
					if (which == 0)
						doChoosePhoto();
					else
						doTakePhoto();
				})
				.show();
	}

	public void doChoosePhoto()
	{
		parentActivity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_CHOOSE_PHOTO);
	}

	public void doTakePhoto()
	{
		String dir = SendImageHelper.getSendPicSavedDir(parentActivity);
		// Goes on only if the folder already exists or mkdirs creates it; otherwise it warns and
		// launches nothing.
		if (dir == null || !(new File(dir).isDirectory() || new File(dir).mkdirs()))
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_no_sdcard), WidgetUtils.ToastType.WARN);
			return;
		}
		// The millisecond timestamp gives each shot its own name, camera_<millis>.jpg.
		photoFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
		// getUriForFile throws unless a FileProvider is registered under this authority. The
		// camera gets the content URI plus write permission rather than a raw path.
		Uri uri = FileProvider.getUriForFile(parentActivity, parentActivity.getPackageName() + ".fileProvider", photoFile);
		parentActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CODE_TAKE_PHOTO);
	}

	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
			return;
		Intent preview = new Intent(parentActivity, PreviewAndSendActivity.class)
				.putExtra(ImageViewActivity.EXTRA_EX_DATA1, toId).putExtra(ImageViewActivity.EXTRA_EX_DATA2, usedFor);
		// A picked image is passed as a URI string and a photo as an absolute path. Anything else,
		// such as another request code, missing data or a missing file, opens nothing.
		if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && data != null && data.getData() != null)
			preview.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.TYPE_URI)
					.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, data.getData().toString());
		else if (requestCode == REQUEST_CODE_TAKE_PHOTO && photoFile != null && photoFile.exists())
			preview.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, ImageViewActivity.TYPE_PATH)
					.putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_SRC, photoFile.getAbsolutePath());
		else
			return;
		parentActivity.startActivity(preview);
	}
}
