/*
 * Exposes chat login, logout and navigation to the JavaScript side through the React Native
 * bridge. Login runs in two stages: loginIMWithToken initializes the IM SDK and posts a LoginInfo2
 * carrying the token to the HTTP server in a background task. On a usable reply, the parsed user
 * record is stored as the local user and doLoginIMServer sends a UDP login to the chat server.
 * That second stage shows a pairing progress dialog and registers observers that hide it and then
 * either load alarm data or report the failure code. Most steps work through the activity returned
 * by getCurrentActivity().
 */
package com.sytanor.zeroyeareducation;

import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.BusinessIntelligence;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.LoginActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.launch.OnLoginIMServerDialogProgress;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.eva.framework.dto.LoginInfo2;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.x52im.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.Observable;
import java.util.Observer;

import javax.annotation.Nonnull;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

public class IMModule extends ReactContextBaseJavaModule {

	public IMModule(@Nonnull ReactApplicationContext context) {
		super(context);
	}

    @ReactMethod
    public void enterIM() {
        // JS 调用原生，跳转聊天界面的方法
        getCurrentActivity().startActivity(IntentFactory.createPortalIntent(getCurrentActivity()));
    }

    @ReactMethod
    public void loginIMWithToken(String loginToken){
        // 调用原生的登录方法，触发登录事件
        MainApplication.getInstance().getIMClientManager().initMobileIMSDK();
        // The login info is the task's single parameter; doInBackground casts params[0] back to
        // LoginInfo2.
        new Login$CheckUpdateAsyc().execute(constructLoginInfo(loginToken));
    }

    @ReactMethod
    public void logout() {
        LoginActivity.doLogoutNoConfirm(getCurrentActivity(), false, null);
    }

    /**
     * The login name is left empty and the token travels in the password field; the device info is
     * the BusinessIntelligence object serialized by fastjson with pretty formatting enabled.
     */
    private LoginInfo2 constructLoginInfo(String token){
        final BusinessIntelligence bi = new BusinessIntelligence(getCurrentActivity());
        final String deviceInfo = JSON.toJSONString(bi, true);

        LoginInfo2 info = new LoginInfo2();
        info.setLoginName("");
        info.setLoginPsw(token);
        info.setClientVersion("1.0");
        info.setDeviceInfo(deviceInfo);
        info.setOsType("0");
        return info;
    }

    /**
     * Resolves text through the current activity's resources; the retry dialog below uses it for
     * its title, message and button labels.
     */
    public String getStringResource(int resId) {
        return getCurrentActivity().getResources().getString(resId);
    }
    
