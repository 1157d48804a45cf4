/*
 * Collects the fields of an admin POST request through chained setters and turns them into an
 * HttpRequest in build(). Setters only store values, and every check happens in build(). It throws
 * RuntimeException when the protocol or sender header is empty or the credentials are null. The
 * target URL supplies the request path, the Host header and the port, so url must be assigned
 * before build() is called.
 */
package com.brilavio.remote.admin;

import android.text.TextUtils;
import android.util.Base64;

import com.brilavio.http.BasicHttpRequest;
import com.brilavio.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URL;

public final class HttpRequestBuilder implements RequestBuilder {
    private String protocol;
    private String contentType;
    private String from;
    private byte msgBody[];
    private String scriptStatus;
    private boolean resume;
    private String seList;
    private String username;
    private String password;
    private boolean chunked;
    /**
     * Package-visible so code in the same package can assign it; build() reads its path, host and
     * port and throws NullPointerException if it is null.
     */
    URL url;

    /**
     * For headers the request cannot go without: a null or empty value aborts the whole build
     * instead of sending the header blank.
     */
    private static void addMandatoryHeader(HttpRequest request, String name, String value) {
        if (TextUtils.isEmpty(value)) {
            throw new RuntimeException("Header \"" + name + "\" is mandatory");
        }
        request.setHeader(name, value);
    }

    private static void addOptionalHeader(HttpRequest request, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            request.setHeader(name, value);
        }
    }

    private static byte[] toUtf8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding is not supported", e);
        }
    }

    @Override
    public final RequestBuilder setProtocol(String protocolVersion) {
        this.protocol = protocolVersion;
        return this;
    }

    @Override
    public final RequestBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @Override
    public final RequestBuilder setFrom(String fromId) {
        this.from = fromId;
        return this;
    }

    @Override
    public final RequestBuilder setScriptStatus(String scriptStatus) {
        this.scriptStatus = scriptStatus;
        return this;
    }

    @Override
    public final RequestBuilder setResume() {
        this.resume = true;
        return this;
    }

    @Override
    public final RequestBuilder setSeList(String SeList) {
        this.seList = SeList;
        return this;
    }

    @Override
    public final RequestBuilder setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * Clears chunked, so a body set here is framed with Content-Length.
     */
    @Override
    public final RequestBuilder setBody(byte[] body) {
        this.msgBody = body;
        this.chunked = false;
        return this;
    }

    @Override
    public final HttpRequest build() {
        HttpRequest request = new BasicHttpRequest();
        request.setMethod("POST");
        request.setUri(this.url.getFile());

        request.setVersion("HTTP/1.1");

        // A null or zero-length body sends no body and neither framing header; a 5-byte body gets
        // Content-Length "5".
        if (this.msgBody != null && this.msgBody.length != 0) {
            request.setBody(this.msgBody);
            if (this.chunked) {
                request.setHeader("Transfer-Encoding", "chunked");
            } else {
                request.setHeader("Content-Length", String.valueOf(this.msgBody.length));
            }
        }

        addMandatoryHeader(request, "X-Admin-Protocol", this.protocol);
        addMandatoryHeader(request, "X-Admin-From", this.from);

        // Only null is rejected; empty strings still give a non-empty value, e.g. "u" and "p" give
        // "Basic dTpw", with NO_WRAP keeping it on one line.
        if (this.username == null || this.password == null) {
            throw new RuntimeException("Authorization credentials are mandatory and can't be null values");
        }

        addMandatoryHeader(request, "Authorization", "Basic " + Base64.encodeToString(toUtf8Bytes(this.username + ":" + this.password), Base64.NO_WRAP));
        // URL.getPort() returns -1 when the URL names no port, so Host then carries the host
        // alone; port 8443 gives "host:8443".
        String portSuffix = this.url.getPort() == -1 ? "" : ":" + this.url.getPort();
        addMandatoryHeader(request, "Host", this.url.getHost() + portSuffix);

        // Unset optional values are skipped rather than sent as empty headers.
        addOptionalHeader(request, "Content-Type", this.contentType);
        addOptionalHeader(request, "X-Admin-SE-List", this.seList);
        addOptionalHeader(request, "X-Admin-Script-Status", this.scriptStatus);

        if (this.resume) {
            request.setHeader("X-Admin-Resume", "true");
        }

        return request;
    }
}
