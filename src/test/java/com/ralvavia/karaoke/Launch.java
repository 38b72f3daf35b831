/*
 * Boots MainActivity under Robolectric through create, start and resume, then prints the address
 * the bridge loads. It also prints whether each of the two plugin ids is registered. It asserts
 * nothing and only reports.
 */
package com.ralvavia.karaoke;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as Android's launcher would and prints the bridge that it
 * brings up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    System.out.println("Bridge up, loading " + bridge.getAppUrl());
    for (String id : new String[] {"TPVRoomDiscovery", "TPVLiveActivity"}) {
      // getPlugin gives null for an id the bridge has not registered, which prints as missing.
      System.out.println("Plugin " + id + ": " + (bridge.getPlugin(id) != null ? "registered" : "missing"));
    }
  }
}
