/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a
 * RecyclerView adapter over an ArrayList that the subclass makes and draws; a tap on a row reaches
 * the listener, and dataSetChanged() runs after every change of the data.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface OnItemClickListener {
		void OnClick(int position);
	}

	protected Context context;
	protected LayoutInflater layoutInflater;
	protected int itemResId;
	protected ArrayList<T> listData;
	private final OnItemClickListener listener;

	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener listener) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.listener = listener;
		this.listData = createListData();
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				dataSetChanged();
			}
		});
	}

	protected abstract ArrayList<T> createListData();

	protected void dataSetChanged() {
	}

	public void setListData(ArrayList<T> listData) {
		this.listData = listData;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		holder.itemView.setOnClickListener(v -> {
			if (listener != null)
				listener.OnClick(holder.getAdapterPosition());
		});
	}

	@Override
	public int getItemCount() {
		return listData == null ? 0 : listData.size();
	}
}
