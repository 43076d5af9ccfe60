/*
 * Offers React Native a single view manager, AliLiveViewManager, and no native modules;
 * MainApplication puts this package in its host's package list.
 */
package com.sytanor.zeroyeareducation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers AliLiveViewManager with React Native, so that JavaScript can use the view "AliLiveView".
 */
public class AliLiveViewPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // Arrays.asList with no arguments gives an empty fixed-size list, so this package adds no
        // native modules.
        return Arrays.asList();
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // A new AliLiveViewManager is built on each request, and the explicit type argument makes
        // the result a List<ViewManager>.
        return Arrays.<ViewManager>asList(new AliLiveViewManager());
    }
}
