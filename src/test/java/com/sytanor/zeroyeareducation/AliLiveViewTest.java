/*
 * Robolectric tests that drive AliLiveView through its React Native view manager, taken from the
 * application's package list. They read the pusher through ReactNativeExample.pusherState as a
 * status plus the camera, or "no pusher". The first test checks command ids and commands sent
 * before a pusher exists. It then checks how props, surface creation, startPush, rotate, unknown
 * ids, a landscape change and destoryPusher move the pusher. The second test checks host pause,
 * resume and destroy while pushing and while only previewing.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.view.SurfaceHolder;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static com.sytanor.zeroyeareducation.ReactNativeExample.field;
import static com.sytanor.zeroyeareducation.ReactNativeExample.pusherState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AliLiveViewTest {
    private Activity activity;
    private ReactApplicationContext reactContext;
    private AliLiveViewManager manager;
    private AliLiveView view;

    @Before
    public void setUp() throws Exception {
        // The cast needs the manifest's application to be MainApplication, whose React Native host
        // lists the packages.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        // The context gets a resumed activity before any view exists; the lifecycle test later
        // pauses and resumes this same context.
        reactContext.onHostResume(activity);
        // Takes the manager from AliLiveViewPackage's view managers; if there are several, the
        // last one is kept.
        for (com.facebook.react.ReactPackage p : ReactNativeExample.packagesOf(app.getReactNativeHost())) {
            if (p instanceof AliLiveViewPackage) {
                for (ViewManager v : p.createViewManagers(reactContext)) {
                    manager = (AliLiveViewManager) v;
                }
            }
        }
        view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
    }

    /**
     * Robolectric's fake surface holder does not call its callbacks by itself, so this calls each
     * one by hand: true for created, false for destroyed.
     */
    private void surface(boolean created) {
        for (SurfaceHolder.Callback c : shadowOf(view.mPreviewView).getFakeSurfaceHolder().getCallbacks()) {
            if (created) c.surfaceCreated(view.mPreviewView.getHolder());
            else c.surfaceDestroyed(view.mPreviewView.getHolder());
        }
    }

    /**
     * Looks the command id up by name, then idles the main looper so anything posted there runs
     * before the assertions.
     */
    private void command(String name, Object... args) {
        manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void propsAndCommandsDriveThePusher() throws Exception {
        assertEquals("AliLiveView", manager.getName());
        Map<String, Integer> commands = manager.getCommandsMap();
        // The ids are fixed at 1 for startPush, 2 for destoryPusher and 3 for rotate.
        assertEquals(1, (int) commands.get("startPush"));
        assertEquals(2, (int) commands.get("destoryPusher"));
        assertEquals(3, (int) commands.get("rotate"));

        // No props have been set yet, so there is no pusher, and rotate and startPush must do
        // nothing.
        command("rotate");
        command("startPush", "rtmp://127.0.0.1/live/x");
        assertEquals("no pusher", pusherState(view));

        // Setting props creates the pusher in INIT with the front camera; it moves to PREVIEWED
        // only once the surface exists.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
                "pushURL", "rtmp://127.0.0.1/live/a", "landscape", false)));
        assertEquals("rtmp://127.0.0.1/live/a", view.getPushURL());
        assertEquals("INIT camera CAMERA_TYPE_FRONT", pusherState(view));
        surface(true);
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));

        // startPush's URL argument replaces the pushURL prop that was set before.
        command("startPush", "rtmp://127.0.0.1/live/b");
        assertEquals("PUSHED camera CAMERA_TYPE_FRONT", pusherState(view));
        assertEquals("rtmp://127.0.0.1/live/b", view.getPushURL());
        command("rotate");
        assertEquals("PUSHED camera CAMERA_TYPE_BACK", pusherState(view));
        // An unknown command id, 99 here, leaves the state unchanged.
        manager.receiveCommand(view, 99, JavaOnlyArray.of());
        assertEquals("PUSHED camera CAMERA_TYPE_BACK", pusherState(view));

        // The pusher is kept so it can be read after the landscape change. That pusher goes IDLE
        // while the view shows a previewing pusher on the front camera, so the change drops both
        // the push and the rotation.
        Object pushing = field(view, "mAlivcLivePusher");
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("landscape", true)));
        assertEquals("IDLE", field(pushing, "status").toString());
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));

        command("destoryPusher");
        assertEquals("no pusher", pusherState(view));
        // After destruction, a rotate and a second destoryPusher must do no harm and leave no
        // pusher.
        command("rotate");
        command("destoryPusher");
        assertEquals("no pusher", pusherState(view));
    }

    @Test
    public void hostPauseAndResumeKeepThePushAndRestartThePreview() throws Exception {
        // Landscape set directly, then the surface created, so startPush can push at once.
        view.setLandscape(true);
        surface(true);
        command("startPush", "rtmp://127.0.0.1/live/a");
        // A pause while pushing gives PAUSED, and resume goes back to PUSHED.
        reactContext.onHostPause();
        assertEquals("PAUSED camera CAMERA_TYPE_FRONT", pusherState(view));
        reactContext.onHostResume(activity);
        assertEquals("PUSHED camera CAMERA_TYPE_FRONT", pusherState(view));

        // Setting landscape and creating the surface again leave a previewing pusher, not a
        // pushing one.
        view.setLandscape(true);
        surface(true);
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));
        // Destroying and then recreating the surface keeps the preview.
        surface(false);
        surface(true);
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));
        // A pause while only previewing drops to INIT, unlike the PAUSED of a push; resume brings
        // the preview back.
        reactContext.onHostPause();
        assertEquals("INIT camera CAMERA_TYPE_FRONT", pusherState(view));
        reactContext.onHostResume(activity);
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));
        // A surface cycle while the host is paused still ends with a preview.
        reactContext.onHostPause();
        surface(false);
        surface(true);
        assertEquals("PREVIEWED camera CAMERA_TYPE_FRONT", pusherState(view));

        Object pusher = field(view, "mAlivcLivePusher");
        // Host destroy leaves the held pusher IDLE, but the view still holds a pusher object.
        reactContext.onHostDestroy();
        assertEquals("IDLE", field(pusher, "status").toString());
        assertTrue(field(view, "mAlivcLivePusher") != null);
    }
}
