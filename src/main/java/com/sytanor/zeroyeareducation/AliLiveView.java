/*
 * A React Native native view that shows the front camera on a full-size SurfaceView and pushes it
 * as a live stream through the Alivc live push SDK. The pusher is created only by setLandscape,
 * which rebuilds it with a matching preview orientation; until then mAlivcLivePusher is null and
 * most calls do nothing. Preview needs both a pusher and a live surface, so it starts from
 * whichever comes second: the SurfaceHolder callback records surface state in mSurfaceStatus and
 * starts preview when the surface appears, and setLandscape starts it when the surface already
 * exists. Host resume, pause and destroy events resume, pause or tear down the pusher, while
 * startPush, destroyPush and rotate are called from the view manager's commands.
 */
package com.sytanor.zeroyeareducation;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.alivc.live.pusher.AlivcLivePushCameraTypeEnum;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushStats;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewDisplayMode;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.alivc.live.pusher.SurfaceStatus;
import com.sytanor.zeroyeareducation.utils.ToastUtil;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

public class AliLiveView extends FrameLayout implements LifecycleEventListener {
    private AlivcLivePushConfig mAlivcLivePushConfig;
    private String pushURL;
    /**
     * Defaults to landscape, but nothing reads it until setLandscape runs initLiveView.
     */
    private boolean landscape = true;
    private AlivcLivePusher mAlivcLivePusher = null;
    /**
     * Goes UNINITED, then CREATED on the first surface, CHANGED on any resize, DESTROYED when the
     * surface goes, and RECREATED when it returns; preview is only started when the state is
     * neither UNINITED nor DESTROYED.
     */
    private SurfaceStatus mSurfaceStatus = SurfaceStatus.UNINITED;

