/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): an action
 * handed to a dialog or a menu.
 */
package com.eva.android.widget;

public interface Action {
	void actionPerformed(Object obj);
}
