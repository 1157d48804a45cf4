/*
 * Robolectric tests of HttpRequestBuilder: url is set straight on the field and the setters chain.
 * build then either produces an HttpRequest whose method, URI and headers are checked, or throws a
 * RuntimeException when a mandatory header is missing.
 */
package com.brilavio.remote.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brilavio.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestBuilderTest {

    @Test
    public void headersOfARequest() throws Exception {
        HttpRequestBuilder builder = new HttpRequestBuilder();
        builder.url = new URL("https://kms.example:23443/admin/response?s=1");
        HttpRequest request = builder.setProtocol("globalplatform-remote-admin/1.1").setFrom("agent")
                .setCredentials("login", "password").setSeList("//se-id/CPLC/00").setScriptStatus("ok")
                .setResume().setBody(new byte[] { 1, 2, 3 }).build();

        assertEquals("POST", request.getMethod());
        // The request URI keeps the path and the query but not the host.
        assertEquals("/admin/response?s=1", request.getUri());
        // Host carries the port when the URL has one; the second builder below has none and gets
        // the bare host.
        assertEquals("kms.example:23443", request.getHeader("Host"));
        assertEquals("Basic bG9naW46cGFzc3dvcmQ=", request.getHeader("Authorization"));
        // Content-Length is the body's byte count, three here.
        assertEquals("3", request.getHeader("Content-Length"));
        assertEquals("true", request.getHeader("X-Admin-Resume"));
        assertEquals("ok", request.getHeader("X-Admin-Script-Status"));
        assertNull(request.getHeader("Content-Type")); // optional and not set

        builder = new HttpRequestBuilder();
        builder.url = new URL("https://kms.example/admin");
        assertEquals("kms.example", builder.setProtocol("p").setFrom("a").setCredentials("u", "p").build()
                .getHeader("Host"));
    }

    @Test
    public void mandatoryHeadersAreChecked() throws Exception {
        HttpRequestBuilder builder = new HttpRequestBuilder();
        builder.url = new URL("https://kms.example/admin");
        // All three calls share one builder, so settings carry over: the second has a protocol but
        // an empty From, and the third restores From but gives a null password.
        assertFails(builder.setFrom("agent").setCredentials("login", "password")); // no protocol
        assertFails(builder.setProtocol("p").setFrom(""));
        assertFails(builder.setFrom("agent").setCredentials("login", null));
    }

    private static void assertFails(RequestBuilder builder) {
        try {
            builder.build();
            fail("built without a mandatory header");
        } catch (RuntimeException expected) {
        }
    }
}
