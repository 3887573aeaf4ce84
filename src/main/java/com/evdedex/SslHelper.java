/*
 * Builds two cached OkHttp clients, one for API calls and one for media transfers, each limited to
 * TLS 1.2 and, when setup succeeds, checked by a trust manager that tries the platform trust store
 * first and a single bundled root certificate second. The API client narrows DNS answers to IPv4
 * when any exist. It also holds requests during a shared cooldown window that 429, 503 and 508
 * responses set, and overwrites several browser-style headers. Both clients end with
 * RequestSigningInterceptor, which signs form posts and media uploads to the API host over device
 * id, time, nonce and a body hash. A revocation header on a response calls
 * DeviceRevocationManager.onDeviceRevoked.
 */
package com.evdedex;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Holds only static state: the two lazily built clients and the cooldown deadline that all threads
 * share.
 */
public class SslHelper {

    // Cache per jenis klien agar tidak membuat instance berat berulang kali
    private static okhttp3.OkHttpClient cachedClient = null;
    /**
     * Built once under the class lock by getMediaOkHttpClient; it has its own dispatcher and pool,
     * separate from cachedClient.
     */
    private static okhttp3.OkHttpClient cachedMediaClient = null;
    /**
     * Computed once at class load; "10" stands in only when Build.VERSION.RELEASE is null.
     */
    private static final String SAFE_BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android " + (Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "10") +
                    "; Mobile; rv:119.0) Gecko/119.0 Firefox/119.0";

    // Cooldown sederhana untuk mengurangi burst setelah server memberi sinyal sibuk/rate-limit.
    public static volatile long serverCooldownUntilMs = 0;

    /**
     * With the initial deadline of 0, this is false until triggerServerCooldown runs; the field is
     * volatile, so interceptor threads read the latest deadline without locking.
     */
    public static boolean isServerInCooldown() {
        return System.currentTimeMillis() < serverCooldownUntilMs;
    }
    
    // Generator jitter untuk cooldown
    private static final java.util.Random backoffRandom = new java.util.Random();
    
    // Fungsi terpusat untuk menerapkan cooldown global
    public static void triggerServerCooldown(long durationMs) {
        long jitter = backoffRandom.nextInt(400); // Randomisasi 0 hingga 399 ms
        // Worked example: a base of 1200 with jitter 399 gives 1599, which is inside the bounds; a
        // base of 0 still gives at least 400, and 5000 is cut to 2500.
        long safeDuration = Math.min(2500, Math.max(400, durationMs + jitter)); // Dibatasi antara 400 ms dan 2,5 detik
        // Replaces any earlier deadline rather than extending it, so the most recent trigger
        // decides when the cooldown ends.
        serverCooldownUntilMs = System.currentTimeMillis() + safeDuration;
    }

