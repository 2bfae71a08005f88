/*
 * Registers two custom Capacitor plugins before super.onCreate, which builds the bridge that needs
 * them already registered.
 */
package com.dallano.lyt_ning.restaurantpos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AndroidTableServerPlugin.class);
        registerPlugin(DallanoPathPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
