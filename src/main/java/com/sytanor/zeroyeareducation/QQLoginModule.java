/*
 * Exposes QQ login through the Tencent SDK to React Native JavaScript as the native module
 * QQLoginModule. JavaScript must call registerWithAppId first, because it creates the shared
 * Tencent instance that isQQInstalled and loginWithCompletion use. Login opens the SDK's login
 * activity, and the result comes back through the activity-result listener registered in the
 * constructor, which passes it to the stored login listener. On success that listener stores the
 * token and openid, fetches the user profile, and sends nickname, avatar URL, openId and access
 * token to the JavaScript callback. Each failure path instead invokes the callback with null first
 * and then an error message.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginModule extends ReactContextBaseJavaModule {

    /**
     * Adapts SDK callbacks to one JavaScript callback. A null or empty response, an error or a
     * cancel reports null plus a message, while a non-empty JSON response goes to doComplete,
     * which the anonymous subclass in loginWithCompletion overrides.
     */
    private class BaseUiListener implements IUiListener {
        Callback callback;

        public BaseUiListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onComplete(Object o) {
            if (o == null) {
                callback.invoke(null, "返回为空", "登录失败");
                return;
            }
            final JSONObject jsonResponse = (JSONObject) o;
            if (jsonResponse != null && jsonResponse.length() == 0) {
                callback.invoke(null, "返回为空", "登录失败");
                return;
            }

            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            callback.invoke(null, e.errorMessage);
        }

        @Override
        public void onCancel() {
            callback.invoke(null, "用户取消");
        }
    }

    Tencent mTencent;
    /**
     * Kept in a field so that the activity-result listener below can route the login activity's
     * result to the listener created by the most recent login call.
     */
    BaseUiListener loginListener;

    public QQLoginModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        // Needed because the SDK delivers login results through onActivityResult, which reaches
        // this module only through this listener.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void isQQInstalled(Callback callback) {
        boolean installed = mTencent.isQQInstalled(this.getReactApplicationContext());
        callback.invoke(installed);
    }

    @ReactMethod
    public void registerWithAppId(String appid) {
        mTencent = Tencent.createInstance(appid, this.getReactApplicationContext());
    }

    @ReactMethod
    public void loginWithCompletion(Callback callback) {
        // Starts a login only when there is no valid session. Otherwise it reports an error
        // without opening the login screen.
        if (mTencent.isSessionValid() == false) {
            loginListener = new BaseUiListener(callback) {

                protected void doComplete(JSONObject values) {
                    try {
                        String token = values.getString("access_token");
                        String expires = values.getString("expires_in");
                        String openId = values.getString("openid");
                        // Stores the credentials on the Tencent instance so that getQQToken
                        // supplies them to the profile request below.
                        mTencent.setAccessToken(token, expires);
                        mTencent.setOpenId(openId);

                        UserInfo info = new UserInfo(getCurrentActivity(), mTencent.getQQToken());
                        info.getUserInfo(new IUiListener() {

                            @Override
                            public void onComplete(Object o) {
                                JSONObject userInfo = (JSONObject) o;
                                try {
                                    WritableMap result = Arguments.createMap();
                                    result.putString("nickname", userInfo.getString("nickname"));
                                    // The JavaScript key figureurl_2 carries the profile's
                                    // figureurl_qq_2 field.
                                    result.putString("figureurl_2", userInfo.getString("figureurl_qq_2"));
                                    result.putString("openId", openId);
                                    result.putString("accessToken", token);
                                    callback.invoke(result);

                                } catch (JSONException e) {
                                    callback.invoke(null, e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(UiError e) {
                                callback.invoke(null, e.errorMessage);
                            }

                            @Override
                            public void onCancel() {
                                callback.invoke(null, "用户取消");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.invoke(null, e.getLocalizedMessage());
                    }
                }
            };
            // Requests the get_simple_userinfo scope. The response arrives later through
            // onActivityResult, not from this call.
            mTencent.login(getCurrentActivity(), "get_simple_userinfo", loginListener);
        } else {
            callback.invoke(null, "注册appId失败");
        }
    }

    @Nonnull
    @Override
    public String getName() {
        return "QQLoginModule";
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Only the login and appbar request codes are passed to the SDK, so results of
            // unrelated activities are ignored.
            if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN ||
                    requestCode == com.tencent.connect.common.Constants.REQUEST_APPBAR) {
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
            }

        }
    };

}
