/*
 * Runs one remote administration session against a secure element. It reads the secure element
 * list through SecureElementUtils and sends an initial HTTP request to the configured server. It
 * then loops on the parsed replies: it opens a CommandSession channel to the targeted SE and
 * application, sends the script's command APDUs one by one, and posts the encoded responses to the
 * next URI the server names. Two response parsers check the reply headers. The strict one treats a
 * 204 like a retryable server error, and the lenient one accepts a 204 as a delay-only reply.
 * Network failures and 5xx replies are retried by polling loops bounded by pollIntervalMs and
 * pollTimeoutMs, while protocol errors and 4xx replies are thrown.
 */
package com.brilavio.remote.admin;

import android.text.TextUtils;
import android.util.Log;

import com.brilavio.agent.AgentSettings;
import com.brilavio.agent.StatusHolder;
import com.brilavio.apdu.ResponseApdu;
import com.brilavio.remote.admin.script.CommandParseException;
import com.brilavio.remote.admin.script.CommandSession;
import com.brilavio.remote.admin.script.ResponseParseException;
import com.brilavio.remote.admin.script.ScriptCommand;
import com.brilavio.remote.admin.script.ScriptResponse;
import com.brilavio.http.HttpException;
import com.brilavio.http.HttpExecutor;
import com.brilavio.http.HttpIOException;
import com.brilavio.http.HttpRequest;
import com.brilavio.http.HttpRequestException;
import com.brilavio.http.HttpResponse;
import com.brilavio.http.HttpResponse.StatusLine;
import com.brilavio.http.UrlConnectionExecutor;
import com.brilavio.tlv.Tlv;
import com.brilavio.util.HexConverter;
import com.brilavio.otdeviceagent.DeviceAgentListener;
import com.brilavio.otdeviceagent.SecureElementListener;
import com.brilavio.otdeviceagent.exception.AppNotFoundException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle the setup/maintenance of a Remote Administration session.  Interacts with
 * the secure element servicing it, the remote entity that communicates with it, and
 * the local implementation for session monitoring.
 */
public class AdminSession
{
	/**
	 * Log tag built from the class's simple name and shared by every Log call in the class,
	 * including the static helpers.
	 */
	private static final String TAG = AdminSession.class.getSimpleName();
	
    /**
     * Static switch that guards every Log call in this class. Because it is static, flipping it
     * affects all instances and the static parse methods at once.
     */
    public static boolean loggingEnabled = false;

    /**
     * Parsed form of serverUrl, set at the start of execute. Its protocol, host and port are
     * reused to build the URL for each next URI the server sends.
     */
    private URL url;

    /**
     * Server address as given to the constructor. It is parsed again on each execute call, so it
     * can't fail until execute runs.
     */
    private String serverUrl;

    /**
     * True when the parsed URL's protocol is https. It is passed to UrlConnectionExecutor, and
     * execute overwrites the constructor's default.
     */
    private boolean secure;

    /**
     * Sent as the From value of every request built in execute.
     */
    private String agentId;

    /**
     * User credential passed to setCredentials together with password on every request built in
     * execute.
     */
    private String userId;

    /**
     * Password credential. execute logs only whether it is null and masks its value.
     */
    private String password;

    private int port;

    /**
     * Status string sent back with each response post: "ok", "unavailable-se",
     * "unknown-application" or "security-error". A response body is attached only while it is
     * "ok".
     */
    private String scriptStatus;

    /**
     * Receives networkSendException during polling, scriptException when opening a channel or
     * sending an APDU fails, and notifyStatus after each APDU.
     */
    private DeviceAgentListener listener;

    /**
     * Handle used to read the SE list and to build the CommandSession that reaches the secure
     * element.
     */
    private SecureElementListener seListener;

    /**
     * Text from SecureElementUtils.getCplcString. It must be non-null and non-empty before any
     * request is sent. It goes out with every request and is searched, ignoring case, for the
     * targeted SE name.
     */
    private String seList;

    /**
     * Channel holder created anew by each execute call. Its channelOpen, appName and aid decide
     * whether a following script can reuse the open channel or must reopen it.
     */
    private CommandSession session;

    /**
     * Wait before every poll attempt, including the first. The default is 3000 ms, and
     * setPollTiming can change it.
     */
    private int pollIntervalMs;

    /**
     * Total time budget for one polling loop, counted from the loop's start. The default is 180000
     * ms. It is checked before the sleep, so the last request can finish after the budget has
     * passed.
     */
    private int pollTimeoutMs;

    /**
     * Copied from AgentSettings.initialLoad when the session is built. While true, execute returns
     * true at the first reply carrying a script, without running it.
     */
    private boolean initialLoad;
    
    /**
     * Creates an AdminSession
     * 
     * @param urlString
     *            URL of the server
     * @param agentId
     *            Agent identifier sent with the requests
     * @param userId
     *            UserId credential sent with the requests
     * @param password
     *            Password credential sent with the requests
     * @param seListener
     *            - Secure Element Listener object
     * @param listener
     *            DeviceAgent listener instance
     */
    public AdminSession(final String urlString, final String agentId,
            final String userId, final String password, final SecureElementListener seListener, final DeviceAgentListener listener)
    {
        // Defaults: HTTPS on its standard port, status "ok", and no SE list or channel until
        // execute runs.
        secure = true;
        port = 443;
        scriptStatus = "ok";
        seList = null;
        session = null;
        // Poll timing defaults are 3 s between attempts and at most 3 minutes per polling loop, so
        // roughly 60 attempts, fewer when requests are slow.
        this.pollIntervalMs = 3000;
        this.pollTimeoutMs = 180000;
        this.initialLoad = false;

        this.listener = listener;
        this.seListener = seListener;

        this.serverUrl = urlString;
        this.agentId = agentId;
        this.userId = userId;
        this.password = password;
        
        // The flag is forced false and then raised only when the global AgentSettings flag is set
        // at construction time. Later changes to AgentSettings do not reach this instance.
        initialLoad = false;
        
        if(AgentSettings.initialLoad)
        {
        	initialLoad = true;
        }
    }

    /**
     * Polls for update of the session
     * 
     * @param request
     *            HttpRequest object
     * @param client
     *            HttpExecutor object
     * @return RequestData object with the request data
     * @throws AdminException
     * @throws HttpException
     */
    
