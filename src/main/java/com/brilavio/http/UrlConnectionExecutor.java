/*
 * Sends an HttpRequest with the http-request library's HttpRequest class and copies the reply into
 * a BasicHttpResponse. The URL joins the scheme chosen by the secure flag, the Host header and the
 * URI. A proxy from AgentSettings is used when one is set, caching and redirects are off, and both
 * timeouts are 30 seconds. Failures while sending or reading become HttpIOException.
 */
package com.brilavio.http;

import com.brilavio.agent.AgentSettings;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Simple HTTP client
 */
public final class UrlConnectionExecutor implements HttpExecutor {

	private final boolean secure;

	public UrlConnectionExecutor(final boolean secure) {
		this.secure = secure;
	}

	@Override
	public final HttpResponse execute(final HttpRequest request) throws HttpIOException {
		String version = request.getVersion();
		// Only "HTTP/1.1" passes; a null version throws NullPointerException here.
		if (!version.equals("HTTP/1.1")) {
			throw new UnsupportedVersionException("HTTP version \""+version+"\" is not supported");
		}

		com.github.kevinsawicki.http.HttpRequest connection;
		String url = (this.secure?"https":"http") + "://" + request.getHeader("Host") + request.getUri();
		connection = new com.github.kevinsawicki.http.HttpRequest(url, request.getMethod());

		// route through the configured proxy, if any
		if (AgentSettings.proxyUrl!=null && AgentSettings.proxyUrl.length()>0) {
			try {
				URL proxyUrl = new URL(AgentSettings.proxyUrl);
				String host = proxyUrl.getHost();
				int port = proxyUrl.getPort();
				// getPort gives -1 when the proxy URL names no port, so the scheme's default port
				// is used.
				if (port==-1) {
					port = proxyUrl.getDefaultPort();
				}
				connection.useProxy(host, port);
			} catch (MalformedURLException e) {
				// malformed proxy URL is ignored
			}
		}

		connection.useCaches(false);
		// A 3xx reply reaches the caller as is.
		connection.followRedirects(false);
		connection.connectTimeout(30000);
		connection.readTimeout(30000);
		connection.headers(request.getHeaders());

		if ("chunked".equals(request.getHeader("Transfer-Encoding"))) {
			connection.chunk(0);
		}

		byte[] body = request.getBody();
		try {
			if (body != null && body.length > 0) {
				connection.send(body);
			}
			HttpResponse response = new BasicHttpResponse();
			HttpResponse.StatusLine status = new HttpResponse.StatusLine();
			status.code = connection.code();
			status.reason = connection.message();
			response.setStatus(status);
			// The version is fixed at HTTP/1.1, whatever the server replied.
			response.setVersion("HTTP/1.1");

			for (String name: connection.headers().keySet()) {
				if (name != null) {
					response.setHeader(name, connection.header(name));
				}
			}

			if (!connection.isBodyEmpty()) {
				response.setBody(connection.bytes());
			}

			return response;

		} catch (com.github.kevinsawicki.http.HttpRequest.HttpRequestException e) {
			// Only the cause is kept, dropping the library's wrapper.
			throw new HttpIOException(e.getCause());
		}
	}
}
