/*
 * Stand-in for the community site, https://community-portal.example, which we don't have. It serves
 * over HTTPS on this machine's port 443 the parts that the app itself calls: the session probe, the
 * description of the latest Android release, and that release's APK, each from what it is started
 * with. The site's pages, sign-in and QA routes are not part of it.
 *
 * Start (as root, for port 443), after a build has made target/site.p12:
 *   java stubs/CommunitySite.java target/site.p12 [versionName versionCode apkFile]
 * The app reaches it through stubs/hosts and trusts target/site.p12 (see pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CommunitySite {
  private static final char[] PASSWORD = "community".toCharArray();

  /** Serves the site; with a null apk, no release is described and its path answers 404. */
  public static HttpsServer start(Path keystore, String versionName, int versionCode, Path apk) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/community/session", exchange ->
        send(exchange, 200, "application/json", "{\"user\":null}".getBytes(StandardCharsets.UTF_8)));
    String download = apk == null ? null : "/downloads/" + apk.getFileName();
    server.createContext("/api/community/android-release", exchange -> {
      if (download == null) send(exchange, 404, "text/plain", new byte[0]);
      else send(exchange, 200, "application/json", ("{\"versionName\":\"" + versionName + "\",\"versionCode\":"
          + versionCode + ",\"apk\":\"" + download + "\"}").getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/downloads/", exchange -> {
      if (exchange.getRequestURI().getPath().equals(download)) {
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
      } else {
        send(exchange, 404, "text/plain", new byte[0]);
      }
    });
    server.start();
    return server;
  }

  public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    boolean release = args.length == 4;
    start(Path.of(args[0]), release ? args[1] : null, release ? Integer.parseInt(args[2]) : 0,
        release ? Path.of(args[3]) : null);
    System.out.println("Community site stand-in on https://community-portal.example (127.0.0.1:443)");
  }
}
