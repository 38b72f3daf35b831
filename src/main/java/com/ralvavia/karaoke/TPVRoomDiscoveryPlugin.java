/*
 * Finds and announces karaoke rooms on the local network over DNS-SD through Android's NsdManager.
 * discover runs one scan at a time. It browses for the service type, queues each newly named
 * service and resolves queued services one after another. It keeps those whose "url" attribute
 * passes valid, and resolves the call with the collected rooms when finish runs on timeout or
 * failure. advertise registers this device as a room carrying its URL and replaces any earlier
 * registration; stop withdraws it. Scan and advertisement state changes only on the main-looper
 * handler, and NSD callbacks post back to it first. scanGeneration lets callbacks from a finished
 * scan be discarded.
 */
package com.ralvavia.karaoke;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashSet;

@CapacitorPlugin(name = "TPVRoomDiscovery")
public class TPVRoomDiscoveryPlugin extends Plugin {
  private static final String TYPE = "_tpv-karaoke._tcp.";
  /**
   * Running every state change on the main looper serialises it, so none of the fields below needs
   * locking.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Service names already accepted in the current scan. At most 20 names are kept, which bounds
   * how many resolves a scan can start.
   */
  private final HashSet<String> seen = new HashSet<>();
  private final ArrayDeque<NsdServiceInfo> resolving = new ArrayDeque<>();
  private NsdManager manager;
  /**
   * The discover call awaiting its result. While it is non-null a scan is running and another
   * discover is rejected.
   */
  private PluginCall pending;
  private JSArray rooms;
  private NsdManager.DiscoveryListener browser;
  private NsdManager.RegistrationListener advertisement;
  private Runnable scanTimeout;
  // Advanced when a scan starts and when it finishes, so callbacks from an older
  // scan are ignored.
  private long scanGeneration;
  /**
   * True while a resolveService request is outstanding.
   */
  private boolean busy;

  @Override
  public void load() {
    // The NsdManager is obtained once when the plugin loads and reused by every scan and
    // advertisement.
    manager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
  }

  private boolean valid(String url) {
    // The whole string must match: the fixed prefix, then a slug of 3 to 48 lowercase letters,
    // digits or hyphens that does not start or end with a hyphen. For example, slug "ab" fails
    // because it is too short, and any query or trailing slash fails.
    return url != null && url.matches("https://queue\\.rooms\\.example/[a-z0-9][a-z0-9-]{1,46}[a-z0-9]");
  }

