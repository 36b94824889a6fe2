/*
 * Starts the Capacitor bridge activity with the BlackPearl plugin registered.
 */
package com.elverio.blackpearl;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, where the bridge is built.
        registerPlugin(BlackPearlPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
