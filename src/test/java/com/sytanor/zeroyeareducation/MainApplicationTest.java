/*
 * Checks that the running MainApplication is the singleton it reports, and that its React Native
 * host's packages begin with React Native's main package and then supply the QQ login and IM
 * native modules and the live view manager. The package list is read through
 * ReactNativeExample.packagesOf, and each later package's module and view manager names are
 * gathered into one list for the checks.
 */
package com.sytanor.zeroyeareducation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void reactNativeHostHandsOnTheAppsModulesAndTheLiveView() throws Exception {
        // The cast throws ClassCastException unless Robolectric created a MainApplication as the
        // application.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getInstance());
        // Both getInstance overloads must hand back this same object.
        assertSame(app, MainApplication.getInstance(app));
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        List<String> names = new ArrayList<>();
        List<ReactPackage> packages = ReactNativeExample.packagesOf(app.getReactNativeHost());
        assertTrue(packages.get(0) instanceof MainReactPackage);
        // subList(1, size) skips the first package, so only the app's own packages create modules
        // and views here.
        for (ReactPackage p : packages.subList(1, packages.size())) {
            for (NativeModule m : p.createNativeModules(reactContext)) names.add(m.getName());
            for (ViewManager v : p.createViewManagers(reactContext)) names.add(v.getName());
        }
        // The whole name list is the failure message, so a failing check shows every name that was
        // found.
        assertTrue(names.toString(), names.contains("QQLoginModule"));
        assertTrue(names.toString(), names.contains("IMModule"));
        assertTrue(names.toString(), names.contains("AliLiveView"));
    }
}
