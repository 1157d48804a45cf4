package com.a.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an HTTP client library that the agent uses under a hidden name and that no
 * registry serves: a small client over HttpURLConnection, written from UrlConnectionExecutor's
 * calls. Settings are kept until the first response call, which sends the request; I/O failures
 * from then on are thrown as the unchecked {@link c}.
 */
public class a {

    /** Unchecked wrapper of the IOException of a request. */
    public static class c extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final IOException cause;

        public c(IOException cause) {
            super(cause);
            this.cause = cause;
        }

        public IOException a() {
            return cause;
        }
    }

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private final String method;
    private Proxy proxy = Proxy.NO_PROXY;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean useCaches = true;
    private boolean followRedirects = true;
    private int connectTimeout;
    private int readTimeout;
    private boolean chunked;
    private byte[] body;
    private HttpURLConnection connection;
    private byte[] responseBody;

    public a(String url, String method) {
        this.url = url;
        this.method = method;
    }

    /** Routes the request through an HTTP proxy. */
    public a a(String host, int port) {
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        return this;
    }

    /** No cached answers. */
    public a g() {
        useCaches = false;
        return this;
    }

    /** Redirects are not followed. */
    public a f() {
        followRedirects = false;
        return this;
    }

    /** Connect timeout. */
    public a j() {
        connectTimeout = TIMEOUT_MS;
        return this;
    }

    /** Read timeout. */
    public a i() {
        readTimeout = TIMEOUT_MS;
        return this;
    }

    /** Request headers. */
    public a a(Map<String, String> requestHeaders) {
        headers.putAll(requestHeaders);
        return this;
    }

    /** Chunked transfer mode for the body. */
    public a d() {
        chunked = true;
        return this;
    }

    /** Request body. */
    public a a(byte[] requestBody) {
        body = requestBody;
        return this;
    }

    /** @return the status code */
    public int a() {
        try {
            return send().getResponseCode();
        } catch (IOException e) {
            throw new c(e);
        }
    }

    /** @return the status message */
    public String c() {
        try {
            return send().getResponseMessage();
        } catch (IOException e) {
            throw new c(e);
        }
    }

    /** @return the response headers by name; the status line stands under the null name */
    public Map<String, ?> h() {
        return send().getHeaderFields();
    }

    /** @return one response header */
    public String a(String name) {
        return send().getHeaderField(name);
    }

    /** @return true when the response has no body */
    public boolean b() {
        int code = a();
        return "HEAD".equals(method) || code == 204 || code == 304 || e().length == 0;
    }

    /** @return the response body, of an error status too */
    public byte[] e() {
        if (responseBody == null) {
            try {
                HttpURLConnection conn = send();
                InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
                responseBody = out.toByteArray();
            } catch (IOException e) {
                throw new c(e);
            }
        }
        return responseBody;
    }

    private HttpURLConnection send() {
        if (connection != null) {
            return connection;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
            conn.setRequestMethod(method);
            conn.setUseCaches(useCaches);
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // The connection sets Host itself from the URL.
                if (!"Host".equalsIgnoreCase(header.getKey())) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                if (chunked) {
                    conn.setChunkedStreamingMode(0);
                } else {
                    conn.setFixedLengthStreamingMode(body.length);
                }
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            connection = conn;
            return conn;
        } catch (IOException e) {
            throw new c(e);
        }
    }
}
