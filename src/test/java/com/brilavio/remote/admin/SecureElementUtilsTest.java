/*
 * Robolectric tests of SecureElementUtils: the AID URI helpers are checked on fixed strings, and
 * the CPLC readers against the card that EseTestData sets up, with and without a CPLC.
 */
package com.brilavio.remote.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilavio.tlv2.HexEncoder;
import com.lenovo.traffic.EseTestData;
import com.lenovo.utils.TrafficUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureElementUtilsTest {

    @Test
    public void aidUris() {
        // extractAid joins the two parts after the prefix and drops the slash between them.
        assertEquals("A000000151000000", SecureElementUtils.extractAid("//aid/A000000151/000000"));
        assertEquals("A0000001510000", SecureElementUtils.extractAid("//aid/A0000001510000"));
        // A too-short AID and a missing leading // both give null.
        assertNull(SecureElementUtils.extractAid("//aid/A0000001"));
        assertNull(SecureElementUtils.extractAid("aid/A000000151/000000"));
        // Lower-case hex and a trailing slash pass isValidAid; a non-hex character fails it.
        assertTrue(SecureElementUtils.isValidAid("//aid/a000000151/"));
        assertFalse(SecureElementUtils.isValidAid("//aid/A00000015G/000000"));
    }

    @Test
    public void cplcIsReadFromTheIssuerSecurityDomain() throws Exception {
        EseTestData.use(EseTestData.CPLC_OLD_DATE);
        EseTestData.waitForEse();
        assertEquals(EseTestData.CPLC_OLD_DATE, HexEncoder.encode(SecureElementUtils.readCplc(TrafficUtils.getEseCard())));
        assertEquals("//se-id/CPLC/" + EseTestData.CPLC_OLD_DATE, SecureElementUtils.getCplcString(TrafficUtils.getEseCard()));

        EseTestData.use(null);
        // With no CPLC, readCplc returns null and getCplcString returns no prefix either.
        assertNull(SecureElementUtils.readCplc(TrafficUtils.getEseCard()));
        assertEquals("", SecureElementUtils.getCplcString(TrafficUtils.getEseCard()));
    }
}