    protected void doLoginIMServer(final String userId, final String token) {
        // fireAfterSendLogin receives the result of sending the login packet. Code 0 means only
        // that the packet went out, as the log at the end says; whether the server accepted it
        // arrives later through the login observer.
        new LocalUDPDataSender.SendLoginDataAsync(getCurrentActivity(), userId, token) {
            @Override
            protected void fireAfterSendLogin(int code) {
                if(code == 0) {
                    // 开始检查是否登录im服务器超时
                    OnLoginIMServerDialogProgress.getInstance(getCurrentActivity())
                            .setRetryObsrver(new Observer() {
                                @Override
                                public void update(Observable o, Object arg) {
                                    // Runs when the progress dialog notifies its retry observer,
                                    // offering a dialog whose positive button calls
                                    // doLoginIMServer again, while the negative button only
                                    // dismisses it.
                                    new AlertDialog.Builder(getCurrentActivity())
                                            .setTitle(getStringResource(R.string.login_form_connect_to_chatserver_timeout_title))
                                            .setMessage(getStringResource(R.string.login_form_connect_to_chatserver_timeout_content))
                                            .setPositiveButton(getStringResource(R.string.login_form_connect_to_chatserver_timeout_retry), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    doLoginIMServer(loginUserId, loginToken);
                                                }
                                            })
                                            .setNegativeButton(getStringResource(R.string.general_cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                            .show();
                                }
                            });
                    // The retry observer is registered before the progress dialog is shown.
                    OnLoginIMServerDialogProgress.getInstance(getCurrentActivity()).showProgressDialogForPairing(true);
                    // 设置im服务器登录结果反馈通知事件监听器
                    MainApplication.getInstance(getCurrentActivity()).getIMClientManager().getBaseEventListener()
                            .setLoginOkForLaunchObserver(new Observer() {
                                @Override
                                public void update(Observable observable, Object data) {
                                    // The observer expects an Integer result code; a value of any
                                    // other type makes this cast throw.
                                    int code = (Integer) data;
                                    // The progress dialog is hidden whatever the result.
                                    OnLoginIMServerDialogProgress.getInstance(getCurrentActivity()).showProgressDialogForPairing(false);
                                    if(code == 0) {
                                        // Code 0 means the chat server accepted the login, so
                                        // alarm data is loaded once.
                                        MainApplication.getInstance(getCurrentActivity()).getIMClientManager().getAlarmsProvider().loadDatasOnce();
                                    }
                                    else {
                                        new AlertDialog.Builder(getCurrentActivity())
                                                .setTitle(R.string.general_error)
                                                .setMessage("Connected to chat server failure(" + code + ")")
                                                .setPositiveButton(R.string.general_ok, null)
                                                .show();
                                    }
                                }
                            });
                    Log.d("B","登陆IM服务器的信息已成功发出！");
                }
                else {
                    // A failed send only shows a toast; neither observer is registered and no
                    // progress dialog appears.
                    WidgetUtils.showToast(context, "Connect failed, please check your network.", WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute();
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name, as NativeModules.IMModule.
        return "IMModule";
    }

    /**
     * Background task for the HTTP login stage; it is bound to whichever activity is current when
     * it is constructed.
     */
    protected class Login$CheckUpdateAsyc extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
        public Login$CheckUpdateAsyc() {
            super(getCurrentActivity(), false);
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {
            // Runs off the UI thread; its result is handed to onPostExecuteImpl on completion.
            return HttpRestHelper.submitLoginToServer((LoginInfo2) params[0]);
        }

        @Override
        protected void onPostExecuteImpl(Object dfsObj2) {
            // Only a String reply is parsed as JSON; any other result is logged as invalid login
            // feedback and nothing else happens.
            if(dfsObj2 instanceof String) {
                // The reply holds update_info and authed_info; fastjson's getString yields null
                // for a missing key, which drives the check below.
                JSONObject jsonObject = JSONObject.parseObject((String) dfsObj2);
                String updateInfoJson = jsonObject.getString("update_info");
                String userInfoJson = jsonObject.getString("authed_info");
                // 用户信息中含有登录令牌，不输出其内容
                System.out.println("服务端返回>>updateInfoJson="+updateInfoJson + ", userInfoJson="+(userInfoJson == null ? null : "[hidden]"));

                // A reply without authed_info is reported as a wrong password, and the dialog is
                // skipped if the activity is already finishing.
                if(userInfoJson == null) {
                    if(!getCurrentActivity().isFinishing()) {
                        new AlertDialog.Builder(getCurrentActivity())
                                .setTitle(R.string.login_form_error_psw_tip)
                                .setMessage(R.string.login_form_error_psw_message)
                                .setPositiveButton(R.string.general_ok, null)
                                .show();
                    }
                }
                else {
                    AutoUpdateInfoFromServer updateInfo = new Gson().fromJson(updateInfoJson, AutoUpdateInfoFromServer.class);
                    RosterElementEntity userInfo = HttpRestHelper.parseLoginFromServer(userInfoJson);

                    // The parsed user is stored as the local user before the UDP login, which
                    // takes its uid and token from that same record.
                    MainApplication.getInstance(getCurrentActivity()).getIMClientManager().setLocalUserInfo(userInfo);
                    // The UDP login uses the token returned by the server rather than the one
                    // JavaScript passed in.
                    doLoginIMServer(userInfo.getUser_uid(), userInfo.getToken());
                }
            }
            else {
                Log.e("A", "服务端返回了无效的登陆反馈信息，result="+dfsObj2);
            }
        }
    }
}
