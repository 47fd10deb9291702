/*
 * Capacitor plugin that lets the web layer enroll a license, open authenticated sessions, rotate
 * and read a recovery code, and send requests to a fixed set of API paths. The bearer token and
 * recovery code are sealed with AES-GCM under an Android Keystore key that needs lock-screen
 * authentication, and the results live in a private SharedPreferences file beside a random device
 * id. The unlock method must succeed first: its callback sets unlockedUntil, and until then seal
 * and unseal throw SecurityException, which each caller turns into a lock-screen rejection.
 * Network methods run through execute and all go through send, which fixes the host, blocks
 * redirects and caps request and response sizes.
 */
package dev.obleria.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "MobileBackend")
public class MobileBackend extends Plugin {
  private static final String KEY_ALIAS = "obleria-mobile-v1";
  /**
   * Every request URL is this origin plus a checked path, so callers never pick the host.
   */
  private static final String ORIGIN = "https://mobile-backend.example";
  /**
   * Shared by the Keystore validity window and unlockedUntil: 300 s becomes 300 * 1000L = 300000
   * ms.
   */
  private static final int AUTH_SECONDS = 300;
  /**
   * Matched against the raw path only, so a query string passes through; the license path is
   * absent here and is reachable only through send's own exception.
   */
  private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
    "/api/mobile/sync", "/api/course", "/api/course/verify", "/api/ai-reading",
    "/api/altar", "/api/feedback", "/api/sponsor", "/api/telemetry"));
  /**
   * Epoch millis; the initial 0 means locked. Volatile so the value set in unlockResult is seen by
   * the tasks run through execute.
   */
  private volatile long unlockedUntil;

  /**
   * Holds the device id in plain text and the sealed token, recovery and probe entries.
   */
  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("mobile-private-v1", Context.MODE_PRIVATE);
  }

  /**
   * Made under KEY_ALIAS and reused until removing the lock screen invalidates it for good; then
   * what it sealed goes with it and a new key is made. Each use needs a lock-screen check within
   * AUTH_SECONDS, which is the same window that unlockedUntil tracks.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded, with no stream, before aliases can be queried.
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) {
      SecretKey existing = (SecretKey) store.getKey(KEY_ALIAS, null);
      try {
        // A trial encrypt init reveals the key's state without using it: success or a missing
        // recent authentication both keep the key.
        Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, existing);
        return existing;
      } catch (UserNotAuthenticatedException error) {
        // The key is still valid; only the timing of authentication failed, and the real seal or
        // unseal init will report that.
        return existing;
      } catch (KeyPermanentlyInvalidatedException error) {
        // Sealed values can never be decrypted by a new key, so they are dropped first; commit
        // writes synchronously and returns false on failure, which aborts before the entry is
        // deleted.
        if (!prefs().edit().remove("token").remove("recovery").commit()) {
          throw new IllegalStateException("credential storage failed");
        }
        store.deleteEntry(KEY_ALIAS);
      }
    }
    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setUserAuthenticationRequired(true)
      .setUserAuthenticationValidityDurationSeconds(AUTH_SECONDS).build());
    return generator.generateKey();
  }

  private static String encode(byte[] bytes) {
    // URL-safe, unpadded and unwrapped, so 32 bytes become exactly 43 characters.
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Same flags as encode so stored values round-trip.
   */
  private static byte[] decode(String text) {
    return Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Returns the stored id when it has the expected shape; a missing entry reads as an empty
   * string, fails the pattern and causes a new id. Example: 32 random bytes encode to 43
   * characters, giving "sdv1_" plus 43, which the pattern accepts on the next call. Stored
   * unsealed, so it works while locked.
   */
  private String deviceId() {
    SharedPreferences storage = prefs();
    String existing = storage.getString("device", "");
    if (existing.matches("sdv1_[A-Za-z0-9_-]{43}")) return existing;
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    String created = "sdv1_" + encode(bytes);
    if (!storage.edit().putString("device", created).commit()) {
      throw new IllegalStateException("device storage failed");
    }
    return created;
  }

  private void requireUnlock() {
    // At the exact expiry millisecond the plugin already counts as locked.
    if (System.currentTimeMillis() >= unlockedUntil) {
      throw new SecurityException("LOCKED");
    }
  }

  private void seal(String name, String value) throws Exception {
    requireUnlock();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // Stored as IV and ciphertext (with the GCM tag) in Base64, joined by a dot; the IV comes from
    // the cipher because the Keystore picks it on encrypt init.
    String sealed = encode(cipher.getIV()) + "."
      + encode(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    if (!prefs().edit().putString(name, sealed).commit()) {
      throw new IllegalStateException("credential storage failed");
    }
  }

  private String unseal(String name) throws Exception {
    requireUnlock();
    String value = prefs().getString(name, "");
    // A missing entry yields an empty string without touching the key, so callers send no
    // Authorization header.
    if (value.isEmpty()) return "";
    // The -1 limit keeps empty trailing parts, so "abc." still gives two parts and fails at
    // decryption rather than at the count.
    String[] parts = value.split("\\.", -1);
    if (parts.length != 2) throw new SecurityException("CREDENTIAL_INVALID");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(),
      new GCMParameterSpec(128, decode(parts[0])));
    return new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8);
  }

  @PluginMethod
  public void hasEnrollment(PluginCall call) {
    JSObject result = new JSObject();
    // Checks only that a sealed token exists, so it answers while locked and never decrypts.
    result.put("enrolled", prefs().contains("token"));
    call.resolve(result);
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    try {
      KeyguardManager keyguard = (KeyguardManager)
        getContext().getSystemService(Context.KEYGUARD_SERVICE);
      // Keys that need user authentication can only exist on a device with a secure lock screen.
      if (keyguard == null || !keyguard.isDeviceSecure()) {
        call.reject("请先为手机设置系统锁屏密码");
        return;
      }
      // Runs first so a key invalidated by lock-screen changes is replaced and its stored
      // credentials cleared before any prompt.
      key();
      // Inside the current window the call succeeds without prompting again.
      if (System.currentTimeMillis() < unlockedUntil) {
        call.resolve(new JSObject());
        return;
      }
      Intent intent = keyguard.createConfirmDeviceCredentialIntent(
        "解锁 OBLERIA", "验证手机锁屏后继续");
      if (intent == null) {
        call.reject("系统锁屏验证不可用");
        return;
      }
      // The result is routed by method name to unlockResult.
      startActivityForResult(call, intent, "unlockResult");
    } catch (Exception error) {
      call.reject("本机密钥不可用，请检查系统锁屏设置");
    }
  }

  @ActivityCallback
  private void unlockResult(PluginCall call, ActivityResult result) {
    if (result.getResultCode() != Activity.RESULT_OK) {
      call.reject("系统验证未完成");
      return;
    }
    // Example: confirmation at 1000000 ms opens the window until 1300000 ms.
    unlockedUntil = System.currentTimeMillis() + AUTH_SECONDS * 1000L;
    call.resolve(new JSObject());
  }

  /**
   * Accepts only a relative path beginning "/api/" with no scheme, authority or fragment whose raw
   * path is listed. Example: "/api/course?id=3" passes with raw path "/api/course";
   * "/api/course#x" fails on the fragment; a malformed URI throws and returns false.
   */
  private static boolean allowed(String path) {
    try {
      URI uri = new URI(path);
      return path.startsWith("/api/")
        && uri.getScheme() == null && uri.getRawAuthority() == null
        && uri.getRawFragment() == null && PATHS.contains(uri.getRawPath());
    } catch (Exception error) {
      return false;
    }
  }

  private JSObject send(String path, String method, String json, String token)
    throws Exception {
    // Repeats the checks so every entry point is bounded; the body limit counts characters, 160 *
    // 1024 = 163840.
    if ((!allowed(path) && !path.equals("/api/mobile/license"))
      || (!method.equals("GET") && !method.equals("POST"))
      || json.length() > 160 * 1024) {
      throw new IllegalArgumentException("INVALID_REQUEST");
    }
    HttpURLConnection connection = (HttpURLConnection)
      new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so the request never leaves the fixed origin; any 3xx status
    // then throws below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(90000);
    connection.setRequestProperty("Accept", "application/json");
    // An empty token, as from unseal with nothing stored, sends no Authorization header.
    if (!token.isEmpty()) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    if (method.equals("POST")) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(json.getBytes(StandardCharsets.UTF_8));
      }
    }
    try {
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new SecurityException("REDIRECT_BLOCKED");
      InputStream input = status >= 400
        ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (input != null) {
        try (InputStream reader = input) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = reader.read(buffer)) != -1) {
            // Checked before each write so the buffer never exceeds 512 * 1024 = 524288 bytes.
            if (output.size() + read > 512 * 1024) throw new IllegalStateException("RESPONSE_TOO_LARGE");
            output.write(buffer, 0, read);
          }
        }
      }
      JSObject result = new JSObject();
      result.put("status", status);
      result.put("body", output.toString(StandardCharsets.UTF_8.name()));
      return result;
    } finally {
      // Runs whether reading succeeds or throws.
      connection.disconnect();
    }
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    execute(() -> {
      try {
        requireUnlock();
        // Writing a probe uses the key at once, so a missing authentication fails before any
        // server call.
        seal("probe", "ready");
        String licenseKey = call.getString("key", "");
        String recoveryCode = call.getString("recoveryCode", "");
        // The license key must be "SD-" and four groups of four capitals or digits; a non-empty
        // recovery code must be "SDP1-" and five groups of four drawn from an alphabet without I,
        // O, 0 and 1.
        if (!licenseKey.matches("SD-[A-Z0-9]{4}(-[A-Z0-9]{4}){3}")
          || (!recoveryCode.isEmpty() && !recoveryCode.matches(
            "SDP1-([A-HJ-NP-Z2-9]{4}-){4}[A-HJ-NP-Z2-9]{4}"))) {
          call.reject("卡密或配对码格式不正确");
          return;
        }
        JSONObject body = new JSONObject()
          .put("action", recoveryCode.isEmpty() ? "activate" : "recover")
          .put("key", licenseKey)
          .put("deviceId", deviceId());
        if (!recoveryCode.isEmpty()) body.put("recoveryCode", recoveryCode);
        // Activation presents any existing token; recovery sends none and relies on the code.
        String oldAuthorization = recoveryCode.isEmpty() ? unseal("token") : "";
        JSObject response = send("/api/mobile/license", "POST", body.toString(), oldAuthorization);
        JSONObject parsed = new JSONObject(response.getString("body", "{}"));
        // Only HTTP 200 with ok true stores a token; other responses go to the web layer with
        // their parsed body.
        if (response.getInt("status") == 200 && parsed.optBoolean("ok")) {
          try {
            seal("token", parsed.getString("token"));
          } catch (Exception storageError) {
            // 新凭据无法保存时不报告成功。
            parsed.remove("token");
            parsed.put("ok", false);
            parsed.put("message", "本机凭据保存失败；如已换机，请立即单独保存新配对码");
            response.put("status", 503);
            response.put("body", parsed.toString());
            call.resolve(response);
            return;
          }
          // The token stays native; the body handed back omits it.
          parsed.remove("token");
          if (parsed.has("recoveryCode")) {
            try {
              // Stored on a best-effort basis; the code also stays in the returned body.
              seal("recovery", parsed.getString("recoveryCode"));
            } catch (Exception ignored) {
              // 配对码保存失败不影响授权结果。
            }
          }
        }
        response.put("body", parsed.toString());
        call.resolve(response);
      } catch (SecurityException error) {
        call.reject("请先完成系统锁屏验证");
      } catch (Exception error) {
        call.reject("手机授权服务或本机密钥不可用");
      }
    });
  }

  @PluginMethod
  public void session(PluginCall call) {
    execute(() -> {
      try {
        JSONObject body = new JSONObject()
          .put("action", "session")
          .put("deviceId", deviceId());
        // The stored token authenticates the session; status and body pass through unchanged.
        call.resolve(send("/api/mobile/license", "POST", body.toString(), unseal("token")));
      } catch (SecurityException error) {
        call.reject("请先完成系统锁屏验证");
      } catch (Exception error) {
        call.reject("手机授权服务暂不可用");
      }
    });
  }

  @PluginMethod
  public void rotateRecovery(PluginCall call) {
    execute(() -> {
      try {
        // Confirms the key is usable before the server rotates the code, so the new code can be
        // sealed.
        seal("probe", "ready");
        JSONObject body = new JSONObject()
          .put("action", "rotate-recovery")
          .put("deviceId", deviceId());
        JSObject response = send("/api/mobile/license", "POST",
          body.toString(), unseal("token"));
        if (response.getInt("status") == 200) {
          JSONObject parsed = new JSONObject(response.getString("body", "{}"));
          if (parsed.optBoolean("ok")) {
            try {
              seal("recovery", parsed.getString("recoveryCode"));
            } catch (Exception storageError) {
              // 保存失败时在响应中标记 storageWarning。
              parsed.put("storageWarning", true);
              response.put("body", parsed.toString());
            }
          }
        }
        call.resolve(response);
      } catch (SecurityException error) {
        call.reject("请先完成系统锁屏验证");
      } catch (Exception error) {
        call.reject("配对码服务或本机凭据不可用");
      }
    });
  }

  @PluginMethod
  public void request(PluginCall call) {
    execute(() -> {
      try {
        String path = call.getString("path", "");
        String method = call.getString("method", "GET");
        JSObject json = call.getObject("body");
        // Only listed paths are proxied and the license path is excluded; GET must carry no body
        // and POST must carry one.
        if (!allowed(path) || (!method.equals("GET") && !method.equals("POST"))
          || (method.equals("POST") && json == null)
          || (method.equals("GET") && json != null)) {
          call.reject("不允许的接口请求");
          return;
        }
        call.resolve(send(path, method, json == null ? "" : json.toString(), unseal("token")));
      } catch (SecurityException error) {
        call.reject("请先完成系统锁屏验证");
      } catch (Exception error) {
        call.reject("网络请求失败或凭据不可用");
      }
    });
  }

  @PluginMethod
  public void recoveryCode(PluginCall call) {
    execute(() -> {
      try {
        JSObject result = new JSObject();
        // Empty when no code is stored; a locked state or any decryption failure gives the same
        // rejection.
        result.put("recoveryCode", unseal("recovery"));
        call.resolve(result);
      } catch (Exception error) {
        call.reject("请先完成系统锁屏验证");
      }
    });
  }
}
