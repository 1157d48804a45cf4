/*
 * Covers opening a card from the list. It checks which row is the default, that a row tap or the
 * open-now button starts the issuer app with the IMEI, what a short, old or unreadable CPLC does,
 * and the help screen's CPLC dialog. setUp turns NFC on and loads the default eSE data, which
 * tests that call use replace. Results are read from Robolectric's shadows: started activities,
 * shown dialogs, broadcasts and the clipboard.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ListView;

import com.lenovo.traffic.stubs.ShadowNfcController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenCardTest {

    @Before
    public void setUp() {
        ShadowNfcController.setAdapterState(NfcAdapter.STATE_ON);
        EseTestData.useDefault();
    }

    @Test
    public void theActivatedTransitAppletIsTheDefaultRow() throws Exception {
        // With the default eSE data the first row is the default card and has no open-now button.
        assertTrue(AppStart.rows(AppStart.startMainScreen()).get(0).contains("default: yes | open now button: no"));

        // Adding a second applet in another state makes the row neither default nor open.
        EseTestData.use(EseTestData.CPLC_FIXED, EseTestData.BEIJING + "=01,0700", "A0000003330101=02,0701");
        assertTrue(AppStart.rows(AppStart.startMainScreen()).get(0).contains("default: no | open now button: yes"));
    }

    @Test
    public void rowTapAndOpenNowStartTheIssuerAppWithTheImei() throws Exception {
        EseTestData.use(EseTestData.CPLC_FIXED, EseTestData.BEIJING + "=01,0700");
        TrafficCardsActivity activity = AppStart.startMainScreen();
        ListView list = activity.findViewById(R.id.list_traffic_cards);

        // A row tap and a click on the open-now area each have to start the issuer app.
        // assertIssuerAppStarted takes the next started intent, so the second check only sees the
        // second start.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertIssuerAppStarted(activity);

        // A new row view is fetched from the adapter, because the click targets that view's
        // open-now layout.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.layout_traffic_card_unopen).performClick();
        assertIssuerAppStarted(activity);
    }

    @Test
    public void anOldPrePersonalizationDateShowsTheFixingDialogAndAShortCplcDoesNothing() throws Exception {
        // 58 hex digits are 29 bytes, so the date's byte 29 is missing. The tap then starts
        // nothing and shows no fixing dialog.
        EseTestData.use(EseTestData.CPLC_FIXED.substring(0, 58), EseTestData.BEIJING + "=01,0700");
        TrafficCardsActivity activity = AppStart.startMainScreen();
        ListView list = activity.findViewById(R.id.list_traffic_cards);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        // Changing the data mid-test affects the next tap, which now reads the old date and shows
        // the fixing dialog instead of starting the issuer app.
        EseTestData.use(EseTestData.CPLC_OLD_DATE, EseTestData.BEIJING + "=01,0700");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ProgressDialog fixing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(fixing.isShowing());
        assertEquals(activity.getString(R.string.progress_box_fixing_ot_up_key_now),
                shadowOf(fixing).getMessage().toString());
    }

    @Test
    public void anUnreadableCplcCyclesNfcThreeTimesThenShowsTheError() throws Exception {
        EseTestData.use(null, EseTestData.BEIJING + "=01,0701");
        TrafficCardsActivity activity = AppStart.startMainScreen();

        // By now the error dialog covers the attempt dialog, so every shown dialog is searched.
        boolean attemptShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            attemptShown |= dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage()
                    .toString().equals(activity.getString(R.string.progress_box_attempt_to_get_cpcl_now));
        }
        assertTrue(attemptShown);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Counts the broadcasts of NFC turning off; each attempt to read the CPLC turns NFC off
        // and on again.
        int offs = 0;
        for (Intent intent : broadcasts) {
            if (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 0) == NfcAdapter.STATE_OFF) {
                offs++;
            }
        }
        assertEquals(4, offs); // the first check and three retries
        // NFC is left on after the last attempt.
        assertEquals(NfcAdapter.STATE_ON, NfcAdapter.getDefaultAdapter(activity).getAdapterState());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.msg_box_get_cplc_error), shadowOf(error).getMessage().toString());
    }

    @Test
    public void helpScreenShowsAndCopiesTheCplcWithTheImei() {
        EseTestData.waitForEse();
        // The help screen's menu item reads the CPLC and shows it joined to the IMEI by a dash.
        // The message is upper-cased before the comparison so the case of the hex does not matter.
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(help).clickMenuItem(R.id.settings_item_get_cplc);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This equals CPLC_FIXED, which is what the app reads from the default eSE data.
        String expected = "479051674791912034001234001122334455479012340000000000006158000000000000000001360908"
                + "-" + EseTestData.IMEI;
        assertEquals("CPLC:" + expected, shadowOf(dialog).getMessage().toString().toUpperCase());

        // The negative button copies the CPLC and IMEI without the CPLC: prefix.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppStart.idle(Duration.ofMillis(100));
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getText().toString().toUpperCase());
    }

    @Test
    public void theCplcDialogClosedWithBackOpensAgain() {
        EseTestData.waitForEse();
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(help).clickMenuItem(R.id.settings_item_get_cplc);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After back closes it, the menu item has to build a new dialog rather than do nothing.
        dialog.onBackPressed();
        AppStart.idle(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());

        shadowOf(help).clickMenuItem(R.id.settings_item_get_cplc);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
    }

    private static void assertIssuerAppStarted(TrafficCardsActivity activity) {
        // Takes the next activity started for result, so each call checks exactly one start.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.vellavio.beijingcard.action.OPEN_CARD", intent.getAction());
        assertEquals(EseTestData.IMEI, intent.getStringExtra("IMEI"));
    }
}
