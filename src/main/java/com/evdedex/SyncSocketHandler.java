package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The LAN ("Tier 1") server side. Port 9999 takes the messages NetworkHelper.sendDirectP2PMsg
 * sends and hands them to SyncRelayManager like relayed ones; port 9998 streams files to
 * ChatImageHelper.attemptTier1DirectP2PStream. Both open with the same check: the caller names
 * itself, gets a challenge sealed to that peer's RSA key, and must echo it back.
 *
 * Message port, after the check: UTF msg_type, int length, that many UTF-8 bytes of the (end-to-end
 * encrypted) payload; the answer is one boolean, true once the message was handled.
 * Stream port, after the check: UTF "SYS_REQ_FILE_STREAM", UTF E2EE JSON {original_name}; the
 * answer is a found boolean, then a long size and the raw bytes.
 */
public class SyncSocketHandler {
    private static final String TAG = "SyncSocketHandler";

    public static final int MESSAGE_PORT = 9999;
    public static final int STREAM_PORT = 9998;
    private static final int READ_TIMEOUT_MS = 35_000;
    private static final int MAX_MESSAGE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_OFFERED_FILES = 64;

    private static volatile long lastActiveChunkTime = 0L;
    private static ServerSocket messageServer;
    private static ServerSocket streamServer;
    private static ExecutorService connectionExecutor;
    private static final SecureRandom RNG = new SecureRandom();

