/*
 * Drives the UP key update, both from the screen's start and through TrafficUtils.fixUPKey,
 * against the TSM server that setUp starts. Each test sets the eSE data, waits for the fixing
 * progress dialog to hide and then checks the CPLC, the TSM's request count, the error dialog or
 * the messages handed back. fixingDialog finds that dialog by its message. waitUntilHidden polls
 * it while idling, because the agent answers on its own threads and its result only reaches the
 * screen through the main looper.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.lenovo.traffic.stubs.ShadowNfcController;
import com.lenovo.traffic.stubs.TsmServer;
import com.lenovo.utils.TrafficUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixUpKeyTest {

    @Before
    public void setUp() throws Exception {
        ShadowNfcController.setAdapterState(NfcAdapter.STATE_ON);
        // Started before each test. Tests that change its credentials or script tag do so before
        // the screen starts, so the update sees the change.
        TsmServer.start();
    }

    @Test
    public void theFixRunsAgainstTheTsmAndTheNextTapOpensTheCard() throws Exception {
        EseTestData.use(EseTestData.CPLC_OLD_DATE, EseTestData.BEIJING + "=01,0700");
        TrafficCardsActivity activity = AppStart.startMainScreen();
        // The old date makes the start show the fixing dialog, which hides once the update has
        // ended.
        waitUntilHidden(fixingDialog(activity));
        assertEquals(TrafficUtils.CardUpdateState.noneedupdate, TrafficUtils.checkUpKeyIsFixed());
        // A successful update rewrites the date bytes, so the CPLC reads back as CPLC_FIXED.
        assertTrue(TrafficUtils.getEseCard().getCPLC().toUpperCase().equals(EseTestData.CPLC_FIXED));
        // No thread may still be running code from one of TrafficUtils' nested classes once the
        // update has finished.
        assertTrue("the fix's threads end", fixThreadsEnd());

        ListView list = activity.findViewById(R.id.list_traffic_cards);
        // With the key already updated, a row tap goes on to start the issuer app instead of the
        // update.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("com.vellavio.beijingcard.action.OPEN_CARD",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aRejectedAdminSessionShowsTheFixError() throws Exception {
        // Credentials the TSM does not accept, so the admin session is rejected.
        TsmServer.setCredentials("login", "another password");
        EseTestData.use(EseTestData.CPLC_OLD_DATE, EseTestData.BEIJING + "=01,0700");
        TrafficCardsActivity activity = AppStart.startMainScreen();
        waitUntilHidden(fixingDialog(activity));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_box_fixing_ot_up_key_error), shadowOf(error).getMessage().toString());
        // A failed update leaves the CPLC exactly as it was.
        assertEquals(EseTestData.CPLC_OLD_DATE, TrafficUtils.getEseCard().getCPLC().toUpperCase());
    }

    @Test
    public void anUnreadableCplcReportsTheFixError() throws Exception {
        // No cplc line, so the CPLC cannot be read.
        EseTestData.use(null);
        EseTestData.waitForEse();
        List<Integer> messages = new ArrayList<Integer>();
        // The handler runs on the main looper, so its messages are only delivered when the loop
        // below idles it.
        TrafficUtils.fixUPKey(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // Sleeps and idles up to 50 times, about 10 s, and stops at the first message.
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(100);
            AppStart.idle(Duration.ofMillis(100));
        }
        // By the time the loop stops, the error has to be the only message received.
        assertEquals(Arrays.asList(TrafficUtils.MSG_UPKEY_UPDATE_ERROR), messages);
    }

    @Test
    public void aScriptOfAnotherTagSendsNoApdu() throws Exception {
        // The TSM answers with a script of another tag; an unchanged CPLC shows that no APDU
        // reached the eSE.
        TsmServer.setScriptTag(0x24);
        EseTestData.use(EseTestData.CPLC_OLD_DATE, EseTestData.BEIJING + "=01,0700");
        waitUntilHidden(fixingDialog(AppStart.startMainScreen()));
        assertEquals(EseTestData.CPLC_OLD_DATE, TrafficUtils.getEseCard().getCPLC().toUpperCase());
    }

    @Test
    public void anSeOfAnotherEquipmentIsNotUpdated() throws Exception {
        // Only the last digits differ from CPLC_OLD_DATE. For this CPLC the test expects no TSM
        // request at all and an untouched CPLC.
        String otherEquipment = EseTestData.CPLC_OLD_DATE.replace("01360908", "01360999");
        EseTestData.use(otherEquipment, EseTestData.BEIJING + "=01,0700");
        waitUntilHidden(fixingDialog(AppStart.startMainScreen()));
        assertEquals(0, TsmServer.requests());
        assertEquals(otherEquipment, TrafficUtils.getEseCard().getCPLC().toUpperCase());
    }

    /** @return the fixing dialog the screen has shown */
    static Dialog fixingDialog(TrafficCardsActivity activity) {
        // Walks every dialog shown so far, so it still finds the fixing dialog after an error
        // dialog has appeared on top of it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && shadowOf((ProgressDialog) dialog).getMessage().toString()
                    .equals(activity.getString(R.string.progress_box_fixing_ot_up_key_now))) {
                return dialog;
            }
        }
        throw new AssertionError("no fixing dialog");
    }

    /** Waits for the threads the fix started to end. */
    private static boolean fixThreadsEnd() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            // Checks every live thread's stack for a frame whose class name starts with
            // TrafficUtils plus $, that is, a nested or anonymous class. It polls 30 times at 100
            // ms.
            if (Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().startsWith(TrafficUtils.class.getName() + "$")))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The agent runs on its own threads: wait for its answer to reach the screen. */
    static void waitUntilHidden(Dialog dialog) throws InterruptedException {
        // Up to 300 rounds of 100 ms sleep plus idling, about 60 s, before the assertion fails.
        for (int i = 0; i < 300 && dialog.isShowing(); i++) {
            Thread.sleep(100);
            AppStart.idle(Duration.ofMillis(100));
        }
        assertFalse("the dialog still shows", dialog.isShowing());
    }
}
