/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): the pusher's states.
 */
package com.alivc.live.pusher;

public enum AlivcLivePushStats {
    IDLE, INIT, PREVIEWED, PUSHED, PAUSED
}
