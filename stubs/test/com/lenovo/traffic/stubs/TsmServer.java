package com.lenovo.traffic.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the TSM (remote admin) server, which commands other machines and cannot be had: an
 * HTTPS server on 127.0.0.1:23443 with the certificate in stubs/tsm/keystore.p12, one request a
 * connection, sending header names as written. The JVM finds
 * kms.example there through stubs/tsm/hosts and trusts it through stubs/tsm/truststore.p12.
 * <ul>
 * <li>POST /inbox takes the agent's device info and answers a notifyDeviceId notification, status
 * 0 when identity, se and device are there, else 1; it remembers the device's CPLC.</li>
 * <li>GET /inbox answers an OTIScript notification pointing at /admin for a remembered device
 * whose CPLC still has the old pre-personalization date (bytes 28-29 = 5085), else none.</li>
 * <li>/admin runs the GlobalPlatform remote admin session (globalplatform-remote-admin/1.1, Basic
 * credentials): the first request gets a script whose C-APDU (PUT DATA 9F7F) writes a new date
 * into the CPLC; the response post ends the session with 204, and a 9000 R-APDU marks the device
 * fixed. A wrong protocol gets 400, wrong credentials 403.</li>
 * </ul>
 */
public final class TsmServer {
    public static final int PORT = 23443;
    private static final String PROTOCOL = "globalplatform-remote-admin/1.1";
    private static final String SCRIPT_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";
    private static final String ISD = "//aid/A000000151/000000";
    static final String OLD_DATE = "5085";
    static final String NEW_DATE = "6158";

    private static ServerSocket sServer;
    private static final Map<String, String> sDevices = new HashMap<String, String>(); // identity -> CPLC
    private static final AtomicInteger sRequests = new AtomicInteger();
    private static String sUser;
    private static String sPassword;
    private static int sScriptTag;
    private static final java.util.Deque<Object[]> sAnswers = new java.util.ArrayDeque<Object[]>();

