// Stand-in for Capacitor's Bridge (not served by Maven Central), with the one-letter names the
// plugin was built against: loads plugins over an activity, passes them the page's calls and keeps
// the calls they save.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, PluginCall> savedCalls = new HashMap<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugin.load();
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
    }

    /** Invokes the plugin's @PluginMethod of that name; an unknown one rejects the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method != null && method.isAnnotationPresent(PluginMethod.class)) {
                method.invoke(plugin, call);
                return;
            }
        } catch (NoSuchMethodException e) {
            // Rejected below.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        call.p("No method " + methodName + " in plugin " + pluginName);
    }

    /** Saves a call. */
    public void u0(PluginCall call) {
        savedCalls.put(call.f(), call);
    }

    /** Finds a saved call by its id. */
    public PluginCall F(String callbackId) {
        return savedCalls.get(callbackId);
    }

    /** Releases a saved call. */
    public void q0(PluginCall call) {
        savedCalls.remove(call.f());
    }

    /** The page goes away. */
    public void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }
}
