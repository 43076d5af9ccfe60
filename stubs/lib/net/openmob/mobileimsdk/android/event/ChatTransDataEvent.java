/*
 * Replacement for the maker's IM SDK (not served by any registry): data packets and error answers
 * that reach this client.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatTransDataEvent {
	void onTransBuffer(String fingerPrint, String fromUserId, String content, int typeu);

	void onErrorResponse(int errorCode, String errorMsg);
}
