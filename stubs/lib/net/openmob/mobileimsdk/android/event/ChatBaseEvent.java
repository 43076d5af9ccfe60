/*
 * Replacement for the maker's IM SDK (not served by any registry): events of the IM link.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatBaseEvent {
	/** The server's answer to a login: 0 is ok. */
	void onLoginMessage(int code);

	void onLinkCloseMessage(int errorCode);
}
