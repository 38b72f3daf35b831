/*
 * Starts the Capacitor bridge activity after installing the splash screen and registering both
 * native plugins before super.onCreate builds the bridge.
 */
package com.ralvavia.karaoke;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    registerPlugin(TPVRoomDiscoveryPlugin.class);
    registerPlugin(TPVLiveActivityPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
