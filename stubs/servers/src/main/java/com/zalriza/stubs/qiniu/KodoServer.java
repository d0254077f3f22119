/*
 * Stand-in for Qiniu Kodo (object storage) as qiniu-java-sdk calls it, on three StubHost names:
 * - UC (uc.qbox.me): GET /v3/query?ak=&bucket= answers the hosts of the bucket's region, which are UP and RS here;
 * - UP: the resumable upload v1, POST /mkblk/<size> keeps a block and answers its ctx and crc32,
 *   POST /mkfile/<size>/key/<base64 key>/... joins the blocks named in the body into the object of the bucket that
 *   the upload token's policy scopes (token "UpToken <ak>:<sign>:<base64 policy>"); a key outside the scope is
 *   refused (403), an existing key under "insertOnly" too (614 file exists); answers the hash and key;
 * - RS: POST /stat/<entry> reports and POST /delete/<entry> removes an object (entry: base64 of "bucket:key"),
 *   612 when there is none; the Authorization ("Qiniu <ak>:..." or "QBox <ak>:...") must name the access key.
 * Each answer carries the X-Reqid that the SDK looks for. Objects are kept in memory.
 */
package com.zalriza.stubs.qiniu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.StubHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public final class KodoServer {

    public static final String UC = "uc.qbox.me";
    public static final String UP = "up-z0.qiniup.com";
    public static final String RS = "rs-z0.qiniuapi.com";

    private static final int BLOCK = 4 << 20;

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Long> putTimes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    private final String accessKey;

    public KodoServer(String accessKey) {
        this.accessKey = accessKey;
    }

    /** Routes the three hosts on the stand-in host. */
    public KodoServer routeOn(StubHost host) {
        host.route(UC, this::query).route(UP, this::upload).route(RS, this::manage);
        return this;
    }

    /** The object kept under the bucket and key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + ":" + key);
    }

    private void query(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!exchange.getRequestURI().getPath().equals("/v3/query") || !query.matches("(.*&)?bucket=[^&]+.*")
                || !query.matches("(.*&)?ak=" + accessKey + "(&.*)?")) {
            json(exchange, 400, "{\"error\":\"invalid query: ak and bucket are required\"}");
            return;
        }
        json(exchange, 200, "{\"hosts\":[{\"region\":\"z0\",\"ttl\":86400,\"up\":{\"src\":{\"main\":[\"" + UP
                + "\"]}},\"rs\":{\"src\":{\"main\":[\"" + RS + "\"]}}}]}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] parts = token.split(":");
        if (!token.startsWith("UpToken " + accessKey + ":") || parts.length != 3) {
            json(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        JsonNode policy = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[2]));
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
        byte[] body = StubHost.body(exchange);
        long size = Long.parseLong(path.get(2));
        if (path.get(1).equals("mkblk")) {
            if (body.length != size) {
                json(exchange, 400, "{\"error\":\"block size does not match\"}");
                return;
            }
            String ctx = UUID.randomUUID().toString();
            blocks.put(ctx, body);
            CRC32 crc = new CRC32();
            crc.update(body);
            json(exchange, 200, "{\"ctx\":\"" + ctx + "\",\"checksum\":\"" + ctx + "\",\"crc32\":" + crc.getValue()
                    + ",\"offset\":" + size + ",\"host\":\"https://" + UP + "\",\"expired_at\":"
                    + (System.currentTimeMillis() / 1000 + 86400) + "}");
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            byte[] block = blocks.remove(ctx);
            if (block == null) {
                json(exchange, 701, "{\"error\":\"unknown block ctx\"}");
                return;
            }
            data.write(block);
        }
        int keyAt = path.indexOf("key");
        String scope = policy.path("scope").asText();
        String key = keyAt > 0 ? new String(Base64.getUrlDecoder().decode(path.get(keyAt + 1)), StandardCharsets.UTF_8)
                : scope.substring(scope.indexOf(':') + 1);
        String entry = scope.split(":")[0] + ":" + key;
        if (data.size() != size) {
            json(exchange, 400, "{\"error\":\"file size does not match\"}");
        } else if (scope.contains(":") && !scope.equals(entry)) {
            json(exchange, 403, "{\"error\":\"key doesn't match with scope\"}");
        } else if (policy.path("insertOnly").asInt() != 0 && objects.containsKey(entry)) {
            json(exchange, 614, "{\"error\":\"file exists\"}");
        } else {
            objects.put(entry, data.toByteArray());
            putTimes.put(entry, System.currentTimeMillis() * 10000);
            json(exchange, 200, "{\"hash\":\"" + etag(data.toByteArray()) + "\",\"key\":\"" + key + "\"}");
        }
    }

    private void manage(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Qiniu " + accessKey + ":") && !authorization.startsWith("QBox " + accessKey + ":")) {
            json(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        String entry = new String(Base64.getUrlDecoder().decode(path[2]), StandardCharsets.UTF_8);
        byte[] data = objects.get(entry);
        if (data == null) {
            json(exchange, 612, "{\"error\":\"no such file or directory\"}");
        } else if (path[1].equals("stat")) {
            json(exchange, 200, "{\"fsize\":" + data.length + ",\"hash\":\"" + etag(data)
                    + "\",\"mimeType\":\"application/octet-stream\",\"putTime\":" + putTimes.get(entry) + ",\"type\":0}");
        } else if (path[1].equals("delete")) {
            objects.remove(entry);
            json(exchange, 200, "{}");
        } else {
            json(exchange, 400, "{\"error\":\"unknown operation\"}");
        }
    }

    /** Qiniu's etag: 0x16 and the SHA-1 of a body of one block, else 0x96 and the SHA-1 of its blocks' SHA-1s. */
    private static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            if (data.length <= BLOCK) {
                digest = sha1.digest(data);
            } else {
                ByteArrayOutputStream sums = new ByteArrayOutputStream();
                for (int at = 0; at < data.length; at += BLOCK) {
                    sums.writeBytes(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, at, Math.min(data.length, at + BLOCK))));
                }
                digest = sha1.digest(sums.toByteArray());
            }
            byte[] tagged = new byte[digest.length + 1];
            tagged[0] = (byte) (data.length <= BLOCK ? 0x16 : 0x96);
            System.arraycopy(digest, 0, tagged, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(tagged);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        StubHost.send(exchange, status, "application/json", body);
    }
}
