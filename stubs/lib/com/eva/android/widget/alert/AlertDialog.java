/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a message
 * dialog with a title, a message or a view of the caller's, and up to three buttons. It extends
 * android.app.Dialog directly, so its shown state is Dialog's own field; a button runs its listener
 * and then closes the dialog.
 */
package com.eva.android.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with an optional title, an optional message, an optional view of the caller's placed
 * below the message, and up to three buttons. The Builder stores button texts and listeners in
 * slots taken from Android's button constants: positive (-1) goes to slot 0, negative (-2) to slot
 * 1 and neutral (-3) to slot 2. create() lays the buttons out negative, neutral, positive. Each
 * button calls its listener with its constant and then dismisses the dialog.
 */
public class AlertDialog extends Dialog {
	private final LinearLayout root;
	private final TextView titleView;
	private final TextView messageView;
	private final LinearLayout buttons;

	protected AlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad / 2);
		titleView = new TextView(context);
		titleView.setTextSize(18);
		titleView.setVisibility(View.GONE);
		messageView = new TextView(context);
		messageView.setPadding(0, pad / 2, 0, pad / 2);
		messageView.setVisibility(View.GONE);
		buttons = new LinearLayout(context);
		buttons.setGravity(android.view.Gravity.END);
		root.addView(titleView);
		root.addView(messageView);
		root.addView(buttons);
		setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	private void addButton(CharSequence text, final int which, final DialogInterface.OnClickListener listener) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(v -> {
			if (listener != null)
				listener.onClick(AlertDialog.this, which);
			dismiss();
		});
		buttons.addView(b);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title, message;
		private View view;
		private boolean cancelable = true;
		private final CharSequence[] texts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		private Builder button(int which, CharSequence text, DialogInterface.OnClickListener listener) {
			texts[-which - 1] = text;
			listeners[-which - 1] = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(DialogInterface.BUTTON_POSITIVE, text, listener);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(DialogInterface.BUTTON_NEGATIVE, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return button(DialogInterface.BUTTON_NEUTRAL, text, listener);
		}

		public AlertDialog create() {
			AlertDialog d = new AlertDialog(context);
			d.setTitle(title);
			d.setMessage(message);
			if (view != null) {
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup) view.getParent()).removeView(view);
				d.root.addView(view, 2);
			}
			// negative, neutral, positive from left to right
			for (int i : new int[]{1, 2, 0})
				if (texts[i] != null)
					d.addButton(texts[i], -i - 1, listeners[i]);
			d.setCancelable(cancelable);
			return d;
		}

		public AlertDialog show() {
			AlertDialog d = create();
			d.show();
			return d;
		}
	}
}
