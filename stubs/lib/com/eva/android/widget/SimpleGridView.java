/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a grid
 * of named icons, inflated from the caller's layouts; a tap runs the cell's action.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleGridView extends FrameLayout {
	public static abstract class DefaultItemAction {
		private final int actionId;

		public DefaultItemAction(int actionId) {
			this.actionId = actionId;
		}

		public abstract void actionPerformed(Object dataObject);
	}

	public static class DefaultElementDTO {
		private final DefaultItemAction action;
		private final String name;
		private final Drawable icon;

		public DefaultElementDTO(DefaultItemAction action, String name, Drawable icon) {
			this.action = action;
			this.name = name;
			this.icon = icon;
		}
	}

	private final GridView gridview;

	public SimpleGridView(Activity activity, int layoutResId, int gridViewId, final int itemLayoutResId
			, final int itemNameViewId, final int itemImageViewId, final ArrayList<DefaultElementDTO> elements) {
		super(activity);
		final LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(layoutResId, this, true);
		gridview = (GridView) findViewById(gridViewId);
		gridview.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return elements.size();
			}

			@Override
			public Object getItem(int position) {
				return elements.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView : inflater.inflate(itemLayoutResId, parent, false);
				((TextView) v.findViewById(itemNameViewId)).setText(elements.get(position).name);
				((ImageView) v.findViewById(itemImageViewId)).setImageDrawable(elements.get(position).icon);
				return v;
			}
		});
		gridview.setOnItemClickListener((parent, view, position, id) -> {
			DefaultElementDTO e = elements.get(position);
			if (e.action != null)
				e.action.actionPerformed(e);
		});
	}

	public GridView getGridview() {
		return gridview;
	}
}
