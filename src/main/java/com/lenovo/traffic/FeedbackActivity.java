package com.lenovo.traffic;

import android.app.Activity;

/**
 * The user feedback screen. The options menu removes its entry, so only its name is used.
 */
public class FeedbackActivity extends Activity {
}
