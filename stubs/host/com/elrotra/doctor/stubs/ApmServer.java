/*
 * Stand-in for the monitoring server of the app-monitoring SDK (com.cn21.ued.apm), which is
 * another program: a JDK HttpServer on loopback. POST /session opens a session with a fresh id,
 * POST /upload decodes each protobuf UploadBatch and keeps its records (crashes among them), POST
 * /visual keeps the view trees the view crawler sends, POST /screenshot?page= keeps each page's
 * picture. The session answer tells the SDK uxMode ("UXTestMode" asks for the screenshots).
 * Tests read what it kept; each record is printed as a line.
 */
package com.elrotra.doctor.stubs;

import com.cn21.ued.apm.protocol.message.batch.SessionRequest;
import com.cn21.ued.apm.protocol.message.batch.SessionResponse;
import com.cn21.ued.apm.protocol.message.batch.UploadBatch;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApmServer {

    public static final List<SessionRequest> sessions = new CopyOnWriteArrayList<SessionRequest>();
    public static final List<UploadBatch> batches = new CopyOnWriteArrayList<UploadBatch>();
    public static final List<String> viewTrees = new CopyOnWriteArrayList<String>();
    /** page mark and PNG bytes of each screenshot */
    public static final List<Map.Entry<String, byte[]>> screenshots = new CopyOnWriteArrayList<Map.Entry<String, byte[]>>();
    /** the mode the session answer gives */
    public static volatile String uxMode = "";

    private static HttpServer server;
    /** the port of the system property uxsdk.server, or the free one a test asked for; kept over a stop */
    private static int port = URI.create(System.getProperty("uxsdk.server", "http://127.0.0.1:18200")).getPort();

    /** Listens on loopback at the port it had last (at first uxsdk.server's). */
    public static synchronized void start() throws IOException {
        start(port);
    }

    /**
     * Listens on loopback at this port, 0 for a free one (tests: no agent of another test or
     * build reaches it); a second call while it runs does nothing.
     */
    public static synchronized void start(int at) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", at), 0);
        port = server.getAddress().getPort();
        server.createContext("/session", exchange -> {
            SessionRequest request = SessionRequest.parseFrom(exchange.getRequestBody().readAllBytes());
            sessions.add(request);
            String id = UUID.randomUUID().toString();
            print("session " + id, request);
            reply(exchange, SessionResponse.newBuilder().setSessionId(id).setAppId(1).setUxMode(uxMode).build().toByteArray());
        });
        server.createContext("/upload", exchange -> {
            UploadBatch batch = UploadBatch.parseFrom(exchange.getRequestBody().readAllBytes());
            batches.add(batch);
            for (Message record : records(batch)) {
                print(record.getDescriptorForType().getName(), record);
            }
            reply(exchange, new byte[0]);
        });
        server.createContext("/visual", exchange -> {
            String tree = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            viewTrees.add(tree);
            System.out.println("[apm-server] view tree " + tree.length() + " chars");
            reply(exchange, new byte[0]);
        });
        server.createContext("/screenshot", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String page = URLDecoder.decode(query.replaceAll(".*\\bpage=([^&]*).*", "$1"), "UTF-8");
            byte[] png = exchange.getRequestBody().readAllBytes();
            screenshots.add(new AbstractMap.SimpleEntry<String, byte[]>(page, png));
            System.out.println("[apm-server] screenshot " + page + " " + png.length + " bytes");
            reply(exchange, new byte[0]);
        });
        server.start();
    }

    public static String url() {
        return "http://127.0.0.1:" + port;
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
        screenshots.clear();
        uxMode = "";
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

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
