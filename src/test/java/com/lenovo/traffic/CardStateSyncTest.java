/*
 * Checks how the card list screen keeps a card's open state in step with the issuer app's reports,
 * and how it binds and unbinds the card services across pause and resume. Each test registers the
 * issuer app's answers, starts the screen and then waits in waitForSync until the worker threads
 * have added a binding. Only after that does it read the rows and the saved card list file.
 * startAndSync notes the binding count before it starts the screen, so a second start in the same
 * test waits for its own new binding rather than returning at once.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import com.lenovo.traffic.stubs.IssuerApp;
import com.lenovo.traffic.stubs.ShadowNfcController;
import com.vellavio.trafficcardsinterface.TrafficCardInterface;
import com.vellavio.trafficcardsinterface.TrafficCardInterfaceConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class CardStateSyncTest {
    /**
     * The city every matching report carries; reportsOfOtherCardsChangeNothing shows that a report
     * naming another city leaves the row unchanged.
     */
    private static final String CITY = TrafficCardInterfaceConstants.TRAFFICCARD_CITYNAME_BEIJING;

    @Before
    public void setUp() throws Exception {
        ShadowNfcController.setAdapterState(NfcAdapter.STATE_ON);
        // the card is not the eSE's default, so only the issuer app's answer opens it
        EseTestData.use(EseTestData.CPLC_FIXED, EseTestData.BEIJING + "=01,0700");
    }

    @Test
    public void anIssuedCardShowsOpenAndIsSaved() throws Exception {
        IssuerApp.register(new TrafficCardInterface(CITY, EseTestData.BEIJING, TrafficCardInterfaceConstants.CARD_STATUS_ISSUED));
        TrafficCardsActivity activity = startAndSync();
        // An open card has no open-now button, so this row text proves the issued report was
        // applied, and the saved JSON has to agree with it.
        assertTrue(AppStart.rows(activity).get(0).contains("open now button: no"));
        String saved = TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, activity);
        assertTrue(saved, saved.contains("\"CardIsOpen\":true"));

        // a card the issuer reports otherwise is not open
        IssuerApp.register(new TrafficCardInterface(CITY, EseTestData.BEIJING, TrafficCardInterfaceConstants.CARD_STATUS_EMPTY));
        // The second start reloads the saved list, which now says open, so the new report has to
        // turn the card back. startAndSync counts the bindings the first start left, so it waits
        // for this start's binding.
        activity = startAndSync();
        assertTrue(AppStart.rows(activity).get(0).contains("open now button: yes"));
        assertTrue(TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME, activity).contains("\"CardIsOpen\":false"));
    }

    @Test
    public void reportsOfOtherCardsChangeNothing() throws Exception {
        // The reports are a null one, one with the right AID but another city, and one with this
        // city but another AID. The row staying unopened shows that none of them is applied.
        IssuerApp.register(null,
                new TrafficCardInterface("shanghai", EseTestData.BEIJING, TrafficCardInterfaceConstants.CARD_STATUS_ISSUED),
                new TrafficCardInterface(CITY, "9156000014010002", TrafficCardInterfaceConstants.CARD_STATUS_ISSUED));
        TrafficCardsActivity activity = startAndSync();
        assertTrue(AppStart.rows(activity).get(0).contains("open now button: yes"));
    }

    @Test
    public void pausingUnbindsTheCardServicesAndResumingReloads() throws Exception {
        IssuerApp.register(new TrafficCardInterface(CITY, EseTestData.BEIJING, TrafficCardInterfaceConstants.CARD_STATUS_ISSUED));
        ActivityController<TrafficCardsActivity> controller = Robolectric.buildActivity(TrafficCardsActivity.class).setup();
        AppStart.answerPrompts(controller.get());
        // Waits for the first binding, which follows the answered prompts; the count starts at 0
        // because nothing was bound before this start.
        waitForSync(0);
        // One card row gives one bound issuer service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        controller.pause();
        // Pausing releases that one connection and adds nothing else to the unbound list.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // the saved list says open; resuming reloads it and the eSE's default decides again
        controller.resume();
        // The row shows the open-now button again because the reload does not apply the issuer's
        // answer here.
        assertTrue(AppStart.rows(controller.get()).get(0).contains("open now button: yes"));
    }

    @Test
    public void pausingBeforeTheBindsRunLeavesNothingBound() throws Exception {
        IssuerApp.register(new TrafficCardInterface(CITY, EseTestData.BEIJING, TrafficCardInterfaceConstants.CARD_STATUS_ISSUED));
        ActivityController<TrafficCardsActivity> controller = Robolectric.buildActivity(TrafficCardsActivity.class).setup();
        // the activity's worker threads are held until it has paused
        Field field = TrafficCardsActivity.class.getDeclaredField("multilThreadExecutor");
        field.setAccessible(true);
        ExecutorService workers = (ExecutorService) field.get(controller.get());
        CountDownLatch held = new CountDownLatch(1);
        // Five blocking tasks go to the executor ahead of the bind work that answering the prompts
        // queues, so that work waits behind them.
        for (int i = 0; i < 5; i++) {
            workers.execute(() -> {
                try {
                    // An interrupt only ends the task early; the tasks just need to hold the
                    // workers until countDown.
                    held.await();
                } catch (InterruptedException e) {
                }
            });
        }
        AppStart.answerPrompts(controller.get());
        // Both counts are taken before pause. Neither may change once the held workers run, which
        // means no bind was made after pause and so nothing had to be unbound.
        int bound = bindings();
        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        controller.pause();
        // The workers are released only once the screen is paused; the sleep gives their threads
        // time to reach any bind before the counts are compared.
        held.countDown();
        Thread.sleep(300);
        AppStart.idle(Duration.ofMillis(100));
        assertEquals(bound, bindings());
        assertEquals(unbound, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /**
     * Reads the binding count first, so the wait ends on this start's binding and not on ones an
     * earlier start in the same test left.
     */
    private static TrafficCardsActivity startAndSync() throws InterruptedException {
        int bound = bindings();
        TrafficCardsActivity activity = AppStart.startMainScreen();
        waitForSync(bound);
        return activity;
    }

    private static int bindings() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
    }

    /** The bindings are made on the activity's worker threads: waits for one more than before. */
    private static void waitForSync(int before) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s. It returns even if no binding came, so a
        // missing bind shows up as a failed row assertion rather than a hang.
        for (int i = 0; i < 100 && bindings() == before; i++) {
            Thread.sleep(50);
        }
        AppStart.idle(Duration.ofMillis(100));
    }
}
