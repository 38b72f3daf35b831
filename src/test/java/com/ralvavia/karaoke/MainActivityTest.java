/*
 * Checks two things once setup has run: the activity's theme has been switched to
 * AppTheme_NoActionBar, and the bridge holds both plugins under the ids that the web app calls
 * them by.
 */
package com.ralvavia.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchHandsOverFromSplashAndRegistersBothPlugins() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // getThemeResId reads the theme in effect after create, so a launch theme left in place would
    // fail here.
    assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("TPVRoomDiscovery"));
    assertNotNull(bridge.getPlugin("TPVLiveActivity"));
  }
}
