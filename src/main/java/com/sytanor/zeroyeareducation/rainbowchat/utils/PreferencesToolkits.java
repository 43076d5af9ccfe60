/*
 * Stores settings in one private SharedPreferences file, and is, get and set prefix each key with
 * the uid of the local user from the IM client manager, so accounts on one device keep separate
 * values. The tone helpers build keys and pass them to is and set, and group keys also append the
 * group id. With no local user the prefix is empty. Writes use commit, so they block until the
 * value is stored.
 */
package com.sytanor.zeroyeareducation.rainbowchat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytanor.zeroyeareducation.MainApplication;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

public class PreferencesToolkits
{
	public final static String SHARED_PREFERENCES_SHAREDPREFERENCES = "__sharedpreferences__";
	public final static String SHARED_PREFERENCES_KEY_APP_MSG_TONE = "__app_message_tone__";
	public final static String SHARED_PREFERENCES_KEY_GROUP$MSG_TONE = "__group_message_tone__";
	public final static String SHARED_PREFERENCES_KEY_LOGIN$NAME = "name";

	/**
	 * The flag forWrite is ignored; reads and writes share the same private preferences file.
	 */
	public static SharedPreferences getAppDefaultSharedPreferences(Context applicationContext, boolean forWrite)
	{
		return applicationContext.getSharedPreferences(SHARED_PREFERENCES_SHAREDPREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean isAPPMsgToneOpen(Context applicationContext)
	{
		// Defaults to true when nothing is stored, so the tone is on until someone turns it off.
		return is(applicationContext, SHARED_PREFERENCES_KEY_APP_MSG_TONE, true);
	}

	public static void setAPPMsgToneOpen(Context applicationContext, boolean open)
	{
		set(applicationContext, SHARED_PREFERENCES_KEY_APP_MSG_TONE, open);
	}

	public static boolean isGroupMsgToneOpen(Context applicationContext, String gid)
	{
		// the group id is appended so that each group keeps its own setting
		return is(applicationContext, SHARED_PREFERENCES_KEY_GROUP$MSG_TONE + gid, true);
	}

	public static void setGroupMsgToneOpen(Context applicationContext, boolean open, String gid)
	{
		set(applicationContext, SHARED_PREFERENCES_KEY_GROUP$MSG_TONE + gid, open);
	}


	public static boolean is(Context applicationContext, String key, boolean defVal)
	{
		// Example: uid 1001 with the app tone key reads the stored key "1001__app_message_tone__",
		// and group "7" gives "1001__group_message_tone__7".
		return getAppDefaultSharedPreferences(applicationContext, false).getBoolean(getLocalUserUid() + key, defVal);
	}

	public static String get(Context applicationContext, String key, String defVal)
	{
		return getAppDefaultSharedPreferences(applicationContext, false).getString(getLocalUserUid() + key, defVal);
	}

	public static void set(Context applicationContext, String key, boolean v)
	{
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(applicationContext, true).edit();
		editor.putBoolean(getLocalUserUid() + key, v);
		// commit writes synchronously, and its success flag is ignored here.
		editor.commit();
	}

	public static void set(Context applicationContext, String key, String v)
	{
		SharedPreferences.Editor editor = getAppDefaultSharedPreferences(applicationContext, true).edit();
		editor.putString(getLocalUserUid() + key, v);
		editor.commit();
	}

	private static String getLocalUserUid()
	{
		RosterElementEntity currentLoginUser = MainApplication.getInstance().getIMClientManager().getLocalUserInfo();
		// Values written while no user is present go under the bare key, so they are not seen once
		// a user is present.
		return currentLoginUser != null ? currentLoginUser.getUser_uid() : "";
	}
}
