/*
 * Runs the app's start in Robolectric: TsmServer starts and IssuerApp gets one issued card.
 * startMainScreen builds TrafficCardsActivity, answerPrompts plays the user through its prompts,
 * and rows reads each list row back as text. The prompts come as started-for-result intents, which
 * answerNextPrompt answers one at a time while idle advances the main looper, so results land in
 * the order the activity asked for them.
 */
package com.lenovo.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.traffic.stubs.IssuerApp;
import com.lenovo.traffic.stubs.SecurityProvider;
import com.lenovo.traffic.stubs.TsmServer;

import com.vellavio.trafficcardsinterface.TrafficCardInterface;
import com.vellavio.trafficcardsinterface.TrafficCardInterfaceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start: with the TSM and the card issuer's app stand-ins up, Robolectric opens TrafficCardsActivity as a user opens
 * the app, answers its permission prompts with allow and accepts the system's default-payment
 * request, then prints the card rows the screen shows. Run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TsmServer.start();
        IssuerApp.register(new TrafficCardInterface(TrafficCardInterfaceConstants.TRAFFICCARD_CITYNAME_BEIJING,
                "9156000014010001", TrafficCardInterfaceConstants.CARD_STATUS_ISSUED));
        TrafficCardsActivity activity = startMainScreen();
        for (String row : rows(activity)) {
            System.out.println(row);
        }
    }

    /** Opens the main screen and plays the user's and the system's part of its start chain. */
    static TrafficCardsActivity startMainScreen() {
        // Registered before the activity is built, so it is in place when the activity starts.
        SecurityProvider.register();
        // setup runs the activity through create, start and resume.
        TrafficCardsActivity activity = Robolectric.buildActivity(TrafficCardsActivity.class).setup().get();
        answerPrompts(activity);
        return activity;
    }

    /** Allows each permission the activity asks for and accepts its default-payment request. */
    static void answerPrompts(TrafficCardsActivity activity) {
        // Ten rounds of half a second each answer at most one prompt per round, so a start chain
        // of up to ten prompts is covered.
        for (int step = 0; step < 10; step++) {
            idle(Duration.ofMillis(500));
            answerNextPrompt(activity, true);
        }
        idle(Duration.ofSeconds(1));
    }

    /**
     * Answers the system's next prompt: a permission request, or the request to change the default
     * payment app. Other started activities are left alone.
     *
     * @return the prompt's permission, or its action, or null when there is none
     */
    static String answerNextPrompt(TrafficCardsActivity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        // Peeking leaves the intent queued, and it is taken off only when handled, so an unhandled
        // intent at the front hides any prompt behind it.
        ShadowActivity.IntentForResult next = shadow.peekNextStartedActivityForResult();
        if (next == null) {
            return null;
        }
        String action = next.intent.getAction();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
            shadow.getNextStartedActivityForResult();
            String[] names = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            // One result per requested name, all granted or all denied.
            int[] results = new int[names.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                // Granting in the shadow application makes later permission checks pass, which the
                // result extras alone would not do.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // receiveResult delivers the answer for the request that started this intent.
            shadow.receiveResult(next.intent, Activity.RESULT_OK, answer);
            idle(Duration.ofMillis(500));
            // The first name stands for the whole request.
            return names[0];
        }
        if ("android.nfc.cardemulation.action.ACTION_CHANGE_DEFAULT".equals(action)) {
            shadow.getNextStartedActivityForResult();
            if (allow) {
                // Writing the default-payment component into secure settings records this
                // package's MyOffHostApduService as the default.
                Settings.Secure.putString(activity.getContentResolver(), "nfc_payment_default_component",
                        activity.getPackageName() + "/com.lenovo.utils.MyOffHostApduService");
            }
            // Refusing leaves the setting untouched and reports RESULT_CANCELED.
            shadow.receiveResult(next.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            idle(Duration.ofMillis(500));
        }
        // Any other action comes back unanswered, and its intent stays queued.
        return action;
    }

    static void idle(Duration duration) {
        // idleFor advances the main looper's clock and runs every task due within the duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** What each card row shows: name, default badge, "open now" button, background colour. */
    static java.util.List<String> rows(TrafficCardsActivity activity) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        ListView list = activity.findViewById(R.id.list_traffic_cards);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The cast expects each row's background to be a GradientDrawable.
            GradientDrawable bg = (GradientDrawable) row.findViewById(R.id.layout_traffic_card_bg).getBackground();
            rows.add(((TextView) row.findViewById(R.id.tv_traffic_card_name)).getText()
                    + " | default: " + shown(row, R.id.tv_traffic_card_default)
                    + " | open now button: " + shown(row, R.id.layout_traffic_card_unopen)
                    + " | colour: " + String.format("#%06X", bg.getColor().getDefaultColor() & 0xFFFFFF));
        }
        return rows;
    }

    private static String shown(View row, int id) {
        // INVISIBLE and GONE both print no.
        return row.findViewById(id).getVisibility() == View.VISIBLE ? "yes" : "no";
    }
}
