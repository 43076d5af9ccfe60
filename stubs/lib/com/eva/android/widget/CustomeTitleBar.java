/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): the title
 * bar a screen's layout holds (under the id the screen gives as customeTitleBarResId): a back
 * button that closes the screen, the title, and a right button the screen may use.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomeTitleBar extends LinearLayout {
	private final Button leftBackButton;
	private final TextView titleView;
	private final Button rightGeneralButton;

	public CustomeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
		leftBackButton = new Button(context);
		leftBackButton.setText("<");
		leftBackButton.setOnClickListener(v -> {
			if (getContext() instanceof Activity)
				((Activity) getContext()).finish();
		});
		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		titleView.setGravity(Gravity.CENTER);
		rightGeneralButton = new Button(context);
		rightGeneralButton.setVisibility(View.GONE);
		addView(leftBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightGeneralButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setLeftBackButtonVisible(boolean visible) {
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public Button getRightGeneralButton() {
		return rightGeneralButton;
	}
}
