/*
 * Drives the TPVRoomDiscovery plugin through WebLayer while the tests play the network with
 * Robolectric's NSD shadow. The tests call advertise, discover and stop as the web app would, then
 * fire found and resolve callbacks on the listeners that the plugin registered. Each helper that
 * fires a callback then reads lastAnswer, so the main looper runs whatever the plugin posted. The
 * eight-second scan window is crossed by moving the main looper clock forward, not by waiting.
 */
package com.ralvavia.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class TPVRoomDiscoveryPluginTest {
  private static final String PLUGIN = "TPVRoomDiscovery";
  private static final String TYPE = "_tpv-karaoke._tcp.";
  private static final String ROOM = "https://queue.rooms.example/room-7";
  private final WebLayer web = new WebLayer();
  private final ShadowNsdManager nsd = shadowOf((NsdManager)
      RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));

  /**
   * Lookups pass a null url, so the info carries only the name and type; a url attribute is added
   * only for a successful resolve answer.
   */
  private static NsdServiceInfo service(String name, String url) {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(name);
    info.setServiceType(TYPE);
    if (url != null) info.setAttribute("url", url);
    return info;
  }

  /** The registration of this device's room under the given label, or null. */
  private NsdServiceInfo advertised(String label) {
    // A missing listener short-circuits to null instead of asking the shadow for its info.
    NsdManager.RegistrationListener listener = nsd.getRegistrationListener(service(label, null));
    return listener == null ? null : nsd.getRegisteredServiceInfo(listener);
  }

  /** Another device on the network announces its room. */
  private void found(String name) throws Exception {
    // Only the first discovery listener is fed, so this needs a scan already started by discover.
    nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service(name, null));
    web.lastAnswer();
  }

  /** The resolve that the plugin asked NSD for, answered with the given url, or failed. */
  private void resolve(String name, String url) throws Exception {
    // Fails the test when the plugin never asked for this name, so answering an unrequested
    // resolve cannot pass silently.
    assertTrue(asked(name));
    NsdManager.ResolveListener listener = nsd.getResolveListeners(service(name, null)).get(0);
    if (url == null) listener.onResolveFailed(service(name, null), 0);
    else listener.onServiceResolved(service(name, url));
    web.lastAnswer();
  }

  private boolean scanning() {
    List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners(TYPE);
    return listeners != null && !listeners.isEmpty();
  }

  /** Whether the plugin has a resolve of this service in flight. */
  private boolean asked(String name) {
    List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(service(name, null));
    // Only exactly one pending resolve counts, so a second request for the same name would read as
    // not asked and fail resolve.
    return listeners != null && listeners.size() == 1;
  }

  private JSONObject scanEnds() throws Exception {
    // Moving the main looper clock forward eight seconds lets the scan's timer fire, so its answer
    // to discover becomes the last one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    return web.lastAnswer();
  }

  private static String message(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void advertiseRegistersTheRoomAndTheNextReplacesIt() throws Exception {
    // The dot in 'Room 1.2' comes out as a hyphen in the registered name.
    assertTrue(web.call(PLUGIN, "advertise", "{url: '" + ROOM + "', name: 'Room 1.2'}").getBoolean("success"));
    assertEquals(ROOM, new String(advertised("Room 1-2").getAttributes().get("url"), "UTF-8"));

    // A path starting with a hyphen is rejected, and the earlier registration stays in place.
    JSONObject invalid = web.call(PLUGIN, "advertise", "{url: 'https://queue.rooms.example/-x', name: 'Other'}");
    assertEquals("Invalid room address.", message(invalid));
    assertNotNull(advertised("Room 1-2"));

    // The escaped \n in the options parses to a newline, which the label turns into a hyphen; this
    // registration replaces 'Room 1-2'.
    web.call(PLUGIN, "advertise", "{url: 'https://queue.rooms.example/booth', name: 'Booth\\n2'}");
    assertNull(advertised("Room 1-2"));
    assertNotNull(advertised("Booth-2"));
  }

  @Test
  public void theLabelIsCutOnAWholeCodePointAndHasADefault() throws Exception {
    // Forty é, each one code point, come out as 31 whole ones.
    web.call(PLUGIN, "advertise", "{url: '" + ROOM + "', name: '" + "é".repeat(40) + "'}");
    assertNotNull(advertised("é".repeat(31)));
    web.call(PLUGIN, "advertise", "{url: '" + ROOM + "', name: '   '}");
    assertNotNull(advertised("TPV Karaoke"));
  }

  @Test
  public void discoverResolvesTheValidRoomsFoundInEightSeconds() throws Exception {
    // A null here means no answer yet: the scan keeps the first discover open until it ends.
    assertNull(web.call(PLUGIN, "discover", "{}"));
    assertEquals("Discovery is already running.", message(web.call(PLUGIN, "discover", "{}")));
    found("Room A");
    found("Room B");
    // One resolve at a time: Room B is asked for only once Room A is answered.
    assertFalse(asked("Room B"));
    resolve("Room A", ROOM);
    // This http address is resolved but left out of the final list, which holds only Room A.
    resolve("Room B", "http://queue.rooms.example/room-7");
    // Just before eight seconds the last answer is still the second discover's rejection.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
    // Callback id 2 is the rejected second discover, so nothing from found or resolve has reached
    // the web view yet.
    assertEquals("2", web.lastAnswer().getString("callbackId"));

    JSONObject answer = scanEnds();
    JSONArray rooms = answer.getJSONObject("data").getJSONArray("rooms");
    assertEquals(1, rooms.length());
    assertEquals(ROOM, rooms.getJSONObject(0).getString("url"));
    assertEquals("Room A", rooms.getJSONObject(0).getString("name"));
    assertFalse(scanning());
  }

  @Test
  public void aScanThatFailsToStartResolvesWithNoRooms() throws Exception {
    web.call(PLUGIN, "discover", "{}");
    // A failed start answers at once with an empty list, without the eight-second wait.
    nsd.getDiscoveryListeners(TYPE).get(0).onStartDiscoveryFailed(TYPE, 0);
    assertEquals(0, web.lastAnswer().getJSONObject("data").getJSONArray("rooms").length());
  }

  @Test
  public void aScanAsksForTwentyNamesAtMostAndMovesOnPastAFailedResolve() throws Exception {
    web.call(PLUGIN, "discover", "{}");
    // Rooms 0 to 20 are found, then Room 1 again. Only Rooms 0 to 19 are asked for, and the
    // duplicate adds no second resolve. With Room 0 failing, 19 rooms remain.
    for (int i = 0; i < 21; i++) found("Room " + i);
    found("Room 1");
    resolve("Room 0", null);
    for (int i = 1; i < 20; i++) resolve("Room " + i, ROOM);
    assertFalse(asked("Room 20"));
    assertEquals(19, scanEnds().getJSONObject("data").getJSONArray("rooms").length());
  }

  @Test
  public void stopWithdrawsTheAdvertisementAndLeavesTheScanRunning() throws Exception {
    web.call(PLUGIN, "advertise", "{url: '" + ROOM + "', name: 'Room 7'}");
    web.call(PLUGIN, "discover", "{}");
    // stop withdraws only the advertisement; the scan keeps its listener and still answers with
    // the room it resolves.
    assertTrue(web.call(PLUGIN, "stop", "{}").getBoolean("success"));
    assertNull(advertised("Room 7"));
    assertTrue(scanning());
    found("Room A");
    resolve("Room A", ROOM);
    assertEquals(1, scanEnds().getJSONObject("data").getJSONArray("rooms").length());
  }

  @Test
  public void destroyEndsTheScanWithTheRoomsFoundAndWithdrawsTheAdvertisement() throws Exception {
    web.call(PLUGIN, "advertise", "{url: '" + ROOM + "', name: 'Room 7'}");
    web.call(PLUGIN, "discover", "{}");
    found("Room A");
    resolve("Room A", ROOM);
    // Destroying the activity answers the open discover with Room A and ends both the
    // advertisement and the scan.
    web.activity.pause().stop().destroy();
    JSONObject answer = web.answerAfterDestroy();
    assertEquals("discover", answer.getString("methodName"));
    assertEquals(1, answer.getJSONObject("data").getJSONArray("rooms").length());
    assertNull(advertised("Room 7"));
    assertFalse(scanning());
  }
}
