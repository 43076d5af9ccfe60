/*
 * Shows a user's photos as a grid of thumbnails, and tapping one opens the full-size viewer from
 * its download URL. Owners also get an upload button: the picked image is resized, saved under an
 * MD5-based name together with a "th_" thumbnail, and both are uploaded on a background thread
 * before the list reloads. Thumbnails load through an AsyncBitmapLoader over the photo save
 * directory, with a default image shown until they arrive. Deletion comes from the base class
 * long-press handler.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.ProfileResViewActivity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpFileUploadHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.eva.android.BitmapHelper;
import com.eva.android.IntentFactory;
import com.eva.android.UriToFileHelper;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.eva.epc.common.file.FileHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 个人相册：照片的缩略图，点开看大图；自己的相册可从相册中选图上传（连同缩略图）、长按删除。
 */
public class PhotosViewActivity extends ProfileResViewActivity
{
	/**
	 * Request code for the album picker opened by the upload button.
	 */
	private static final int REQUEST_CODE_CHOOSE = 1;
	/**
	 * Bound in pixels for the generated thumbnail.
	 */
	private static final int THUMB_SIZE = 200;

	private GridView gridView;
	private View emptyHint;
	private AsyncBitmapLoader asyncLoader;

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.photos_view_titleBar;
		setContentView(R.layout.photos_view);
		setTitle(R.string.photos_view_title);
		gridView = (GridView) findViewById(R.id.photos_view_gridView);
		emptyHint = findViewById(R.id.photos_view_emptyHint);
		// The loader uses the same directory upload saves into, so thumbnails just made locally
		// can be found by name.
		asyncLoader = new AsyncBitmapLoader(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(this));
		gridView.setAdapter(adapter);
		if (canManage)
		{
			// The upload button is shown only to the owner; its listener is set regardless, but
			// stays hidden for others.
			getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
			getCustomeTitleBar().getRightGeneralButton().setText(R.string.photos_view_upload);
		}
	}

	@Override
	protected void initListeners()
	{
		// The full image URL uses the plain file name, while grid thumbnails use the "th_" name.
		gridView.setOnItemClickListener((parent, view, position, id) -> startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(this
				, UploadPhotoHelper.getPhotoDownloadURL(this, fileNames.get(position)), UploadPhotoHelper.getSendPhotoSavedDir(this))));
		gridView.setOnItemLongClickListener(deleteOnLongClick());
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(v ->
				startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_CHOOSE));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A null file from uri2File reaches upload, which treats it as a failure and shows the
		// error toast.
		if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK && data != null && data.getData() != null)
			upload(UriToFileHelper.uri2File(this, data.getData()));
	}

	/** 以内容的md5命名，连同缩略图一起上传，成功后重读列表 */
	private void upload(final File source)
	{
		final String dir = UploadPhotoHelper.getSendPhotoSavedDirHasSlash(this);
		new AsyncTask<Object, Integer, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					// Checks run on the worker thread, and any failure shows the error toast.
					if (source == null || dir == null || !(new File(dir).isDirectory() || new File(dir).mkdirs()))
						return false;
					// The name is the MD5 of the file content plus ".jpg", so uploading the same
					// picture twice gives the same name.
					String name = FileHelper.getFileMD5(source) + ".jpg";
					File photo = new File(dir + name), thumb = new File(dir + "th_" + name);
					// The full photo is loaded bounded to 1280 by 1280.
					Bitmap b = BitmapHelper.loadLocalBitmap(source.getAbsolutePath(), 1280, 1280);
					Bitmap t = BitmapHelper.loadLocalBitmap(source.getAbsolutePath(), THUMB_SIZE, THUMB_SIZE);
					// The photo is saved at quality 85 and the thumbnail at 80; any failed save
					// stops before anything is uploaded.
					if (b == null || !BitmapHelper.saveBitmapToFile(b, 85, photo) || !BitmapHelper.saveBitmapToFile(t, 80, thumb))
						return false;
					HashMap<String, String> p = new HashMap<String, String>();
					p.put("user_uid", uid);
					p.put("file_name", photo.getName());
					boolean ok = HttpFileUploadHelper.uploadFile(photo.getAbsolutePath(), photo.getName(), ServerConfig.HTTP_ROOT + "/MyPhotoUploader", p);
					// The same form map is reused, with only file_name replaced for the thumbnail.
					p.put("file_name", thumb.getName());
					// The thumbnail is uploaded only if the photo upload succeeded, and success
					// needs both.
					return ok && HttpFileUploadHelper.uploadFile(thumb.getAbsolutePath(), thumb.getName(), ServerConfig.HTTP_ROOT + "/MyPhotoUploader", p);
				}
				catch (Exception e)
				{
					// Any exception counts as a failed upload.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				// Only a full success reloads the list from the server.
				if (ok)
					loadData();
				else
					WidgetUtils.showToast(PhotosViewActivity.this, getString(R.string.user_info_update_failure), WidgetUtils.ToastType.ERROR);
			}
		}.execute();
	}

	@Override
	protected String getResType()
	{
		return "photo";
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.photos_view_item, parent, false);
		ImageView iv = (ImageView) v.findViewById(R.id.photos_view_item_imageView);
		// The thumbnail name uses the same "th_" prefix that upload writes.
		String thumb = "th_" + fileNames.get(position);
		// The loader returns a bitmap right away when it has one, otherwise null; in that case the
		// callback sets the image later.
		Bitmap b = asyncLoader.loadBitmap(iv, UploadPhotoHelper.getPhotoDownloadURL(PhotosViewActivity.this, thumb), thumb
				, (imageView, bitmap) -> imageView.setImageBitmap(bitmap));
		if (b != null)
			iv.setImageBitmap(b);
		else
			iv.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
		return v;
	}

	@Override
	protected View getEmptyHint()
	{
		return emptyHint;
	}
}
