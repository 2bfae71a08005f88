// Stand-in for Capacitor's BridgeActivity: no web view; it creates and loads the registered
// plugins and hands on the web layer's Capacitor.Plugins.<Name>.<method>(data) calls by name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugin.load();
                // An empty name keys the plugin under "" here, where Capacitor falls back to the
                // class's simple name.
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Invokes a plugin method as the web layer would; the returned call holds the answer. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        // Capacitor's BridgeActivity has no such method; there, calls arrive from the web view.
        Plugin plugin = plugins.get(pluginName);
        PluginCall call = new PluginCall(data);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return call;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method.isAnnotationPresent(PluginMethod.class)) {
                method.invoke(plugin, call);
            } else {
                call.reject("Method " + methodName + " is not a plugin method");
            }
        } catch (NoSuchMethodException e) {
            call.reject("Method " + methodName + " not found in " + pluginName);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            call.reject(String.valueOf(cause.getMessage()));
        }
        return call;
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
