/*
 * Stand-in for the catalogue site https://catalog.example/ (MainActivity.SITE), which can't be had
 * here. It speaks HTTPS on 127.0.0.1 port 443 with the self-signed certificate in site.p12 and
 * serves only what the app calls: GET /api/public-catalog, the payload in catalog.json, and
 * GET /api/offer-photo?key=<64 hex>, the file photos/<key>.webp. Anything else is a 404.
 * The app's JVM reaches it through hosts and truststore.p12 beside this file.
 * Start it as root from the project root with: java stubs/CatalogSite.java
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogSite {
  public static void main(String[] args) throws Exception {
    Path folder = Path.of("stubs");
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(folder.resolve("site.p12"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      String query = String.valueOf(exchange.getRequestURI().getQuery());
      Path file = null;
      if ("GET /api/public-catalog".equals(request)) file = folder.resolve("catalog.json");
      else if ("GET /api/offer-photo".equals(request) && query.matches("key=[a-f0-9]{64}"))
        file = folder.resolve("photos").resolve(query.substring(4) + ".webp");
      if (file == null || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json; charset=utf-8" : "image/webp");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    });
    server.start();
    System.out.println("Catalogue stand-in on https://catalog.example/ (127.0.0.1:443)");
  }
}
