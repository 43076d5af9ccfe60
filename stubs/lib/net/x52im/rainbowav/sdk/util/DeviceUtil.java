/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): whether
 * this device can make video calls (0 yes).
 */
package net.x52im.rainbowav.sdk.util;

public class DeviceUtil {
	public static int getDeviceVideoSupport() {
		return 0;
	}
}
