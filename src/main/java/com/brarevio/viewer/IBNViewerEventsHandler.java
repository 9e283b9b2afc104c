/*
 * Receives named events with a string body; three extension event names are predefined.
 */
package com.brarevio.viewer;

public interface IBNViewerEventsHandler {
    String ExtensionExecuted = "ExtensionExecuted";
    String ExtensionLaunched = "ExtensionLaunched";
    String ExtensionTerminated = "ExtensionTerminated";

    void onEvent(String eventName, String eventBody);
}
