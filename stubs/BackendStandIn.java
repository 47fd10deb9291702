// Stand-in for the app's backend at https://mobile-backend.example, which cannot be had here. As a
// licence server it always refuses: a well-formed licence request gets 403 and a malformed one 400.
// It issues no token, so every other path answers 401. Each answer names what it was asked.
// Runs in a JVM of its own on this machine's port 443 until its standard input closes:
//   java stubs/BackendStandIn.java <PKCS12 key store> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {
  private static final Set<String> ACTIONS = Set.of("activate", "recover", "session", "rotate-recovery");
  /** The app's licence requests are flat JSON objects of strings. */
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[0])) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", BackendStandIn::answer);
    server.start();
    System.in.transferTo(OutputStream.nullOutputStream());
    System.exit(0);
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
    int status = 401;
    String message = "no token is issued: " + request;
    if (exchange.getRequestURI().getPath().equals("/api/mobile/license")) {
      Map<String, String> fields = new HashMap<>();
      Matcher field = FIELD.matcher(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      while (field.find()) fields.put(field.group(1), field.group(2));
      String action = fields.getOrDefault("action", "");
      boolean wellFormed = exchange.getRequestMethod().equals("POST") && ACTIONS.contains(action)
        && fields.getOrDefault("deviceId", "").matches("sdv1_[A-Za-z0-9_-]{43}")
        && (action.equals("session") || action.equals("rotate-recovery")
          || !fields.getOrDefault("key", "").isEmpty());
      status = wellFormed ? 403 : 400;
      message = wellFormed ? action + " refused" : "malformed licence request";
    }
    byte[] body = ("{\"ok\":false,\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }
}
