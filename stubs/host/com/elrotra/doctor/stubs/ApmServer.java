/*
 * Stand-in for the monitoring server of the app-monitoring SDK (com.cn21.ued.apm), which is
 * another program: a JDK HttpServer on loopback. POST /session opens a session with a fresh id,
 * POST /upload decodes each protobuf UploadBatch and keeps its records, POST /visual keeps the
 * view trees the view crawler sends. Tests read what it kept; each record is printed as a line.
 */
package com.elrotra.doctor.stubs;

import com.cn21.ued.apm.protocol.message.batch.SessionRequest;
import com.cn21.ued.apm.protocol.message.batch.SessionResponse;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApmServer {

    public static final List<SessionRequest> sessions = new CopyOnWriteArrayList<SessionRequest>();
    public static final List<UploadBatch> batches = new CopyOnWriteArrayList<UploadBatch>();
    public static final List<String> viewTrees = new CopyOnWriteArrayList<String>();

    private static HttpServer server;

    /**
     * Listens on the loopback address of the system property uxsdk.server; a second call while it
     * runs does nothing.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI address = URI.create(System.getProperty("uxsdk.server", "http://127.0.0.1:18200"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        server.createContext("/session", exchange -> {
            SessionRequest request = SessionRequest.parseFrom(readAll(exchange));
            sessions.add(request);
            String id = UUID.randomUUID().toString();
            print("session " + id, request);
            reply(exchange, SessionResponse.newBuilder().setSessionId(id).setAppId(1).build().toByteArray());
        });
        server.createContext("/upload", exchange -> {
            UploadBatch batch = UploadBatch.parseFrom(readAll(exchange));
            batches.add(batch);
            for (Message record : records(batch)) {
                print(record.getDescriptorForType().getName(), record);
            }
            reply(exchange, new byte[0]);
        });
        server.createContext("/visual", exchange -> {
            String tree = new String(readAll(exchange), "UTF-8");
            viewTrees.add(tree);
            System.out.println("[apm-server] view tree " + tree.length() + " chars");
            reply(exchange, new byte[0]);
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void clear() {
        sessions.clear();
        batches.clear();
        viewTrees.clear();
    }

    /** Every record of every batch kept so far, in arrival order. */
    public static List<Message> records() {
        List<Message> all = new CopyOnWriteArrayList<Message>();
        for (UploadBatch batch : batches) {
            all.addAll(records(batch));
        }
        return all;
    }

    private static List<Message> records(UploadBatch batch) {
        List<Message> all = new CopyOnWriteArrayList<Message>();
        all.addAll(batch.getBehaviorsList());
        all.addAll(batch.getEventsList());
        all.addAll(batch.getBlocksList());
        all.addAll(batch.getNetworksList());
        all.addAll(batch.getTrafficsList());
        all.addAll(batch.getExceptions().getExceptionsList());
        return all;
    }

    private static void print(String kind, Message record) {
        System.out.println("[apm-server] " + kind + " " + record.toString().replace('\n', ' '));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
