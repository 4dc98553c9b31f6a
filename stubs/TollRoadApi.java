package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the toll-road API at account.tollroad.example, which cannot be reached here: an
 * HTTPS server on 127.0.0.1:443 that answers function=onm_api_toll_api_contract_info with the
 * remainder of the contract whose auth_token is asked, from the data it is handed (token to
 * remainder); any other question gets an empty "return". The JVM's jdk.net.hosts.file and
 * javax.net.ssl.trustStore (set in pom.xml) point Widget's URL here; tollroad.p12 is its key.
 */
public class TollRoadApi {
  public static HttpsServer start(JSONObject remainders) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/onyma/system/api/json", exchange -> {
      Map<String, String> query = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(parts[0], parts.length > 1 ? parts[1] : "");
      }
      Object remainder = "onm_api_toll_api_contract_info".equals(query.get("function"))
          ? remainders.opt(query.get("auth_token")) : null;
      byte[] body = ("{\"return\":[" + (remainder == null ? "" : "{\"remainder\":" + remainder + "}") + "]}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }
}
