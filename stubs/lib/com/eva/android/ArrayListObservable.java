/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): a list
 * whose observers hear of each change, as UpdateDataToObserver(type, element).
 */
package com.eva.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ArrayListObservable<T> extends Observable {
	public enum UpdateTypeToObserver {
		add, remove, clear, unknow
	}

	public static class UpdateDataToObserver<T> {
		private final UpdateTypeToObserver updateType;
		private final T extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, T extraData) {
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType() {
			return updateType;
		}

		public T getExtraData() {
			return extraData;
		}
	}

	private ArrayList<T> dataList = new ArrayList<T>();

	/** The live list; adapters share it. */
	public ArrayList<T> getDataList() {
		return dataList;
	}

	/** Replaces the elements (none for null), keeping the same live list. */
	public void putDataList(ArrayList<T> list, boolean notify) {
		dataList.clear();
		if (list != null)
			dataList.addAll(list);
		if (notify)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.unknow, null));
	}

	public T get(int index) {
		return dataList.get(index);
	}

	public void add(T element) {
		add(dataList.size(), element, true);
	}

	public void add(int index, T element) {
		add(index, element, true);
	}

	public void add(int index, T element, boolean notify) {
		dataList.add(index, element);
		if (notify)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.add, element));
	}

	public T remove(int index, boolean notify) {
		T removed = dataList.remove(index);
		if (notify)
			notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.remove, removed));
		return removed;
	}

	public void clear() {
		dataList.clear();
		notifyObservers(new UpdateDataToObserver<T>(UpdateTypeToObserver.clear, null));
	}

	public void removeObserver(Observer o) {
		deleteObserver(o);
	}

	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
}
