/*
 * Robolectric tests of OTDeviceAgent and HttpHelper against TsmServer. setUp starts the server and
 * puts a card with CPLC_FIXED in place, and newAgent builds an agent whose callbacks are recorded
 * into calls. Each test drives the agent's setters and connect, then checks the last recorded
 * callback or the exceptions thrown.
 */
package com.brilavio.otdeviceagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilavio.agent.HttpHelper;
import com.brilavio.http.HttpResponse;
import com.lenovo.traffic.EseTestData;
import com.lenovo.traffic.stubs.TsmServer;
import com.lenovo.utils.TrafficUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OTDeviceAgentTest {
    /**
     * The port is TsmServer.PORT, so requests to this URL reach the server started in setUp.
     */
    private static final String INBOX = "https://kms.example:" + TsmServer.PORT + "/inbox";

    /**
     * Entries take the form "name" or "name:message", as the assertions below expect.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TsmServer.start();
        EseTestData.use(EseTestData.CPLC_FIXED);
        // Waits for the eSE before any agent reads it.
        EseTestData.waitForEse();
    }

    @Test
    public void settersCheckTheirValuesAndTheAgentsState() throws Exception {
        OTDeviceAgent agent = newAgent();
        // The agent reports initializationCompleted as its first callback.
        assertEquals("initializationCompleted", calls.get(0));
        // Each argument has its own check: a zero first value and a negative second value are both
        // refused.
        assertFails(IllegalArgumentException.class, () -> agent.setPolling(0, 1000));
        assertFails(IllegalArgumentException.class, () -> agent.setPolling(1000, -1));
        // An empty URL is refused with the same NullPointerException as a missing one.
        assertFails(NullPointerException.class, () -> agent.setUrlADM("", "tsm"));
        assertFails(NullPointerException.class, () -> agent.setUrlADM(INBOX, null));
        assertFails(NullPointerException.class, () -> agent.setTargetCPLCFilters(null, "5085"));
        assertFails(NullPointerException.class, () -> agent.setProxy(""));
        // connect needs the CPLC filters first
        assertFails(NullPointerException.class, () -> agent.connect("login", "tsm", false));
        agent.setTargetCPLCFilters("01360908", "6158");
        assertFails(NullPointerException.class, () -> agent.connect("", "tsm", false));

        // After stopConnection, the agent refuses state-dependent calls with
        // IllegalStateException.
        agent.stopConnection();
        assertFails(IllegalStateException.class, () -> agent.getStatus());
        assertFails(IllegalStateException.class, () -> agent.setAuthenticationPattern("password"));
    }

    @Test
    public void anInboxWithoutScriptEndsAfterTheTimeout() throws Exception {
        OTDeviceAgent agent = newAgent();
        agent.setUrlADM(INBOX, "tsm");
        // Short polling values keep the test brief; the test expects more than two inbox requests
        // before the agent gives up.
        agent.setPolling(50, 500);
        agent.setTargetCPLCFilters("01360908", "6158"); // this eSE, whose date the TSM does not update
        agent.setAuthenticationPattern("password");
        agent.connect("login", "tsm", false);
        assertEquals("internalException:No OTIScript found. URL is not available.", calls.get(calls.size() - 1));
        assertTrue(TsmServer.requests() > 2);
    }

    @Test
    public void anInboxThatCannotBeOpenedOrAnUnreadableSeIsReported() throws Exception {
        OTDeviceAgent agent = newAgent();
        agent.setUrlADM("kms.example:" + TsmServer.PORT + "/inbox", "tsm"); // no scheme: no connection opens
        agent.setPolling(50, 300);
        agent.setTargetCPLCFilters("01360908", "6158");
        agent.setAuthenticationPattern("password");
        agent.connect("login", "tsm", false);
        assertEquals("internalException:No OTIScript found. URL is not available.", calls.get(calls.size() - 1));

        // With no CPLC on the card, connect fails with IOException instead of reporting through a
        // callback.
        EseTestData.use(null);
        assertFails(IOException.class, () -> agent.connect("login", "tsm", false));
    }

    @Test
    public void readResponseOnErrorStatuses() throws Exception {
        TsmServer.queueAnswer(404, "not here".getBytes("UTF-8"));
        HttpResponse response = HttpHelper.readResponse(HttpHelper.openJsonConnection(INBOX, "ese", "00"));
        // A non-success status comes back in the response, not as an exception, and its body
        // becomes the reason.
        assertEquals(404, response.getStatus().code);
        assertEquals("not here", response.getStatus().reason);

        response = HttpHelper.readResponse(HttpHelper.openJsonConnection("https://kms.example:1/inbox", "ese", "00"));
        // An unreachable port gives code 0 and the reason "No Internet.".
        assertEquals(0, response.getStatus().code);
        assertEquals("No Internet.", response.getStatus().reason);
    }

    private OTDeviceAgent newAgent() {
        return new OTDeviceAgent(RuntimeEnvironment.getApplication(), EseTestData.recorder(calls),
                TrafficUtils.getEseCard());
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * fail raises AssertionError, which catch (Exception) lets through; an exception of another
     * type is rethrown so that the test reports it.
     */
    private static void assertFails(Class<? extends Exception> expected, Call call) throws Exception {
        try {
            call.run();
            fail("no " + expected.getSimpleName());
        } catch (Exception e) {
            if (!expected.isInstance(e)) {
                throw e;
            }
        }
    }
}
