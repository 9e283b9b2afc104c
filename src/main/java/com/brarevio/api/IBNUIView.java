/*
 * Callbacks a viewer makes on its UI layer: loading progress and results, layer and part fetching
 * outcomes, selection, taps, double taps and keyboard text entry. It also receives the extension
 * manager through which the UI reaches extensions.
 */
package com.brarevio.api;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

@Keep
public interface IBNUIView {

    /**
     * ReactNativeViewer's override calls super and then loads the model, so this call marks the
     * point where loading can begin.
     */
    void onViewerReady(FrameLayout parent);

    void setExtensionManager(IBNExtensionManager manager);

    void showIndeterminateLoading();

    void setLoadingProgress(int percent);

    void setLoadingProgressMessage(String msg);

    void onUpdateLayer(String layer);

    void onLoadModelSuccess();

    void onLoadModelCancel();

    /**
     * The error is a boxed Long, so an implementation has to allow a null value.
     */
    void onLoadModelFail(Long error);

    void onFirstRenderingFinished();

    void onModelClick(MotionEvent motionEvent, String propertyInfo, String propertiesInfo);
    
    void onFetchingLayersSuccess(long modelId,int layerCount,boolean hasOthers);

    void onFetchingLayersFailed(int errorNo,String errorMsg);

    void onFetchingPartsSuccess(long modelId,Bundle parts);

    void onFetchingPartsFailed(int errorNo,String errorMsg);

    void onPartSelected(String propertyId);

    void onPartsSelected(long[] propertiesId);

    void onInfoClicked(String id,int type);

    /**
     * The callback's callWithString takes the entered text.
     */
    void onKeyboardInputStart(int textColor,float textSize,BNCallback callback);

    void onKeyboardInputEnd(boolean save);

    void onDoubleTap();

    void onBeginInteractions();

    void existFullScreen();

    void onViewerExit();
}
