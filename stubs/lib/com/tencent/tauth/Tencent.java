/*
 * Stand-in for the QQ open SDK's sign-in service (not served by any registry). It signs in at
 * once, as the service does when the user approves: the token, its expiry and the openid are made
 * up for the app id. Answers that come back as activity results (cancel, error, an empty answer)
 * are read by onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.UUID;

public class Tencent {
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * No activity is started here, so the app's onActivityResult never receives REQUEST_LOGIN for
     * this login. The listener is called straight from the main thread, whereas the SDK answers
     * only after the app passes that result to onActivityResultData.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final Intent data = new Intent();
        try {
            JSONObject answer = new JSONObject();
            answer.put("ret", 0);
            answer.put("openid", hex(MessageDigest.getInstance("MD5").digest(
                    (token.getAppId() + "/" + activity.getPackageName()).getBytes())).toUpperCase());
            answer.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            answer.put("expires_in", "7776000");
            answer.put("scope", scope);
            data.putExtra(Constants.KEY_RESPONSE, answer.toString());
        } catch (Exception e) {
            data.putExtra(Constants.KEY_ERROR_CODE, -6);
            data.putExtra(Constants.KEY_ERROR_MSG, e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() ->
                onActivityResultData(Constants.REQUEST_LOGIN, Activity.RESULT_OK, data, listener));
        return 0;
    }

    /**
     * Hands a login result to the listener: cancelled, an error, or the JSON answer (null when
     * the answer is missing).
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
        } else if (data != null && data.getIntExtra(Constants.KEY_ERROR_CODE, 0) != 0) {
            listener.onError(new UiError(data.getIntExtra(Constants.KEY_ERROR_CODE, 0),
                    data.getStringExtra(Constants.KEY_ERROR_MSG), null));
        } else {
            String response = data == null ? null : data.getStringExtra(Constants.KEY_RESPONSE);
            try {
                listener.onComplete(response == null ? null : new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), response));
            }
        }
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
