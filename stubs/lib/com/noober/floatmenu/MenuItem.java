/*
 * Replacement for the FloatMenu library (a small popup menu, not served by any registry): one
 * entry of the menu, with its text, optional icon and the caller's action id.
 */
package com.noober.floatmenu;

public class MenuItem {
	private String item;
	private int itemResId = 0;
	private int itemActionId = 0;

	public MenuItem setItem(String item) {
		this.item = item;
		return this;
	}

	public MenuItem setItemResId(int itemResId) {
		this.itemResId = itemResId;
		return this;
	}

	public MenuItem setItemActionId(int itemActionId) {
		this.itemActionId = itemActionId;
		return this;
	}

	public int getItemActionId() {
		return itemActionId;
	}

	String getItem() {
		return item;
	}

	int getItemResId() {
		return itemResId;
	}
}
