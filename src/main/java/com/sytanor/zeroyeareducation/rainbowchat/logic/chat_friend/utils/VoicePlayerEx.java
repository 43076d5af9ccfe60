/*
 * Voice player whose two constructors both hand the base class a fresh Observer bound to the given
 * context; when the base player notifies it, the observer calls PromtHelper.voiceStopedPromt with
 * that context.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.content.Context;

import com.eva.android.VoicePlayer;

import java.util.Observable;
import java.util.Observer;

public class VoicePlayerEx extends VoicePlayer {

    public VoicePlayerEx(final Context context) {
        super(context, createObsAfterCompletion(context));
    }

    /**
     * byMode is forwarded unchanged to the base constructor.
     */
    public VoicePlayerEx(final Context context, boolean byMode) {
        super(context, byMode, createObsAfterCompletion(context));
    }

    private static Observer createObsAfterCompletion(final Context context) {
        return new Observer() {
            @Override
            public void update(Observable o, Object obj) {
                // prompt once playback has completed
                PromtHelper.voiceStopedPromt(context);
            }
        };
    }
}