    /** Starts the server once, and forgets its devices; it accepts the app's own credentials. */
    public static synchronized void start() throws Exception {
        sDevices.clear();
        sRequests.set(0);
        setCredentials("login", "password");
        sScriptTag = 0x22;
        sAnswers.clear();
        if (sServer != null) {
            return;
        }
        char[] password = "tsmstand".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tsm/keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sServer = ssl.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(TsmServer::serve, "tsm-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One HTTP exchange: the request read, the answer's headers to send. */
    private static final class Exchange {
        String method;
        String path;
        final Map<String, String> requestHeaders = new HashMap<String, String>(); // lower-case names
        byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

        String header(String name) {
            return requestHeaders.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private static void serve() {
        while (true) {
            try (Socket socket = sServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Exchange exchange = new Exchange();
                String[] requestLine = readLine(in).split(" ");
                exchange.method = requestLine[0];
                exchange.path = requestLine[1];
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    int colon = line.indexOf(':');
                    // A header sent twice keeps only its last value here, whereas HTTP treats
                    // repeated fields as one comma-joined list.
                    exchange.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
                String length = exchange.header("Content-Length");
                // Only a Content-Length body is read. A request sent with chunked
                // Transfer-Encoding, which an HTTP/1.1 server must accept, is taken here as having
                // an empty body, and its chunks are never read.
                exchange.body = new byte[length == null ? 0 : Integer.parseInt(length)];
                in.readFully(exchange.body);
                sRequests.incrementAndGet();
                Object[] canned;
                synchronized (TsmServer.class) {
                    canned = sAnswers.poll();
                }
                if (canned != null) {
                    String[] headers = (String[]) canned[2];
                    for (int i = 0; i + 1 < headers.length; i += 2) {
                        exchange.responseHeaders.put(headers[i], headers[i + 1]);
                    }
                    send(socket.getOutputStream(), exchange, (Integer) canned[0], (byte[]) canned[1]);
                } else if (exchange.path.startsWith("/inbox")) {
                    inbox(socket.getOutputStream(), exchange);
                } else if (exchange.path.startsWith("/admin")) {
                    admin(socket.getOutputStream(), exchange);
                } else {
                    send(socket.getOutputStream(), exchange, 404, null);
                }
            } catch (IOException e) {
                if (sServer.isClosed()) {
                    return;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /** The Basic credentials the admin session accepts. */
    public static void setCredentials(String user, String password) {
        sUser = user;
        sPassword = password;
    }

    /** The tag the script's commands carry (C-APDU is 22). */
    public static void setScriptTag(int tag) {
        sScriptTag = tag;
    }

    /**
     * Queues an answer that the next request gets instead of the protocol's, so that a test can
     * give the agent answers the TSM would not.
     *
     * @param headers name, value, name, value...
     */
    public static synchronized void queueAnswer(int status, byte[] body, String... headers) {
        sAnswers.add(new Object[] { status, body, headers });
    }

    /** @return how many requests reached the server since start() */
    public static int requests() {
        return sRequests.get();
    }

    private static void inbox(OutputStream out, Exchange exchange) throws IOException {
        try {
            JSONObject answer = new JSONObject();
            JSONArray notifications = new JSONArray();
            answer.put("notifications", notifications);
            if ("POST".equals(exchange.method)) {
                JSONObject info = new JSONObject(new String(exchange.body, "UTF-8"));
                JSONObject value = info.optJSONObject("payload") == null ? null
                        : info.getJSONObject("payload").optJSONObject("value");
                JSONObject identity = info.optJSONObject("identity");
                boolean complete = identity != null && value != null && value.optJSONArray("se") != null
                        && value.optJSONObject("device") != null;
                if (complete) {
                    synchronized (sDevices) {
                        sDevices.put(identity.getString("value"),
                                value.getJSONArray("se").getJSONObject(0).getString("id"));
                    }
                }
                JSONObject status = new JSONObject().put("code", complete ? 0 : 1);
                notifications.put(new JSONObject().put("payload", new JSONObject()
                        .put("type", "notifyDeviceId").put("value", new JSONObject().put("status", status))));
            } else {
                String identity = exchange.header("Identity-Value");
                String cplc;
                synchronized (sDevices) {
                    cplc = identity == null ? null : sDevices.get(identity);
                }
                if (cplc != null && cplc.substring(56, 60).equals(OLD_DATE)) {
                    notifications.put(new JSONObject()
                            .put("identity", new JSONObject()
                                    .put("type", exchange.header("Identity-Type"))
                                    .put("value", identity))
                            .put("payload", new JSONObject().put("type", "OTIScript").put("value",
                                    new JSONObject().put("url", "https://kms.example:" + PORT + "/admin"))));
                }
            }
            exchange.responseHeaders.put("Content-Type", "application/json");
            send(out, exchange, 200, answer.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            send(out, exchange, 400, null);
        }
    }

    private static void admin(OutputStream out, Exchange exchange) throws IOException {
        byte[] body = exchange.body;
        String expected = "Basic " + Base64.getEncoder().encodeToString((sUser + ":" + sPassword).getBytes("UTF-8"));
        if (!PROTOCOL.equals(exchange.header("X-Admin-Protocol"))) {
            send(out, exchange, 400, null);
            return;
        }
        if (!expected.equals(exchange.header("Authorization"))) {
            send(out, exchange, 403, null);
            return;
        }
        exchange.responseHeaders.put("X-Admin-Protocol", PROTOCOL);
        String seList = exchange.header("X-Admin-SE-List");
        String cplc = seList == null ? "" : seList.substring(seList.lastIndexOf('/') + 1);
        if (body.length == 0) {
            // first request of the session: the script that writes the new date
            String newCplc = cplc.substring(0, 56) + NEW_DATE + cplc.substring(60);
            String capdu = "80DA9F7F" + hexByte(newCplc.length() / 2) + newCplc;
            String script = "AE80" + hexByte(sScriptTag) + hexByte(capdu.length() / 2) + capdu + "0000";
            exchange.responseHeaders.put("X-Admin-Next-URI", "/admin/response");
            exchange.responseHeaders.put("X-Admin-Targeted-SE", seList);
            exchange.responseHeaders.put("X-Admin-Targeted-Application", ISD);
            exchange.responseHeaders.put("Content-Type", SCRIPT_TYPE);
            send(out, exchange, 200, fromHex(script));
            return;
        }
        // the script's responses: AF 80, 23 len R-APDU ..., 00 00
        String responses = toHex(body);
        if (responses.startsWith("AF8023") && responses.substring(0, responses.length() - 4).endsWith("9000")) {
            String newCplc = cplc.substring(0, 56) + NEW_DATE + cplc.substring(60);
            synchronized (sDevices) {
                sDevices.put(newCplc.substring(0, 36), newCplc);
            }
        }
        send(out, exchange, 204, null);
    }

    private static void send(OutputStream out, Exchange exchange, int status, byte[] body) throws IOException {
        // The reason phrase is always "OK" below 300 and "Error" otherwise, not the standard one
        // such as "No Content" for 204 or "Forbidden" for 403. HTTP clients are to ignore the
        // phrase, so only the code carries meaning.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error")
                .append("\r\nConnection: close\r\n");
        if (status != 204) {
            head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        }
        for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes("UTF-8"));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String hexByte(int value) {
        return String.format("%02X", value);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(hexByte(b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
