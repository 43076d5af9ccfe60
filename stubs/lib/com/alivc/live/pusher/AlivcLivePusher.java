/*
 * Stand-in for the camera RTMP pusher SDK (a device; not served by any registry). No camera is
 * opened and nothing is sent: it keeps the pusher's state (IDLE, INIT, PREVIEWED, PUSHED,
 * PAUSED), refuses a call the state does not allow with IllegalStateException, and tells the
 * listener of each change. Stopping a preview that is not running does nothing; a push goes on
 * when its preview is stopped.
 */
package com.alivc.live.pusher;

import android.content.Context;
import android.view.SurfaceView;

public class AlivcLivePusher {
    private AlivcLivePushStats status = AlivcLivePushStats.IDLE;
    private AlivcLivePushCameraTypeEnum camera;
    private AlivcLivePushInfoListener listener;
    private String pushUrl;
    private boolean previewing;

    public void init(Context context, AlivcLivePushConfig config) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        need(AlivcLivePushStats.IDLE);
        camera = config.getCameraType();
        status = AlivcLivePushStats.INIT;
    }

    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) {
        this.listener = listener;
    }

    public void startPreviewAysnc(SurfaceView view) {
        if (view == null) {
            throw new IllegalArgumentException("no preview surface");
        }
        need(AlivcLivePushStats.INIT);
        status = AlivcLivePushStats.PREVIEWED;
        previewing = true;
        if (listener != null) {
            listener.onPreviewStarted(this);
            listener.onFirstFramePreviewed(this);
        }
    }

    public void stopPreview() {
        if (!previewing) {
            return;
        }
        previewing = false;
        if (status == AlivcLivePushStats.PREVIEWED) {
            status = AlivcLivePushStats.INIT;
        }
        if (listener != null) {
            listener.onPreviewStoped(this);
        }
    }

    public void startPushAysnc(String url) {
        if (url == null || !url.startsWith("rtmp://")) {
            throw new IllegalArgumentException("not an rtmp url: " + url);
        }
        need(AlivcLivePushStats.PREVIEWED);
        pushUrl = url;
        status = AlivcLivePushStats.PUSHED;
        if (listener != null) {
            listener.onPushStarted(this);
            listener.onFirstAVFramePushed(this);
        }
    }

    public void stopPush() {
        if (!isPushing()) {
            throw new IllegalStateException("not pushing: " + status);
        }
        status = previewing ? AlivcLivePushStats.PREVIEWED : AlivcLivePushStats.INIT;
        if (listener != null) {
            listener.onPushStoped(this);
        }
    }

    public boolean isPushing() {
        return status == AlivcLivePushStats.PUSHED || status == AlivcLivePushStats.PAUSED;
    }

    public void pause() {
        need(AlivcLivePushStats.PUSHED);
        status = AlivcLivePushStats.PAUSED;
        if (listener != null) {
            listener.onPushPauesed(this);
        }
    }

    public void resume() {
        need(AlivcLivePushStats.PAUSED);
        status = AlivcLivePushStats.PUSHED;
        if (listener != null) {
            listener.onPushResumed(this);
        }
    }

    public void switchCamera() {
        if (status != AlivcLivePushStats.PREVIEWED && !isPushing()) {
            throw new IllegalStateException("camera not open: " + status);
        }
        camera = camera == AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT
                ? AlivcLivePushCameraTypeEnum.CAMERA_TYPE_BACK : AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT;
    }

    public void destroy() {
        status = AlivcLivePushStats.IDLE;
        previewing = false;
        pushUrl = null;
    }

    public AlivcLivePushStats getCurrentStatus() {
        return status;
    }

    private void need(AlivcLivePushStats expected) {
        if (status != expected) {
            throw new IllegalStateException("pusher is " + status + ", needs " + expected);
        }
    }
}
