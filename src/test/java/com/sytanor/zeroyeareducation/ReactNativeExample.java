/*
 * Runs the app's React Native side as one scripted pass that prints what happens and asserts
 * nothing: package discovery, QQ sign-in, the live view's props, surface, commands and host
 * lifecycle, and then IM login, enterIM and logout against the local server. The static helpers
 * reach private members by reflection, so they fail at run time if those members are renamed.
 * packagesOf is also used by MainApplicationTest.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.view.SurfaceHolder;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import com.google.gson.JsonObject;
import com.sytanor.zeroyeareducation.rainbowchat.ChatTestSupport;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The React Native example (README): plays the JavaScript side. It takes the packages from the
 * running MainApplication, creates their modules and view managers, and calls them as JavaScript
 * would, printing what comes back: QQ sign-in, the live view, and IMModule with a token of the
 * local server (started in-process unless one runs). Run: mvn -q test -Dtest=ReactNativeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ReactNativeExample {

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // enterIM at the end starts its screen from this activity, which is why its shadow is
        // asked for the next started activity.
        reactContext.onHostResume(activity);

        // These stay null if no package supplies them; the later casts then pass null and the
        // calls throw NullPointerException.
        NativeModule qq = null, imModule = null;
        AliLiveViewManager live = null;
        for (ReactPackage p : packagesOf(app.getReactNativeHost())) {
            System.out.println("package " + p.getClass().getSimpleName());
            if (p instanceof TurboReactPackage) continue; // React Native's own modules, made on demand
            for (NativeModule m : p.createNativeModules(reactContext)) {
                System.out.println("  module " + m.getName());
                if (m instanceof QQLoginModule) qq = m;
                if (m instanceof IMModule) imModule = m;
            }
            for (ViewManager v : p.createViewManagers(reactContext)) {
                System.out.println("  view " + v.getName());
                if (v instanceof AliLiveViewManager) live = (AliLiveViewManager) v;
            }
        }

        // QQLoginModule.registerWithAppId("1101234567"); isQQInstalled(cb); loginWithCompletion(cb) twice
        QQLoginModule qqLogin = (QQLoginModule) qq;
        qqLogin.registerWithAppId("1101234567");
        qqLogin.isQQInstalled(print("isQQInstalled"));
        qqLogin.loginWithCompletion(print("loginWithCompletion"));
        // The first login's answer comes through the main looper, so idling here prints the
        // profile before the second login is refused.
        shadowOf(activity.getMainLooper()).idle();
        qqLogin.loginWithCompletion(print("loginWithCompletion again"));

        // <AliLiveView pushURL=... landscape={true}/> then the three commands and an unknown one
        ThemedReactContext themed = new ThemedReactContext(reactContext, activity);
        AliLiveView view = live.createViewInstance(themed);
        // The props map is applied as the JavaScript element's attributes would be.
        live.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(
                "pushURL", "rtmp://127.0.0.1/live/demo", "landscape", true)));
        System.out.println("props pushURL=" + view.getPushURL() + " landscape=" + view.landscape()
                + " -> " + pusherState(view));
        // the host creates the preview surface once the view is on screen
        activity.setContentView(view);
        // Robolectric makes no real surface, so each callback on the preview's fake holder is
        // called by hand, the way the host would call it once the view shows.
        for (SurfaceHolder.Callback c : shadowOf(view.mPreviewView).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.mPreviewView.getHolder());
        }
        System.out.println("surface created -> " + pusherState(view));
        java.util.Map<String, Integer> commands = live.getCommandsMap();
        System.out.println("commands " + commands);
        // Command ids come from getCommandsMap by name, so they follow the manager's own mapping;
        // startPush gets the URL as its only argument.
        live.receiveCommand(view, commands.get("startPush"), JavaOnlyArray.of("rtmp://127.0.0.1/live/demo"));
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("startPush -> " + pusherState(view));
        // Pausing and resuming the host drives the view through the app lifecycle, and the pusher
        // state is printed after each step.
        reactContext.onHostPause();
        System.out.println("host paused -> " + pusherState(view));
        reactContext.onHostResume(activity);
        System.out.println("host resumed -> " + pusherState(view));
        live.receiveCommand(view, commands.get("rotate"), JavaOnlyArray.of());
        System.out.println("rotate -> " + pusherState(view));
        // 99 stands for an unknown command here; the printed state shows what it leaves behind.
        live.receiveCommand(view, 99, JavaOnlyArray.of());
        System.out.println("command 99 -> " + pusherState(view));
        live.receiveCommand(view, commands.get("destoryPusher"), JavaOnlyArray.of());
        System.out.println("destoryPusher -> " + pusherState(view));

        // IMModule: a token the server issued at an earlier login; the local server runs in-process
        // unless one is already started
        LocalServer server = null;
        try {
            // The logout call serves as a probe: an IOException means nothing answers on the HTTP
            // port, so the server is started in-process and remembered so that it can be stopped
            // at the end.
            ChatTestSupport.api("logout", java.util.Map.of());
        } catch (java.io.IOException none) {
            server = ChatTestSupport.startServer();
        }
        // register returns null when the server reports failure, and that null is printed as it
        // is.
        String uid = ChatTestSupport.register("alice.rn@example.com", "secret1", "alice");
        JsonObject authed = ChatTestSupport.login("alice.rn@example.com", "secret1");
        System.out.println("registered " + uid + ", token " + authed.get("token").getAsString());
        // After this, the app's bindService for GeniusService gets that service's binder.
        ChatTestSupport.bindServicesAsTheHost(app);
        IMModule im = (IMModule) imModule;
        im.loginIMWithToken(authed.get("token").getAsString());
        // waitFor keeps idling the main looper while the UDP login runs in the background, and
        // fails after 8 seconds.
        ChatTestSupport.waitFor(() -> ClientCoreSDK.getInstance().isConnectedToServer(), 8000);
        System.out.println("loginIMWithToken -> connected as " + app.getIMClientManager().getLocalUserInfo().getUser_uid()
                + ", conversations " + app.getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().size());
        im.enterIM();
        System.out.println("enterIM -> " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        im.logout();
        // The local user info is cleared only later, so the connection state is printed once it is
        // null.
        ChatTestSupport.waitFor(() -> app.getIMClientManager().getLocalUserInfo() == null, 5000);
        System.out.println("logout -> connected " + ClientCoreSDK.getInstance().isConnectedToServer());
        // Only a server started here is stopped; one that was already running is left alone.
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    static List<ReactPackage> packagesOf(ReactNativeHost host) throws Exception {
        // getPackages is not public on ReactNativeHost, so it is made accessible and invoked by
        // reflection; the unchecked cast relies on its List<ReactPackage> return type.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(host);
    }

    /** The pusher's state and camera, or "no pusher". */
    static String pusherState(AliLiveView view) throws Exception {
        Object pusher = field(view, "mAlivcLivePusher");
        // status and camera are read from the pusher by reflection too.
        return pusher == null ? "no pusher" : field(pusher, "status") + " camera " + field(pusher, "camera");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so a name
        // declared higher up throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Callback print(String name) {
        // Prints the label and arguments, for example "isQQInstalled -> [false]".
        return args -> System.out.println(name + " -> " + Arrays.toString(args));
    }
}
