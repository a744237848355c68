// Stand-in for Capacitor's Android runtime (not served by any reachable registry): see README.
// It has no WebView and no JavaScript: the web side's calls and navigations come in through
// callPluginMethod and shouldOverrideLoad.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the activity and the plugins under their @CapacitorPlugin names. */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** Runs a plugin's @PluginMethod with the call, as a call from the web side does. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // An unknown plugin name makes this null, and the next line throws NullPointerException.
        // Capacitor's bridge rejects the call with an error instead.
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is not a @PluginMethod");
            }
            // Runs synchronously on the caller's thread, whereas Capacitor posts plugin methods to
            // its own background thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", e);
        }
    }

    /** The first plugin that answers decides; true means the WebView does not load the URL. */
    public boolean shouldOverrideLoad(Uri url) {
        for (Plugin plugin : plugins.values()) {
            Boolean override = plugin.shouldOverrideLoad(url);
            if (override != null) {
                return override;
            }
        }
        return false;
    }
}