    /**
     * Synchronized, so concurrent first callers build one client; every later call returns the
     * same instance.
     */
    public static synchronized okhttp3.OkHttpClient getSecureOkHttpClient() {
        if (cachedClient != null) return cachedClient;

        // Dispatcher dibatasi agar tidak membuka terlalu banyak request sekaligus
        okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
        // Dispatcher limits apply to calls queued with enqueue; calls run with execute are not
        // held back by them.
        dispatcher.setMaxRequests(12);
        dispatcher.setMaxRequestsPerHost(6);
        
        // Connection pool: maksimal 5 koneksi idle, keep-alive 20 detik
        okhttp3.ConnectionPool safeConnectionPool = new okhttp3.ConnectionPool(5, 20, TimeUnit.SECONDS);

        // With retryOnConnectionFailure off, a failed connection surfaces to the caller at once
        // instead of being retried by OkHttp.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectionPool(safeConnectionPool)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false) // Matikan auto-retry dari OkHttp
                .dns(hostname -> {
                    // When the system lookup returns at least one IPv4 address, only those are
                    // used; an IPv6-only host keeps its full list.
                    try {
                        List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> ipv4 = new ArrayList<>();
                        for (InetAddress addr : all) {
                            if (addr instanceof Inet4Address) ipv4.add(addr);
                        }
                        return ipv4.isEmpty() ? all : ipv4;
                    } catch (Exception ex) {
                        // If anything above throws, the lookup runs once more and any failure from
                        // that second call propagates to OkHttp.
                        return Dns.SYSTEM.lookup(hostname);
                    }
                })
                .addInterceptor(chain -> {
                    // Jika server sedang menerapkan cooldown sesaat, tahan request sebentar agar tidak menyerang di detik yang sama.
                    if (isServerInCooldown()) {
                        // The remaining time is read again, because another thread may have moved
                        // the deadline since the check above.
                        long waitTime = serverCooldownUntilMs - System.currentTimeMillis();
                        // The 2500 ms ceiling matches the cap in triggerServerCooldown, so a
                        // single request waits at most that long.
                        if (waitTime > 0 && waitTime <= 2500) {
                            try {
                                // Blocks the calling thread, which is a dispatcher thread for
                                // queued calls; an interrupt ends the wait early and the request
                                // still proceeds.
                                Thread.sleep(waitTime);
                            } catch (InterruptedException ignored) {}
                        }
                    }

                    okhttp3.Request original = chain.request();
                    // header() replaces values the caller set for these names, so callers of this
                    // client cannot change User-Agent, Accept or the Sec-Fetch values.
                    okhttp3.Request.Builder builderReq = original.newBuilder()
                            .header("User-Agent", SAFE_BROWSER_USER_AGENT)
                            .header("Accept", "application/json, text/plain, */*")
                            .header("Accept-Language", "en-US,en;q=0.9,id;q=0.8")
                            .header("Sec-Fetch-Site", "same-origin")
                            .header("Sec-Fetch-Mode", "cors")
                            .header("Sec-Fetch-Dest", "empty");
                            
                    // Connection is only filled in when absent, so a value set by the caller is
                    // kept.
                    if (original.header("Connection") == null) {
                        builderReq.header("Connection", "keep-alive");
                    }
                    
                    okhttp3.Request request = builderReq.build();
                    // The signing interceptor, added after this one, runs inside this proceed call
                    // before the network.
                    okhttp3.Response response = chain.proceed(request);

                    // Checked on every response of this client, whatever its status code.
                    if ("1".equals(response.header("X-CM-Device-Revoked"))) {
                        DeviceRevocationManager.onDeviceRevoked();
                    }

                    // Terapkan cooldown saat server sibuk atau terkena rate-limit
                    int code = response.code();
                    // 429 and 508 use a base of 1200 ms and 503 a base of 800 ms; any other code
                    // leaves the cooldown as it is, and the response is returned unchanged either
                    // way.
                    if (code == 508 || code == 429) { // 508 Resource Limit is Reached / 429 Too Many Requests
                        // Jeda 1,2 detik ditambah jitter
                        triggerServerCooldown(1200);
                    } else if (code == 503) {
                        triggerServerCooldown(800);
                    }

                    return response;
                })
                .addInterceptor(new RequestSigningInterceptor());

        // This is the only connection spec, so plain http URLs are refused by this client, and TLS
        // versions other than 1.2 are not negotiated.
        okhttp3.ConnectionSpec spec = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.MODERN_TLS)
                .tlsVersions(okhttp3.TlsVersion.TLS_1_2)
                .build();
        builder.connectionSpecs(Collections.singletonList(spec));

