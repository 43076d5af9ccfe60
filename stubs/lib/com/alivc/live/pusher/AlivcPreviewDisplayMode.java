/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry): how the preview fills its view.
 */
package com.alivc.live.pusher;

public enum AlivcPreviewDisplayMode {
    ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL
}
