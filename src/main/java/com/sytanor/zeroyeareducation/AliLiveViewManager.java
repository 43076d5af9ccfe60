/*
 * Registers AliLiveView with React Native under the name "AliLiveView", maps the pushURL and
 * landscape props onto the view's setters, and routes three commands to view methods. JavaScript
 * sends commands by name, getCommandsMap turns each name into its id, and receiveCommand
 * dispatches on that id.
 */
package com.sytanor.zeroyeareducation;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nonnull;

public class AliLiveViewManager extends SimpleViewManager<AliLiveView> {
    private static final String COMMAND_START_PUSH_NAME = "startPush";
    private static final int COMMAND_START_PUSH_ID = 1;

    /**
     * JavaScript must use this exact string, spelled as shown, to reach destroyPush.
     */
    private static final String COMMAND_DESTROY_PUSH_NAME = "destoryPusher";
    private static final int COMMAND_DESTROY_PUSH_ID = 2;

    private static final String COMMAND_ROTATE_NAME = "rotate";
    private static final int COMMAND_ROTATE_ID = 3;

    @Override
    protected AliLiveView createViewInstance(ThemedReactContext reactContext) {
        return new AliLiveView(reactContext);
    }

    @ReactProp(name = "pushURL")
    public void setPushURL(AliLiveView view, String pushURL) {
        view.setPushURL(pushURL);
    }
    /**
     * This setter is the only path here that creates the pusher, through setLandscape.
     */
    @ReactProp(name = "landscape")
    public void setLandScape(AliLiveView view, boolean isLandscape) {
        view.setLandscape(isLandscape);
    }

    @Override
    public String getName() {
        return "AliLiveView";
    }
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                COMMAND_START_PUSH_NAME, COMMAND_START_PUSH_ID,
                COMMAND_DESTROY_PUSH_NAME, COMMAND_DESTROY_PUSH_ID,
                COMMAND_ROTATE_NAME, COMMAND_ROTATE_ID
        );
    }

    @Override
    public void receiveCommand(@Nonnull AliLiveView view, int commandType, ReadableArray args) {
        switch (commandType) {
            case COMMAND_START_PUSH_ID: {
                // startPush takes the URL from the first command argument, not from the pushURL
                // prop; an id outside the three cases does nothing.
                view.startPush(args.getString(0));
                break;
            }
            case COMMAND_DESTROY_PUSH_ID:
                view.destroyPush();
                break;
            case COMMAND_ROTATE_ID:
                view.rotate();
                break;
        }
    }

}
