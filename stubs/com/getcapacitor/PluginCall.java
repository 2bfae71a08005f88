// Stand-in for Capacitor's PluginCall: the call's data, and the answer kept for the caller.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Truncates any number, so 1.9 gives 1, where Capacitor's getInt returns the default
        // unless the value is an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** The resolved data, or null when the call was rejected or is unanswered. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
