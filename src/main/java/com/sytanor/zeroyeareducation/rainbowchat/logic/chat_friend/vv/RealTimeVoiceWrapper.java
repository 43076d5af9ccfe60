/*
 * Runs a one-to-one real-time voice call inside a chat screen, on top of the audio handling
 * inherited from VoiceAloneProvider and the shared P2P controller from VVP2PProvider. start()
 * receives or requests the call and, only when that returns 0, sets the talking flag, shows the
 * control layout, starts the timer and registers this object for receive and login events. SDK
 * receive events are reposted through a Handler, where the peer ending the call leads to stopImpl.
 * Every stop path ends in stopImpl, which undoes start's registrations, releases audio and clears
 * the static flag.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.eva.android.widget.TimerViewWrapper;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.vc.core.P2PController;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;

import net.x52im.rainbowav.sdk.AccountManager;
import net.x52im.rainbowav.sdk.iface.ILoginEventListener;
import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;
import net.x52im.rainbowav.sdk.util.NetworkUtil;

public class RealTimeVoiceWrapper extends VoiceAloneProvider implements IReceiveEventListener, IRealTimeVoiceWrapper {
    private final static String TAG = RealTimeVoiceWrapper.class.getSimpleName();

    private boolean mReceive;
    /**
     * Peer account parsed in start(); closeAction in stopImpl uses it too.
     */
    private long toAccount;
    private int chatType = 1;
    /**
     * Static, so isTalkingImpl() can be read without an instance, and any instance's start or stop
     * changes it for all of them.
     */
    private static boolean talking = false;

    private TextView viewTimer = null;
    private ViewGroup layoutOfRealTimeVoiceOpr = null;
    private Button btnEndRealTimeVoice = null;
    private TimerViewWrapper timerViewWrapper = null;

    /**
     * Created once in the constructor, installed on the shared controller by start() and removed
     * again by stopImpl().
     */
    private LoginEventImpl loginEventImpl = null;

    /**
     * The three views are looked up in the parent activity at construction, so its layout must
     * already hold those ids; a missing end button fails at once in initListeners with
     * NullPointerException.
     */
    public RealTimeVoiceWrapper(Activity fa) {
        super(fa);
        this.loginEventImpl = new LoginEventImpl();

        this.initViews();
        this.initListeners();
    }

    private void initViews() {
        this.viewTimer = (TextView) this.parentActivity.findViewById(R.id.chatting_list_view_realtime_voice_timerView);
        this.layoutOfRealTimeVoiceOpr = (ViewGroup) this.parentActivity.findViewById(R.id.chatting_list_view_realtime_voice_opr_sublayout);
        this.btnEndRealTimeVoice = (Button) this.parentActivity.findViewById(R.id.chatting_list_view_realtime_voice_endBtn);

        // Each tick's formatted text is written straight into the timer view.
        this.timerViewWrapper = new TimerViewWrapper(parentActivity) {
            @Override
            protected void timerChanged(String text) {
                viewTimer.setText(text);
            }
        };
    }

    private void initListeners() {
        this.btnEndRealTimeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes the confirmed stop also send closeAction to the peer.
                stop(true);
            }
        });
    }

    @Override
    public void start(boolean isReceiver, String toUserUid, int chatType) {
        mReceive = isReceiver;
        // A non-numeric uid throws NumberFormatException here, after mReceive is set but before
        // init() or any controller call.
        this.toAccount = Long.parseLong(toUserUid);
        init();
        int code;
        // Receiver side: audio starts right after receiveAction; an audio failure only shows a
        // toast, and the call still proceeds if the code is 0.
        if (isReceiver) {
            code = VVP2PProvider.getInstance(parentActivity).getP2PController().receiveAction(
                    AccountManager.myAccount,
                    toAccount,
                    NetworkUtil.getApn(parentActivity),
                    this.chatType, 0);
            if (!audioStart()) {
                Toast.makeText(parentActivity, "audioStart fail!", Toast.LENGTH_LONG).show();
            }
        } else {
            // Caller side: audio is not started here but when the peer's acceptance (event 8)
            // reaches the handler, which also turns both flags set below back to false.
            code = VVP2PProvider.getInstance(parentActivity).getP2PController().requestAction(
                    AccountManager.myAccount,
                    toAccount,
                    NetworkUtil.getApn(parentActivity),
                    this.chatType);
            myController.mMicphone = true;
            myController.mSound = true;
        }

        // Either action returning non-zero ends here with release(), leaving talking false and no
        // listener registered by this call.
        if (code != 0) {
            Log.e(TAG, "Request or receive fail,errorCode=" + code);
            Log.e(TAG, "action fail, chatType=" + this.chatType);
            release();
            return;
        }

        this.talking = true;

        this.layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
        this.timerViewWrapper.start();
        // Replaces whatever login listener the shared controller held, such as VVP2PProvider's
        // LoginWrapper; stopImpl later sets it to null.
        P2PController.getInstance().setLoginEventListener(this.loginEventImpl);
        VVP2PProvider.getInstance(parentActivity).getP2PController().registryRequestEventListener(this);
    }

    @Override
    public void stop(final boolean isActivelyUserForceExit) {
        // Nothing happens when no call is active; otherwise stopping waits for the user to
        // confirm, and choosing No leaves the call running.
        if (isTalking()) {
            new AlertDialog.Builder(parentActivity)
                    .setTitle(parentActivity.getString(R.string.general_prompt))
                    .setMessage(parentActivity.getString(R.string.real_time_chat_end_chatting))
                    .setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopNoConfirm(isActivelyUserForceExit);
                        }
                    })
                    .setNegativeButton(parentActivity.getString(R.string.general_no), null)
                    .show();
        }
    }

    @Override
    public void stopNoConfirm(boolean isActivelyUserForceExit) {
        // The isTalking() guard turns a repeated stop into a no-op once talking is false.
        if (isTalking()) {
            stopImpl(isActivelyUserForceExit);
        }
    }

    private void stopImpl(boolean isActivelyUserForceExit) {
        Log.d(TAG, "RealTimeVoiceWrapper.stop begin");

        this.layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
        P2PController.getInstance().setLoginEventListener(null);
        // Only a stop the local user chose sends closeAction; when the peer ended the call (event
        // 18) nothing is sent back.
        if (isActivelyUserForceExit) {
            VVP2PProvider.getInstance(parentActivity).getP2PController().closeAction(AccountManager.myAccount, toAccount, 1);
        }

        if (VVP2PProvider.getInstance(parentActivity).getP2PController() != null) {
            VVP2PProvider.getInstance(parentActivity).getP2PController().unRegistryRequestEventListener(this);
        }
        release();
        this.talking = false;
        this.timerViewWrapper.stop();

        Log.d(TAG, "RealTimeVoiceWrapper.stop end");
    }

    @Override
    public boolean isTalking() {
        return isTalkingImpl();
    }

    public static boolean isTalkingImpl() {
        return talking;
    }

    @Override
    public ViewGroup getLayoutOfRealTimeVoiceOpr() {
        return this.layoutOfRealTimeVoiceOpr;
    }

    @Override
    public void onReceiveEvent(int event, long fromAccount, byte[] data) {
        Message msg = new Message();
        msg.what = event;
        Bundle b = new Bundle();
        b.putLong("fromAccount", fromAccount);
        b.putByteArray("detail", data);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * On a background login retry it refreshes AccountManager.myAccount, which later closeAction
     * and receiveAction calls read.
     */
    private class LoginEventImpl implements ILoginEventListener {
        @Override
        public void onLoginSucc(long account, byte[] detail) {
            Log.i(TAG, "【VV1_for_RealtimeVoice】上报服务器成功（后台登陆重试）.");
            AccountManager.myAccount = account;

            if (isTalkingImpl()) {
                NetworkUtil.isNetSupport(parentActivity);
            }
        }

        @Override
        public void onLoginFail(long account, byte[] detail) {
            Log.e(TAG, "【VV1_for_RealtimeVoice】上报服务器失败（后台登陆重试）!");
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Log.d(TAG, "handler.handleMessage|current thread=" + Thread.currentThread());
            long fromAccount = msg.getData().getLong("fromAccount", 0);

            // Codes not listed here are ignored.
            switch (msg.what) {
                // the other side accepted the request
                case 8:
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    Log.d(TAG, "DEBUG：" + fromAccount + "接受了请求，语音通话中...");
                    break;
                case 20:
                    android.util.Log.d(TAG, "Promt: P2P is ok, enjoy it.");
                    break;
                case 29:
                    Log.d(TAG, fromAccount + "已切换到语音通话！");
                    break;
                // the other side ended the chat
                case 18:
                    // The peer is looked up by the uid string; if it is not in the roster, the
                    // toast gets an empty name instead of a nickname.
                    RosterElementEntity friend = MainApplication.getInstance(parentActivity)
                            .getIMClientManager().getRosterProvider().getFriendInfoByUid(fromAccount + "");

                    WidgetUtils.showToast(parentActivity,
                            MessageFormat.format(parentActivity.getString(R.string.real_time_chat_has_been_end)
                                    , (friend != null ? friend.getNickname() + " " : "")),
                            WidgetUtils.ToastType.INFO);
                    // false: the peer has already ended the call, so stopImpl skips closeAction.
                    stopImpl(false);
                    break;
                case -2:
                    android.util.Log.d(TAG, "DEBUG: 与对方p2p连接失败!");
                    break;
            }
        }
    };
}
