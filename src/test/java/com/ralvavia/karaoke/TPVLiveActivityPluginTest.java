package com.ralvavia.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TPVLiveActivityPluginTest {
  private static final String PLUGIN = "TPVLiveActivity";
  private final WebLayer web = new WebLayer();
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private final ShadowNotificationManager notifications = shadowOf(manager);

  private void grant() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private String status(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").getString("status");
  }

  private CharSequence extra(String key) {
    return notifications.getNotification(8416).extras.getCharSequence(key);
  }

  @Test
  public void statusIsBlockedUntilGrantedAndWhenNotificationsAreOff() throws Exception {
    assertEquals("blocked", status(web.call(PLUGIN, "status", "{}")));
    grant();
    assertEquals("available", status(web.call(PLUGIN, "status", "{}")));
    notifications.setNotificationsEnabled(false);
    assertEquals("blocked", status(web.call(PLUGIN, "status", "{}")));
  }

  @Test
  public void updatePostsTheOngoingNotificationAndTheNextReplacesIt() throws Exception {
    grant();
    assertEquals("available", status(web.call(PLUGIN, "update",
        "{title: 'Halo', artist: 'Beyonce', singer: 'Ana', room: 'Room 7', progress: 40}")));
    Notification posted = notifications.getNotification(8416);
    assertEquals("tpv-now-playing", posted.getChannelId());
    assertEquals(R.drawable.ic_room_now_playing, posted.getSmallIcon().getResId());
    assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("Halo", extra(Notification.EXTRA_TITLE).toString());
    assertEquals("Now Playing · Sung by Ana", extra(Notification.EXTRA_TEXT).toString());
    assertEquals("Room 7", extra(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals(40, posted.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(100, posted.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

    web.call(PLUGIN, "update", "{title: 'Halo', artist: 'Beyonce', paused: true, progress: 101}");
    assertEquals(1, notifications.getAllNotifications().size());
    assertEquals("Paused · Beyonce", extra(Notification.EXTRA_TEXT).toString());
    assertEquals("Karaoke Booth", extra(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals(0, notifications.getNotification(8416).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
  }

  @Test
  public void updateRejectsAnEmptyTitleAndPostsNothingWhenBlocked() throws Exception {
    JSONObject blocked = web.call(PLUGIN, "update", "{title: 'Halo'}");
    assertEquals("blocked", status(blocked));
    grant();
    JSONObject rejected = web.call(PLUGIN, "update", "{title: ' \\u0007 ', artist: 'Beyonce'}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("Now Playing needs a track title.",
        rejected.getJSONObject("error").getString("message"));
    assertTrue(notifications.getAllNotifications().isEmpty());
  }

  @Test
  public void clearRemovesTheNotification() throws Exception {
    grant();
    web.call(PLUGIN, "update", "{title: 'Halo'}");
    assertTrue(web.call(PLUGIN, "clear", "{}").getBoolean("success"));
    assertNull(notifications.getNotification(8416));
  }

  @Test
  public void fieldsAreCleanedAndCutAndTheChannelIsCreatedOnce() throws Exception {
    grant();
    // 109 letters and an emoji make 110 code points; the cut falls after the whole pair.
    String title = "a".repeat(109) + "\uD83C\uDFA4";
    web.call(PLUGIN, "update", new JSONObject()
        .put("title", title + "zz").put("artist", "\tThe\nBand\u0000").toString());
    assertEquals(title, extra(Notification.EXTRA_TITLE).toString());
    assertEquals("Now Playing · The Band", extra(Notification.EXTRA_TEXT).toString());

    // A setting the user changes on the channel survives the next update.
    manager.getNotificationChannel("tpv-now-playing").setImportance(NotificationManager.IMPORTANCE_HIGH);
    web.call(PLUGIN, "update", "{title: 'Halo'}");
    assertEquals(NotificationManager.IMPORTANCE_HIGH,
        manager.getNotificationChannel("tpv-now-playing").getImportance());
    assertEquals("Now Playing", extra(Notification.EXTRA_TEXT).toString());
  }
}
