/*
 * A small working replacement for Alibaba Cloud OSS, which can't be reached here. It takes the
 * SDK's virtual-hosted PUTs (http://<bucket>.oss-cn-beijing.aliyuncs.com/<key>), stores each body
 * under <folder>/<bucket>/<key> and answers 200 with an ETag of the body's MD5, as OSS does. A PUT
 * whose security token (from VendorServer) has expired gets 403 SecurityTokenExpired instead.
 * stubs/hosts points mesada.oss-cn-beijing.aliyuncs.com at 127.0.0.3; it listens there on port 80.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class OssServer {

    public static final String HOST = "mesada.oss-cn-beijing.aliyuncs.com";

    private final File folder;
    private final HttpServer server;

    public OssServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The file holding what was put under bucket and key. */
    public File stored(String bucket, String key) {
        return new File(new File(folder, bucket), key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        // Any method but PUT gets 405 here, where OSS also serves GET, HEAD and DELETE on objects.
        if (!"PUT".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        // No signature is checked, unlike OSS, which refuses a badly signed request with 403. A
        // missing token is also refused here, though OSS accepts requests signed with a long-term
        // AccessKey.
        if (token == null || Long.parseLong(token.substring(0, token.indexOf('-'))) < System.currentTimeMillis()) {
            byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>SecurityTokenExpired</Code>"
                    + "<Message>The security token you provided has expired.</Message></Error>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(403, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String bucket = host.substring(0, host.indexOf('.'));
        File file = stored(bucket, exchange.getRequestURI().getPath().substring(1));
        byte[] body = exchange.getRequestBody().readAllBytes();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
