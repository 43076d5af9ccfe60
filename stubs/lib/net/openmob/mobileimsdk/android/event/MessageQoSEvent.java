/*
 * Replacement for the maker's IM SDK (not served by any registry): what became of the packets
 * sent with QoS.
 */
package net.openmob.mobileimsdk.android.event;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.util.ArrayList;

public interface MessageQoSEvent {
	/** Packets that no ACK answered after every retry. */
	void messagesLost(ArrayList<Protocal> lostMessages);

	void messagesBeReceived(String fingerPrint);
}
