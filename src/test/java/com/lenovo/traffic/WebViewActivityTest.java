/*
 * Robolectric tests of the help screen. They cover opening it from the main screen's
 * common-questions menu item and the title and FAQ asset it then shows. They also check the
 * version dialog, whose negative button copies the version text to the clipboard, the home item
 * that finishes the screen, and NFC being switched back on while the screen is open. setUp puts
 * EseTestData's default data in place before every test.
 */
package com.lenovo.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() {
        EseTestData.useDefault();
    }

    @Test
    public void commonQuestionsOpensTheHelpScreenWithTheFaqPage() throws Exception {
        TrafficCardsActivity main = AppStart.startMainScreen();
        shadowOf(main).clickMenuItem(R.id.settings_item_commen_quetion);
        // Robolectric only records the intent passed to startActivity, so the help screen is built
        // from this recorded intent below, which carries whatever the main screen put into it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Common questions", help.getTitle().toString());
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/webview/lenovo_conmmen_quesetion.html", url);
        try (InputStream page = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Common questions"));
        }
    }

    @Test
    public void versionDialogShowsTheVersionNameAndCopiesIt() {
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        shadowOf(help).clickMenuItem(R.id.settings_item_get_version);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version: 1.0", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idles for 100 ms so that work the click leaves queued can run before the clipboard is
        // read.
        AppStart.idle(Duration.ofMillis(100));
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Version: 1.0", clipboard.getText().toString());

        // android.R.id.home is the action bar's up item, and selecting it must finish the screen.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void nfcSwitchedOffIsSwitchedOnAgainWhileTheHelpScreenIsOpen() {
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(help);
        adapter.disable(); // the user switches NFC off
        AppStart.idle(Duration.ofMillis(100));
        // The adapter is on again after the idle, so while it is open the screen reacts to NFC
        // going off by enabling it.
        assertEquals(NfcAdapter.STATE_ON, adapter.getAdapterState());

        // switched on, the receiver stops listening: NFC switched off again stays off
        adapter.disable();
        AppStart.idle(Duration.ofMillis(100));
        assertEquals(NfcAdapter.STATE_OFF, adapter.getAdapterState());
        // Leaves NFC on, so the test ends with the adapter in the state it started in.
        adapter.enable();
        AppStart.idle(Duration.ofMillis(100));
    }
}