    // Files that messages sent over the LAN announce, by clean name, so a peer can pull them even
    // when ChatImageHelper.findFileForUpload would not look where they are stored.
    private static final Map<String, File> offeredFiles = Collections.synchronizedMap(
            new LinkedHashMap<String, File>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, File> eldest) {
                    return size() > MAX_OFFERED_FILES;
                }
            });

    public static synchronized void startDirectP2PListener(Context context, LocalRepo repo, String myDevId) {
        if (context == null || myDevId == null || myDevId.trim().isEmpty()) return;
        final Context app = context.getApplicationContext();
        final LocalRepo localRepo = repo != null ? repo : LocalRepo.getInstance(app);
        if (connectionExecutor == null) {
            connectionExecutor = Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "evdedex-lan-conn");
                t.setDaemon(true);
                return t;
            });
        }
        final ExecutorService executor = connectionExecutor;
        if (messageServer == null || messageServer.isClosed()) {
            messageServer = openServer(MESSAGE_PORT);
            if (messageServer != null) {
                startAcceptLoop(messageServer, "evdedex-lan-msg", socket -> handleMessageConnection(app, localRepo, socket), executor);
            }
        }
        if (streamServer == null || streamServer.isClosed()) {
            streamServer = openServer(STREAM_PORT);
            if (streamServer != null) {
                startAcceptLoop(streamServer, "evdedex-lan-stream", socket -> handleStreamConnection(app, localRepo, socket), executor);
            }
        }
    }

    public static synchronized void stopDirectP2PListener() {
        closeQuietly(messageServer);
        closeQuietly(streamServer);
        messageServer = null;
        streamServer = null;
        if (connectionExecutor != null) {
            connectionExecutor.shutdownNow();
            connectionExecutor = null;
        }
    }

    public static void setLastActiveChunkTime(long time) {
        lastActiveChunkTime = time;
    }

    public static long getLastActiveChunkTime() {
        return lastActiveChunkTime;
    }

    static void offerAttachment(File file) {
        if (file == null || !file.exists()) return;
        offeredFiles.put(ChatImageHelper.getCleanFileName(file.getName()), file);
    }

    private interface ConnectionHandler {
        void handle(Socket socket);
    }

    private static ServerSocket openServer(int port) {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            return server;
        } catch (IOException e) {
            Log.w(TAG, "Cannot listen on port " + port + ": " + e.getMessage());
            return null;
        }
    }

    private static void startAcceptLoop(ServerSocket server, String name, ConnectionHandler handler, ExecutorService executor) {
        Thread loop = new Thread(() -> {
            while (!server.isClosed()) {
                Socket accepted = null;
                try {
                    Socket socket = server.accept();
                    accepted = socket;
                    executor.execute(() -> {
                        try {
                            socket.setSoTimeout(READ_TIMEOUT_MS);
                            handler.handle(socket);
                        } catch (Throwable t) {
                            Log.w(TAG, "LAN connection failed: " + t.getMessage());
                        } finally {
                            try { socket.close(); } catch (IOException ignored) {}
                        }
                    });
                } catch (Throwable t) {
                    if (accepted != null) {
                        try { accepted.close(); } catch (IOException ignored) {}
                    }
                    if (!server.isClosed()) Log.w(TAG, "Accept failed: " + t.getMessage());
                }
            }
        }, name);
        loop.setDaemon(true);
        loop.start();
    }

    private static void handleMessageConnection(Context app, LocalRepo repo, Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            String peer = authenticate(app, in, out);
            if (peer == null) return;
            String msgType = in.readUTF();
            int length = in.readInt();
            if (length < 0 || length > MAX_MESSAGE_BYTES) return;
            byte[] body = new byte[length];
            in.readFully(body);
            NetworkHelper.updatePeerIpCache(peer, socket.getInetAddress().getHostAddress(), MESSAGE_PORT);
            boolean handled = false;
            try {
                SyncRelayManager.handleDispatchedTierMessage(app, repo, peer, msgType, new String(body, StandardCharsets.UTF_8), "");
                handled = true;
            } catch (Throwable t) {
                Log.w(TAG, "LAN message dispatch failed: " + t.getMessage());
            }
            out.writeBoolean(handled);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "LAN message read failed: " + e.getMessage());
        }
    }

    private static void handleStreamConnection(Context app, LocalRepo repo, Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 128 * 1024));
            String peer = authenticate(app, in, out);
            if (peer == null) return;
            if (!"SYS_REQ_FILE_STREAM".equals(in.readUTF())) return;
            String request = SecurityHelper.decryptPayloadE2EE(app, in.readUTF());
            String name = "";
            if (request != null && request.trim().startsWith("{")) {
                name = new JSONObject(request).optString("original_name", "");
            }
            File file = null;
            if (!name.isEmpty() && mayPullFiles(repo, peer)) {
                file = offeredFiles.get(ChatImageHelper.getCleanFileName(name));
                if (file == null || !file.exists()) file = ChatImageHelper.findFileForUpload(app, name);
            }
            boolean found = file != null && file.exists() && file.length() > 0;
            out.writeBoolean(found);
            if (!found) {
                out.flush();
                return;
            }
            long remaining = file.length();
            out.writeLong(remaining);
            byte[] buffer = new byte[64 * 1024];
            try (FileInputStream fis = new FileInputStream(file)) {
                int read;
                while (remaining > 0 && (read = fis.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                    out.write(buffer, 0, read);
                    remaining -= read;
                    setLastActiveChunkTime(System.currentTimeMillis());
                }
            }
            out.flush();
        } catch (Throwable t) {
            Log.w(TAG, "LAN file stream failed: " + t.getMessage());
        }
    }

    /**
     * Reads the caller's id and checks that it holds that id's private key. Returns the raw peer
     * id, or null (the connection is then dropped) when the peer's key is unknown or the echo is wrong.
     */
    private static String authenticate(Context app, DataInputStream in, DataOutputStream out) throws IOException {
        String peer = SecurityHelper.getRawStaticUUID(in.readUTF()).toLowerCase().trim();
        if (peer.isEmpty() || peer.startsWith("grp_")) return null;
        byte[] nonce = new byte[24];
        RNG.nextBytes(nonce);
        StringBuilder challenge = new StringBuilder();
        for (byte b : nonce) challenge.append(String.format("%02x", b));
        String sealed = SecurityHelper.encryptWithPublicKey(app, challenge.toString(), peer);
        // encryptWithPublicKey returns an empty string when it has no key for the peer.
        if (sealed == null || sealed.isEmpty() || sealed.equals(challenge.toString())) return null;
        out.writeUTF(sealed);
        out.flush();
        String echo = in.readUTF();
        boolean ok = MessageDigest.isEqual(challenge.toString().getBytes(StandardCharsets.UTF_8),
                echo.getBytes(StandardCharsets.UTF_8));
        out.writeBoolean(ok);
        out.flush();
        return ok ? peer : null;
    }

    // Files go to friends and to members of a group this device is in, as relayed messages do.
    private static boolean mayPullFiles(LocalRepo repo, String peer) {
        try {
            if (repo.isPeerBlocked(peer)) return false;
            if (repo.isPeerFriend(peer)) return true;
            ArrayList<java.util.HashMap<String, String>> groups = repo.getAllGroups();
            if (groups == null) return false;
            for (java.util.HashMap<String, String> group : groups) {
                String gid = group != null ? group.get("group_id") : null;
                if (gid == null) continue;
                ArrayList<String> members = repo.getGroupMembers(gid);
                if (members == null) continue;
                for (String member : members) {
                    if (peer.equals(SecurityHelper.getRawStaticUUID(member))) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void closeQuietly(ServerSocket server) {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) {}
    }
}
