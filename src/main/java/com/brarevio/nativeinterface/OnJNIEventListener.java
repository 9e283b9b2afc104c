/*
 * Callbacks for viewer events: file load success, or failure with an error code; view and
 * field-of-view changes; clicks and touch end; keyboard input start and end; annotation click and
 * deselect; popup commands; and screenshot handles.
 */
package com.brarevio.nativeinterface;

import androidx.annotation.Keep;

@Keep
public interface OnJNIEventListener  {
    void onFileLoadComplete();
    void onFileLoadFailed(long ec);
    void onViewChanged();
    void onClick();
    void onTouchEnd();
    boolean onKeyboardInputStart(float[] textColour, float textSize, long returnHandle);
    boolean onKeyboardInputEnd(boolean isComplete);
    void onFieldOfViewInteraction(float[] fieldOfView);
    void onFieldOfViewInteractionEnd();
    void onAnnotationClick(String annotationId);
    void onAnnotationDeselect(String annotationId);
    void onPopupNotification(long iCommand);
    void onScreenshotGenerated(long screenshotHandle);
}
