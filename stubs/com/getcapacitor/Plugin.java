// Stand-in for Capacitor's Plugin: the base class that BridgeActivity creates, loads and destroys.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    /**
     * Set directly by BridgeActivity, while Capacitor's Plugin gets its context from the bridge.
     */
    Context context;

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return context;
    }
}
