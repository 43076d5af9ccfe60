/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): the
 * engine account of this device (the user's uid as a number).
 */
package net.x52im.rainbowav.sdk;

public class AccountManager {
	public static long myAccount = 0;
}
