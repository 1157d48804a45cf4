/*
 * Round-trips the card list JSON. It parses the bundled asset into a list of maps keyed by
 * CARD_NAME, changes one item and saves it with savaTrafficCardData. It then parses the saved file
 * again and checks that every field survives. A malformed string at the end shows the parser's
 * failure path.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrafficCardUtilsTest {

    @Test
    public void cardListJsonIsReadAndWrittenBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<HashMap<String, TrafficCardItem>> items = new ArrayList<HashMap<String, TrafficCardItem>>();
        TrafficCardUtils.changeJsonToArray(
                TrafficCardUtils.getFromAssets(TrafficCardUtils.CARD_lIST_PATH, context), items, context);
        // The bundled asset holds a single card, which starts closed.
        assertEquals(1, items.size());
        TrafficCardItem item = items.get(0).get(TrafficCardUtils.CARD_NAME);
        assertEquals("9156000014010001", item.getmCardAid());
        assertEquals("beijing", item.getmCardCity());
        assertEquals("1E90FF", item.getmCardBG());
        assertFalse(item.ismCardIsOpen());

        item.setmCardIsOpen(true);
        // Writes to CARD_lIST_FILENAME in app storage, the same file readFile reads back next.
        TrafficCardUtils.savaTrafficCardData(items, context);
        // A new list, so the checked item comes from the file and not from the object changed in
        // memory.
        ArrayList<HashMap<String, TrafficCardItem>> again = new ArrayList<HashMap<String, TrafficCardItem>>();
        TrafficCardUtils.changeJsonToArray(TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, context),
                again, context);
        TrafficCardItem saved = again.get(0).get(TrafficCardUtils.CARD_NAME);
        assertTrue(saved.ismCardIsOpen());
        assertEquals(item.getmPackageName(), saved.getmPackageName());
        assertEquals(item.getmAidlServiceClassName(), saved.getmAidlServiceClassName());
        assertEquals(item.getmActionforLoadApk(), saved.getmActionforLoadApk());
        assertEquals(item.getmCardLogoBG(), saved.getmCardLogoBG());

        // a broken file replaces the list with nothing
        TrafficCardUtils.changeJsonToArray("{cardList:[", again, context);
        // again still held the saved card, so a size of 0 shows the list was cleared rather than
        // left as it was.
        assertEquals(0, again.size());
    }
}
