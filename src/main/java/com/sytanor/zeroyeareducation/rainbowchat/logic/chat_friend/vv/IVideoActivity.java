/*
 * Callbacks a video chat screen offers: closing, switching between voice-and-video and voice-only,
 * and showing hints.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

public interface IVideoActivity {

    void finish();

    void switchToVoiceAndVideo(boolean isActivelyBySelfUser);

    void switchToVoiceOnly(boolean isActivelyBySelfUser);

    void showHint(String msg, boolean isOppositeOP);
}
