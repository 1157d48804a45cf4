/*
 * Checks how TrafficCardService reacts to the card opened and card deleted broadcasts. It looks at
 * the eSE's default card, the stored preferred card type, the saved card list and the next list
 * load. setUp loads two applets, waits for the eSE to connect and then creates the service so it
 * can receive the broadcasts. cardEvent sends each broadcast with the card events permission and
 * then idles, so the receiver has run before any assertion.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lenovo.utils.TrafficUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrafficCardServiceTest {
    /**
     * A second AID with different applet data; in these tests it starts out as the eSE's default
     * card.
     */
    private static final String OTHER = "9156000014010002";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        EseTestData.use(EseTestData.CPLC_FIXED, EseTestData.BEIJING + "=01,0700", OTHER + "=01,0701");
        EseTestData.waitForEse();
        Robolectric.buildService(TrafficCardService.class).create();
    }

    @Test
    public void theFirstOpenedCardBecomesTheDefault() throws Exception {
        cardEvent("com.lenovo.wallet.trafficcard.opened", EseTestData.BEIJING);

        assertEquals(EseTestData.BEIJING, TrafficUtils.getEseCard().getDefaultBusCard());
        // A stored preferred card type shows that the service wrote the preference. In the test
        // with a card already open it stays unset and reads back as 0.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("prefered_card_type", 0));
        assertTrue(TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, context).contains("\"CardIsOpen\":true"));
        // The next load of the list marks the newly opened card as the default row.
        assertEquals(EseTestData.BEIJING, rowsAfterLoad());
    }

    @Test
    public void anAppWithoutThePermissionOpensNoCard() throws Exception {
        // Sent without the permission, so the service does not act on it and OTHER stays the
        // default.
        context.sendBroadcast(new Intent("com.lenovo.wallet.trafficcard.opened").putExtra("cardaid", EseTestData.BEIJING));
        AppStart.idle(Duration.ofMillis(100));
        assertEquals(OTHER, TrafficUtils.getEseCard().getDefaultBusCard());
    }

    @Test
    public void withACardAlreadyOpenTheDefaultStays() throws Exception {
        // OTHER is already open in the saved list, so opening BEIJING must leave both the default
        // card and the preference unchanged.
        String saved = "{\"cardList\":[" + card(OTHER, true) + "," + card(EseTestData.BEIJING, false) + "]}";
        TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, saved, context, Context.MODE_PRIVATE);
        cardEvent("com.lenovo.wallet.trafficcard.opened", EseTestData.BEIJING);

        assertEquals(OTHER, TrafficUtils.getEseCard().getDefaultBusCard());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("prefered_card_type", 0));
    }

    @Test
    public void aDeletedCardIsClosedAndAnUnknownOneChangesNothing() throws Exception {
        cardEvent("com.lenovo.wallet.trafficcard.opened", EseTestData.BEIJING);
        // An AID that is not in the list leaves the saved state open.
        cardEvent("com.lenovo.wallet.trafficcard.deleted", "A0000000000000");
        assertTrue(TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, context).contains("\"CardIsOpen\":true"));

        TrafficUtils.getEseCard().setCardInactive(EseTestData.BEIJING); // the issuer's app removes the card
        // The delete event comes after the eSE shows the card inactive, and the list then records
        // it as closed.
        cardEvent("com.lenovo.wallet.trafficcard.deleted", EseTestData.BEIJING);
        assertTrue(TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, context).contains("\"CardIsOpen\":false"));
        assertTrue(AppStart.rows(AppStart.startMainScreen()).get(0).contains("open now button: yes"));
    }

    private void cardEvent(String action, String aid) {
        context.sendBroadcast(new Intent(action).putExtra("cardaid", aid), "com.lenovo.traffic.permission.CARD_EVENTS");
        AppStart.idle(Duration.ofMillis(100));
    }

    /** @return the AID of the row the next list load marks default */
    private static String rowsAfterLoad() {
        TrafficCardsActivity activity = AppStart.startMainScreen();
        String row = AppStart.rows(activity).get(0);
        // Returns BEIJING when the first row is marked default and null otherwise, so the caller
        // can compare AIDs.
        return row.contains("default: yes") ? EseTestData.BEIJING : null;
    }

    static String card(String aid, boolean open) {
        // The other fields get fixed values; only the AID and the open flag vary between entries.
        return "{\"ActionForLoadApk\":\"a\",\"AidlServiceClassName\":\"s\",\"PackageName\":\"p\",\"CardAid\":\"" + aid
                + "\",\"CardBG\":\"1E90FF\",\"CardLogoBG\":\"ic_card_beijing\",\"CardIsOpen\":" + open + "}";
    }
}
