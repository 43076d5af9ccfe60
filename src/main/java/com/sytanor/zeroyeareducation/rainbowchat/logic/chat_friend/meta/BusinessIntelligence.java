/*
 * Captures device facts from android.os.Build, the default Locale and the display size once, at
 * construction. The getters return those values unchanged.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 登录时随请求发给服务端的设备信息（以JSON形式）。
 */
public class BusinessIntelligence
{
	private final String model = Build.MODEL;
	private final String manufacturer = Build.MANUFACTURER;
	private final String osVersion = Build.VERSION.RELEASE;
	private final int sdkInt = Build.VERSION.SDK_INT;
	/**
	 * Locale.toString gives forms such as zh_CN.
	 */
	private final String language = Locale.getDefault().toString();
	private final String screen;

	public BusinessIntelligence(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The size is taken in pixels in the current orientation; for example, 1080 wide and 1920
		// high gives "1080x1920".
		screen = dm.widthPixels + "x" + dm.heightPixels;
	}

	public String getModel()
	{
		return model;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public int getSdkInt()
	{
		return sdkInt;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getScreen()
	{
		return screen;
	}
}
