/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): the push resolutions.
 */
package com.alivc.live.pusher;

public enum AlivcResolutionEnum {
    RESOLUTION_540P
}
