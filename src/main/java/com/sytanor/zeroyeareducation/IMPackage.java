/*
 * Registers IMModule with React Native: each call to createNativeModules builds a new module bound
 * to the given context, and the package contributes no view managers.
 */
package com.sytanor.zeroyeareducation;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class IMPackage implements ReactPackage {

	@Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext context) {
        return Arrays.<NativeModule>asList(new IMModule(context));
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext context) {
        // Empty because this package adds no native UI components.
        return Arrays.asList();
    }
}
