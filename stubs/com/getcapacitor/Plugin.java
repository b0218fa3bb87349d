// Stand-in for Capacitor's Plugin (not served by Maven Central): what the plugin calls, and the
// page's addListener for its events.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    /**
     * Resolves each listener's call for the event. With none, a retained event waits for the next
     * listener added for it.
     */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.getOrDefault(eventName, List.of());
        if (calls.isEmpty() && retainUntilConsumed) {
            retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
        for (PluginCall call : calls) {
            call.x(data);
        }
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.m("eventName");
        call.y(true);
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) {
            retained.forEach(call::x);
        }
    }
}
