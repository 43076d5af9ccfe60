/*
 * Fetches avatar bitmaps for the local user and one friend, keeps the latest bitmap for each, and
 * passes it to a hook that a subclass overrides. refreshAvatar reads the local user's uid from the
 * application's IM client manager and starts one ShowUserAvatar request for each uid it has. Each
 * request's avatarUpdate stores the bitmap in the matching field before it calls localAvatarGot or
 * friendAvatarGot, so a hook that calls a getter already sees the new bitmap. The context is cast
 * to Activity, so the wrapper must be built with one.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 该工具类主要用于聊天界面，便于同时支持获取好友以及本地用户（我）的用户
 * 头像，主要是因为这里面的机制是通过远程服务器url获得头像并刷新到控件界面上，
 * 但获取有一定耗时，再加上头像的远程网络获取是异步的，所以如果没有该工具，
 * 聊天界面见面初始化时，就可能得不到头像，或得到后不能及时刷新。
 * 该工具类使用非常简单：
 * 1）创建本实例：AvatarGetWrapper wrapper = new AvatarGetWrapper(this, userUID);
 * 2）然后在需要调用头像获取的地方：wrapper.refreshAvatar(true);
 * 3）在获取完成后针对各类头像做对应的刷新界面逻辑处理，参见：
 *    localAvatarGot(Bitmap)和friendAvatarGot(Bitmap)方法处理；
 *
 */
public class AvatarGetWrapper {
	
	private Context context = null;
	
	protected Bitmap localAvatarBitmap = null;
	protected Bitmap friendAvatarBitmap = null;
	
	/**
	 * When this is null, refreshAvatar requests only the local user's avatar.
	 */
	protected String friendUIDForInit = null;
	
	/**
	 * 构造方法。
	 *
	 * @param ctx 传入你的Activity哦
	 * @param friendUIDForInit
	 */
	public AvatarGetWrapper(Context ctx, String friendUIDForInit)
	{
		this.context = ctx;
		this.friendUIDForInit = friendUIDForInit;
	}
	
	public void refreshAvatar(boolean isLoadFullImg)
	{
		RosterElementEntity localUI = MainApplication.getInstance(this.context).getIMClientManager().getLocalUserInfo();
		
		// If no local user info is loaded yet, the local avatar is skipped. The friend request
		// still runs.
		if(localUI != null)
			tryToGetAvatar(true, localUI.getUser_uid(), isLoadFullImg);
		if(this.friendUIDForInit != null)
			tryToGetAvatar(false, this.friendUIDForInit, isLoadFullImg);
	}
	
	/**
	 * @param destToLocal true表示本次对目标是本地用户的头像，否则是获取好友的头像。
	 * @param uid
	 * */
	private void tryToGetAvatar(final boolean destToLocal, final String uid, final boolean isLoadFullImg)
	{
		// The request starts as soon as showCahedAvatar is called. The anonymous subclass routes
		// the result to the local or friend field through the captured destToLocal flag.
		new ShowUserAvatar((Activity) this.context, uid, null, isLoadFullImg, 139, 139)
		{
			@Override
			protected void avatarUpdate(Bitmap bitmap) {
				if(destToLocal)
				{
					localAvatarBitmap = bitmap;
					localAvatarGot(localAvatarBitmap);
				}
				else
				{
					friendAvatarBitmap = bitmap;
					friendAvatarGot(friendAvatarBitmap);
				}
			}
		}.showCahedAvatar();
	}

	/**
	 * Both hooks are empty here. A subclass overrides them to refresh its views.
	 */
	protected void localAvatarGot(Bitmap localAvatarBitmap)
	{}

	protected void friendAvatarGot(Bitmap friendAvatarBitmap)
	{}
	
	/**
	 * 对本次获取的远程头像图片进行内存回收。
	 */
	public void releaseAvatarBitmap()
	{
		// The isRecycled checks make repeated calls harmless. The fields are not cleared, so the
		// getters still return the recycled bitmaps afterwards.
		if(localAvatarBitmap != null && !localAvatarBitmap.isRecycled())
			localAvatarBitmap.recycle();
		if(friendAvatarBitmap != null && !friendAvatarBitmap.isRecycled())
			friendAvatarBitmap.recycle();
	}
	
	public Bitmap getLocalAvatarBitmap()
	{
		return this.localAvatarBitmap;
	}
	
	public Bitmap getFriendAvatarBitmap()
	{
		return this.friendAvatarBitmap;
	}
}
