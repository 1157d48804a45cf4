/*
 * Help screen that shows a bundled HTML page in a WebView. Its menu can display the CPLC read from
 * EseCard joined with TrafficUtils.getIMEI, or the app version, each in a dialog with a
 * copy-to-clipboard button. On creation it registers an NfcStateReceiver on the application
 * context. On each NFC adapter state broadcast, that receiver asks to enable NFC while it is off
 * and unregisters itself once it is on. The mClicked flag keeps a second CPLC dialog from opening
 * while one is shown.
 */
package com.lenovo.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.traffic.ese.EseCard;
import com.lenovo.utils.LoadMethod;
import com.lenovo.utils.TrafficUtils;

public class WebViewActivity extends Activity {
    private static final String TAG = "WebViewActivity";

    private NfcAdapter mNfcAdapter;
    private NfcStateReceiver mNfcStateReceiver;
    private WebView mView;
    private ProgressBar mProgress;
    private boolean mLoading = false;
    /**
     * Set when the CPLC item starts handling, and cleared by the close, copy and cancel paths or
     * an exception, so repeated taps show at most one dialog.
     */
    private boolean mClicked = false;
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // An optional title extra replaces the activity title; a null or empty extra keeps the
        // default.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        setContentView(R.layout.activity_web_view);
        mView = (WebView) findViewById(R.id.webview);
        mProgress=(ProgressBar)findViewById(R.id.progress);

        // The up arrow shown here finishes the activity through the android.R.id.home case in
        // onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mView.loadUrl("file:///android_asset/webview/lenovo_conmmen_quesetion.html");
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mNfcStateReceiver = new NfcStateReceiver();
        // Registered on the application context rather than the activity, so the receiver can
        // outlive this activity. It is unregistered through TrafficApplication.getApplication,
        // which is that same Application object.
        getApplicationContext().registerReceiver(mNfcStateReceiver,
                new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED"));

    }

    @Override
    public void onResume(){
        super.onResume();
        AnalyticsTracker.getInstance().trackResume(this);

        TrafficCardUtils.addPoint(this,"WebViewActivity-onResume");
    }

    @Override
    protected void onPause(){
        // Analytics pause is reported before super.onPause, mirroring onResume, where it follows
        // super.onResume.
        AnalyticsTracker.getInstance().trackPause(this);
        TrafficCardUtils.addPoint(this,"WebViewActivity-onPause");
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the help menu show.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.settings_item_get_cplc:
                // Skips the item while an earlier CPLC dialog is still open.
                if (!mLoading && !mClicked) {
                    mClicked = true;
                    try {
                        EseCard mEseCard = TrafficUtils.getEseCard();
                        if (mEseCard != null) {
                            // getCPLC runs directly on the UI thread here, and its result and the
                            // IMEI are joined with "-".
                            final String cplc = mEseCard.getCPLC() + "-" + TrafficUtils.getIMEI();
                            // The isDestroyed check avoids building a dialog for an activity
                            // already torn down.
                            if (!TextUtils.isEmpty(cplc) && !isDestroyed()) {
                                AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                                alt_bld.setTitle(R.string.settings_item_get_cplc);
                                alt_bld.setMessage("CPLC:" + cplc);
                                alt_bld.setPositiveButton(R.string.msg_box_close,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                                mClicked = false;
                                            }
                                        });
                                alt_bld.setNegativeButton(R.string.msg_box_copy_to_clipboard,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                cmb.setText(cplc);
                                                dialog.dismiss();
                                                mClicked = false;
                                            }
                                        });

                                AlertDialog alert = alt_bld.create();
                                // Outside taps cannot dismiss the dialog; back still cancels it,
                                // and the cancel listener then clears mClicked.
                                alert.setCanceledOnTouchOutside(false);
                                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        mClicked = false;
                                    }
                                });
                                alert.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure reading the CPLC or building the dialog clears the flag, so
                        // the item can be tried again.
                        mClicked = false;
                    }
                }
                break;
            case R.id.settings_item_get_version:
                // Not gated by mClicked, so each tap opens another dialog.
                final String strVersionName = getVersion();
                if (!isDestroyed()) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
                    alt_bld.setTitle(R.string.settings_item_get_version_name);
                    alt_bld.setMessage(strVersionName);
                    alt_bld.setPositiveButton(R.string.msg_box_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    mClicked = false;
                                }
                            });
                    alt_bld.setNegativeButton(R.string.msg_box_copy_to_clipboard,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(strVersionName);
                                    dialog.dismiss();
                                    mClicked = false;
                                }
                            });

                    AlertDialog alert = alt_bld.create();
                    alert.setCanceledOnTouchOutside(false);
                    // Outside taps are ignored; back dismisses through cancel.
                    alert.show();
                }
                break;
            default:
                break;
        }

// Every item, handled or not, is reported as consumed.
return true;
    }

    /**
     * Example: a versionName of 1.2 yields the msg_box_version_name text followed by 1.2; any
     * lookup failure returns the unknown-version text instead.
     */
    public String getVersion() {
        String strVersionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            strVersionName = getString(R.string.msg_box_version_name) + version;
        } catch (Exception e) {
            e.printStackTrace();
            strVersionName = getString(R.string.msg_box_unknown_version_name);
        }
        return strVersionName;
    }

    /**
     * Turns NFC on when the adapter reports it is off, and unregisters itself once NFC is on.
     */
    private class NfcStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read through LoadMethod.MethodInvoke by class and method name and
            // unboxed to int, so that call must return an Integer.
            switch ((Integer) LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "getAdapterState", null, null)) {
                case NfcAdapter.STATE_OFF:
                    // Only the OFF state triggers enable; transitional states fall through and
                    // wait for the next broadcast.
                    LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "enable", null, null);
                    break;
                case NfcAdapter.STATE_ON:
                    // Unregisters from the application, the same context it was registered on;
                    // after this no further state changes are watched.
                    TrafficApplication.getApplication().unregisterReceiver(mNfcStateReceiver);
                    Log.i(TAG, "nfc_openned");
                    break;
                case NfcAdapter.STATE_TURNING_ON:
                case NfcAdapter.STATE_TURNING_OFF:
                default:
                    break;
            }
        }
    }


}
