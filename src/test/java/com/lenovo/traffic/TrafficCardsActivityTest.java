/*
 * Walks the main screen's start chain: enabling NFC, the permission prompts in order, the
 * no-network dialog, the storage guide and the default payment app request. It also checks the
 * exit that cancelling each of them leads to. Exits are caught by installing ExitTrap just before
 * the final action, so System.exit throws instead of ending the JVM, and tearDown removes it.
 * newActivity clears earlier starts and idles so the first prompt is waiting. The last tests check
 * row colours from a saved list, and that leaving before the eSE connects stops its checks.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lenovo.traffic.ese.EseCard;
import com.lenovo.traffic.stubs.SecurityProvider;
import com.lenovo.traffic.stubs.ShadowNfcController;
import com.lenovo.utils.TrafficUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrafficCardsActivityTest {

    /** Turns System.exit into an exception, so a test can see the app exit. */
    static class ExitTrap extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // The status goes into the message; assertExits expects it to read exit 0.
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other check is allowed, so only exiting is blocked.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Before
    public void setUp() {
        EseTestData.useDefault();
        ShadowNfcController.setAdapterState(NfcAdapter.STATE_ON);
    }

    @After
    public void tearDown() {
        // Removed after every test, since ExitTrap would turn any later exit into an exception.
        System.setSecurityManager(null);
    }

    @Test
    public void startChainWithNfcOffEnablesItAndShowsTheCardRow() {
        ShadowNfcController.setAdapterState(NfcAdapter.STATE_OFF);
        // Starts with NFC off; the card row appearing shows that the chain turned NFC on and
        // carried on.
        TrafficCardsActivity activity = AppStart.startMainScreen();

        List<String> rows = AppStart.rows(activity);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Beijing Transit Card |"));
        assertTrue(rows.get(0), rows.get(0).endsWith("colour: #1E90FF"));
        // The start also launches TrafficCardService.
        assertEquals(TrafficCardService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No payment app was default before, so the app's own off-host APDU service is made the
        // default.
        assertEquals(activity.getPackageName() + "/com.lenovo.utils.MyOffHostApduService",
                Settings.Secure.getString(activity.getContentResolver(), "nfc_payment_default_component"));
    }

    @Test
    public void laterStartsTakeTheInternetPermissionFromTheSecurityProvider() {
        // The preference is set as it would be on a later start, where the internet permission is
        // read from the SecurityProvider instead of being asked for at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("need_show_enter_alert", false).commit();
        SecurityProvider.register();

        // With these values the internet step is passed, and the first prompt asks for the phone
        // state.
        SecurityProvider.setInternetPerm(1, 1);
        assertEquals(Manifest.permission.READ_PHONE_STATE, firstPrompt(newActivity()));
        SecurityProvider.setInternetPerm(0, 0);
        assertEquals(Manifest.permission.INTERNET, firstPrompt(newActivity()));
        // WLAN only while on mobile data asks again
        SecurityProvider.setInternetPerm(0, 1);
        assertEquals(Manifest.permission.INTERNET, firstPrompt(newActivity()));
        // mobile only ends the chain
        SecurityProvider.setInternetPerm(1, 0);
        // The chain ends without any prompt.
        assertNull(firstPrompt(newActivity()));
    }

    @Test
    public void withoutNetworkTheDialogOffersSettingsOrExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so once the internet permission is granted the screen shows its
        // no-network dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        TrafficCardsActivity activity = newActivity();
        answer(activity, PackageManager.PERMISSION_GRANTED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the system settings for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle(Duration.ofMillis(100));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());

        // back from the settings, still without network: the dialog again
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        // Installed only now, so no earlier step is turned into an exception.
        System.setSecurityManager(new ExitTrap());
        assertExits(activity, () -> {
            again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppStart.idle(Duration.ofMillis(100));
        });
    }

    @Test
    public void cancellingTheStorageGuideDialogExits() {
        TrafficCardsActivity activity = newActivity();
        answer(activity, PackageManager.PERMISSION_GRANTED); // internet
        answer(activity, PackageManager.PERMISSION_GRANTED); // phone
        answer(activity, PackageManager.PERMISSION_DENIED); // storage

        // The denied storage permission leads to the guide, which is started for a result.
        ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("lenovo.security.action.SHOW_REVOKE_PERMISSIONS_HINT", guide.intent.getAction());
        System.setSecurityManager(new ExitTrap());
        // Cancelling the guide ends the app.
        assertExits(activity, () -> shadowOf(activity).receiveResult(guide.intent, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void walletAsDefaultPaymentAppGoesStraightToTheCardList() {
        // Another payment app is already the default, so the screen asks nothing and leaves that
        // setting as it was.
        putDefaultPaymentApp("com.lenovo.wallet/com.lenovo.wallet.PayService");
        TrafficCardsActivity activity = AppStart.startMainScreen();
        assertEquals(1, AppStart.rows(activity).size());
        assertEquals("com.lenovo.wallet/com.lenovo.wallet.PayService",
                Settings.Secure.getString(activity.getContentResolver(), "nfc_payment_default_component"));
    }

    @Test
    public void cancellingTheDefaultPaymentRequestExits() {
        TrafficCardsActivity activity = newActivity();
        // Granting internet, phone and storage leads to the request to change the default payment
        // app.
        for (int i = 0; i < 3; i++) {
            AppStart.answerNextPrompt(activity, true);
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.nfc.cardemulation.action.ACTION_CHANGE_DEFAULT", request.intent.getAction());
        System.setSecurityManager(new ExitTrap());
        assertExits(activity, () -> shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void rowsShowTheSavedListWithTheirColours() throws Exception {
        // Three colours: 12 is too short, GG0000 is not hex and FF8000 is valid.
        String saved = "{\"cardList\":[" + card("11", "12") + "," + card("22", "GG0000") + "," + card("33", "FF8000") + "]}";
        TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, saved, RuntimeEnvironment.getApplication(),
                Context.MODE_PRIVATE);
        List<String> rows = AppStart.rows(AppStart.startMainScreen());
        // a colour too short or not hex is skipped without failing the row
        assertEquals(3, rows.size());
        assertTrue(rows.get(2), rows.get(2).endsWith("colour: #FF8000"));
    }

    @Test
    public void leavingBeforeTheEseIsUpStopsItsChecks() throws Exception {
        // Waits for the connection first, so that the values restored in the finally block below
        // are real.
        EseTestData.waitForEse();
        Thread.sleep(200); // callbacks of earlier inits, which run on their own threads, are done
        Field ready = EseCard.class.getDeclaredField("isInited");
        Field current = TrafficUtils.class.getDeclaredField("sEseCard");
        ready.setAccessible(true);
        current.setAccessible(true);
        Object ese = current.get(null);
        // Together with clearing the current card, this makes the screen see an eSE that has not
        // connected.
        ready.set(null, false); // the eSE service has not connected yet
        current.set(null, null);
        try {
            ActivityController<TrafficCardsActivity> controller = Robolectric.buildActivity(TrafficCardsActivity.class).setup();
            AppStart.answerPrompts(controller.get());
            // The screen is left through pause, stop and destroy while the eSE still looks down.
            controller.pause().stop().destroy();
        } finally {
            // Restored in finally so later tests see the connected eSE even if the start throws.
            ready.set(null, true);
            current.set(null, ese);
        }
        // Cleared after leaving, so only checks made during the next second are counted.
        ShadowLog.clear();
        AppStart.idle(Duration.ofSeconds(1));
        // No log under the eSE card's tag in that second means the checks stopped when the screen
        // went away.
        assertTrue("the eSE was checked again", ShadowLog.getLogsForTag("LenovoEseCard").isEmpty());
    }

    private static String card(String aid, String colour) {
        // A closed saved-list entry with the given AID and colour.
        return "{\"ActionForLoadApk\":\"a\",\"AidlServiceClassName\":\"s\",\"PackageName\":\"p\",\"CardAid\":\"" + aid
                + "\",\"CardBG\":\"" + colour + "\",\"CardLogoBG\":\"ic_card_beijing\",\"CardIsOpen\":false}";
    }

    private static void putDefaultPaymentApp(String component) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "nfc_payment_default_component", component);
    }

    private static TrafficCardsActivity newActivity() {
        // Clears the starts left by earlier activities, so assertions only see this screen's; the
        // 500 ms idle lets its first prompt come up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TrafficCardsActivity activity = Robolectric.buildActivity(TrafficCardsActivity.class).setup().get();
        AppStart.idle(Duration.ofMillis(500));
        return activity;
    }

    private static String firstPrompt(TrafficCardsActivity activity) {
        return AppStart.answerNextPrompt(activity, true);
    }

    /** Answers the next permission prompt. */
    private static void answer(TrafficCardsActivity activity, int result) {
        // Turns the result code into the yes or no answer AppStart gives the prompt.
        AppStart.answerNextPrompt(activity, result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs the action expecting ExitTrap's exception with status 0, and then checks that the
     * screen had started the home screen.
     */
    private static void assertExits(Activity activity, Runnable action) {
        SecurityException exit = null;
        try {
            action.run();
        } catch (SecurityException e) {
            exit = e;
        }
        assertNotNull("the app did not exit", exit);
        assertEquals("exit 0", exit.getMessage());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
