// Installs the device's stand-ins for every Robolectric run of the app: a WebView package
// and the AndroidKeyStore.
import android.content.pm.PackageInfo;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowWebView;

public class DeviceStandIns implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Security.addProvider(new AndroidKeyStoreStandIn());
  }
}
