package com.sytanor.zeroyeareducation;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.bigfile.BigFileUploadManager;

import java.util.Arrays;
import java.util.List;

/**
 * The application: React Native's host with the app's packages, and the object the chat module
 * reaches through getInstance, with its IM client and big-file transfers.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * AppStart sets it to 1. It does not start at -1 (which PortalActivity takes for a process
     * restored straight into the portal), because React Native's entry reaches the portal without
     * AppStart.
     */
    public static int appHealthCheckFlag = 0;

    /**
     * Set in onCreate. getInstance() returns null before that, while getInstance(Context) works
     * from any Context at any time.
     */
    private static MainApplication self = null;

    private IMClientManager imClientManager = null;
    private final BigFileUploadManager bigFileUploadManager = new BigFileUploadManager();
    /**
     * This manager receives the application during field initialization, before onCreate has run.
     */
    private final BigFileDownloadManager bigFileDownloadManager = new BigFileDownloadManager(this);

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so no dev menu or dev server is used.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package's modules and view managers are offered to JavaScript.
            // AliLiveViewPackage adds the live view.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new QQLoginPackage(),
                    new IMPackage(),
                    new AliLiveViewPackage()
            );
        }
    };

    public static MainApplication getInstance(Context context) {
        // Casts the application context, so it throws ClassCastException if the process's
        // application class is not MainApplication.
        return (MainApplication) context.getApplicationContext();
    }

    public static MainApplication getInstance() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // IMClientManager must be built on the main thread, and onCreate runs there.
        imClientManager = new IMClientManager(this);
    }

    public IMClientManager getIMClientManager() {
        return imClientManager;
    }

    public BigFileUploadManager getBigFileUploadManager() {
        return bigFileUploadManager;
    }

    public BigFileDownloadManager getBigFileDownloadManager() {
        return bigFileDownloadManager;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
