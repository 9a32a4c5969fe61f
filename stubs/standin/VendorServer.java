/*
 * Stand-in for the vendor's server (http://sdk.vendor.example:80), which can't be had here.
 * Its licence paths always refuse: imei_test says the device holds no key, create_key and
 * imie_requst answer a refusal. token_requst, a sign-in service, hands out made-up temporary OSS
 * credentials that expire after an hour, or after what a test sets; the security token starts with
 * its expiry time in milliseconds, for OssServer to check. The form of each request is kept so
 * that a test can see what was asked.
 * stubs/hosts points the host name at 127.0.0.2; it listens there on port 80.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VendorServer {

    public static final String HOST = "sdk.vendor.example";

    private final HttpServer server;
    private final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    private volatile long tokenLifetime = 3600 * 1000L;

    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The form last posted to path (e.g. "imei_test"), or null when it was not asked. */
    public Map<String, String> received(String path) {
        return received.get(path);
    }

    /** How long the credentials handed out from now on stay valid. */
    public void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        received.put(path, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer;
        switch (path) {
            case "imei_test":
                answer = "{\"data\":\"-1\"}";
                break;
            case "create_key":
                answer = "{\"resultCode\":1,\"msg\":\"refused\"}";
                break;
            case "imie_requst":
                answer = "{\"ret\":1,\"msg\":\"refused\"}";
                break;
            case "token_requst":
                answer = token();
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String token() {
        long now = System.currentTimeMillis();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String key = "{\"AccessKeyId\":\"STS." + UUID.randomUUID().toString().replace("-", "")
                + "\",\"AccessKeySecret\":\"" + UUID.randomUUID().toString().replace("-", "")
                + "\",\"SecurityToken\":\"" + (now + tokenLifetime) + "-" + UUID.randomUUID()
                + "\",\"Expiration\":\"" + iso.format(new Date(now + tokenLifetime)) + "\"}";
        return "{\"ret\":0,\"systime\":\"" + now / 1000 + "\",\"key\":\"" + key.replace("\"", "\\\"") + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
