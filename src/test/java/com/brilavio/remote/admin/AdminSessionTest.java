/*
 * Robolectric tests of AdminSession.execute against answers queued on TsmServer. The card starts
 * with CPLC_OLD_DATE, and each good script rewrites it to CPLC_FIXED, so the CPLC afterwards shows
 * whether a script ran. scriptHeaders and script build the answers, session builds a fresh session
 * with poll timing 10 and 2000, and TsmServer.requests counts the session's requests.
 */
package com.brilavio.remote.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilavio.http.HttpException;
import com.lenovo.traffic.EseTestData;
import com.lenovo.traffic.stubs.TsmServer;
import com.lenovo.utils.TrafficUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminSessionTest {
    private static final String PROTOCOL = "globalplatform-remote-admin/1.1";
    private static final String SCRIPT_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";

    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Throwable {
        TsmServer.start();
        EseTestData.use(EseTestData.CPLC_OLD_DATE);
        EseTestData.waitForEse();
    }

    @Test
    public void aFinalScriptWithoutNextUriRunsAndEndsTheSession() throws Throwable {
        TsmServer.queueAnswer(200, script(), scriptHeaders(null));
        assertTrue(session().execute());
        assertEquals(EseTestData.CPLC_FIXED, TrafficUtils.getEseCard().getCPLC().toUpperCase());
        assertEquals(1, TsmServer.requests());
    }

    @Test
    public void aFinalScriptRunsAfterAnEarlierMessageFailed() throws Throwable {
        String[] otherSe = scriptHeaders("/admin/response");
        // Index 5 is the targeted-SE value, because the headers are name-value pairs: protocol
        // 0-1, type 2-3, SE 4-5, application 6-7, next URI 8-9. This answer names another SE, so
        // the session moves on through the next URI.
        otherSe[5] = "//se-id/CPLC/" + EseTestData.CPLC_FIXED; // an SE this phone does not have
        TsmServer.queueAnswer(200, script(), otherSe);
        TsmServer.queueAnswer(200, script(), scriptHeaders(null));
        assertTrue(session().execute());
        assertEquals(EseTestData.CPLC_FIXED, TrafficUtils.getEseCard().getCPLC().toUpperCase());
    }

    @Test
    public void a204OrAServerErrorIsRetried() throws Throwable {
        TsmServer.queueAnswer(204, null, "X-Admin-Protocol", PROTOCOL); // strict: not an answer to the first request
        TsmServer.queueAnswer(503, null);
        TsmServer.queueAnswer(200, script(), scriptHeaders(null));
        assertTrue(session().execute());
        assertEquals(3, TsmServer.requests());
        // the first answer's failure starts the polling; the polling reports the 503
        assertEquals(1, calls.stream().filter(c -> c.startsWith("networkSendException")).count());
    }

    @Test
    public void aDelayAfterAResponsePostRestartsFromTheFirstRequest() throws Throwable {
        TsmServer.queueAnswer(200, script(), scriptHeaders("/admin/response"));
        // The test expects the delay header on a 204 to make the session start over at its first
        // request, giving three requests in all.
        TsmServer.queueAnswer(204, null, "X-Admin-Protocol", PROTOCOL, "X-Process-Delay", "10"); // lenient
        TsmServer.queueAnswer(200, script(), scriptHeaders(null));
        assertTrue(session().execute());
        assertEquals(3, TsmServer.requests());
    }

    @Test
    public void clientErrorsAndBrokenAnswersEndTheSession() throws Throwable {
        TsmServer.queueAnswer(403, null);
        // A 403 makes execute throw HttpException.
        assertThrows(HttpException.class);
        TsmServer.queueAnswer(200, script(), "Content-Type", SCRIPT_TYPE);
        assertThrows(AdminException.class); // no protocol header
        String[] headers = scriptHeaders(null);
        // Index 3 is the Content-Type value.
        headers[3] = "text/plain";
        TsmServer.queueAnswer(200, script(), headers);
        assertThrows(AdminException.class);
        headers = scriptHeaders(null);
        // Index 7 is the targeted-application value, here an AID too short to be valid.
        headers[7] = "//aid/A0";
        TsmServer.queueAnswer(200, script(), headers);
        assertThrows(AdminException.class);
        // An empty string keeps the next-URI header with an empty value, unlike null.
        headers = scriptHeaders("");
        TsmServer.queueAnswer(200, script(), headers);
        assertThrows(AdminException.class); // empty next URI
        // None of the refused answers ran its script, so the CPLC is unchanged.
        assertEquals(EseTestData.CPLC_OLD_DATE, TrafficUtils.getEseCard().getCPLC().toUpperCase());
    }

    private AdminSession session() {
        AdminSession session = new AdminSession("https://kms.example:" + TsmServer.PORT + "/admin", "agent",
                "login", "password", TrafficUtils.getEseCard(), EseTestData.recorder(calls));
        session.setPollTiming(10, 2000);
        return session;
    }

    /**
     * Each call builds a new session; catching Throwable also catches fail's AssertionError, which
     * then fails the isInstance check and is rethrown.
     */
    private void assertThrows(Class<? extends Throwable> expected) throws Throwable {
        try {
            session().execute();
            fail("no " + expected.getSimpleName());
        } catch (Throwable e) {
            if (!expected.isInstance(e)) {
                throw e;
            }
        }
    }

    /** The headers of a script answer: protocol, content type, targeted SE and application. */
    private static String[] scriptHeaders(String nextUri) {
        String[] headers = { "X-Admin-Protocol", PROTOCOL, "Content-Type", SCRIPT_TYPE,
                "X-Admin-Targeted-SE", "//se-id/CPLC/" + EseTestData.CPLC_OLD_DATE,
                "X-Admin-Targeted-Application", "//aid/A000000151/000000", "X-Admin-Next-URI", nextUri };
        // A null next URI drops the last pair, so the header is absent rather than empty.
        return nextUri == null ? java.util.Arrays.copyOf(headers, 8) : headers;
    }

    /** A script whose C-APDU writes the fixed CPLC. */
    private static byte[] script() {
        String capdu = "80DA9F7F2A" + EseTestData.CPLC_FIXED;
        // The template opens with tag AE and length 80 and ends with 0000; the C-APDU goes under
        // tag 22 with a single length byte, its hex length divided by two.
        return com.brilavio.tlv2.HexEncoder.fromHex("AE8022" + String.format("%02X", capdu.length() / 2) + capdu + "0000");
    }
}
