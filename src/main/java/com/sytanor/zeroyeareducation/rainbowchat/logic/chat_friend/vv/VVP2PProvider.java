/*
 * Keeps one shared wrapper around the P2P controller singleton. Building it initialises the
 * network layer, registers the IM client's transfer-data listener and installs a LoginWrapper as
 * login listener; release() reverses those steps and clears the instance so the next getInstance
 * builds a fresh one. Login results arrive later through the wrapper's callbacks, which set
 * AccountManager.myAccount. The static helpers open VideoActivityNew as caller, after device and
 * network checks, or as receiver.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.vc.core.P2PController;
import com.vc.core.VcController;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.util.DeviceUtil;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

public class VVP2PProvider {
    private final static String TAG = "[V$V$P2P]" + VVP2PProvider.class.getSimpleName();

    /**
     * Overwritten by every getInstance call, so init and release use whichever context was passed
     * last.
     */
    private static Context parentContext = null;

    private static VVP2PProvider instance = null;

    private LoginWrapper loginWrapper = null;

    private VVP2PProvider() {
        init();
    }

    /**
     * Each call stores the context even if the instance already exists; only the first call, or
     * the first after release(), constructs and so runs init().
     */
    public static VVP2PProvider getInstance(Context context) {
        parentContext = context;
        if (instance == null) {
            instance = new VVP2PProvider();
        }
        return instance;
    }

    public void init() {
        P2PController.getInstance().initNet(parentContext);
        P2PController.getInstance().registryRequestEventListener(
                MainApplication.getInstance(parentContext).getIMClientManager().getTransDataListener());
        // The LoginWrapper constructor makes itself the controller's login listener, so this
        // happens only when the instance has no wrapper yet.
        if (loginWrapper == null) {
            loginWrapper = new LoginWrapper();
        }
    }

    public void login(String uid) {
        this.loginWrapper.performLogin(uid);
    }

    /**
     * Any exception is logged and swallowed; if a step throws, the later steps, including clearing
     * instance, are skipped, so getInstance keeps returning this object.
     */
    public void release() {
        try {
            P2PController.getInstance().unRegistryRequestEventListener(
                    MainApplication.getInstance(parentContext).getIMClientManager().getTransDataListener());
            loginWrapper.performLogout();
            P2PController.getInstance().uinit();
            instance = null;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public P2PController getP2PController() {
        return P2PController.getInstance();
    }

    public VcController getVcController() {
        return VcController.getInstance();
    }

    /**
     * Only videoSupport 0 with a usable network opens the call screen; 1, 2 or any other value, or
     * no network, only logs a warning.
     */
    public static void startAVChat(Activity mActivity, int chatType, long toAccount, String name) {
        int videoSupport = DeviceUtil.getDeviceVideoSupport();
        if (videoSupport == 0) {
            if (NetworkUtil.isNetSupport(mActivity)) {
                Intent intent = new Intent(mActivity, VideoActivityNew.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // NEW_TASK is added on this caller path only; acceptRequest leaves it out.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("toAccount", toAccount);
                intent.putExtra("name", name);
                intent.putExtra("receive", false);
                intent.putExtra("type", chatType);
                mActivity.startActivity(intent);
            } else {
                Log.w(TAG, "[V$V]网络错误");
            }
        } else if (videoSupport == 2) {
            Log.w(TAG, "[V$V]SDK版本不支持");
        } else if (videoSupport == 1) {
            Log.w(TAG, "[V$V]您的设备不支持视频通话");
        } else {
            Log.w(TAG, "[V$V]您的手机不支持视频通话");
        }
    }

    /**
     * Receiver path: opens the call screen with receive true and skips the device and network
     * checks done in startAVChat.
     */
    public static void acceptRequest(Activity mActivity, int chatType, long toAccount,
                                     String name) {
        Intent intent = new Intent(mActivity, VideoActivityNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.putExtra("toAccount", toAccount);
        intent.putExtra("name", name);
        intent.putExtra("receive", true);
        intent.putExtra("type", chatType);
        mActivity.startActivity(intent);
    }

    private class LoginWrapper implements ILoginEventListener {
        public LoginWrapper() {
            P2PController.getInstance().setLoginEventListener(this);
        }

        /**
         * Returns false when the network is down, uid is null or userLogin returns non-zero, so
         * true means only that the request went out with code 0; a non-numeric uid throws
         * NumberFormatException, which is not caught here.
         */
        public boolean performLogin(String uid) {
            boolean netEnable = NetworkUtil.isNetSupport(parentContext);
            if (netEnable) {
                if (uid == null) {
                    Log.w(TAG, "帐号输入不能为空, acount==null!");
                    return false;
                } else {
                    // the result is reported through onLoginSucc / onLoginFail
                    long myAccount = Long.parseLong(uid);
                    String key = "key";
                    int code = P2PController.getInstance().userLogin(myAccount, key);

                    if (code != 0) {
                        Log.w(TAG, "登陆信息发送失败!");
                        return false;
                    }
                }
            } else {
                Log.w(TAG, "网络不可用, 本次登陆失败!");
                return false;
            }
            return true;
        }

        public void performLogout() {
            // The account is logged out first; the shared account id is cleared after it.
            P2PController.getInstance().userLogOut(AccountManager.myAccount);
            AccountManager.myAccount = 0;
        }

        @Override
        public void onLoginSucc(long account, byte[] data) {
            Log.i(TAG, "【VV1】上报服务器成功.");
            // The stored account is what RealTimeVoiceWrapper passes to its controller actions and
            // what performLogout logs out.
            AccountManager.myAccount = account;
        }

        @Override
        public void onLoginFail(long account, byte[] data) {
            Log.e(TAG, "【VV1】上报服务器失败!");
        }
    }
}
