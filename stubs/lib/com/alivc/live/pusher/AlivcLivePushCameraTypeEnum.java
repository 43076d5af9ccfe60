/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): the cameras.
 */
package com.alivc.live.pusher;

public enum AlivcLivePushCameraTypeEnum {
    CAMERA_TYPE_BACK, CAMERA_TYPE_FRONT
}
