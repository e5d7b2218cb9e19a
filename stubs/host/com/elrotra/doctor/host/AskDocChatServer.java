package com.elrotra.doctor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ask-doctor chat server (the IM host that AskDoctorUrl names), listening on
 * loopback only. It keeps orders, messages and uploaded files in memory.
 *
 * HTTP (POST, form-encoded; answers JSON with resultCode "0000" on success, else "0001" and msg):
 *   /chat/order/isConsult.action         clientId -> data {orderId} of the client's open order (-1: none)
 *   /chat/order/finish.action            orderId (or the phoneNumber's open order), isNotify -> closes it
 *   /chat/chatRecord/getRecordByOrderId.action  orderId -> data [records of the order]
 *   /chat/file/fileUpload.action         multipart, file part fileUploadName -> data {media_id}
 *   GET /chat/file/get/{media_id}        the uploaded bytes
 * A record: msgId, timestamp, orderId, msgType, msgContent (a JSON string: {Content} or {PicUrl, MediaId}),
 *   role ("client" or "doctor"), clientName, clientHead, managerName, managerHead.
 *
 * Chat socket: one JSON object a line, in UTF-8 (the same protocol as AskDoctorService):
 *   -> {type:register, role:client|doctor, userName}     <- {type:registerAck}
 *      a second client connection under the same userName sends the first {type:logout, msgContent}
 *   -> {type:consult} (client: opens or reuses its order; doctor: joins "orderId")  <- {type:consultAck, orderId}
 *   -> {type:msg, msgId, time, msgType, msgContent}      <- {type:msgAck, msgId, statu:1} (2: no open order)
 *      and the record goes, as {type:msg, ...record}, to the other side of the order
 *   -> {type:finish} (doctor)  both sides get {type:finish, orderId, msgContent}
 */
public class AskDocChatServer {

    private final int httpPort;
    private final int chatPort;
    private HttpServer http;
    private ServerSocket chat;
    private final List<Conn> conns = new ArrayList<>();

    private int nextOrderId = 1;
    private int nextMediaId = 1;
    private final Map<Integer, Order> orders = new HashMap<>();
    private final Map<String, Conn> clients = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public static class Order {
        public final int id;
        public final String client;
        public volatile boolean open = true;
        public final List<JSONObject> messages = new ArrayList<>();
        Conn clientConn;
        final List<Conn> doctors = new ArrayList<>();

        Order(int id, String client) {
            this.id = id;
            this.client = client;
        }
    }

    class Conn {
        final Socket socket;
        final Writer out;
        String role = "";
        String userName = "";
        Order order;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(JSONObject json) {
            try {
                synchronized (out) {
                    out.write(json.toString() + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                // the other side has gone; its reader thread cleans up
            }
        }
    }

    public AskDocChatServer(int httpPort, int chatPort) {
        this.httpPort = httpPort;
        this.chatPort = chatPort;
    }

    /** Ports from the settings that AskDoctorUrl reads (askdoc.chat.url, askdoc.ask.url). */
    public static AskDocChatServer fromSettings() {
        return new AskDocChatServer(URI.create(System.getProperty("askdoc.chat.url")).getPort(),
                URI.create(System.getProperty("askdoc.ask.url")).getPort());
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/chat/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                onHttp(ex);
            }
        });
        http.start();
        chat = new ServerSocket();
        chat.setReuseAddress(true);
        chat.bind(new InetSocketAddress(loopback, chatPort));
        Thread t = new Thread(this::acceptLoop, "askdoc-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (chat != null) {
                chat.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Conn c : conns) {
                try {
                    c.socket.close();
                } catch (IOException ignored) {
                }
            }
            conns.clear();
        }
    }

    public synchronized Order order(int id) {
        return orders.get(id);
    }

    public synchronized Order openOrderOf(String client) {
        for (Order o : orders.values()) {
            if (o.open && o.client.equals(client)) {
                return o;
            }
        }
        return null;
    }

    public synchronized byte[] file(String mediaId) {
        return files.get(mediaId);
    }

    // ---- HTTP ----

    private void onHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/chat/file/get/")) {
            byte[] data = file(path.substring("/chat/file/get/".length()));
            ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            if (data != null) {
                ex.getResponseBody().write(data);
            }
            ex.close();
            return;
        }
        JSONObject res = new JSONObject();
        try {
            if (path.endsWith("/fileUpload.action")) {
                byte[] file = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body, "fileUploadName");
                if (file == null) {
                    fail(res, "没有文件");
                } else {
                    String id;
                    synchronized (this) {
                        id = "m" + nextMediaId++;
                        files.put(id, file);
                    }
                    res.put("resultCode", "0000").put("data", new JSONObject().put("media_id", id));
                }
            } else {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                if (path.endsWith("/isConsult.action")) {
                    Order o = openOrderOf(value(form, "clientId"));
                    res.put("resultCode", "0000").put("data", new JSONObject().put("orderId", o == null ? -1 : o.id));
                } else if (path.endsWith("/finish.action")) {
                    Order o = orderFor(form);
                    if (o == null || !o.open) {
                        fail(res, "没有进行中的咨询");
                    } else {
                        finish(o, "true".equals(form.get("isNotify")));
                        res.put("resultCode", "0000");
                    }
                } else if (path.endsWith("/getRecordByOrderId.action")) {
                    Order o = orderFor(form);
                    if (o == null) {
                        fail(res, "订单不存在");
                    } else {
                        synchronized (this) {
                            res.put("resultCode", "0000").put("data", new JSONArray(o.messages));
                        }
                    }
                } else {
                    fail(res, "unknown " + path);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static void fail(JSONObject res, String msg) throws JSONException {
        res.put("resultCode", "0001").put("msg", msg);
    }

    private static String value(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    /** The order named by orderId, else the open order of the phoneNumber's client. */
    private Order orderFor(Map<String, String> form) {
        try {
            return order(Integer.parseInt(value(form, "orderId")));
        } catch (NumberFormatException e) {
            return openOrderOf(value(form, "phoneNumber"));
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** The bytes of the multipart part with the given name, or null. */
    private static byte[] filePart(String contentType, byte[] body, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf(boundary);
        while (at >= 0) {
            int headEnd = s.indexOf("\r\n\r\n", at);
            int next = s.indexOf("\r\n" + boundary, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            if (s.substring(at, headEnd).contains("name=\"" + name + "\"")) {
                return s.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            at = next + 2;
        }
        return null;
    }

    // ---- chat socket ----

    private void acceptLoop() {
        while (!chat.isClosed()) {
            try {
                final Conn c = new Conn(chat.accept());
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(() -> readLoop(c), "askdoc-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Conn c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                onLine(c, new JSONObject(line));
            }
        } catch (IOException | JSONException e) {
            // connection closed or a line that is not JSON: drop the connection
        }
        synchronized (this) {
            conns.remove(c);
            if (clients.get(c.userName) == c) {
                clients.remove(c.userName);
            }
            if (c.order != null) {
                c.order.doctors.remove(c);
                if (c.order.clientConn == c) {
                    c.order.clientConn = null;
                }
            }
        }
        try {
            c.socket.close();
        } catch (IOException ignored) {
        }
    }

    private void onLine(Conn c, JSONObject in) throws JSONException {
        String type = in.optString("type");
        if ("register".equals(type)) {
            Conn kicked = null;
            synchronized (this) {
                c.role = in.optString("role");
                c.userName = in.optString("userName");
                if ("client".equals(c.role)) {
                    Conn old = clients.put(c.userName, c);
                    if (old != null && old != c) {
                        kicked = old;
                        if (old.order != null && old.order.clientConn == old) {
                            old.order.clientConn = null;
                        }
                        old.order = null;
                    }
                }
            }
            if (kicked != null) {
                kicked.send(new JSONObject().put("type", "logout").put("msgContent", "您的账号已在其他设备登录"));
            }
            c.send(new JSONObject().put("type", "registerAck"));
        } else if ("consult".equals(type)) {
            Order o;
            synchronized (this) {
                if ("doctor".equals(c.role)) {
                    o = orders.get(in.optInt("orderId"));
                    if (o == null || !o.open) {
                        return;
                    }
                    o.doctors.add(c);
                } else {
                    o = openOrderOf(c.userName);
                    if (o == null) {
                        o = new Order(nextOrderId++, c.userName);
                        orders.put(o.id, o);
                    }
                    o.clientConn = c;
                }
                c.order = o;
            }
            c.send(new JSONObject().put("type", "consultAck").put("orderId", o.id));
        } else if ("msg".equals(type)) {
            onMsg(c, in);
        } else if ("finish".equals(type) && "doctor".equals(c.role) && c.order != null && c.order.open) {
            finish(c.order, true);
        }
    }

    private void onMsg(Conn from, JSONObject in) throws JSONException {
        long msgId = in.optLong("msgId");
        Order o = from.order;
        if (o == null || !o.open) {
            from.send(new JSONObject().put("type", "msgAck").put("msgId", msgId).put("statu", 2));
            return;
        }
        JSONObject content = new JSONObject(in.optString("msgContent", "{}"));
        if (content.has("MediaId")) {
            content.put("PicUrl", "http://127.0.0.1:" + httpPort + "/chat/file/get/" + content.getString("MediaId"));
        }
        boolean byClient = "client".equals(from.role);
        JSONObject record = new JSONObject()
                .put("msgId", msgId)
                .put("timestamp", in.optLong("time", System.currentTimeMillis()))
                .put("orderId", o.id)
                .put("msgType", in.optString("msgType"))
                .put("msgContent", content.toString())
                .put("role", byClient ? "client" : "doctor")
                .put("clientName", o.client)
                .put("clientHead", "")
                .put("managerName", byClient ? "" : from.userName)
                .put("managerHead", "");
        List<Conn> to = new ArrayList<>();
        synchronized (this) {
            o.messages.add(record);
            if (byClient) {
                to.addAll(o.doctors);
            } else if (o.clientConn != null) {
                to.add(o.clientConn);
            }
        }
        from.send(new JSONObject().put("type", "msgAck").put("msgId", msgId).put("statu", 1));
        JSONObject relay = new JSONObject(record.toString()).put("type", "msg");
        for (Conn c : to) {
            c.send(relay);
        }
    }

    private void finish(Order o, boolean notify) throws JSONException {
        List<Conn> to = new ArrayList<>();
        synchronized (this) {
            o.open = false;
            if (o.clientConn != null) {
                to.add(o.clientConn);
                o.clientConn.order = null;
            }
            to.addAll(o.doctors);
        }
        if (notify) {
            JSONObject line = new JSONObject().put("type", "finish").put("orderId", o.id).put("msgContent", "本次咨询已结束");
            for (Conn c : to) {
                c.send(line);
            }
        }
    }
}
