/*
 * Helpers for sending JSON over HttpURLConnection with Identity-Type and Identity-Value headers,
 * routed through an HTTP proxy when the static AgentSettings.proxyUrl is non-empty and parses as a
 * URL. postJson sends a payload and returns the response body as one string, or null on any
 * failure. openJsonConnection only configures a connection and leaves connecting and reading to
 * the caller. readResponse turns a connection's status code and body into an HttpResponse and
 * stores the body text in the status line's reason field.
 */
package com.brilavio.agent;

import com.brilavio.http.BasicHttpResponse;
import com.brilavio.http.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * For codes of 400 and up the body is read from the error stream. Lines are joined with no
     * separators, so a 404 with body "a\nb" becomes code 404 and reason "ab". Read failures give
     * code 0 and "No Internet." rather than an exception.
     */
    public static HttpResponse readResponse(final HttpURLConnection urlConnection) {
        final HttpResponse httpResponse = new BasicHttpResponse();
        final HttpResponse.StatusLine statusLine = new HttpResponse.StatusLine();
        try {
            final int statusCode = urlConnection.getResponseCode();
            InputStream in;
            if (statusCode >= 400) {
                in = urlConnection.getErrorStream();
            } else {
                in = urlConnection.getInputStream();
            }
            final BufferedReader responseStreamReader = new BufferedReader(
                    new InputStreamReader(in));
            final StringBuilder responseStringBuilder = new StringBuilder();
            String str;
            while ((str = responseStreamReader.readLine()) != null) {
                responseStringBuilder.append(str);
            }
            // getResponseCode is cached by the connection after the first call, so this returns
            // the same value as statusCode.
            statusLine.code = urlConnection.getResponseCode();
            statusLine.reason = responseStringBuilder.toString();
            httpResponse.setStatus(statusLine);
        } catch (IOException e) {
            // Code 0 is not a real HTTP status, so callers can use it to tell a failed exchange
            // from a server reply.
            statusLine.code = 0;
            statusLine.reason = "No Internet.";
            httpResponse.setStatus(statusLine);
        } catch (NullPointerException e2) {
            // A missing error stream ends up here as well
            statusLine.code = 0;
            statusLine.reason = "No Internet.";
            httpResponse.setStatus(statusLine);
            return httpResponse;
        }
        return httpResponse;
    }

    /**
     * The body is read from the error stream for statuses of 400 and up, so server error bodies
     * come back as normal strings. A null return means some exception occurred, which is distinct
     * from an empty body "".
     */
    public static String postJson(final String url, final String payload,
            final String headerType, final String headerValue) {
        HttpURLConnection urlConnection = null;
        try {
            URL urlJ = new URL(url);
            try {
                if (AgentSettings.proxyUrl != null
                        && AgentSettings.proxyUrl.length() > 0) {
                    URL proxyUrlJ = new URL(AgentSettings.proxyUrl);
                    String proxyHost = proxyUrlJ.getHost();
                    int proxyPort = proxyUrlJ.getPort();
                    if (proxyPort == -1) {
                        proxyPort = proxyUrlJ.getDefaultPort();
                    }
                    urlConnection = (HttpURLConnection) urlJ
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyHost, proxyPort)));
                } else {
                    urlConnection = (HttpURLConnection) urlJ.openConnection();
                }
            } catch (MalformedURLException e2) {
                // An invalid proxy address falls back to a direct connection
                urlConnection = (HttpURLConnection) urlJ.openConnection();
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Identity-Type", headerType);
            urlConnection.setRequestProperty("Identity-Value", headerValue);
            // Connect and read each time out after 10 seconds, and a timeout surfaces as an
            // IOException that yields null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            final OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream());
            out.write(payload);
            out.flush();
            out.close();
            // The payload is written and the stream closed before this call, and the response code
            // is read only once the request has been sent.
            final int status = urlConnection.getResponseCode();
            InputStream is;
            if (status >= 400) {
                is = urlConnection.getErrorStream();
            } else {
                is = urlConnection.getInputStream();
            }
            final BufferedReader responseStreamReader = new BufferedReader(
                    new InputStreamReader(is));
            String s;
            String result;
            // Each readLine strips its line terminator, so the lines are concatenated with no
            // separators.
            for (s = ""; (result = responseStreamReader.readLine()) != null; s += result) {
            }
            return s;
        } catch (IOException e) {
            return null;
        } catch (Exception e3) {
            return null;
        } finally {
            // The finally block runs after the body has been read into s, so disconnecting here
            // does not cut off the returned text.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * The proxy and header setup matches postJson, but no request method is set, so the connection
     * keeps HttpURLConnection's default of GET, and output is disabled. The connection is returned
     * unconnected, so the caller may still change request properties before the first connect or
     * read. Failures are rethrown unchanged.
     */
    public static HttpURLConnection openJsonConnection(final String url, final String headerType,
            final String headerValue) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            final URL urlJ = new URL(url);
            try {
                if (AgentSettings.proxyUrl != null
                        && AgentSettings.proxyUrl.length() > 0) {
                    URL proxyUrlJ = new URL(AgentSettings.proxyUrl);
                    String proxyHost = proxyUrlJ.getHost();
                    int proxyPort = proxyUrlJ.getPort();
                    if (proxyPort == -1) {
                        proxyPort = proxyUrlJ.getDefaultPort();
                    }
                    urlConnection = (HttpURLConnection) urlJ
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyHost, proxyPort)));
                } else {
                    urlConnection = (HttpURLConnection) urlJ.openConnection();
                }
            } catch (MalformedURLException e2) {
                // An invalid proxy address falls back to a direct connection
                urlConnection = (HttpURLConnection) urlJ.openConnection();
            }
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Identity-Type", headerType);
            urlConnection.setRequestProperty("Identity-Value", headerValue);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            return urlConnection;
        } catch (IOException e) {
            throw e;
        } catch (Exception e3) {
            throw e3;
        }
    }
}
