/*
 * Replacement for the FloatMenu library (a small popup menu, not served by any registry): a popup
 * list of MenuItems shown at a screen point or under an anchor view; a tap closes it and tells the
 * listener the item's index.
 */
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class FloatMenu extends PopupWindow {
	public interface OnItemClickListener {
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final View anchor;
	private final LinearLayout menuLayout;
	private OnItemClickListener onItemClickListener;

	public FloatMenu(Activity activity) {
		this(activity, activity.getWindow().getDecorView());
	}

	public FloatMenu(Activity activity, View anchor) {
		super(activity);
		this.activity = activity;
		this.anchor = anchor;
		menuLayout = new LinearLayout(activity);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setBackgroundColor(Color.WHITE);
		setContentView(menuLayout);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void items(List<MenuItem> items) {
		menuLayout.removeAllViews();
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++) {
			final int position = i;
			TextView tv = new TextView(activity);
			tv.setText(items.get(i).getItem());
			tv.setTextColor(Color.BLACK);
			tv.setPadding(pad * 2, pad, pad * 2, pad);
			if (items.get(i).getItemResId() != 0)
				tv.setCompoundDrawablesWithIntrinsicBounds(items.get(i).getItemResId(), 0, 0, 0);
			tv.setOnClickListener(v -> {
				dismiss();
				if (onItemClickListener != null)
					onItemClickListener.onClick(v, position);
			});
			menuLayout.addView(tv);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/** Shows the menu at a point of the screen. */
	public void show(Point point) {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, point.x, point.y);
	}

	/** Shows the menu under the anchor view. */
	public void show() {
		showAsDropDown(anchor);
	}
}
