// A stand-in for Android System WebView, which Robolectric does not have: an installed WebView
// package for the bridge's version check, and the ServiceWorkerController that the bridge hands its
// client to. Only what Capacitor's Bridge calls is here. robolectric.properties names both shadows.
package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class SystemWebView {
  private SystemWebView() {
  }

  @Implements(WebView.class)
  public static class InstalledPackage extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.android.webview";
      info.versionName = "120.0.0.0";
      return info;
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    // No service worker ever runs here, so the client is never asked for a response.
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // Android hands back the controller's settings object; this stub gives null.
          return null;
        }

        // The client is dropped here, while Android installs it to handle service worker requests.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }
}
