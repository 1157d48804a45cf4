/*
 * Robolectric tests of EseCard and TrafficUtils against the secure element data that EseTestData
 * supplies. They check the up-key state derived from the CPLC and how active default cards are
 * split by family into bank and transit. They also check that a missing life cycle state yields no
 * default, that a dropped channel fails, that MAC33 equals MAC3 with one repeated key, and that
 * GET STATUS answers spanning pages are joined. setUp waits for the secure element service before
 * every test.
 */
package com.lenovo.traffic.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brilavio.tlv2.HexEncoder;

import com.lenovo.traffic.EseTestData;
import com.lenovo.utils.TrafficUtils;
import com.lenovo.utils.TrafficUtils.CardUpdateState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EseCardTest {
    private static final String TRANSIT = "9156000014010001";
    private static final String BANK = "A0000003330101";

    @Before
    public void setUp() {
        EseTestData.waitForEse();
    }

    @Test
    public void upKeyStateFollowsTheCplc() throws Exception {
        EseTestData.use(EseTestData.CPLC_OLD_DATE);
        assertEquals(CardUpdateState.needupate, TrafficUtils.checkUpKeyIsFixed());
        EseTestData.use(EseTestData.CPLC_FIXED);
        assertEquals(CardUpdateState.noneedupdate, TrafficUtils.checkUpKeyIsFixed());
        // use(null) leaves no CPLC, so EmbeddedSecureElement answers GET DATA with 6A88, which is
        // reported as cplcnull.
        EseTestData.use(null);
        assertEquals(CardUpdateState.cplcnull, TrafficUtils.checkUpKeyIsFixed());
        // Only the first 58 hex characters are kept, a CPLC cut short, which must give unknown
        // rather than cplcnull or a date-based answer.
        EseTestData.use(EseTestData.CPLC_OLD_DATE.substring(0, 58));
        assertEquals(CardUpdateState.unknown, TrafficUtils.checkUpKeyIsFixed());
    }

    @Test
    public void defaultCardsAreSplitIntoBankAndTransit() throws Exception {
        // Each entry reads AID=family,life cycle state, and the state ends in 01 when active and
        // 00 when inactive. A000000001 is inactive, BANK is active in family 02 and TRANSIT is
        // active in 01, so both defaults are found and the bank card is preferred as the overall
        // default.
        EseTestData.use(null, "A000000001=01,0700", BANK + "=02,0701", TRANSIT + "=01,0701");
        EseCard ese = TrafficUtils.getEseCard();
        assertEquals(BANK, ese.getDefaultBankCard());
        assertEquals(TRANSIT, ese.getDefaultBusCard());
        DefaultCard card = ese.getDefaultCard();
        assertEquals(BANK, card.AID);
        assertEquals("BankCard", card.type);

        ese.setCardInactive(BANK);
        assertNull(ese.getDefaultBankCard());
        assertEquals("BusCard", ese.getDefaultCard().type);
    }

    @Test
    public void aCardWithoutItsOwnStateIsNoDefault() throws Exception {
        // an active card of another family comes first; the next card reports no life cycle state
        EseTestData.use(null, TRANSIT + "=01,0701", BANK + "=02");
        EseCard ese = TrafficUtils.getEseCard();
        assertNull(ese.getDefaultBankCard());
        // The same EseCard is queried after the data changes, so its getters must read the secure
        // element again rather than reuse the earlier answer, in which TRANSIT was active.
        EseTestData.use(null, "A000000001=03,0701", TRANSIT + "=01");
        assertNull(ese.getDefaultBusCard());
        // Even with no default of either family, getDefaultCard returns an object; only its AID is
        // null.
        assertNull(ese.getDefaultCard().AID);
    }

    @Test
    public void aDroppedChannelFailsTheExchange() throws Exception {
        EseTestData.useDefault();
        EseCard ese = TrafficUtils.getEseCard();
        ese.open("A000000151000000");
        ese.exchangeAPDU(HexEncoder.fromHex("80CA9F7F00"));
        // The closed channel throws IllegalStateException on transmit, and the test requires
        // exchangeAPDU to report that as an IOException.
        ese.mChannel.close(); // the card connection drops
        try {
            ese.exchangeAPDU(HexEncoder.fromHex("80CA9F7F00"));
            fail("no IOException");
        } catch (IOException expected) {
        }
        ese.close();
    }

    @Test
    public void mac3OfSeveralBlocksMatchesTripleDesWithOneKey() throws Exception {
        byte[] key = HexEncoder.fromHex("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF");
        // Seventeen bytes are more than two 8-byte blocks, so both MACs run through inner blocks
        // as well as the first and last.
        byte[] data = HexEncoder.fromHex("00112233445566778899AABBCCDDEEFF01");
        // with all three keys equal, single DES for the inner blocks equals 3DES for them
        assertEquals(HexEncoder.encode(Util.MAC33(key, new byte[8], data)),
                HexEncoder.encode(Util.MAC3(key, new byte[8], data)));
    }

    @Test
    public void statusAnswersOfSeveralPagesAreJoined() throws Exception {
        // Six applets, and GET STATUS returns four per answer, so TRANSIT arrives only on the
        // second page, after a 6310 status. setDefaultTrafficCard can only find it if the pages
        // are joined.
        EseTestData.use(null, "A000000001=02,0700", "A000000002=02,0700", "A000000003=02,0700",
                "A000000004=01,0700", "A000000005=01,0700", TRANSIT + "=01,0700");
        EseCard ese = TrafficUtils.getEseCard();
        // All six are listed inactive (0700), so there is no default bus card yet.
        assertNull(ese.getDefaultBusCard());
        ese.setDefaultTrafficCard(TRANSIT);
        assertEquals(TRANSIT, ese.getDefaultBusCard());
        // A000000004 shares family 01 with A000000005 and TRANSIT, and activating it sets their
        // state bytes to 00.
        ese.setDefaultTrafficCard("A000000004");
        assertEquals("A000000004", ese.getDefaultBusCard()); // the other transit applet went inactive
    }
}
