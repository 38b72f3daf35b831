/*
 * Gives the web layer three calls that manage one Android notification. status reports whether a
 * notification can be shown. update checks the same availability, builds the notification from
 * sanitized call fields and posts it. clear cancels it. Every post and cancel uses the same fixed
 * id, so each update replaces the previous notification instead of adding another. status and
 * update resolve with a status string of "available", "blocked" or "unsupported" rather than
 * rejecting; update rejects only when the title is empty.
 */
package com.ralvavia.karaoke;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * A one-way ongoing notification for a followed room's current and paused track.
 */
@CapacitorPlugin(name = "TPVLiveActivity")
public class TPVLiveActivityPlugin extends Plugin {
  private static final String CHANNEL_ID = "tpv-now-playing";
  private static final int NOTIFICATION_ID = 8416;
  /**
   * setTimeoutAfter makes the system remove the notification 75 seconds after the last post.
   * Unless update is called again within that window, the notification disappears on its own.
   */
  private static final long STALE_AFTER_MS = 75_000L;

  @PluginMethod
  public void status(PluginCall call) {
    resolve(call, availability(notificationManager()));
  }

  @PluginMethod
  public void update(PluginCall call) {
    NotificationManager manager = notificationManager();
    String availability = availability(manager);
    // Resolving with the reason here means the notification channel is never created while
    // notifications are unsupported or blocked.
    if (!"available".equals(availability)) {
      resolve(call, availability);
      return;
    }
    String title = text(call, "title", 110);
    if (title.isEmpty()) {
      call.reject("Now Playing needs a track title.");
      return;
    }
    String room = text(call, "room", 80);
    String artist = text(call, "artist", 85);
    String singer = text(call, "singer", 85);
    // The Boolean.TRUE comparison keeps a null result from being unboxed.
    boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", false));
    String state = paused ? "Paused" : "Now Playing";
    // With singer "Ana", body is "Sung by Ana" and artist is ignored. With no singer, body is the
    // artist. If both are empty, body is empty and the content text below shows only the state.
    String body = singer.isEmpty() ? artist : "Sung by " + singer;
    // The channel is created only on the first post. Later updates reuse it and leave any
    // importance the user has changed in place.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "Room Now Playing",
          NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("The current song in a room you’re following");
      channel.setShowBadge(false);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
      manager.createNotificationChannel(channel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID);
    builder
        .setSmallIcon(R.drawable.ic_room_now_playing)
        .setContentTitle(title)
        .setContentText(body.isEmpty() ? state : state + " · " + body)
        .setSubText(room.isEmpty() ? "Karaoke Booth" : room)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setSilent(true)
        .setOngoing(true)
        .setTimeoutAfter(STALE_AFTER_MS)
        .setShowWhen(false)
        .setOnlyAlertOnce(true);
    Integer progress = call.getInt("progress");
    // A missing progress value, or one outside 0..100, leaves the notification without a progress
    // bar.
    if (progress != null && progress >= 0 && progress <= 100) {
      builder.setProgress(100, progress, false);
    }
    Intent intent = getContext().getPackageManager()
        .getLaunchIntentForPackage(getContext().getPackageName());
    if (intent != null) {
      // Tapping the notification opens the app's launch activity. FLAG_IMMUTABLE is required for
      // PendingIntents on recent Android releases.
      builder.setContentIntent(PendingIntent.getActivity(
          getContext(), NOTIFICATION_ID, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    try {
      manager.notify(NOTIFICATION_ID, builder.build());
      resolve(call, "available");
    } catch (SecurityException e) {
      resolve(call, "blocked");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    NotificationManager manager = notificationManager();
    // Cancelling an id that is not showing does nothing, so clear always resolves.
    if (manager != null) manager.cancel(NOTIFICATION_ID);
    call.resolve();
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private String availability(NotificationManager manager) {
    // Notification channels exist only from Android O, so older releases report "unsupported"
    // before any channel call is reached.
    if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unsupported";
    if (!manager.areNotificationsEnabled()) return "blocked";
    // From Android 13, posting also needs the runtime POST_NOTIFICATIONS permission, even when app
    // notifications are enabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(
            getContext(), Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return "blocked";
    }
    NotificationChannel channel =
        manager.getNotificationChannel(CHANNEL_ID);
    // A channel that does not exist yet counts as available, because update creates it. Only a
    // channel the user has set to IMPORTANCE_NONE counts as blocked.
    return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
        ? "blocked" : "available";
  }

  private static String text(PluginCall call, String key, int max) {
    // Control characters such as newlines become spaces before trim, so any at either end are
    // removed along with the spaces.
    String value = call.getString(key, "")
        .replaceAll("[\\p{Cc}]", " ")
        .trim();
    int count = value.codePointCount(0, value.length());
    // The cut counts code points, so a character outside the BMP is never split. For example, with
    // max 80 a 100-code-point room name keeps its first 80.
    return count <= max ? value : value.substring(0, value.offsetByCodePoints(0, max));
  }

  private static void resolve(PluginCall call, String status) {
    JSObject result = new JSObject();
    result.put("status", status);
    call.resolve(result);
  }
}
