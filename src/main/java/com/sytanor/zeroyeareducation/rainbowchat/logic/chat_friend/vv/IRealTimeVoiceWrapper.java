/*
 * Contract for a real-time voice session: starting, checking activity, stopping with or without
 * confirmation, and exposing its control layout.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.view.ViewGroup;

public interface IRealTimeVoiceWrapper {

    boolean isTalking();

    void start(boolean receive, String toUserUid, int chatType);

    void stop(boolean isActivelyUserForceExit);

    void stopNoConfirm(boolean isActivelyUserForceExit);

    ViewGroup getLayoutOfRealTimeVoiceOpr();
}