    public AliLiveView(Context context) {
        // The context must be a ReactContext, since it is cast to one below to receive host
        // resume, pause and destroy events.
        super(context);

        ((ReactContext) context).addLifecycleEventListener(this);

        mPreviewView = new SurfaceView(context);

        //推流时候，保持屏幕常亮
        mPreviewView.setKeepScreenOn(true);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        // The preview surface fills the whole frame and is its only child, so getChildAt(0) below
        // is mPreviewView.
        addView(mPreviewView, layoutParams );

        this.getChildAt(0).setVisibility(View.VISIBLE);
        // The callback starts preview when the surface first appears, which may be before or after
        // setLandscape creates the pusher.
        mPreviewView.getHolder().addCallback(mCallback);
    }
    public boolean landscape(){
        return landscape;
    }
    /**
     * Every call rebuilds the pusher, even with an unchanged value, because the orientation goes
     * in through a new config in initLiveView.
     */
    public void setLandscape(boolean isLandscape){
        landscape = isLandscape;
        initLiveView();
        // A surface that is already up shows the new pusher's preview at once.
        if (mSurfaceStatus != SurfaceStatus.UNINITED && mSurfaceStatus != SurfaceStatus.DESTROYED) {
            try {
                mAlivcLivePusher.startPreviewAysnc(mPreviewView);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 初始化SDK
     * */
    public void initLiveView(){
        // An existing pusher is stopped and destroyed first; an active push is ended, not paused,
        // so after a landscape change the stream needs startPush again.
        if (mAlivcLivePusher != null) {
            try{
                mAlivcLivePusher.stopPreview();
                if (mAlivcLivePusher.isPushing()) {
                    mAlivcLivePusher.stopPush();
                }
                mAlivcLivePusher.destroy();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        //创建默认配置类
        mAlivcLivePushConfig = new AlivcLivePushConfig();

        //推流分辨率
        mAlivcLivePushConfig.setResolution(AlivcResolutionEnum.RESOLUTION_540P);

        //摄像头方向，设置前置
        mAlivcLivePushConfig.setCameraType(AlivcLivePushCameraTypeEnum.CAMERA_TYPE_FRONT);

        // true gives ORIENTATION_LANDSCAPE_HOME_RIGHT, false gives ORIENTATION_PORTRAIT.
        mAlivcLivePushConfig.setPreviewOrientation(landscape ? AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT : AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT);
        //预览显示模式：全屏填充
        mAlivcLivePushConfig.setPreviewDisplayMode(AlivcPreviewDisplayMode.ALIVC_LIVE_PUSHER_PREVIEW_ASPECT_FILL);

        //创建推流器
        mAlivcLivePusher = new AlivcLivePusher();

        //初始化推流器
        try {
            // The pusher is initialised with the application context; init exceptions are printed
            // and not rethrown, and the listener below is still attached.
            mAlivcLivePusher.init(getContext().getApplicationContext(), mAlivcLivePushConfig);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Every callback is empty, so no pusher event changes this view's state.
        mAlivcLivePusher.setLivePushInfoListener(new AlivcLivePushInfoListener() {
            @Override
            public void onPreviewStarted(AlivcLivePusher pusher) {
            }

            @Override
            public void onPreviewStoped(AlivcLivePusher pusher) {

            }

            @Override
            public void onFirstFramePreviewed(AlivcLivePusher pusher) {
            }

            @Override
            public void onPushStarted(AlivcLivePusher pusher) {

            }

            @Override
            public void onPushPauesed(AlivcLivePusher pusher) {

            }

            @Override
            public void onPushResumed(AlivcLivePusher pusher) {

            }

            @Override
            public void onPushStoped(AlivcLivePusher pusher) {

            }

            @Override
            public void onPushRestarted(AlivcLivePusher pusher) {

            }

            @Override
            public void onFirstAVFramePushed(AlivcLivePusher pusher) {

            }

            @Override
            public void onDropFrame(AlivcLivePusher pusher, int countBef, int countAft) {

            }

            @Override
            public void onAdjustBitRate(AlivcLivePusher pusher, int curBr, int targetBr) {

            }

            @Override
            public void onAdjustFps(AlivcLivePusher pusher, int curFps, int targetFps) {
            }
        });
    }

    /**
     * Created in the constructor and passed to each startPreviewAysnc call as the preview target.
     */
    public SurfaceView mPreviewView;

    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        //创建SurfaceView后，系统第一次调用。
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            //首次创建时开始预览
            if (mSurfaceStatus == SurfaceStatus.UNINITED) {
                // First surface: preview starts only if the pusher exists; if landscape is not set
                // yet, setLandscape starts it later.
                mSurfaceStatus = SurfaceStatus.CREATED;
                if (mAlivcLivePusher != null) {
                    try {
                        mAlivcLivePusher.startPreviewAysnc(mPreviewView);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                //销毁后重新创建时，推流器处于INIT状态则重新开始预览
            } else if (mSurfaceStatus == SurfaceStatus.DESTROYED) {
                // A returning surface restarts preview only when the pusher is in INIT, so a
                // pusher already previewing or pushing is left alone.
                mSurfaceStatus = SurfaceStatus.RECREATED;
                if (mAlivcLivePusher != null && AlivcLivePushStats.INIT == mAlivcLivePusher.getCurrentStatus()) {
                    try {
                        mAlivcLivePusher.startPreviewAysnc(mPreviewView);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //注释：当SurfaceView大小发生变化时调用。
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // CHANGED still counts as a live surface for setLandscape and onHostResume, which only
            // exclude UNINITED and DESTROYED.
            mSurfaceStatus = SurfaceStatus.CHANGED;
        }

        //注释：当SurfaceView销毁的时候调用
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceStatus = SurfaceStatus.DESTROYED;
        }
    };

    public String getPushURL() {
        return pushURL;
    }

    /**
     * Only stores the URL; startPush overwrites it with its own argument and nothing here pushes
     * to the stored value.
     */
    public void setPushURL(String pushURL) {
        this.pushURL = pushURL;
    }

    @Override
    public void onHostResume() {
        // A push paused by onHostPause is resumed. A preview stopped there restarts here while its
        // surface is still up, or else through surfaceCreated.
        if (mAlivcLivePusher != null) {
            // Any exception from the SDK in this block is swallowed without a log.
            try {
                if (mAlivcLivePusher.getCurrentStatus() == AlivcLivePushStats.PAUSED) {
                    mAlivcLivePusher.resume();
                } else if (mAlivcLivePusher.getCurrentStatus() == AlivcLivePushStats.INIT
                        && mSurfaceStatus != SurfaceStatus.UNINITED && mSurfaceStatus != SurfaceStatus.DESTROYED) {
                    mAlivcLivePusher.startPreviewAysnc(mPreviewView);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onHostPause() {
        // A push is paused rather than stopped so onHostResume can resume it; a preview without a
        // push is stopped, and onHostResume restarts it when the status is INIT and the surface is
        // up.
        if (mAlivcLivePusher != null) {
            try {
                if (mAlivcLivePusher.isPushing()) {
                    mAlivcLivePusher.pause();
                } else if (mAlivcLivePusher.getCurrentStatus() == AlivcLivePushStats.PREVIEWED) {
                    mAlivcLivePusher.stopPreview();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops preview, ends any push and destroys the pusher; unlike destroyPush, the field stays
     * set and the listener stays attached.
     */
    @Override
    public void onHostDestroy() {
        if (mAlivcLivePusher != null) {
            try{
                mAlivcLivePusher.stopPreview();
                if (mAlivcLivePusher.isPushing()) {
                    mAlivcLivePusher.stopPush();
                }
                mAlivcLivePusher.destroy();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Ends the push, then preview, then destroys and detaches the listener; after the field is
     * nulled, rotate and startPush do nothing until setLandscape builds a new pusher. SDK
     * exceptions are not caught here.
     */
    public void destroyPush() {
        if (mAlivcLivePusher != null) {
            if (mAlivcLivePusher.isPushing()) {
                mAlivcLivePusher.stopPush();
            }
            mAlivcLivePusher.stopPreview();
            mAlivcLivePusher.destroy();
            mAlivcLivePusher.setLivePushInfoListener(null);
            mAlivcLivePusher = null;
        }
    }

    /**
     * Switches between cameras rather than turning the picture; any failure message is shown as a
     * toast.
     */
    public void rotate() {
        if (mAlivcLivePusher != null) {
            try {
                mAlivcLivePusher.switchCamera();
            } catch (Exception e) {
                ToastUtil.show(getContext(), e.getLocalizedMessage());
            }
        }
    }

    public void startPush(String url) {
        // Runs on the UI thread whatever thread the command arrives on; the URL is stored only
        // when a pusher exists, and push errors are only printed.
        UiThreadUtil.runOnUiThread(()->{
            try {
                if (mAlivcLivePusher != null) {
                    pushURL = url;
                    mAlivcLivePusher.startPushAysnc(pushURL);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }
}
