/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): the states of the preview surface, as the view tracks them.
 */
package com.alivc.live.pusher;

public enum SurfaceStatus {
    UNINITED, CREATED, CHANGED, DESTROYED, RECREATED
}
