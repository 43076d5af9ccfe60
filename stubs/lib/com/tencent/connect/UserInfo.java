/*
 * Stand-in for the QQ open SDK's sign-in service (not served by any registry): the user-info
 * request. Nothing is fetched; the service's answer for the token's openid is made up here.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!token.isSessionValid()) {
                listener.onError(new UiError(100030, "access token invalid", null));
                return;
            }
            try {
                String openId = token.getOpenId();
                JSONObject user = new JSONObject();
                user.put("ret", 0);
                user.put("nickname", "QQ" + openId.substring(0, 6));
                user.put("figureurl_qq_1", "http://127.0.0.1/qq/" + token.getAppId() + "/" + openId + "/40");
                user.put("figureurl_qq_2", "http://127.0.0.1/qq/" + token.getAppId() + "/" + openId + "/100");
                listener.onComplete(user);
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        });
    }
}
