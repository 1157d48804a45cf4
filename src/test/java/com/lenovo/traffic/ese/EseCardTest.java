package com.lenovo.traffic.ese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lenovo.traffic.EseTestData;
import com.lenovo.utils.TrafficUtils;
import com.lenovo.utils.TrafficUtils.CardUpdateState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        EseTestData.use(null);
        assertEquals(CardUpdateState.cplcnull, TrafficUtils.checkUpKeyIsFixed());
        EseTestData.use(EseTestData.CPLC_OLD_DATE.substring(0, 58));
        assertEquals(CardUpdateState.unknown, TrafficUtils.checkUpKeyIsFixed());
    }

    @Test
    public void defaultCardsAreSplitIntoBankAndTransit() throws Exception {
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
    public void statusAnswersOfSeveralPagesAreJoined() throws Exception {
        EseTestData.use(null, "A000000001=02,0700", "A000000002=02,0700", "A000000003=02,0700",
                "A000000004=01,0700", "A000000005=01,0700", TRANSIT + "=01,0700");
        EseCard ese = TrafficUtils.getEseCard();
        assertNull(ese.getDefaultBusCard());
        ese.setDefaultTrafficCard(TRANSIT);
        assertEquals(TRANSIT, ese.getDefaultBusCard());
        ese.setDefaultTrafficCard("A000000004");
        assertEquals("A000000004", ese.getDefaultBusCard()); // the other transit applet went inactive
    }
}
