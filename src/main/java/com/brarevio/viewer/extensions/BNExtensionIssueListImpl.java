/*
 * Reports the issue list extension to the events handler without doing any work itself: each
 * execution posts an ExtensionExecuted event whose JSON payload holds the extension id and the
 * event type.
 */
package com.brarevio.viewer.extensions;

import com.brarevio.api.extensions.BNExtensionIssueList;
import com.brarevio.viewer.IBNViewerEventsHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BNExtensionIssueListImpl extends BNExtensionIssueList {

    private IBNViewerEventsHandler mEventsHandler;

    public BNExtensionIssueListImpl(IBNViewerEventsHandler handler) {
        mEventsHandler = handler;
    }

    @Override
    public void onExecute() {
        Map<String, Object> map = new HashMap<>();
        map.put("ExtensionId", super.type());
        map.put("EventType", IBNViewerEventsHandler.ExtensionExecuted);
        // The handler given to the constructor must not be null, because it is used here without a
        // check.
        mEventsHandler.onEvent(IBNViewerEventsHandler.ExtensionExecuted, new JSONObject(map).toString());
    }
}
