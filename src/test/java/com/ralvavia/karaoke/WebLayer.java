/*
 * call posts a message shaped like the web app's to the androidBridge JavaScript interface. It
 * then waits until the bridge thread has started the method and reads the last JavaScript that the
 * bridge evaluated in the web view. Call ids rise from 1 per instance, so a test's first call is
 * "1". Every reader idles the main looper first, because answers reach the web view there.
 */
package com.ralvavia.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.HandlerActionQueue;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web app: starts MainActivity and calls its plugins through the bridge's JavaScript
 * interface, reading the answers that the bridge gives back to the web view.
 */
final class WebLayer {
  final ActivityController<MainActivity> activity =
      Robolectric.buildActivity(MainActivity.class).setup();
  private final Bridge bridge = activity.get().getBridge();
  private final ShadowWebView webView = shadowOf(bridge.getWebView());
  private int callbackId;

  /** Makes the call and returns its answer, or null while it has none. */
  JSONObject call(String pluginId, String method, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("type", "message").put("pluginId", pluginId).put("methodName", method)
        .put("options", new JSONObject(options)).put("callbackId", id).toString());
    // Plugin methods start on the bridge's own thread; the answer reaches the web view on main.
    CountDownLatch started = new CountDownLatch(1);
    // Posted behind the message on the bridge's thread, this countdown shows that the plugin
    // method has at least started.
    bridge.execute(started::countDown);
    started.await(10, TimeUnit.SECONDS);
    JSONObject answer = lastAnswer();
    // An answer is returned only when its callbackId is this call's id, so a call still pending
    // gives null even if an older answer exists.
    return answer != null && id.equals(answer.getString("callbackId")) ? answer : null;
  }

  /**
   * The answer given after the activity's destroy: the web view is detached by then, so the
   * bridge's post to it waits in the view's run queue, which this runs.
   */
  JSONObject answerAfterDestroy() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // View.post on a detached view keeps the action in View's private mRunQueue, read here by
    // reflection.
    HandlerActionQueue queue = ReflectionHelpers.getField(bridge.getWebView(), "mRunQueue");
    queue.executeActions(new Handler(Looper.getMainLooper()));
    return lastAnswer();
  }

  /** The last answer that reached the web view, once the main looper has run what is due. */
  JSONObject lastAnswer() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = webView.getLastEvaluatedJavascript();
    // The evaluated script wraps one JSON argument in a call, so f({"callbackId":"1"}) yields
    // {"callbackId":"1"}.
    return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
