/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): engine
 * events (1 video accepted, 2 voice accepted, 8 peer accepted, 18 peer ended, 20 P2P link up,
 * 29 switched to voice, -2 P2P link failed).
 */
package net.x52im.rainbowav.sdk.iface;

public interface IReceiveEventListener {
	void onReceiveEvent(int event, long fromAccount, byte[] data);
}
