/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): the P2P
 * link. Nothing is sent: a login is answered at once, and answering a call (receiveAction) reports
 * the link up (event 20) to the registered listeners, on the main thread.
 */
package com.vc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class P2PController {
	private static final P2PController instance = new P2PController();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<IReceiveEventListener> listeners = new CopyOnWriteArrayList<IReceiveEventListener>();
	private ILoginEventListener loginEventListener;

	public static P2PController getInstance() {
		return instance;
	}

	public void initNet(Context context) {
	}

	public void uinit() {
		listeners.clear();
	}

	public void registryRequestEventListener(IReceiveEventListener l) {
		if (l != null && !listeners.contains(l))
			listeners.add(l);
	}

	public void unRegistryRequestEventListener(IReceiveEventListener l) {
		listeners.remove(l);
	}

	public void setLoginEventListener(ILoginEventListener l) {
		this.loginEventListener = l;
	}

	public int userLogin(final long account, String key) {
		handler.post(() -> {
			if (loginEventListener != null)
				loginEventListener.onLoginSucc(account, null);
		});
		return 0;
	}

	public void userLogOut(long account) {
	}

	public int requestAction(long myAccount, long toAccount, int apn, int chatType) {
		return 0;
	}

	public int receiveAction(long myAccount, final long toAccount, int apn, int chatType, int flag) {
		handler.post(() -> {
			for (IReceiveEventListener l : listeners)
				l.onReceiveEvent(20, toAccount, null);
		});
		return 0;
	}

	public void closeAction(long myAccount, long toAccount, int flag) {
	}
}
