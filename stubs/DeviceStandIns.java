// Installs the device's stand-ins for every Robolectric run of the app: a WebView package, the
// AndroidKeyStore, and the backend, which starts once in a JVM of its own and ends with this one.
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowWebView;

public class DeviceStandIns implements TestEnvironmentLifecyclePlugin {
  /** Held, so that the backend's standard input stays open while this JVM runs. */
  private static Process backend;

  @Override
  public void onSetupApplicationState() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    // Always reports this one version, where a device reports the WebView it has installed.
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Security.addProvider(new AndroidKeyStoreStandIn());
    try {
      startBackend();
    } catch (Exception error) {
      throw new IllegalStateException("backend stand-in did not start", error);
    }
  }

  /** The test JVM's trust store holds the backend's certificate and key. */
  private static void startBackend() throws Exception {
    if (backend != null || backendAnswers()) return;
    backend = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/BackendStandIn.java", System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"))
      .redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
    for (int i = 0; i < 600 && !backendAnswers(); i++) Thread.sleep(100);
  }

  private static boolean backendAnswers() {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 443)) {
      return true;
    } catch (IOException error) {
      return false;
    }
  }
}
