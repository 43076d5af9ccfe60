/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): toasts,
 * a message dialog and view size helpers.
 */
package com.eva.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.eva.android.widget.alert.AlertDialog;

/**
 * Toast and dialog helpers plus layout setters; the ToastType argument is ignored, so every toast
 * looks alike, and a view without fitting layout params is left unchanged.
 */
public class WidgetUtils {
	public enum ToastType {
		OK, INFO, WARN, ERROR
	}

	public static void showToast(Context context, String text) {
		showToast(context, text, ToastType.INFO);
	}

	public static void showToast(Context context, String text, ToastType type) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String text, ToastType type) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showWithDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void setMargins(View view, int left, int top, int right, int bottom) {
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}

	public static void setHeight(View view, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}
}
