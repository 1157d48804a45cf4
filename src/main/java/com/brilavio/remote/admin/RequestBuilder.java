/*
 * Fluent contract for assembling an admin HTTP request: each setter returns the builder so calls
 * can be chained, and build() produces the HttpRequest from the stored values.
 */
package com.brilavio.remote.admin;

import com.brilavio.http.HttpRequest;

public interface RequestBuilder {
    RequestBuilder setProtocol(String protocol);

    RequestBuilder setContentType(String contentType);

    RequestBuilder setFrom(String from);

    RequestBuilder setScriptStatus(String scriptStatus);

    RequestBuilder setResume();

    RequestBuilder setSeList(String SeList);

    RequestBuilder setCredentials(String username, String password);

    RequestBuilder setBody(byte[] body);

    HttpRequest build();
}
