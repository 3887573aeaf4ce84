package com.evdedex.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Wire helpers of the relay stand-in: the parsed request, the reply, JSON output and feed signing. */
final class RelayServerIo {
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", Pattern.CASE_INSENSITIVE);
    private static final DateTimeFormatter SQL_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);

    private RelayServerIo() {}

    /** One request: endpoint file name, headers, raw body and the form or query fields (first value of a repeated name). */
    static final class Req {
        final String endpoint;
        final String remoteIp;
        final byte[] body;
        final Map<String, String> form = new LinkedHashMap<>();
        private final HttpExchange exchange;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            String path = ex.getRequestURI().getPath();
            endpoint = path.substring(path.lastIndexOf('/') + 1);
            remoteIp = ex.getRemoteAddress().getAddress().getHostAddress();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.putIfAbsent(name, value);
            }
        }

        String f(String name) {
            String v = form.get(name);
            return v != null ? v.trim() : "";
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v != null ? v.trim() : "";
        }

        /** The calling device: the form's dev_id, else the media header X-Dev-Id. */
        String devId() {
            String id = uuid(f("dev_id"));
            return id.isEmpty() ? uuid(header("X-Dev-Id")) : id;
        }

        String installationId() {
            String id = f("installation_id");
            return id.isEmpty() ? header("X-Installation-Id") : id;
        }
    }

    /** What goes back: status code, content type, extra headers, body. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int code, Object value) {
            return new Reply(code, "application/json; charset=utf-8", RelayServerIo.json(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) o) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, item);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** Raw lowercase UUID inside an id (as SecurityHelper.getRawStaticUUID), else the trimmed id. */
    static String uuid(String id) {
        if (id == null) return "";
        Matcher m = UUID_PATTERN.matcher(id);
        return m.find() ? m.group().toLowerCase(Locale.ROOT) : id.trim();
    }

    static boolean isUuid(String id) {
        return UUID_PATTERN.matcher(id).matches();
    }

    /** SecurityHelper.getPhoneHash: SHA-256 hex of the normalised number. */
    static String phoneHash(String phone) {
        String clean = phone.trim().replaceAll("[^0-9+]", "");
        if (clean.startsWith("+62")) clean = "0" + clean.substring(3);
        else if (clean.startsWith("62") && clean.length() > 8) clean = "0" + clean.substring(2);
        if (clean.isEmpty()) clean = phone.trim().toLowerCase(Locale.ROOT);
        return sha256Hex(clean.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data), Integer.MAX_VALUE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes, int maxBytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length && i < maxBytes; i++) sb.append(String.format("%02x", bytes[i] & 0xff));
        return sb.toString();
    }

    static String sqlTime(long epochMs) {
        return SQL_TIME.format(Instant.ofEpochMilli(epochMs));
    }

    static List<String> csv(String raw) {
        List<String> out = new java.util.ArrayList<>();
        for (String part : raw.split(",")) {
            if (!part.trim().isEmpty()) out.add(part.trim());
        }
        return out;
    }

    /**
     * The feed signing key (PKCS#8 PEM next to this class; its public half is the app's
     * assets/feed_public.pem) and its key id, as FeedSignatureVerifier computes it.
     */
    static final class FeedSigner {
        final PrivateKey key;
        final String keyId;

        FeedSigner() throws Exception {
            String pem;
            try (InputStream in = RelayServerIo.class.getResourceAsStream("feed_private.pem")) {
                pem = in != null ? new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                        : Files.readString(new File("stubs/com/evdedex/standin/feed_private.pem").toPath());
            }
            String begin = "-----BEGIN PRIVATE KEY-----";
            byte[] der = Base64.getMimeDecoder().decode(pem.substring(pem.indexOf(begin) + begin.length(),
                    pem.indexOf("-----END PRIVATE KEY-----")));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            key = kf.generatePrivate(new PKCS8EncodedKeySpec(der));
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) key;
            byte[] spki = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded();
            keyId = hex(MessageDigest.getInstance("SHA-256").digest(spki), 8);
        }

        /** SHA256withRSA over the UTF-8 canonical string, Base64. */
        String sign(String canonical) throws Exception {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(key);
            s.update(canonical.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        }
    }
}