        // If any step here throws, the builder keeps OkHttp's platform default socket factory and
        // trust manager.
        try {
            X509TrustManager trustManager = createStrictTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // On API 22 and below the factory is wrapped so each socket enables TLSv1.2 explicitly
            // and gets SNI set.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);
            } else {
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            }
            // Hostname checks are passed straight to OkHttp's own verifier.
            builder.hostnameVerifier((hostname, session) -> OkHostnameVerifier.INSTANCE.verify(hostname, session));
        } catch (Exception ignored) {}

        cachedClient = builder.build();
        return cachedClient;
    }

    /**
     * Compared with the API client, this one has longer timeouts and keeps OkHttp's connection
     * retry on. It has no IPv4 filter, cooldown or header rewriting, only request signing.
     */
    public static synchronized okhttp3.OkHttpClient getMediaOkHttpClient() {
        if (cachedMediaClient != null) return cachedMediaClient;

        // Dispatcher terpisah khusus media
        okhttp3.Dispatcher mediaDispatcher = new okhttp3.Dispatcher();
        // At most 6 queued calls run at once in total and 3 per host.
        mediaDispatcher.setMaxRequests(6);
        mediaDispatcher.setMaxRequestsPerHost(3);
        
        // Connection pool media yang lebih kecil
        okhttp3.ConnectionPool mediaPool = new okhttp3.ConnectionPool(3, 15, TimeUnit.SECONDS);

        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                .dispatcher(mediaDispatcher)
                .connectionPool(mediaPool)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new RequestSigningInterceptor());

        // Same TLS 1.2-only spec as the API client, so http URLs are refused here too.
        okhttp3.ConnectionSpec spec = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.MODERN_TLS)
                .tlsVersions(okhttp3.TlsVersion.TLS_1_2)
                .build();
        builder.connectionSpecs(Collections.singletonList(spec));

        // Same trust setup as the API client; on failure the platform defaults remain.
        try {
            X509TrustManager trustManager = createStrictTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);
            } else {
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            }
            builder.hostnameVerifier((hostname, session) -> OkHostnameVerifier.INSTANCE.verify(hostname, session));
        } catch (Exception ignored) {}

        cachedMediaClient = builder.build();
        return cachedMediaClient;
    }

    /**
     * Returns SecurityHelper's app context, or the application context of the active MainActivity
     * when that is null; it is null when neither is available, and callers must handle that.
     */
    private static Context resolveContext() {
        Context appContext = SecurityHelper.getAppContext();
        if (appContext == null && MainActivity.activeMainActivityInstance != null) {
            appContext = MainActivity.activeMainActivityInstance.getApplicationContext();
        }
        return appContext;
    }

    /**
     * A TrustManagerFactory initialized with a null KeyStore uses the platform's default CA set;
     * the first X509TrustManager is returned, or null if none is found or any step throws.
     */
    private static javax.net.ssl.X509TrustManager getSystemTrustManager() {
        try {
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((java.security.KeyStore) null);
            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof javax.net.ssl.X509TrustManager) {
                    return (javax.net.ssl.X509TrustManager) tm;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds a trust manager whose only anchor is the certificate in raw resource isrg_root_x1; it
     * returns null without a Context or if loading fails.
     */
    private static javax.net.ssl.X509TrustManager getBundledRootTrustManager() {
        Context context = resolveContext();
        if (context == null) {
            return null;
        }

        java.io.InputStream certInputStream = null;
        try {
            certInputStream = context.getResources().openRawResource(R.raw.isrg_root_x1);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCert = (X509Certificate) cf.generateCertificate(certInputStream);
            java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore; setCertificateEntry throws on a
            // keystore that has not been loaded.
            ks.load(null, null);
            ks.setCertificateEntry("isrg_root_x1", caCert);

            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof javax.net.ssl.X509TrustManager) {
                    return (javax.net.ssl.X509TrustManager) tm;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closes the resource stream on success and on failure alike.
            if (certInputStream != null) {
                try { certInputStream.close(); } catch (java.io.IOException ignored) {}
            }
        }
        return null;
    }

    /**
     * Both delegates are resolved once here, when a client is built, and captured by the returned
     * manager; either may be null.
     */
    private static X509TrustManager createStrictTrustManager() {
        final X509TrustManager systemTm = getSystemTrustManager();
        final X509TrustManager bundledTm = getBundledRootTrustManager();

        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains use only the first delegate present; a rejection by the system
                // manager is not retried with the bundled one.
                if (systemTm != null) {
                    systemTm.checkClientTrusted(chain, authType);
                    return;
                }
                if (bundledTm != null) {
                    bundledTm.checkClientTrusted(chain, authType);
                    return;
                }
                throw new CertificateException("No client trust anchors available");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // An empty or null chain is refused before either delegate is asked.
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Certificate chain is empty");
                }

                CertificateException lastError = null;

                // The chain is accepted if either delegate accepts it. Example: a chain ending at
                // the bundled root on a device whose store lacks that root fails here, then passes
                // below.
                if (systemTm != null) {
                    try {
                        systemTm.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        lastError = e;
                    }
                }

                if (bundledTm != null) {
                    try {
                        bundledTm.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        lastError = e;
                    }
                }

                // When both delegates reject, the bundled manager's error is thrown; the generic
                // message appears only when neither delegate exists.
                throw lastError != null ? lastError : new CertificateException("No trusted certificate path");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns the union of both issuer lists; contains compares with equals, so a root
                // present in both appears once.
                List<X509Certificate> issuers = new ArrayList<>();
                if (systemTm != null) {
                    issuers.addAll(Arrays.asList(systemTm.getAcceptedIssuers()));
                }
                if (bundledTm != null) {
                    for (X509Certificate cert : bundledTm.getAcceptedIssuers()) {
                        if (!issuers.contains(cert)) {
                            issuers.add(cert);
                        }
                    }
                }
                return issuers.toArray(new X509Certificate[0]);
            }
        };
    }

    /**
     * Signs only requests to API_HOST or its subdomains. Paths ending in /p2p_media.php are signed
     * from headers and body bytes; other requests are signed from their form fields.
     */
    private static class RequestSigningInterceptor implements okhttp3.Interceptor {
        private static final String API_HOST = "backend.example";

        @Override
        public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            // Both signing paths set this header, so a request that already carries it passes
            // through unchanged.
            if (request.header("X-CM-Auth-Version") != null) {
                return chain.proceed(request);
            }

            String host = request.url().host();
            // "api.backend.example" matches because of the leading-dot suffix test, while
            // "otherbackend.example" does not.
            if (host == null || (!host.equalsIgnoreCase(API_HOST) && !host.toLowerCase().endsWith("." + API_HOST))) {
                return chain.proceed(request);
            }
            if (request.url().encodedPath().endsWith("/p2p_media.php")) {
                return signMediaRequest(chain, request);
            }
            return signFormRequest(chain, request);
        }

        /**
         * Only FormBody requests are signed here; any other body type, or no body, goes out
         * unsigned.
         */
        private okhttp3.Response signFormRequest(okhttp3.Interceptor.Chain chain, okhttp3.Request request) throws IOException {
            okhttp3.RequestBody body = request.body();
            if (!(body instanceof okhttp3.FormBody)) {
                return chain.proceed(request);
            }
            okhttp3.FormBody original = (okhttp3.FormBody) body;
            // The TreeMap sorts fields by name, drops any incoming req_sig and keeps only the last
            // value of a repeated name, so the rebuilt body can differ from the original.
            java.util.TreeMap<String, String> fields = new java.util.TreeMap<>();
            for (int i = 0; i < original.size(); i++) {
                String name = original.name(i);
                if (!"req_sig".equals(name)) {
                    fields.put(name, original.value(i));
                }
            }
            String devId = fields.get("dev_id");
            String reqTime = fields.get("req_time");
            String reqNonce = fields.get("req_nonce");
            // The caller must supply all three fields; this path never creates a time or nonce
            // itself.
            if (devId == null || reqTime == null || reqNonce == null) {
                return chain.proceed(request);
            }
            String bodyHash = canonicalFormHash(fields);
            // Payload layout, e.g. "d1:1700:n9:<64 hex chars>"; the same layout is used on the
            // media path.
            String payload = devId + ":" + reqTime + ":" + reqNonce + ":" + bodyHash;
            // A null or empty signature sends the original request unsigned rather than failing.
            String signature = SecurityHelper.signRequestData(null, payload);
            if (signature == null || signature.isEmpty()) {
                return chain.proceed(request);
            }

            // The new body lists fields in sorted order with req_sig added last.
            okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
            for (java.util.Map.Entry<String, String> entry : fields.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
            builder.add("req_sig", signature);
            // Keeps the method and original headers, swaps in the signed body, and adds the hash
            // and auth-version headers.
            okhttp3.Request signed = request.newBuilder()
                    .method(request.method(), builder.build())
                    .header("X-CM-Body-SHA256", bodyHash)
                    .header("X-CM-Auth-Version", "2")
                    .build();
            okhttp3.Response response = chain.proceed(signed);
            if ("1".equals(response.header("X-CM-Device-Revoked"))) {
                DeviceRevocationManager.onDeviceRevoked();
            }
            return response;
        }

        /**
         * Requires a non-empty X-Dev-Id header; unlike the form path, the time and nonce are
         * created here.
         */
        private okhttp3.Response signMediaRequest(okhttp3.Interceptor.Chain chain, okhttp3.Request request) throws IOException {
            String devId = request.header("X-Dev-Id");
            if (devId == null || devId.isEmpty()) {
                return chain.proceed(request);
            }
            String action = headerOrEmpty(request, "X-Action");
            String senderId = headerOrEmpty(request, "X-Sender-Id");
            String receiverId = headerOrEmpty(request, "X-Receiver-Id");
            String fileName = headerOrEmpty(request, "X-File-Name");
            String chunkIndex = headerOrEmpty(request, "X-Chunk-Index");
            String totalChunks = headerOrEmpty(request, "X-Total-Chunks");
            String burnValue = headerOrEmpty(request, "X-Burn");
            // The whole body is written into memory so its bytes can be hashed.
            byte[] bodyBytes = bodyToBytes(request.body());
            // Ten fields in fixed order joined by newlines; a missing header becomes an empty
            // string, so absent and empty headers sign alike.
            String canonical = "media\n" + action + "\n" + devId + "\n" + senderId + "\n" + receiverId + "\n"
                    + fileName + "\n" + chunkIndex + "\n" + totalChunks + "\n" + burnValue + "\n" + sha256Hex(bodyBytes);
            // The signed hash covers this canonical text, which itself contains the hash of the
            // body bytes.
            String bodyHash = sha256Hex(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Time is sent in whole seconds; the nonce is a random UUID with dashes removed,
            // giving 32 hex characters.
            String reqTime = String.valueOf(System.currentTimeMillis() / 1000L);
            String reqNonce = java.util.UUID.randomUUID().toString().replace("-", "");
            String payload = devId + ":" + reqTime + ":" + reqNonce + ":" + bodyHash;
            String signature = SecurityHelper.signRequestData(null, payload);
            if (signature == null || signature.isEmpty()) {
                return chain.proceed(request);
            }
            // The installation id header is added only when a Context is found and the id is
            // non-empty.
            String installationId = "";
            Context context = resolveContext();
            if (context != null) {
                installationId = InstallationIdHelper.ensure(context);
            }
            okhttp3.Request.Builder signed = request.newBuilder()
                    .header("X-Req-Time", reqTime)
                    .header("X-Req-Nonce", reqNonce)
                    .header("X-Req-Sig", signature)
                    .header("X-CM-Body-SHA256", bodyHash)
                    .header("X-CM-Auth-Version", "2");
            if (installationId != null && !installationId.isEmpty()) {
                signed.header("X-Installation-Id", installationId);
            }
            okhttp3.Response response = chain.proceed(signed.build());
            if ("1".equals(response.header("X-CM-Device-Revoked"))) {
                DeviceRevocationManager.onDeviceRevoked();
            }
            return response;
        }

        private static String headerOrEmpty(okhttp3.Request request, String name) {
            String value = request.header(name);
            return value != null ? value : "";
        }

        /**
         * A null body counts as zero bytes, so it still hashes to a fixed digest.
         */
        private static byte[] bodyToBytes(okhttp3.RequestBody body) throws IOException {
            if (body == null) {
                return new byte[0];
            }
            okio.Buffer buffer = new okio.Buffer();
            body.writeTo(buffer);
            return buffer.readByteArray();
        }

        /**
         * Each entry becomes "keyLen:key=valLen:value;" with lengths counted in UTF-8 bytes. For
         * example, a="é" gives "1:a=2:é;", so '=' or ';' inside a value cannot shift field
         * boundaries.
         */
        private static String canonicalFormHash(java.util.TreeMap<String, String> fields) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<String, String> entry : fields.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue() != null ? entry.getValue() : "";
                byte[] keyBytes = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                byte[] valueBytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                sb.append(keyBytes.length).append(':').append(key).append('=')
                        .append(valueBytes.length).append(':').append(value).append(';');
            }
            return sha256Hex(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        /**
         * Produces 64 lowercase hex characters; masking with 0x0F keeps sign extension out, so
         * byte 0xAB becomes "ab". It returns an empty string if SHA-256 is unavailable.
         */
        private static String sha256Hex(byte[] data) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(data);
                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (byte b : hash) {
                    hex.append(Character.forDigit((b >> 4) & 0x0F, 16));
                    hex.append(Character.forDigit(b & 0x0F, 16));
                }
                return hex.toString();
            } catch (Exception e) {
                return "";
            }
        }

    }

    /**
     * Wraps another factory and passes every socket it creates through enableTlsAndSni; cipher
     * suites come straight from the delegate.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        public Tls12SocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

        /**
         * Only SSLSocket instances are changed; any other socket is returned as created.
         */
        private Socket enableTlsAndSni(Socket socket, String host) {
            if (socket instanceof SSLSocket) {
                SSLSocket s = (SSLSocket) socket;
                s.setEnabledProtocols(new String[]{"TLSv1.2"});
                if (host != null && !host.isEmpty()) {
                    try {
                        // API 24 and above set SNI through SSLParameters; older versions call
                        // setHostname by reflection, and any failure leaves the socket without
                        // SNI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SSLParameters params = s.getSSLParameters();
                            params.setServerNames(java.util.Collections.singletonList(new javax.net.ssl.SNIHostName(host)));
                            s.setSSLParameters(params);
                        } else {
                            java.lang.reflect.Method setHostnameMethod = s.getClass().getMethod("setHostname", String.class);
                            setHostnameMethod.invoke(s, host);
                        }
                    } catch (Throwable ignored) {}
                }
            }
            return socket;
        }

        /**
         * This layered form wraps an already connected socket, and the host argument supplies the
         * SNI name.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTlsAndSni(delegate.createSocket(s, host, port, autoClose), host);
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return enableTlsAndSni(delegate.createSocket(host, port), host);
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTlsAndSni(delegate.createSocket(host, port, localHost, localPort), host);
        }
        /**
         * The host name comes from InetAddress.getHostName, which can trigger a reverse lookup
         * when the address was created without a name.
         */
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTlsAndSni(delegate.createSocket(host, port), host.getHostName());
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTlsAndSni(delegate.createSocket(address, port, localAddress, localPort), address.getHostName());
        }
    }
}
