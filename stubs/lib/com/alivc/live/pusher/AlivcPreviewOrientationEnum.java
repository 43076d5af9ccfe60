/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): the preview orientations.
 */
package com.alivc.live.pusher;

public enum AlivcPreviewOrientationEnum {
    ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE_HOME_RIGHT
}
