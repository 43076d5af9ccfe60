/*
 * Replacement for the LFilePicker library (a file-list picker, not served by any registry): lists
 * a folder; a tap on a folder opens it, on ".." goes up, on a file returns it under "paths" (in
 * multi mode, taps tick files and the OK button returns the ticked ones).
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists one folder at a time, sorted by name, with ".." above unless the folder is a root; a start
 * path that is not a folder falls back to external storage. In multi mode a tap toggles a file and
 * OK returns the ticked files under "paths"; otherwise the first tapped file is returned at once.
 */
public class LFilePickerActivity extends Activity {
	static final String EXTRA_START_PATH = "startPath";
	static final String EXTRA_MUTILY_MODE = "mutilyMode";

	private final ArrayList<String> picked = new ArrayList<String>();
	private File dir;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean multi = getIntent().getBooleanExtra(EXTRA_MUTILY_MODE, true);
		String start = getIntent().getStringExtra(EXTRA_START_PATH);
		dir = start != null && new File(start).isDirectory() ? new File(start) : Environment.getExternalStorageDirectory();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		list = new ListView(this);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if (multi) {
			Button ok = new Button(this);
			ok.setText(android.R.string.ok);
			ok.setOnClickListener(v -> done());
			root.addView(ok);
		}
		setContentView(root);
		list.setOnItemClickListener((parent, view, position, id) -> {
			String name = (String) parent.getItemAtPosition(position);
			File f = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
			if (f == null)
				return;
			if (f.isDirectory()) {
				dir = f;
				show();
			} else if (multi) {
				if (!picked.remove(f.getAbsolutePath()))
					picked.add(f.getAbsolutePath());
			} else {
				picked.add(f.getAbsolutePath());
				done();
			}
		});
		show();
	}

	private void show() {
		setTitle(dir.getAbsolutePath());
		ArrayList<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null)
			names.add("..");
		String[] files = dir.list();
		if (files != null) {
			Arrays.sort(files);
			names.addAll(Arrays.asList(files));
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void done() {
		setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", picked));
		finish();
	}
}
