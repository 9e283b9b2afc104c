/*
 * Registers ReactNativeViewer with React Native under the name RNViewer. It builds one viewer per
 * view from the current activity and the themed context, forwards the source prop, and declares
 * the bubbling onNativeEvent event that the view emits.
 */
package com.brarevio.nativeViewer;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ReactNativeViewerManager extends SimpleViewManager<ReactNativeViewer> {
    public static final String REACT_CLASS = "RNViewer";

    public ReactNativeViewerManager() {
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactNativeViewer createViewInstance(ThemedReactContext reactContext) {
        // getCurrentActivity can return null, and the viewer's fragment helpers cast its context
        // to FragmentActivity.
        return new ReactNativeViewer(reactContext.getCurrentActivity(), reactContext);
    }

    @ReactProp(name = "source")
    public void setSource(ReactNativeViewer viewer, ReadableMap source) {
        viewer.setSource(source);
    }

    /**
     * Maps the native onNativeEvent name to the bubbled JavaScript handler prop onNativeEvent.
     */
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        return MapBuilder.builder()
                .put(
                        "onNativeEvent",
                        MapBuilder.of(
                               "phasedRegistrationNames",
                               MapBuilder.of("bubbled", "onNativeEvent")))
                .build();
    }


}
