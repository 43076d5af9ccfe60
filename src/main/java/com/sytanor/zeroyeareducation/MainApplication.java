package com.sytanor.zeroyeareducation;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application: React Native's host with the app's packages, and the object the chat module
 * reaches through getInstance.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * -1 until AppStart sets it to 1, so a process restored straight into the portal is seen.
     */
    public static int appHearthCheckFlag = -1;

    private static MainApplication self = null;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new QQLoginPackage(),
                    new AliLiveViewPackage()
            );
        }
    };

    public static MainApplication getInstance(Context context) {
        return (MainApplication) context.getApplicationContext();
    }

    public static MainApplication getInstance2() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
