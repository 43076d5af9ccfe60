/*
 * Shows a full-screen translucent popup for recording a voice message and hands the recording work
 * to an anonymous SendVoiceWrapper. The wrapper is created in onCreate, which the dialog runs on
 * its first show(); show() then starts recording. hide() and dismiss() both stop the recording
 * with false. The wrapper finds its views in the dialog's layout, and when it closes the UI it
 * hides the dialog, which stops the recording as well.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.sytanor.zeroyeareducation.R;

/**
 * 用于发送语音留言的窗口。
 *
 * @see SendVoiceWrapper
 */
public class SendVoiceDialog extends Dialog
{
    private final static String TAG = SendVoiceDialog.class.getSimpleName();

    private Activity parentActivity = null;
    private String friendUid = null;
    // 此字段取值为 "0"、"1"、"2"，具体作用可参见 SendVoiceProcessor.doSendLogic()方法中的 usedFor 参数
    private String usedFor = "";

    protected SendVoiceWrapper sendVoiceWrapper = null;

    public SendVoiceDialog(Activity parentActivity, String friendUid, String usedFor)
    {
        // The translucent, title-less theme lets the recording popup float over the chat screen
        // without a window frame.
        super(parentActivity, android.R.style.Theme_Translucent_NoTitleBar);

        this.parentActivity = parentActivity;
        this.friendUid = friendUid;
        this.usedFor = usedFor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init()
    {
        initViews();
        initListeners();
    }

    protected void initViews()
    {
        setContentView(R.layout.chatting_list_view_voice_recording_popup);
        // Touches outside the popup are ignored, so the dialog closes only when the wrapper calls
        // closeUI or the code dismisses it.
        setCanceledOnTouchOutside(false);

        // The wrapper reaches the popup's views through the dialog's own findViewById, and its
        // closeUI goes through hide(), so closing from inside the wrapper also stops the
        // recording.
        this.sendVoiceWrapper = new SendVoiceWrapper(parentActivity, friendUid, usedFor)
        {
            @Override
            protected View findViewById(int id)
            {
                return SendVoiceDialog.this.findViewById(id);
            }

            @Override
            public void closeUI()
            {
                SendVoiceDialog.this.hide();
            }
        };
    }

    /**
     * 显示录音窗口，并开始录音。
     *
     * @see android.app.Dialog#show()
     */
    @Override
    public void show()
    {
        // super.show() runs onCreate on the first display, which is where sendVoiceWrapper is
        // created, so start() must come after it.
        super.show();

        this.sendVoiceWrapper.start();
    }

    /**
     * 隐藏录音窗口，并停止录音。
     *
     * @see android.app.Dialog#hide()
     */
    @Override
    public void hide()
    {
        super.hide();

        this.sendVoiceWrapper.stop(false);
    }

    @Override
    public void dismiss()
    {
        // The recording is stopped before the dialog is torn down.
        this.sendVoiceWrapper.stop(false);
        super.dismiss();
    }

    /**
     * Empty hook that subclasses can override to attach listeners after the views are set up.
     */
    protected void initListeners(){}
}