  @PluginMethod
  public void discover(PluginCall call) {
    handler.post(() -> {
      if (pending != null) { call.reject("Discovery is already running."); return; }
      // The listener and resolve callbacks capture this value and compare it with scanGeneration
      // before touching shared state.
      long generation = ++scanGeneration;
      pending = call;
      rooms = new JSArray();
      seen.clear();
      resolving.clear();
      busy = false;
      browser = new NsdManager.DiscoveryListener() {
        public void onDiscoveryStarted(String type) {}
        public void onDiscoveryStopped(String type) {}
        public void onStartDiscoveryFailed(String type, int error) {
          // A failed start ends the scan with an empty room list rather than rejecting.
          handler.post(() -> finish(generation));
        }
        public void onStopDiscoveryFailed(String type, int error) {}
        public void onServiceLost(NsdServiceInfo service) {}
        public void onServiceFound(NsdServiceInfo service) {
          handler.post(() -> {
            // One in-flight resolve plus the queue must stay strictly bounded.
            if (generation != scanGeneration || pending == null || seen.size() >= 20
                || !seen.add(service.getServiceName())) return;
            // Since seen holds at most 20 names and a repeated name is rejected by add, no more
            // than 20 services enter the queue in one scan.
            resolving.add(service);
            resolveNext(generation);
          });
        }
      };
      try {
        manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, browser);
        // NsdManager has no bounded discovery request. Stop the session after eight
        // seconds so discovery cannot run forever.
        scanTimeout = () -> finish(generation);
        handler.postDelayed(scanTimeout, 8000);
      } catch (SecurityException error) {
        // Only a permission error rejects. Any other startup error resolves with an empty list.
        finish(generation, "Allow local network access to find nearby rooms.");
      } catch (RuntimeException error) { finish(generation); }
    });
  }

  // Android's NSD resolver rejects a second concurrent resolve. Keep one in flight
  // and cap the whole pipeline.
  private void resolveNext(long generation) {
    // Returns without starting a resolve if the scan is stale or finished, a resolve is already
    // running, or the queue is empty.
    if (generation != scanGeneration || busy || pending == null || resolving.isEmpty()) return;
    busy = true;
    try {
      manager.resolveService(resolving.remove(), new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo service, int error) {
          handler.post(() -> {
            // A stale callback leaves busy alone, because finish has already reset it for the scan
            // that replaced this one.
            if (generation != scanGeneration) return;
            busy = false;
            resolveNext(generation);
          });
        }
        @Override
        public void onServiceResolved(NsdServiceInfo service) {
          handler.post(() -> {
            if (generation != scanGeneration) return;
            if (pending != null && rooms.length() < 20) {
              byte[] raw = service.getAttributes().get("url");
              // A url attribute over 200 bytes is turned into an empty string, which valid
              // rejects.
              String url = raw != null && raw.length <= 200
                  ? new String(raw, StandardCharsets.UTF_8) : "";
              if (valid(url)) {
                JSObject room = new JSObject();
                room.put("url", url);
                // The advertised name is cut to at most 100 chars before it is returned.
                room.put("name", service.getServiceName().substring(0, Math.min(100, service.getServiceName().length())));
                rooms.put(room);
              }
            }
            busy = false;
            resolveNext(generation);
          });
        }
      });
    } catch (RuntimeException error) {
      // If the request cannot even be started, the service is dropped and the next queued one is
      // tried, so the queue is not stalled.
      if (generation == scanGeneration) { busy = false; resolveNext(generation); }
    }
  }

  private void finish(long generation) { finish(generation, null); }

  private void finish(long generation, String error) {
    // Only the current scan can finish. Incrementing the generation at once turns the pending
    // timeout and any later callbacks into no-ops. For example, if the start fails and finish has
    // run, the eight-second timeout later finds a mismatched generation and returns.
    if (generation != scanGeneration) return;
    ++scanGeneration;
    if (scanTimeout != null) { handler.removeCallbacks(scanTimeout); scanTimeout = null; }
    if (browser != null) {
      try { manager.stopServiceDiscovery(browser); } catch (RuntimeException ignored) {}
      browser = null;
    }
    if (pending != null) {
      // An error rejects the call; otherwise it resolves with an object whose "rooms" field holds
      // the list.
      if (error != null) pending.reject(error);
      else {
        JSObject result = new JSObject();
        result.put("rooms", rooms);
        pending.resolve(result);
      }
      pending = null;
    }
    resolving.clear();
    busy = false;
  }

  // Builds a DNS-SD instance label: dots and control characters become dashes, and
  // the result is cut to at most 63 UTF-8 bytes.
  private static String serviceLabel(String value) {
    // Example: "Room.A\n" becomes "Room-A-". trim removes only whitespace, so the dashes stay.
    String safe = value == null ? "" : value.replaceAll("[.\\p{Cntrl}]", "-").trim();
    StringBuilder out = new StringBuilder();
    int bytes = 0;
    for (int i = 0; i < safe.length();) {
      int cp = safe.codePointAt(i);
      String piece = new String(Character.toChars(cp));
      int size = piece.getBytes(StandardCharsets.UTF_8).length;
      // Whole code points are added until the next one would pass 63 bytes. With 62 bytes used, a
      // 2-byte character stops the loop at 62.
      if (bytes + size > 63) break;
      out.append(piece);
      bytes += size;
      i += Character.charCount(cp);
    }
    String result = out.toString().trim();
    // A name that is empty after cleaning falls back to the default label.
    return result.isEmpty() ? "TPV Karaoke" : result;
  }

  @PluginMethod
  public void advertise(PluginCall call) {
    String url = call.getString("url"), name = call.getString("name", "TPV Karaoke");
    // The URL is checked on the caller's thread, so an invalid one rejects before any registration
    // work is queued.
    if (!valid(url)) { call.reject("Invalid room address."); return; }
    handler.post(() -> {
      // Removing the previous registration first keeps at most one advertisement active.
      stopAdvertisement();
      NsdServiceInfo service = new NsdServiceInfo();
      service.setServiceType(TYPE);
      service.setServiceName(serviceLabel(name));
      // The port is fixed at 443; discover reads the room's address only from the "url" attribute.
      service.setPort(443);
      service.setAttribute("url", url);
      advertisement = new NsdManager.RegistrationListener() {
        // The call resolves when the system confirms registration, not when registerService
        // returns.
        public void onServiceRegistered(NsdServiceInfo info) { call.resolve(); }
        public void onRegistrationFailed(NsdServiceInfo info, int error) {
          call.reject("Room advertisement unavailable.");
        }
        public void onServiceUnregistered(NsdServiceInfo info) {}
        public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
      };
      try {
        manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, advertisement);
      } catch (RuntimeException error) {
        advertisement = null;
        call.reject("Room advertisement unavailable.");
      }
    });
  }

  private void stopAdvertisement() {
    if (advertisement != null) {
      try { manager.unregisterService(advertisement); } catch (RuntimeException ignored) {}
      advertisement = null;
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    handler.post(() -> {
      stopAdvertisement();
      call.resolve();
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Ends any running scan, withdraws the advertisement and drops pending callbacks.
    handler.post(() -> {
      // Passing the current generation means a running scan always matches; its call resolves with
      // the rooms found so far.
      finish(scanGeneration);
      stopAdvertisement();
      handler.removeCallbacksAndMessages(null);
    });
  }
}
