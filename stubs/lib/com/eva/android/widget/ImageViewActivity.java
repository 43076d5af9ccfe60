/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): shows an
 * image from a file, a content Uri or a URL (downloaded into the given folder first), with a
 * function bar whose first button a subclass may use (fireOpr) and a button that saves the image
 * to the gallery.
 */
package com.eva.android.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eva.android.BitmapHelper;
import com.eva.android.DataLoadableActivity;
import com.eva.android.HttpFileDownloadHelper;
import com.eva.framework.dto.DataFromServer;

public class ImageViewActivity extends DataLoadableActivity {
	public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
	public static final String EXTRA_IMAGE_DATA_SRC = "imageDataSrc";
	public static final String EXTRA_SAVE_DIR = "saveDir";
	public static final String EXTRA_EX_DATA1 = "exData1";
	public static final String EXTRA_EX_DATA2 = "exData2";
	/** mImageDataType: a file path, a content Uri, or a URL. */
	public static final int TYPE_PATH = 0, TYPE_URI = 1, TYPE_URL = 2;

	protected int mImageDataType = TYPE_PATH;
	protected String mImageDataSrc = null;
	protected String mExData1 = null;
	protected String mExData2 = null;
	protected Bitmap mBmOriginalForView = null;
	protected View mBtnSavePicToGalery = null;
	private ImageView imageView;
	private LinearLayout functionBar;
	private Button functionButton1;

	@Override
	protected void initDataFromIntent() {
		mImageDataType = getIntent().getIntExtra(EXTRA_IMAGE_DATA_TYPE, TYPE_PATH);
		mImageDataSrc = getIntent().getStringExtra(EXTRA_IMAGE_DATA_SRC);
		mExData1 = getIntent().getStringExtra(EXTRA_EX_DATA1);
		mExData2 = getIntent().getStringExtra(EXTRA_EX_DATA2);
	}

	@Override
	protected void initViews() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		CustomeTitleBar titleBar = new CustomeTitleBar(this, null);
		titleBar.setId(View.generateViewId());
		customeTitleBarResId = titleBar.getId();
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		functionBar = new LinearLayout(this);
		functionButton1 = new Button(this);
		functionButton1.setVisibility(View.GONE);
		functionButton1.setOnClickListener(v -> fireOpr());
		Button save = new Button(this);
		save.setText("保存到相册");
		save.setOnClickListener(v -> {
			if (mBmOriginalForView != null && MediaStore.Images.Media.insertImage(getContentResolver(), mBmOriginalForView, null, null) != null)
				WidgetUtils.showToast(this, "已保存", WidgetUtils.ToastType.OK);
		});
		mBtnSavePicToGalery = save;
		functionBar.addView(functionButton1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		functionBar.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(functionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		setLoadDataOnCreate(false);

		if (mImageDataType == TYPE_URL) {
			new HttpFileDownloadHelper.DownloadAsyncRoot(this, mImageDataSrc, getIntent().getStringExtra(EXTRA_SAVE_DIR)) {
				@Override
				protected void onPostExecute_onSucess(String savedFileFullName) {
					show(BitmapHelper.loadLocalBitmap(savedFileFullName, 0, 0));
				}

				@Override
				protected void onPostExecute_onException(Exception e) {
					WidgetUtils.showToast(ImageViewActivity.this, String.valueOf(e.getMessage()), WidgetUtils.ToastType.ERROR);
				}
			}.execute();
		} else if (mImageDataSrc != null) {
			try {
				show(mImageDataType == TYPE_URI
						? MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(mImageDataSrc))
						: BitmapHelper.loadLocalBitmap(mImageDataSrc, 0, 0));
			} catch (Exception e) {
				WidgetUtils.showToast(this, String.valueOf(e.getMessage()), WidgetUtils.ToastType.ERROR);
			}
		}
	}

	private void show(Bitmap bitmap) {
		mBmOriginalForView = bitmap;
		imageView.setImageBitmap(bitmap);
	}

	/** Run by the function bar's first button. */
	protected void fireOpr() {
	}

	public View getFunctionBarLayout() {
		return functionBar;
	}

	public Button getFunctionButton1() {
		return functionButton1;
	}

	@Override
	protected DataFromServer queryData(String... params) {
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue) {
	}
}
