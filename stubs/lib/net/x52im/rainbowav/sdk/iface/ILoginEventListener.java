/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): the
 * answer to an engine login.
 */
package net.x52im.rainbowav.sdk.iface;

public interface ILoginEventListener {
	void onLoginSucc(long account, byte[] data);

	void onLoginFail(long account, byte[] data);
}
