/*
 * Does the same work as the two-user avatar wrapper, but only for the local user. refreshAvatar
 * looks up the local uid in the application's IM client manager and, when it is present, starts a
 * ShowUserAvatar request. That request's avatarUpdate stores the bitmap and then calls
 * localAvatarGot. The context is cast to Activity, and releaseAvatarBitmap recycles the held
 * bitmap without clearing the field.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 该工具类不同于{@link AvatarGetWrapper}的是，仅用于获取并监听本地用户（我）的用户
 * 头像，提供头像获得的刷新机制，内部机制同{@link AvatarGetWrapper}，此处不再赘述。
 *
 */
public class AvatarGetWrapperJustLocal {
	
	private Context context = null;
	
	protected Bitmap localAvatarBitmap = null;
	
	/**
	 * 构造方法。
	 *
	 * @param ctx 传入你的Activity哦
	 */
	public AvatarGetWrapperJustLocal(Context ctx)
	{
		this.context = ctx;
	}
	
	public void refreshAvatar(boolean isLoadFullImg)
	{
		RosterElementEntity localUI = MainApplication.getInstance(this.context).getIMClientManager().getLocalUserInfo();
		
		// Nothing is requested while the local user info is still null.
		if(localUI != null)
			tryToGetAvatar(localUI.getUser_uid(), isLoadFullImg);
	}
	
	/**
	 * @param uid
	 * */
	private void tryToGetAvatar(final String uid, final boolean isLoadFullImg)
	{
		new ShowUserAvatar((Activity) this.context, uid, null, isLoadFullImg, 139, 139)
		{
			@Override
			protected void avatarUpdate(Bitmap bitmap) {
				localAvatarBitmap = bitmap;
				localAvatarGot(localAvatarBitmap);
			}
		}.showCahedAvatar();
	}

	/**
	 * This hook is empty; a subclass overrides it. The field is already set when it runs.
	 */
	protected void localAvatarGot(Bitmap localAvatarBitmap)
	{}
	
	/**
	 * 对本次获取的远程头像图片进行内存回收。
	 */
	public void releaseAvatarBitmap()
	{
		if(localAvatarBitmap != null && !localAvatarBitmap.isRecycled())
			localAvatarBitmap.recycle();
	}
	
	public Bitmap getLocalAvatarBitmap()
	{
		return this.localAvatarBitmap;
	}
}
