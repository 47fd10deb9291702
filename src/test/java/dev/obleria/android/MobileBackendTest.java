/*
 * Drives the MobileBackend plugin the way the web layer does. Each test starts a fresh
 * MainActivity, posts JSON calls into the web view's androidBridge interface, and polls for the
 * script the bridge evaluates back with the matching callback id. The lock screen is Robolectric's
 * KeyguardManager shadow. An unlock is completed by handing a result to the
 * credential-confirmation activity that the plugin starts. Licence and API calls come back
 * refused, with status 403 or 401, so the tests check the status and the message that names each
 * request.
 */
package dev.obleria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileBackendTest {
  private MainActivity activity;
  /**
   * Counts up across a test's posts, so each call gets a fresh id and answer() looks only for the
   * latest one.
   */
  private int callbackId;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void secureLockScreen() {
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
  }

  /** Posts a call as the web layer does and gives what the bridge hands back to it. */
  private void post(String method, String options) {
    // Options are pasted in as raw text, so they must already be a JSON object. The id is
    // incremented before use, so a test's first call is 1.
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"MobileBackend\",\"methodName\":\""
        + method + "\",\"options\":" + options + "}");
  }

  /** Waits up to ten seconds for what the bridge's worker thread does. */
  private static <T> T await(Supplier<T> found, String what) throws InterruptedException {
    // 1000 tries of 10 ms each give the ten-second limit. A null from the supplier means "not
    // yet", so a supplier cannot return null as a real result.
    for (int i = 0; i < 1000; i++) {
      T value = found.get();
      if (value != null) return value;
      Thread.sleep(10);
    }
    throw new AssertionError("no " + what);
  }

  private String answer() throws InterruptedException {
    WebView webView = activity.getBridge().getWebView();
    return await(() -> {
      // Idling the main looper lets work queued for the main thread run, so a reply posted there
      // becomes visible to getLastEvaluatedJavascript.
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // The closing quote is part of the match, so id 1 does not match a script for call 12.
      return script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")
        ? script.replace("\\/", "/") // the bridge's JSON escapes each slash
        : null;
    }, "answer to call " + callbackId);
  }

  private String call(String method, String options) throws InterruptedException {
    post(method, options);
    return answer();
  }

  private String unlock(int result) throws InterruptedException {
    post("unlock", "{}");
    // The plugin answers only after the lock-screen activity returns. So the test first waits for
    // that activity to start, then hands it the result, then waits for the reply.
    Intent intent = await(() -> shadowOf(activity).getNextStartedActivityForResult(), "lock screen").intent;
    assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, intent.getAction());
    shadowOf(activity).receiveResult(intent, result, null);
    return answer();
  }

  private void unlocked() throws InterruptedException {
    secureLockScreen();
    assertTrue(unlock(Activity.RESULT_OK).contains("\"success\":true"));
  }

  @Test
  public void hasEnrollmentIsFalseOnANewInstall() throws Exception {
    assertTrue(call("hasEnrollment", "{}").contains("\"data\":{\"enrolled\":false}"));
  }

  @Test
  public void unlockPassesTheLockScreenOnceWithinTheWindow() throws Exception {
    unlocked();
    assertTrue(call("unlock", "{}").contains("\"success\":true"));
    // A second unlock within the window succeeds without starting the lock screen again, so no
    // further activity is queued.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void unlockRejectsWithoutASecureLockScreenAndWhenCancelled() throws Exception {
    // Without a secure lock screen, unlock is refused at once and no activity starts, so call() is
    // used here rather than unlock().
    assertTrue(call("unlock", "{}").contains("请先为手机设置系统锁屏密码"));
    secureLockScreen();
    assertTrue(unlock(Activity.RESULT_CANCELED).contains("系统验证未完成"));
    // A cancelled check leaves the plugin locked, so recoveryCode is still refused.
    assertTrue(call("recoveryCode", "{}").contains("请先完成系统锁屏验证"));
  }

  @Test
  public void recoveryCodeNeedsAnUnlockAndIsEmptyWhenNoneIsStored() throws Exception {
    assertTrue(call("recoveryCode", "{}").contains("请先完成系统锁屏验证"));
    unlocked();
    // With no recovery code stored, the answer is an empty string, not an error.
    assertTrue(call("recoveryCode", "{}").contains("\"data\":{\"recoveryCode\":\"\"}"));
  }

  @Test
  public void enrollIsRefusedByTheLicenceServerAndLeavesNoEnrollment() throws Exception {
    unlocked();
    // With only a key the plugin asks the server to activate. Adding a recovery code makes it ask
    // to recover instead, as the two refusal messages show.
    String answer = call("enroll", "{\"key\":\"SD-AB12-CD34-EF56-GH78\"}");
    assertTrue(answer.contains("\"status\":403") && answer.contains("activate refused"));
    answer = call("enroll",
      "{\"key\":\"SD-AB12-CD34-EF56-GH78\",\"recoveryCode\":\"SDP1-ABCD-EFGH-JKLM-NPQR-STUV\"}");
    assertTrue(answer.contains("\"status\":403") && answer.contains("recover refused"));
    assertTrue(call("hasEnrollment", "{}").contains("\"enrolled\":false"));
    // Removing the lock screen and setting it again invalidates the key, which enroll then replaces.
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    secureLockScreen();
    // The request gets the server's activate refusal, not an unlock demand, so the earlier unlock
    // still counts after the lock screen changed.
    assertTrue(call("enroll", "{\"key\":\"SD-AB12-CD34-EF56-GH78\"}").contains("activate refused"));
  }

  @Test
  public void enrollRejectsBeforeAnUnlockAndMalformedKeysOrCodes() throws Exception {
    assertTrue(call("enroll", "{\"key\":\"SD-AB12-CD34-EF56-GH78\"}").contains("请先完成系统锁屏验证"));
    unlocked();
    // This message comes from the plugin, not the server, so the key's lower-case letters are
    // caught before any request is sent.
    assertTrue(call("enroll", "{\"key\":\"SD-ab12-CD34-EF56-GH78\"}").contains("卡密或配对码格式不正确"));
    // A recovery code of the wrong shape gets the same message as a malformed key.
    assertTrue(call("enroll", "{\"key\":\"SD-AB12-CD34-EF56-GH78\",\"recoveryCode\":\"SDP1-IOIO\"}")
      .contains("卡密或配对码格式不正确"));
  }

  @Test
  public void sessionAsksTheLicenceServer() throws Exception {
    unlocked();
    String answer = call("session", "{}");
    assertTrue(answer.contains("\"status\":403") && answer.contains("session refused"));
  }

  @Test
  public void rotateRecoveryAsksTheLicenceServer() throws Exception {
    unlocked();
    String answer = call("rotateRecovery", "{}");
    assertTrue(answer.contains("\"status\":403") && answer.contains("rotate-recovery refused"));
  }

  @Test
  public void requestReachesTheBackendWithItsQuery() throws Exception {
    unlocked();
    String answer = call("request", "{\"path\":\"/api/course?id=7\"}");
    // The 401 message repeats the method and the full path. This shows that GET is the default and
    // that the query reaches the server unchanged.
    assertTrue(answer.contains("\"status\":401") && answer.contains("GET /api/course?id=7"));
    answer = call("request", "{\"path\":\"/api/feedback\",\"method\":\"POST\",\"body\":{}}");
    assertTrue(answer.contains("\"status\":401") && answer.contains("POST /api/feedback"));
  }

  @Test
  public void requestRefusesPathsAndFormsOutsideTheRules() throws Exception {
    // The plugin refuses each case: the licence path, absolute and scheme-relative URLs, a
    // fragment, a method other than GET or POST, a body on a GET, and a POST without a body.
    for (String options : new String[] {
      "{\"path\":\"/api/mobile/license\",\"method\":\"POST\",\"body\":{}}",
      "{\"path\":\"https://mobile-backend.example/api/course\"}",
      "{\"path\":\"//mobile-backend.example/api/course\"}",
      "{\"path\":\"/api/course#top\"}",
      "{\"path\":\"/api/course\",\"method\":\"PUT\"}",
      "{\"path\":\"/api/course\",\"body\":{}}",
      "{\"path\":\"/api/feedback\",\"method\":\"POST\"}"}) {
      // The options text is the assertion message, so a failure names its case.
      assertTrue(options, call("request", options).contains("不允许的接口请求"));
    }
  }
}
