/*
 * Returns a binder that hands in-process clients this service instance directly, so they can call
 * its methods without IPC.
 */
package com.sytanor.zeroyeareducation.rainbowchat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * 主界面运行期间绑定的本地服务，使APP进程在后台时保有一个运行中的服务组件。
 */
public class GeniusService extends Service
{
	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}

	/**
	 * One binder per service instance, returned on every bind.
	 */
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
