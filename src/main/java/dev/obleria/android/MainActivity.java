/*
 * Hosts the Capacitor web app with the MobileBackend plugin added.
 */
package dev.obleria.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, which builds the bridge and its plugin list.
    registerPlugin(MobileBackend.class);
    super.onCreate(savedInstanceState);
  }
}