    private RequestData pollSessionStrict(final HttpRequest request,
            final HttpExecutor client) throws AdminException,
            HttpException
    {
        // requestData is replaced on each successful parse. If every attempt fails until the
        // timeout, the empty RequestData built below is returned, and execute reads its all-null
        // fields as the end of the session.
        RequestData requestData = null;
        boolean polling = true;
        int attempt = 1;
        long startTime = System.currentTimeMillis();
        // Publishes the POLLING state that listeners later read through StatusHolder in
        // notifyStatus.
        StatusHolder.status = "POLLING";
        requestData = new RequestData();
        // The loop continues only while a retryable failure set polling and the elapsed time is
        // within pollTimeoutMs. A success or a thrown error leaves it.
        while (polling && System.currentTimeMillis() - startTime <= this.pollTimeoutMs)
        {
            // Cleared at the top of each pass so that a successful parse ends the loop; only the
            // retryable catch blocks set it again.
            polling = false;
            try
            {
                // Waits before the request. An interrupt only cuts the wait short, because the
                // request in finally still runs.
                Thread.sleep(this.pollIntervalMs);
            } catch (InterruptedException ie)
            {
            } finally
            {
                try
                {
                    // Strict parsing, so a 204 raises HttpRequestException and is retried like a
                    // server error rather than accepted.
                    requestData = parseResponseStrict(request, client);
					// attempt starts at 1 and rises with each request, so the listener receives 1,
					// 2, 3 and so on for successive failures.
					attempt++;
                } catch (HttpIOException ie)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "NetworkException: Failed to make admin session request "
                                        + ie.getMessage());
                    }
                    // Reports the network failure with the attempt number, then sets polling so
                    // another attempt follows after the interval.
                    listener.networkSendException(
                            "NetworkException: Failed to make admin session request "
                                    + ie.getMessage(), attempt, 0);
                    polling = true;
					attempt++;
                } catch (AdminException pe)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "RoHProtocolException: Failed to make admin session request "
                                        + pe.getMessage());
                    }
                    // Protocol errors in the reply are not retried. They are wrapped and rethrown,
                    // which ends polling and the session.
                    throw new AdminException(pe);
                } catch (HttpException be)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "BadRequestException: Bad admin session request "
                                        + be.getMessage());
                    }
                    // 4xx replies (bad request, forbidden, precondition failed and the rest of
                    // that range) are not retried and propagate to execute.
                    throw new HttpException(be);
                } catch (HttpRequestException se)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "Server exception: " + se.getMessage());
                    }
                    // 5xx replies, and a 204 under strict parsing, are reported to the listener
                    // and retried like network failures.
                    listener.networkSendException(
                            "Server exception: " + se.getMessage(), attempt, 0);
                    polling = true;
					attempt++;
                }
            }
        }
        return requestData;
    }

    /**
     * Creates a URL from the provided information
     * 
     * @param host
     *            Host of the server
     * @param path
     *            URI of the request
     * @param secure
     *            protocol http or https
     * @param port
     *            port number
     * @return created URL
     */
    
    private static URL buildUrl(final String host, final String path,
            final boolean secure, final int port)
    {
        // Logging only; the method builds the URL from parts, with the path taken as-is.
        if (loggingEnabled)
        {
            Log.w(TAG, "createUrl()");
        }
        URL url = null;
        if (loggingEnabled)
        {
            Log.w(TAG, "createUrl() port: " + port);
        }
        try
        {
            if (port != -1)
            {
                url = new URL(secure ? "https" : "http", host, port, path);
            } else
            {
                url = new URL(secure ? "https" : "http", host, path);
            }
        } catch (MalformedURLException e)
        {
            // A malformed result is wrapped in an unchecked RuntimeException, so it escapes
            // execute outside the exceptions that method declares.
            throw new RuntimeException(e);
        }
        return url;
    }

    /**
     * Case-insensitive substring test used to check that the targeted SE appears in the SE list
     * text. Null arguments become empty strings, and an empty search string matches any text,
     * since contains("") is true.
     */
    private static boolean containsIgnoreCase(final String str,
            final String searchStr)
    {
        String internalStr = str;
        String internalSearchStr = searchStr;
        if (null == str)
        {
            internalStr = "";
        }
        if (null == searchStr)
        {
            internalSearchStr = "";
        }
        // Both sides are lowercased with the default locale before the substring check, so for
        // example "SE_A" is found in "...se_a...".
        return internalStr.toLowerCase()
                .contains(internalSearchStr.toLowerCase());
    }

    /**
     * Same retry loop as pollSessionStrict, but replies go through parseResponse, so a 204 ends
     * polling successfully with a delay-only RequestData. It is used for resume requests after a
     * response post fails.
     */
    private RequestData pollSessionLenient(final HttpRequest request,
            final HttpExecutor client) throws AdminException,
            HttpException
    {
        RequestData requestData = null;
        boolean polling = true;
        int attempt = 1;
        long startTime = System.currentTimeMillis();
        // Sets the same POLLING state as the strict loop, so listeners can't tell which loop is
        // running.
        StatusHolder.status = "POLLING";
        requestData = new RequestData();
        while (polling && System.currentTimeMillis() - startTime <= this.pollTimeoutMs)
        {
            // Cleared each pass; only a network or server failure sets it again and leads to
            // another attempt.
            polling = false;
            try
            {
                Thread.sleep(this.pollIntervalMs);
            } catch (InterruptedException ie)
            {
            } finally
            {
                try
                {
                    // On success, polling stays false and the loop ends, returning this
                    // RequestData to execute.
                    requestData = parseResponse(request, client);
                    attempt++;
                } catch (HttpIOException ie)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "NetworkException: Failed to make admin session request "
                                        + ie.getMessage());
                    }
                    listener.networkSendException(
                            "NetworkException: Failed to make admin session request "
                                    + ie.getMessage(), attempt, 0);
                    polling = true;
					attempt++;
                } catch (AdminException pe)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "RoHProtocolException: Failed to make admin session request "
                                        + pe.getMessage());
                    }
                    // Protocol errors are wrapped and rethrown without retry, the same as in the
                    // strict loop.
                    throw new AdminException(pe);
                } catch (HttpException be)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "BadRequestException: Bad admin session request "
                                        + be.getMessage());
                    }
                    throw new HttpException(be);
                } catch (HttpRequestException se)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "Server exception: " + se.getMessage());
                    }
                    // Retryable failure: the listener sees the attempt number, and the loop waits
                    // pollIntervalMs before resending the same request.
                    listener.networkSendException(
                            "Server exception: " + se.getMessage(), attempt, 0);
                    polling = true;
					attempt++;
                }
            }
        }
        return requestData;
    }
    
    /**
     * Sends the request once and maps the reply. A 200 is checked and turned into RequestData. A
     * 204, 500 or other 5xx becomes HttpRequestException, which callers retry. A 400, 403, 412 or
     * other 4xx becomes HttpException. Any other code becomes AdminException. Used for the initial
     * request, where a reply with no content is treated as not yet ready.
     */
    private static RequestData parseResponseStrict(final HttpRequest request,
            final HttpExecutor client) throws HttpIOException,
            AdminException, HttpException, HttpRequestException
    {
        String nextUri = null;
        byte[] data = null;
        RequestData requestData = new RequestData();
        String processDelay = null;

        if (loggingEnabled)
        {
            Log.d(TAG, "HTTP request: " + request);
        }
        // A transport failure inside the executor surfaces as HttpIOException, which callers treat
        // as a network error and retry.
        HttpResponse httpResponse = client.execute(request);
        if (loggingEnabled)
        {
            Log.i(TAG, "Response: " + httpResponse);
        }

        StatusLine status = httpResponse.getStatus();
        switch (status.code)
        {
            case 200:
            {
                // The reply's protocol header must match the one this request sent, ignoring case;
                // a missing header also counts as a mismatch.
                String adminProtocol = httpResponse
                        .getHeader("X-Admin-Protocol");

                if ((adminProtocol == null)
                        || !adminProtocol.equalsIgnoreCase(request
                                .getHeader("X-Admin-Protocol")))
                {
                    throw new AdminException(
                            "Protocol version doesn't match");
                }
                // The next URI says whether the exchange continues. The process delay is only
                // stored when the reply carries no next URI and is a 204.
                nextUri = httpResponse
                        .getHeader("X-Admin-Next-URI");
                processDelay = httpResponse
                        .getHeader("X-Process-Delay");
                if (nextUri == null)
                {
                    if (status.code == 204)
                    {
                        requestData.processDelay = processDelay;
                    } else
                    {
                        // Without a next URI, a 200 reply is the last script. It must name a
                        // non-empty target SE and application and carry a card-content body.
                        String targetSe = httpResponse
                                .getHeader("X-Admin-Targeted-SE");
                        if (!TextUtils.isEmpty(targetSe))
                        {
                            String targetApp = httpResponse
                                    .getHeader("X-Admin-Targeted-Application");
                            if (!TextUtils.isEmpty(targetApp))
                            {
                                // The application identifier must pass
                                // SecureElementUtils.isValidAid, or the reply is rejected as
                                // malformed.
                                if (SecureElementUtils.isValidAid(targetApp))
                                {
                                    String contentType = httpResponse
                                            .getHeader("Content-Type");
                                    // The content type must equal the card-content-management type
                                    // exactly, ignoring case only; a differently written parameter
                                    // fails.
                                    if ((contentType != null)
                                            && contentType
                                                    .equalsIgnoreCase("application/vnd.globalplatform.card-content-mgt;version=1.0"))
                                    {
                                        data = httpResponse.getBody();
                                        // A 200 reply that should carry a script but has a null
                                        // body is rejected here rather than producing a
                                        // RequestData with no data.
                                        if ((data == null)
                                                && (status.code == 200))
                                        {
                                            throw new AdminException(
                                                    "Empty body in the response with status code 200 (has body)");
                                        }
                                        // Last-script result: data and targets are set and nextUri
                                        // stays null, which execute reads as "run and finish".
                                        requestData.data = data;
                                        requestData.targetApp = targetApp;
                                        requestData.targetSe = targetSe;
                                    } else
                                    {
                                        throw new AdminException(
                                                "Unexpected content type: "
                                                        + contentType);
                                    }
                                } else
                                {
                                    throw new AdminException(
                                            "X-Admin-Targeted-Application is malformed");
                                }
                            } else
                            {
                                throw new AdminException(
                                        "X-Admin-Targeted-Application is empty");
                            }
                        } else
                        {
                            throw new AdminException(
                                    "X-Admin-Targeted-SE is empty");
                        }
                    }
                } else
                {
                    // A next URI header that is present but empty is an error; a non-empty one
                    // means an intermediate script whose responses must be posted there.
                    if (!TextUtils.isEmpty(nextUri))
                    {
                        if (status.code != 204)
                        {
                            String targetSe = httpResponse
                                    .getHeader("X-Admin-Targeted-SE");
                            if (!TextUtils.isEmpty(targetSe))
                            {
                                String targetApp = httpResponse
                                        .getHeader("X-Admin-Targeted-Application");
                                if (!TextUtils.isEmpty(targetApp))
                                {
                                    if (SecureElementUtils
                                            .isValidAid(targetApp))
                                    {
                                        String contentType = httpResponse
                                                .getHeader("Content-Type");
                                        if ((contentType != null)
                                                && contentType
                                                        .equalsIgnoreCase("application/vnd.globalplatform.card-content-mgt;version=1.0"))
                                        {
                                            data = httpResponse.getBody();
                                            if ((data == null)
                                                    && (status.code == 200))
                                            {
                                                throw new AdminException(
                                                        "Empty body in the response with status code 200 (has body)");
                                            }
                                            // Intermediate result: nextUri and data are both set,
                                            // so execute runs the script and then posts the
                                            // responses to nextUri.
                                            requestData.nextUri = nextUri;
                                            requestData.data = data;
                                            requestData.targetApp = targetApp;
                                            requestData.targetSe = targetSe;
                                        } else
                                        {
                                            throw new AdminException(
                                                    "Unexpected content type: "
                                                            + contentType);
                                        }
                                    } else
                                    {
                                        throw new AdminException(
                                                "X-Admin-Targeted-Application is malformed");
                                    }
                                } else
                                {
                                    throw new AdminException(
                                            "X-Admin-Targeted-Application is empty");
                                }
                            } else
                            {
                                throw new AdminException(
                                        "X-Admin-Targeted-SE is empty");
                            }
                        } else
                        {
                            throw new AdminException(
                                    "Body can't be empty if X-Admin-Next-URI header is present");
                        }
                    } else
                    {
                        throw new AdminException(
                                "X-Admin-Next-URI is empty");
                    }
                }
                break;
            }
            case 204:
            {
                // Strict parsing turns 204 into a server-style error, so the initial request keeps
                // polling until the server has content.
                throw new HttpRequestException(status.code + " "
                        + status.reason);
            }
            case 400:
            case 403:
            case 412:
            {
                // Client errors listed here and the rest of the 4xx range are final and are thrown
                // as HttpException.
                throw new HttpException(status.code + " " + status.reason);
            }
            case 500:
            {
                throw new HttpRequestException(status.code + " "
                        + status.reason);
            }
            default:
            {
                // Status codes without their own case fall into ranges: 5xx is retryable and 4xx
                // is final.
                if (status.code >= 500 && status.code < 600)
                {
                    throw new HttpRequestException(status.code + " "
                            + status.reason);
                }
                if (status.code >= 400 && status.code < 500)
                {
                    throw new HttpException(status.code + " "
                            + status.reason);
                }

                // Informational, redirect and 2xx codes other than 200 end the session with
                // AdminException instead of being retried.
                throw new AdminException(
                        "Unexpected HTTP status code");
            }

        }
        return requestData;
    }
    
    /**
     * Same checks as parseResponseStrict, except that 204 shares the 200 path. A 204 without a
     * next URI yields a RequestData holding only processDelay, which is all null when
     * X-Process-Delay is absent. A 204 with a next URI is rejected because a body is required.
     */
    private static RequestData parseResponse(final HttpRequest request,
            final HttpExecutor client) throws HttpIOException,
            AdminException, HttpException, HttpRequestException
    {
        String nextUri = null;
        byte[] data = null;
        RequestData requestData = new RequestData();
        String processDelay = null;

        if (loggingEnabled)
        {
            Log.d(TAG, "HTTP request: " + request);
        }
        // Runs the request on the shared executor; failures propagate with the same exception
        // types as the strict parser.
        HttpResponse httpResponse = client.execute(request);
        if (loggingEnabled)
        {
            Log.i(TAG, "Response: " + httpResponse);
        }
        StatusLine status = httpResponse.getStatus();
        switch (status.code)
        {
            case 200:
            case 204:
            {
                String adminProtocol = httpResponse
                        .getHeader("X-Admin-Protocol");

                // Header echo check: the reply's protocol value must match the request's value,
                // ignoring case.
                if ((adminProtocol == null)
                        || !adminProtocol.equalsIgnoreCase(request
                                .getHeader("X-Admin-Protocol")))
                {
                    throw new AdminException(
                            "Protocol version doesn't match");
                }
                nextUri = httpResponse
                        .getHeader("X-Admin-Next-URI");
                processDelay = httpResponse
                        .getHeader("X-Process-Delay");
                if (nextUri == null)
                {
                    // Delay-only reply: the 204 carries no script, and execute waits processDelay
                    // milliseconds before resending the initial request.
                    if (status.code == 204)
                    {
                        requestData.processDelay = processDelay;
                    } else
                    {
                        // A 200 without a next URI must carry the final script, with target SE, a
                        // valid AID and a card-content body.
                        String targetSe = httpResponse
                                .getHeader("X-Admin-Targeted-SE");
                        if (!TextUtils.isEmpty(targetSe))
                        {
                            String targetApp = httpResponse
                                    .getHeader("X-Admin-Targeted-Application");
                            if (!TextUtils.isEmpty(targetApp))
                            {
                                if (SecureElementUtils.isValidAid(targetApp))
                                {
                                    String contentType = httpResponse
                                            .getHeader("Content-Type");
                                    if ((contentType != null)
                                            && contentType
                                                    .equalsIgnoreCase("application/vnd.globalplatform.card-content-mgt;version=1.0"))
                                    {
                                        data = httpResponse.getBody();
                                        if ((data == null)
                                                && (status.code == 200))
                                        {
                                            throw new AdminException(
                                                    "Empty body in the response with status code 200 (has body)");
                                        }
                                        requestData.data = data;
                                        requestData.targetApp = targetApp;
                                        requestData.targetSe = targetSe;
                                    } else
                                    {
                                        throw new AdminException(
                                                "Unexpected content type: "
                                                        + contentType);
                                    }
                                } else
                                {
                                    throw new AdminException(
                                            "X-Admin-Targeted-Application is malformed");
                                }
                            } else
                            {
                                throw new AdminException(
                                        "X-Admin-Targeted-Application is empty");
                            }
                        } else
                        {
                            throw new AdminException(
                                    "X-Admin-Targeted-SE is empty");
                        }
                    }
                } else
                {
                    // With a next URI, only a 200 with a full script is accepted; a 204 lands on
                    // the "Body can't be empty" error.
                    if (!TextUtils.isEmpty(nextUri))
                    {
                        if (status.code != 204)
                        {
                            String targetSe = httpResponse
                                    .getHeader("X-Admin-Targeted-SE");
                            if (!TextUtils.isEmpty(targetSe))
                            {
                                String targetApp = httpResponse
                                        .getHeader("X-Admin-Targeted-Application");
                                if (!TextUtils.isEmpty(targetApp))
                                {
                                    if (SecureElementUtils
                                            .isValidAid(targetApp))
                                    {
                                        String contentType = httpResponse
                                                .getHeader("Content-Type");
                                        if ((contentType != null)
                                                && contentType
                                                        .equalsIgnoreCase("application/vnd.globalplatform.card-content-mgt;version=1.0"))
                                        {
                                            data = httpResponse.getBody();
                                            if ((data == null)
                                                    && (status.code == 200))
                                            {
                                                throw new AdminException(
                                                        "Empty body in the response with status code 200 (has body)");
                                            }
                                            // Both nextUri and data set: execute runs this script
                                            // and posts the results to the given URI.
                                            requestData.nextUri = nextUri;
                                            requestData.data = data;
                                            requestData.targetApp = targetApp;
                                            requestData.targetSe = targetSe;
                                        } else
                                        {
                                            throw new AdminException(
                                                    "Unexpected content type: "
                                                            + contentType);
                                        }
                                    } else
                                    {
                                        throw new AdminException(
                                                "X-Admin-Targeted-Application is malformed");
                                    }
                                } else
                                {
                                    throw new AdminException(
                                            "X-Admin-Targeted-Application is empty");
                                }
                            } else
                            {
                                throw new AdminException(
                                        "X-Admin-Targeted-SE is empty");
                            }
                        } else
                        {
                            throw new AdminException(
                                    "Body can't be empty if X-Admin-Next-URI header is present");
                        }
                    } else
                    {
                        throw new AdminException(
                                "X-Admin-Next-URI is empty");
                    }
                }
                break;
            }
            case 400:
            case 403:
            case 412:
            {
                // Final client errors; callers wrap and rethrow them without retry.
                throw new HttpException(status.code + " " + status.reason);
            }
            case 500:
            {
                // Server failure; callers answer it with a resume request and lenient polling.
                throw new HttpRequestException(status.code + " "
                        + status.reason);
            }
            default:
            {
                if (status.code >= 500 && status.code < 600)
                {
                    throw new HttpRequestException(status.code + " "
                            + status.reason);
                }
                if (status.code >= 400 && status.code < 500)
                {
                    throw new HttpException(status.code + " "
                            + status.reason);
                }

                // Codes outside the handled 2xx, 4xx and 5xx ranges end the session with a
                // protocol error.
                throw new AdminException(
                        "Unexpected HTTP status code");
            }

        }
        return requestData;
    }

    /**
     * Sets poll interval and poll timeout.
     * 
     * @param intervalMs
     * @param timeoutMs
     */
    public final void setPollTiming(final int intervalMs, final int timeoutMs)
    {
        // Values are stored as given and read by the next polling loop. A zero interval polls
        // without waiting, and a zero timeout permits a single attempt when it starts within the
        // same millisecond.
        this.pollIntervalMs = intervalMs;
        this.pollTimeoutMs = timeoutMs;
    }

    
    
    /**
     * Executes a script for the current session
     * 
     * @return boolean - if true Remote Admin Script was executed successfully 
     * 
     * @throws HttpIOException
     * @throws AdminException
     * @throws HttpException
     * @throws HttpRequestException
     * @throws ScriptException
     * @throws IOException
     */
    
    public final boolean execute() throws HttpIOException, AdminException,
            HttpException, HttpRequestException, ScriptException,
            IOException
    {
        String nextUri;
        byte[] data;
        String processDelay;
        String targetSe;
        String targetApp;
        RequestBuilder requestBuilder;
        RequestData requestData;
        
        byte[] response = null;
        URL nextUrl = null;
        boolean scriptExecuted = false;
		
        // Local copies of the connection settings used to build every request in this call.
        final String url = this.serverUrl;

        final String agentId = this.agentId;

        final String userId = this.userId;

        final String password = this.password;

        if (loggingEnabled)
        {
            Log.d(TAG, "URL: " + url);
        }
        if (loggingEnabled)
        {
            Log.d(TAG, "Agent ID: " + agentId);
        }
        if (loggingEnabled)
        {
            Log.d(TAG, "User ID: " + userId);
        }
        if (loggingEnabled)
        {
            // Only the presence of the password is logged, never its value.
            Log.d(TAG, "Password: " + (password == null ? "null" : "********"));
        }

        try
        {
            // A malformed server URL makes execute return false without throwing and without
            // contacting the server.
            this.url = new URL(url);
            // The scheme of the server URL decides the executor mode and, later, the scheme of
            // each next-URI URL.
            if (this.url.getProtocol().equalsIgnoreCase("https"))
            {
                this.secure = true;
            } else
            {
                this.secure = false;
            }
        } catch (MalformedURLException mue)
        {
            return scriptExecuted;
        }
        
        try
        {
            // Reads the SE list before any network traffic; I/O and security failures propagate
            // unchanged to the caller.
            seList = SecureElementUtils.getCplcString(seListener);
        } catch (IOException ioe)
        {
            throw ioe;
        } catch (SecurityException se)
        {
            throw se;
        }

        // Both a null and an empty SE list end in ScriptException, so nothing is sent without a
        // list.
        if (null != seList)
        {
            if (seList.length() > 0)
            {
                // The initial request goes to the server URL with protocol, content type, agent
                // id, SE list and credentials, and no script status or body.
                HttpRequestBuilder requestBuilderObj = new HttpRequestBuilder();
                requestBuilderObj.url = this.url;

                HttpRequest request = requestBuilderObj
                        .setProtocol("globalplatform-remote-admin/1.1")
                        .setContentType("application/vnd.globalplatform.card-content-mgt;version=1.0")
                        .setFrom(agentId).setSeList(seList)
                        .setCredentials(userId, password)
                        .build();

                // One executor serves every request and poll in this call; secure picks HTTPS
                // handling.
                HttpExecutor httpClient = new UrlConnectionExecutor(this.secure);
                // A fresh CommandSession per call, so no channel state carries over from an
                // earlier execute.
                this.session = new CommandSession(seListener);

                try
                {
                    // Strict parsing for the first request, so a 204 or server error falls into
                    // strict polling, while protocol and client errors end the call.
                    requestData = parseResponseStrict(request, httpClient);
                } catch (HttpIOException ioe)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "Failed to make initial admin session request",
                                ioe);
                    }
                    // NetworkException
                    requestData = pollSessionStrict(request, httpClient);
                } catch (AdminException pe)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG,
                                "Initial admin session request response protocol error",
                                pe);
                    }
                    // Protocol mismatches and malformed headers on the first reply are rethrown
                    // wrapped; no channel has been opened yet.
                    throw new AdminException(pe);
                } catch (HttpException be)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG, "Bad initial admin session request", be);
                    }
                    throw new HttpException(be);
                } catch (HttpRequestException se)
                {
                    if (loggingEnabled)
                    {
                        Log.w(TAG, "Server exception", se);
                    }
                    // ServerException
                    requestData = pollSessionStrict(request, httpClient);
                }
                // currentRequest is the request sent at the bottom of each pass; it starts as the
                // initial request and is replaced by each response post or resume request.
                HttpRequest currentRequest = request;
                // Dispatches on the parsed reply. Neither next URI nor data means a delay or the
                // end. Data without a next URI is the last script, run and returned. Both mean an
                // intermediate script whose responses are posted. The parsers never return a next
                // URI without data, since that path requires a 200 with a non-null body.
                while (true)
                {
                    nextUri = requestData.nextUri;
                    data = requestData.data;
                    processDelay = requestData.processDelay;
                    
                    // With initialLoad set, the first response carrying data ends the call with true
        			if(data != null && this.initialLoad)
        			{
        				// The flag is cleared before returning, so later execute calls on this
        				// instance run scripts normally.
        				this.initialLoad = false;
        				return true;
        			}
                    
                    if ((nextUri == null) && (data == null))
                    {
                        if (loggingEnabled)
                        {
                            Log.i(TAG, "Session finished");
                        }
                        // A delay header means the server wants the initial request repeated
                        // later; the value is parsed as milliseconds, so "5000" waits 5 s, and
                        // non-numeric text makes parseInt throw NumberFormatException.
                        if (processDelay != null)
                        {
                            try
                            {
                                if (loggingEnabled)
                                {
                                    Log.i(TAG,
                                            "Integer.parseInt(processDelay): "
                                                    + Integer
                                                            .parseInt(processDelay));
                                }
                                // After the wait, the code falls through to the request step,
                                // which resends the initial request because processDelay is set.
                                Thread.sleep(Integer.parseInt(processDelay));
                            } catch (InterruptedException ie)
                            {
                            } finally
                            {
                                if (loggingEnabled)
                                {
                                    Log.i(TAG, "Send http Request");
                                }
                            }
                        } else
                        {
                            // No delay and nothing to run: the channel is released, the session
                            // dropped and the loop left; execute then returns scriptExecuted.
                            if ((this.session != null)
                                    || this.session.channelOpen)
                            {
                                this.session.closeChannel();
                                this.session = null;
                            }
                            break;
                        }
                    } else if ((nextUri == null) && (data != null))
                    {
                        if (loggingEnabled)
                        {
                            Log.i(TAG,
                                    "Session almost finished. It is last response from Admin server. Just execute the script and we are done");
                        }

                        // Listeners see PROCESSING in the notifyStatus calls made while this
                        // script runs.
                        StatusHolder.status = "PROCESSING";
                        targetSe = requestData.targetSe;
                        targetApp = requestData.targetApp;
                        // As for intermediate messages, an earlier failure does not block this one.
                        scriptStatus = "ok";
                        try
                        {
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Open SE connection:");
                            }
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Target SE: " + targetSe);
                            }
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Target AID: " + targetApp);
                            }
                            // The target SE must appear in the SE list text; otherwise the status
                            // becomes unavailable-se and the script is skipped.
                            if (containsIgnoreCase(seList, targetSe))
                            {
                                // The open channel is reused only when both SE name and AID match
                                // this reply; otherwise it is closed and reopened for the new
                                // target.
                                if (!this.session.channelOpen)
                                {
                                    this.session.openChannel(targetSe,
                                            targetApp);
                                } else
                                {
                                    if ((this.session.appName
                                            .equals(targetSe))
                                            && (this.session.aid
                                                    .equals(targetApp)))
                                    {
                                    } else
                                    {
                                        this.session.closeChannel();
                                        this.session.openChannel(targetSe,
                                                targetApp);
                                    }
                                }
                            } else
                            {
                                if (loggingEnabled)
                                {
                                    Log.w(TAG,
                                            "Constants.Http.ScriptStatus.UNAVAILABLE_SE");
                                }
                                this.scriptStatus = "unavailable-se";
                            }
                        } catch (IOException ioe)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(TAG,
                                        "Opening new command session failed",
                                        ioe);
                            }
                            // An I/O failure while opening the channel is reported as
                            // unknown-application; the channel is closed and the listener told,
                            // and the check below then skips the script.
                            scriptStatus = "unknown-application";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            listener.scriptException(
                                    "Opening new command session failed"
                                            + ioe.getMessage());
                        } catch (AppNotFoundException anfe)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(
                                        TAG,
                                        "Constants.Http.ScriptStatus.UNKNOWN_APPLICATION");
                            }
                            // A missing applet on the SE gives status unknown-application, with
                            // the same close and listener notice as an I/O failure.
                            scriptStatus = "unknown-application";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            listener.scriptException("Applet not available"
                                    + anfe.getMessage());
                        } catch (SecurityException se)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(TAG,
                                        "Constants.Http.ScriptStatus.SECURITY_ERROR");
                            }
                            // Security exceptions while opening give status security-error instead
                            // of being thrown out of execute.
                            scriptStatus = "security-error";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            this.listener.scriptException("Security Error: "
                                    + se.getMessage());
                        }

                        // The last script runs only with an open channel and an "ok" status;
                        // otherwise execute returns false below without running it.
                        if (this.session.channelOpen
                                && scriptStatus
                                        .equalsIgnoreCase("ok"))
                        {
                            ScriptCommand scriptCommand = null;
                            try
                            {
                                if (loggingEnabled)
                                {
                                    Log.d(TAG, "Expanded Remote Command: "
                                            + HexConverter.toHex(data));
                                }
                                // A script body that can't be parsed closes the channel and ends
                                // the call with false.
                                scriptCommand = ScriptCommand.parse(data);
                            } catch (CommandParseException e)
                            {
                                if (loggingEnabled)
                                {
                                    Log.e(TAG,
                                            "Failed to decode remote command",
                                            e);
                                }

                                this.session.closeChannel();
                                return false;
                            }

                            byte[] apduResponse = null;
                            int progress = 0;
                            // total feeds progress reporting; for three commands the listener
                            // receives 1/3, 2/3 and 3/3.
                            final int total = scriptCommand.getCommandBytes()
                                    .size();
                            
                            // Commands are sent in list order; responses of the last script are
                            // only logged, because nothing is posted after it.
                            for (byte[] currentPacket : scriptCommand.getCommandBytes())
                            {
                                try
                                {
                                    if (loggingEnabled)
                                    {
                                        Log.d(TAG, "Exchange APDU: "
                                                + HexConverter.toHex(currentPacket));
                                    }
                                    // Response bytes are kept only for logging here; no response
                                    // post follows the last script.
                                    apduResponse = this.session.exchangeApdu(currentPacket);
                                    if (loggingEnabled)
                                    {
                                        Log.d(TAG, "Response APDU: "
                                                + HexConverter.toHex(apduResponse));
                                    }
                                    progress++;
                                    listener.notifyStatus(
                                            StatusHolder.status,
                                            StatusHolder.message, progress,
                                            total);
                                } catch (IOException ioe)
                                {
                                    if (loggingEnabled)
                                    {
                                        Log.e(TAG, "Failed to execute following C-APDU: "
                                                + HexConverter.toHex(currentPacket), ioe);
                                    }
                                    listener.scriptException("Failed to execute following C-APDU: "
                                            + HexConverter.toHex(currentPacket) + ioe.getMessage());
                                    // One failed APDU aborts the rest of the script, closes the
                                    // channel and returns false.
                                    this.session.closeChannel();
                                    return false;
                                }
                            }
                            scriptExecuted = true;
                        }
                        // The last script ends the session: the channel is closed and the result
                        // returned without contacting the server again.
                        this.session.closeChannel();
                        return scriptExecuted;

                    } else if ((nextUri != null) && (data != null))
                    {
                        if (loggingEnabled)
                        {
                            Log.i(TAG, "Exchanged message!");
                        }
                        // Intermediate script: run it, then post the collected responses to the
                        // next URI.
                        StatusHolder.status = "PROCESSING";
                        targetSe = requestData.targetSe;
                        targetApp = requestData.targetApp;
                        // Status is reset for each script, so a failure on an earlier script does
                        // not block this one.
                        scriptStatus = "ok";
                        try
                        {
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Open SE connection:");
                            }
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Target SE: " + targetSe);
                            }
                            if (loggingEnabled)
                            {
                                Log.d(TAG, "Target AID: " + targetApp);
                            }
                            // Same SE and AID checks as for the last script; a mismatch between SE
                            // list and target gives unavailable-se.
                            if (containsIgnoreCase(seList, targetSe))
                            {
                                if (!this.session.channelOpen)
                                {
                                    if (loggingEnabled)
                                    {
                                        Log.i(TAG,
                                                "No open session, opening session now. SelectAID.");
                                    }
                                    this.session.openChannel(targetSe,
                                            targetApp);
                                } else
                                {
                                    if ((this.session.appName
                                            .equals(targetSe))
                                            && (this.session.aid
                                                    .equals(targetApp)))
                                    {
                                        if (loggingEnabled)
                                        {
                                            Log.i(TAG,
                                                                    "Open session already, current server message has the same SE and AID. No need to SelectAID.");
                                        }
                                        // Already has an open session, do
                                        // nothing
                                    } else
                                    {
                                        if (loggingEnabled)
                                        {
                                            Log.i(TAG,
                                                                    "Open session already but current server message has different SE or AID. Opening a new SelectAID.");
                                        }
                                        this.session.closeChannel();
                                        this.session.openChannel(targetSe,
                                                targetApp);
                                    }
                                }
								
                            } else
                            {
                                if (loggingEnabled)
                                {
                                    Log.w(TAG,
                                            "Constants.Http.ScriptStatus.UNAVAILABLE_SE");
                                }
                                this.scriptStatus = "unavailable-se";
                            }
                        } catch (IOException ioe)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(TAG,
                                        "Opening new command session failed",
                                        ioe);
                            }
                            // Channel-open failures set the status that the response post below
                            // reports to the server in place of a body.
                            scriptStatus = "unknown-application";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            listener.scriptException(
                                    "Opening new command session failed"
                                            + ioe.getMessage());
                        } catch (AppNotFoundException anfe)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(TAG,
                                        "Constants.Http.ScriptStatus.UNKNOWN_APPLICATION");
                            }
                            scriptStatus = "unknown-application";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            listener.scriptException("Applet not available"
                                    + anfe.getMessage());
                        } catch (SecurityException se)
                        {
                            if (loggingEnabled)
                            {
                                Log.w(TAG,
                                        "Constants.Http.ScriptStatus.SECURITY_ERROR");
                            }
                            scriptStatus = "security-error";
                            if (!scriptStatus
                                    .equalsIgnoreCase("ok"))
                            {
                                this.session.closeChannel();
                            }
                            listener.scriptException("Security Error: "
                                    + se.getMessage());
                        }

                        // scriptResponse and currentResponse stay null when the script did not
                        // run, and no body is sent in that case.
                        ScriptResponse scriptResponse = null;
                        byte[] currentResponse = null;

                        // APDUs are exchanged only with an open channel and "ok" status; otherwise
                        // the post below carries the failure status alone.
                        if (this.session.channelOpen
                                && scriptStatus
                                        .equalsIgnoreCase("ok"))
                        {
                            ScriptCommand scriptCommand = null;
                            // One Tlv per APDU response, in command order, forms the
                            // ScriptResponse posted back to the server.
                            List<Tlv> tlvList = new ArrayList<Tlv>();
                            try
                            {
                                if (loggingEnabled)
                                {
                                    Log.d(TAG, "Expanded Remote Command: "
                                            + HexConverter.toHex(data));
                                }
                                scriptCommand = ScriptCommand.parse(data);
                            } catch (CommandParseException e)
                            {
                                if (loggingEnabled)
                                {
                                    Log.e(TAG,
                                            "Failed to decode remote command",
                                            e);
                                }

                                // An unparseable intermediate script ends the call with false
                                // without posting anything to the next URI.
                                this.session.closeChannel();
                                return false;
                            }

                            byte[] apduResponse = null;
                            int progress = 0;
                            final int total = scriptCommand.getCommandBytes()
                                    .size();

                            for (byte[] currentPacket : scriptCommand.getCommandBytes())
                            {
                                try
                                {
                                    if (loggingEnabled)
                                    {
                                        Log.d(TAG, "Exchange APDU: "
                                                + HexConverter.toHex(currentPacket));
                                    }
                                    apduResponse = this.session.exchangeApdu(currentPacket);
                                    if (loggingEnabled)
                                    {
                                        Log.d(TAG, "Response APDU: "
                                                + HexConverter.toHex(apduResponse));
                                    }
                                    progress++;
                                    listener.notifyStatus(
                                            StatusHolder.status,
                                            StatusHolder.message, progress,
                                            total);
                                } catch (IOException ioe)
                                {
                                    if (loggingEnabled)
                                    {
                                        Log.e(TAG,
                                                "Failed to execute following C-APDU: "
                                                        + HexConverter
                                                                .toHex(currentPacket),
                                                ioe);
                                    }
                                    listener.scriptException("Failed to execute following C-APDU: "
                                            + HexConverter.toHex(currentPacket) + ioe.getMessage());
                                    // A failed APDU closes the channel and returns false; the
                                    // server receives no response post for this script.
                                    this.session.closeChannel();
                                    return false;
                                }
                                // Each response is wrapped by SecureElementUtils.toRequestApdu
                                // before being added, so tlvList has as many entries as commands
                                // sent.
                                tlvList.add(SecureElementUtils
                                        .toRequestApdu(new ResponseApdu(apduResponse)));
                            }

                            // scriptExecuted is never reset, so once any intermediate script has
                            // run all its APDUs, a session later ended by an empty response with
                            // no delay still returns true.
                            scriptExecuted = true;
							
                            try
                            {
                                // Encoding failures close the channel and return false without
                                // posting.
                                scriptResponse = new ScriptResponse(tlvList);
                            } catch (ResponseParseException pe)
                            {
                                if (loggingEnabled)
                                {
                                    Log.e(TAG,
                                            "Failed to encode command response",
                                            pe);
                                }

                                this.session.closeChannel();
                                return false;
                            }
                            currentResponse = scriptResponse.encode();
                            // response keeps the latest encoded bytes so a resume request after a
                            // failed post can resend them.
                            response = currentResponse;
                        }

                        final boolean https = this.url.getProtocol()
                                .equalsIgnoreCase("https");
                        nextUrl = buildUrl(this.url.getHost(), nextUri, https,
                                this.url.getPort());
                        requestBuilderObj = new HttpRequestBuilder();
                        requestBuilderObj.url = nextUrl;
                        // The response post uses the response content type and carries the script
                        // status, unlike the initial request.
                        requestBuilder = requestBuilderObj
                                .setProtocol("globalplatform-remote-admin/1.1")
                                .setContentType("application/vnd.globalplatform.card-content-mgt-response;version=1.0")
                                .setFrom(agentId)
                                .setCredentials(userId, password)
                                .setScriptStatus(scriptStatus)
                                .setSeList(seList);
                        
                        // A body is attached only for "ok"; a failure status is reported without
                        // one.
                        if (scriptStatus.equalsIgnoreCase("ok"))
                        {
                            requestBuilder.setBody(currentResponse);
                        }
                        currentRequest = requestBuilder.build();
                    } 
                    try
                    {
                        // A delay-only reply leads to resending the initial request, and
                        // currentRequest is reset to it for later passes.
                        if (processDelay != null)
                        {
                            requestData = parseResponse(request, httpClient);
                            currentRequest = request;
                        } else
                        {
                            // Otherwise currentRequest is sent: the response post after a script,
                            // or the request used in the last pass.
                            requestData = parseResponse(currentRequest, httpClient);
                        }
                    } catch (HttpIOException ioe)
                    {
                        if (loggingEnabled)
                        {
                            Log.w(TAG,
                                    "NetworkException: Failed to make admin session request "
                                            + ioe.getMessage());
                        }
                        // A network failure while posting is answered by a resume request to
                        // nextUrl, the URL built from the last next URI. It repeats the script
                        // status and the last encoded responses in response, is marked with
                        // setResume, and is polled with lenient parsing so a 204 delay counts as
                        // success.
                        HttpRequestBuilder resumeBuilder = new HttpRequestBuilder();
                        // The resume URL is the last nextUrl built by this call.
                        resumeBuilder.url = nextUrl;
                        RequestBuilder requestBuilder2 = resumeBuilder
                                .setProtocol("globalplatform-remote-admin/1.1")
                                .setContentType(
                                        "application/vnd.globalplatform.card-content-mgt-response;version=1.0")
                                .setFrom(agentId)
                                .setCredentials(userId, password)
                                .setScriptStatus(scriptStatus)
                                .setSeList(seList).setResume();
                        
                        if (scriptStatus.equalsIgnoreCase("ok"))
                        {
                            // The resume body is the last encoded response kept in response, sent
                            // only when the status is "ok".
                            requestBuilder2.setBody(response);
                        }
                        HttpRequest request2 = requestBuilder2.build();
                        currentRequest = request2;
                        // Lenient polling accepts a 204 delay reply as success, which avoids an
                        // endless retry when the server has nothing to send.
                        requestData = pollSessionLenient(request2, httpClient);
                    } catch (AdminException pe)
                    {
                        if (loggingEnabled)
                        {
                            Log.w(TAG,
                                    "RoHProtocolException: Failed to make admin session request "
                                            + pe.getMessage());
                        }
                        // Protocol errors during the session end the call after being wrapped.
                        throw new AdminException(pe);
                    } catch (HttpException be)
                    {
                        if (loggingEnabled)
                        {
                            Log.w(TAG,
                                    "BadRequestException: Bad admin session request "
                                            + be.getMessage());
                        }
                        // Client errors during the session are final and rethrown wrapped.
                        throw new HttpException(be);
                    } catch (HttpRequestException se)
                    {
                        if (loggingEnabled)
                        {
                            Log.w(TAG,
                                    "Server exception: " + se.getMessage());
                        }
                        // Server errors on a post are answered like network failures, with a
                        // resume request to the same URL.
                        HttpRequestBuilder resumeBuilder = new HttpRequestBuilder();
                        resumeBuilder.url = nextUrl;
                        RequestBuilder requestBuilder2 = resumeBuilder
                                .setProtocol("globalplatform-remote-admin/1.1")
                                .setContentType(
                                        "application/vnd.globalplatform.card-content-mgt-response;version=1.0")
                                .setFrom(agentId)
                                .setCredentials(userId, password)
                                .setScriptStatus(scriptStatus)
                                .setSeList(seList).setResume();
                        
                        if (scriptStatus.equalsIgnoreCase("ok"))
                        {
                            requestBuilder2.setBody(response);
                        }
                        HttpRequest request2 = requestBuilder2.build();
                        currentRequest = request2;

                        // The reply from lenient polling feeds the next pass of the session loop.
                        requestData = pollSessionLenient(currentRequest,
                                httpClient);
                    }
                }
            } else
            {
                if (loggingEnabled)
                {
                    Log.d(TAG, "SEList is null");
                }
                // An empty SE list gets the same message as a null one.
                throw new ScriptException("SEList is null");
            }
        } else
        {
            if (loggingEnabled)
            {
                Log.d(TAG, "SEList is null");
            }
            throw new ScriptException("SEList is null");
        }

        // Reached only after the loop breaks on an empty reply with no delay; it returns whether
        // an intermediate script ran in full during this call.
        return scriptExecuted;
    }
}
