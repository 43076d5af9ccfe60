/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): plays a
 * short video from a file or straight from its URL.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class ShortVideoPlayerActivity extends Activity {
	public static final String EXTRA_PATH_OR_URL = "pathOrUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		VideoView video = new VideoView(this);
		root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		String src = getIntent().getStringExtra(EXTRA_PATH_OR_URL);
		if (src != null) {
			video.setMediaController(new MediaController(this));
			video.setVideoURI(src.startsWith("http") ? Uri.parse(src) : Uri.fromFile(new File(src)));
			video.setOnCompletionListener(mp -> finish());
			video.start();
		}
	}
}
