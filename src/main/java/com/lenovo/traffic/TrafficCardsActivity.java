/*
 * Shows the traffic cards read from a private JSON file, marks which card is the eSE default or
 * open, and starts a card's loader activity when its row or "open" button is tapped. onCreate
 * registers an NFC state receiver and calls openNfc. Once the adapter is on, the UI is built,
 * TrafficCardService is started and permissionTask begins a chain: internet permission, network
 * check, phone permission, storage permission, default payment app, then checkEseState.
 * checkEseState reloads the list and binds every card's service on a thread pool, and
 * AIDL_UPDATE_CARD_LIST messages on mainHandler merge card status back into the shared list and
 * rewrite the file. The list is guarded by mLock in the handler, and each item's binding is
 * guarded by the item itself.
 */
package com.lenovo.traffic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.traffic.ese.EseCard;
import com.lenovo.utils.LoadMethod;
import com.lenovo.utils.MyOffHostApduService;
import com.lenovo.utils.TrafficUtils;
import com.lenovo.utils.TrafficUtils.CardUpdateState;
import com.vellavio.trafficcardsinterface.TrafficCardInterface;
import com.vellavio.trafficcardsinterface.TrafficCardInterfaceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Apart from the binding tasks that updateCardState submits to the pool, the code here runs on the
 * main thread: lifecycle callbacks, mainHandler, the receiver registered without a handler, and
 * the click listeners.
 */
public class TrafficCardsActivity extends Activity {
    private static final String TAG = "TrafficCardsActivity";
    /**
     * Request codes for requestPermissions. Their results arrive in onRequestPermissionsResult, so
     * they are kept apart from the startActivityForResult codes below even where the numbers are
     * equal.
     */
    private static final int REQUESTCODE_INTERNET = 1;
    private static final int REQUESTCODE_PHONE = 2;
    private static final int REQUESTCODE_STORAGE = 3;

    /**
     * Request codes for startActivityForResult, handled in onActivityResult. Value 3 is shared
     * with REQUESTCODE_STORAGE, but the two come back through different callbacks.
     */
    private static final int REQUESTCODE_NETWORK_SETTINGS = 3;
    private static final int REQUESTCODE_GUIDE_DIALOG_INTERNET = 4;
    private static final int REQUESTCODE_GUIDE_DIALOG_PHONE = 5;
    private static final int REQUESTCODE_GUIDE_DIALOG_STORAGE = 6;
    private static final int REQUESTCODE_DEFAULT_CARD = 7;

    /**
     * Settings.Secure key holding the default tap-to-pay component as "package/class". Only the
     * package part before the slash is compared.
     */
    private static final String TAP_PAY_COMPONENT = "nfc_payment_default_component";

    /**
     * Results of getInternetPermStatus, built from the mobile and Wi-Fi flags of the permission
     * provider. INVALID covers a missing cursor, an empty cursor and any other pair of values.
     */
    private static final int PERMISSION_TYPE_WIFI_ONLY = 101;
    private static final int PERMISSION_TYPE_MOBILE_ONLY = 102;
    private static final int PERMISSION_TYPE_ACCEPT = 103;
    private static final int PERMISSION_TYPE_DENY = 104;
    private static final int PERMISSION_TYPE_INVALID = 105;

    /**
     * Message code that checkEseState posts to itself, delayed, while no eSE card is available
     * yet.
     */
    private static final int MSG_CHECK_ESE_STATUS = 106;

    private ListView mListViewCards;
    private ProgressBar mProgressBar;

    private String mIMEI;
    /**
     * Each map holds a single TrafficCardItem under the key "tv_traffic_card_name". ListAdapter
     * keeps this same list reference, so changes made in place appear after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardItems = new ArrayList<HashMap<String, TrafficCardItem>>();
    private ListAdapter mAdapter;

    private TrafficCardItemOnClickListener mOnItemClickListener = new TrafficCardItemOnClickListener();

    /**
     * Runs the bindService tasks from updateCardState on up to five threads. onDestroy shuts it
     * down.
     */
    private ExecutorService multilThreadExecutor = Executors.newFixedThreadPool(5);

    int mCardOpenedCount = 0;

    /**
     * Within this class it is held only while the handler merges reported card status into
     * mTrafficCardItems and writes the file.
     */
    public static final Object mLock = new Object();

    private NfcAdapter mNfcAdapter = null;
    private NfcStateReceiver mNfcReceiver = new NfcStateReceiver();
    /**
     * Set when checkEseState turns NFC off because the CPLC was null. When the receiver next sees
     * STATE_ON with this set, it retries checkEseState instead of rebuilding the UI.
     */
    private boolean isOpenFromGetCplcError = false;
    /**
     * Counts CPLC retries. The receiver retries while the count is 0, 1 or 2, so after three
     * retries the next STATE_ON resets it to 0 and posts MSG_GET_CPLC_ERROR.
     */
    private int iTryNum = 0;
    /**
     * Created in initUI and reused. The handler and click paths show and hide them, and onDestroy
     * dismisses them.
     */
    ProgressDialog mUpdateUpKeyDialog;
    ProgressDialog mAttemptGetCplcDialog;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity, the main thread. That makes it safe to touch views and dialogs from
     * here.
     */
    private Handler mainHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
             case TrafficCardConstant.AIDL_UPDATE_CARD_LIST:
                    // card states reported by the third-party card services
                    if (null != msg.obj && !isDestroyed()) {
                        synchronized (mLock) {
                            @SuppressWarnings("unchecked")
                            ArrayList<TrafficCardInterface> mCardInfoFromThrirdParty = (ArrayList<TrafficCardInterface>) msg.obj;
                            if (mCardInfoFromThrirdParty == null) {
                                break ;
                            }
                            int length3rd = mCardInfoFromThrirdParty.size();
                            // For each reported card, the inner loop looks for the first item with
                            // the same city and the same AID. Only that item is updated, and the
                            // break stops the search. Cards with a null city or AID match nothing.
                            for (int i = 0; i < length3rd; i++) {
                                TrafficCardInterface cardInfo = mCardInfoFromThrirdParty.get(i);
                                if (null == cardInfo) {
                                    continue;
                                }
                                String cityName = cardInfo.getCityName();
                                String cardAid = cardInfo.getAid();
                                int length = mTrafficCardItems.size();
                                for (int j = 0; j < length; j++) {
                                    if (null != mTrafficCardItems.get(j)) {
                                        TrafficCardItem item = mTrafficCardItems.get(j).get("tv_traffic_card_name");
                                        if (null != item && null != cityName && cityName.equals(item.getmCardCity())) {
                                            if (null != cardAid && cardAid.equals(item.getmCardAid())) {
                                                // A card counts as open only when its status is
                                                // CARD_STATUS_ISSUED. Any other reported status
                                                // marks the matching item as not open.
                                                item.setmCardIsOpen(cardInfo.getCardStatus()
                                                        == TrafficCardInterfaceConstants.CARD_STATUS_ISSUED);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            // The merged list is written back to the private file that
                            // loadTrafficCardData reads, while the lock is still held.
                            String str = TrafficCardUtils.changeArrayDataToJson(mTrafficCardItems);
                            try {
                                TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, str, TrafficCardsActivity.this,
                                        Context.MODE_PRIVATE);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case MSG_CHECK_ESE_STATUS:
                    // Retry path for the eSE poll started in checkEseState.
                    checkEseState();
                    break;

                case TrafficUtils.MSG_HIDE_DIALOG:
                    // UP key update completed
                    mUpdateUpKeyDialog.hide();
                    break;
                case TrafficUtils.MSG_UPKEY_UPDATE_ERROR:
                    // UP key update failed
                    mUpdateUpKeyDialog.hide();
                    showErrorDialog(TrafficUtils.MSG_UPKEY_UPDATE_ERROR);
                    break;
                case TrafficUtils.MSG_UPKEY_UPDATE_NET_ERROR:
                    // UP key update failed because of the network
                    mUpdateUpKeyDialog.hide();
                    showErrorDialog(TrafficUtils.MSG_UPKEY_UPDATE_NET_ERROR);
                    break;
                case TrafficUtils.MSG_GET_CPLC_ERROR:
                    // CPLC could not be read
                    mAttemptGetCplcDialog.hide();
                    showErrorDialog(TrafficUtils.MSG_GET_CPLC_ERROR);
                    break;
                default:
                    break;
            }
        }

    };
    AlertDialog mErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_cards);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        IntentFilter nfcFilter = new IntentFilter();
        nfcFilter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
        registerReceiver(mNfcReceiver, nfcFilter);
        openNfc();
    }

    @Override
    public void onResume() {
        // The list is reloaded on resume only when every startup step already holds. On the first
        // start the permission chain loads it instead. A new adapter is set because the list may
        // have been refilled.
        if (isNeedToReloadData()) {
            loadTrafficCardData();
            mAdapter = new ListAdapter(mTrafficCardItems);
            if (mListViewCards != null) {
                mListViewCards.setAdapter(mAdapter);
            }
        }
        AnalyticsTracker.getInstance().trackResume(this);
        TrafficCardUtils.addPoint(this, "TrafficCardsActivity-onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Every card service bound by updateCardState is unbound when the activity leaves the
        // foreground. A later checkEseState binds them again.
        releaseService();
        AnalyticsTracker.getInstance().trackPause(this);
        TrafficCardUtils.addPoint(this, "TrafficCardsActivity-onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Saves the list, dismisses the three dialogs so no window outlives the activity, and
        // drops a pending eSE poll. It then stops the executor and unregisters the NFC receiver.
        TrafficCardUtils.savaTrafficCardData(mTrafficCardItems, this);
        AnalyticsTracker.getInstance().unInitialize(false);
        TrafficCardUtils.addPoint(this, "TrafficCardsActivity-onDestroy");
        if (mUpdateUpKeyDialog != null) {
            mUpdateUpKeyDialog.dismiss();
        }
        if (mAttemptGetCplcDialog != null) {
            mAttemptGetCplcDialog.dismiss();
        }
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
        mainHandler.removeMessages(MSG_CHECK_ESE_STATUS);
        multilThreadExecutor.shutdown();
        unregisterReceiver(mNfcReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the permission hint for internet access re-reads the provider status. For
        // example, with Wi-Fi-only status while the active network is mobile, the hint is shown
        // again. On any other network the chain continues with checkNetWork.
        if (REQUESTCODE_GUIDE_DIALOG_INTERNET == requestCode) {
            if (RESULT_OK == resultCode) {
                int type = getInternetPermStatus();
                Log.i(TAG, "app allowed permission" + type);
                switch (type) {
                case PERMISSION_TYPE_WIFI_ONLY: {
                    int ct = getConnectedType();
                    if (ConnectivityManager.TYPE_MOBILE == ct) {
                        openGuideDialog(Manifest.permission.INTERNET,
                                REQUESTCODE_GUIDE_DIALOG_INTERNET);
                    } else {
                        checkNetWork();
                    }
                    break;
                }
                case PERMISSION_TYPE_MOBILE_ONLY:
                    if (ConnectivityManager.TYPE_WIFI == getConnectedType()) {
                        openGuideDialog(Manifest.permission.INTERNET,
                                REQUESTCODE_GUIDE_DIALOG_INTERNET);
                    } else {
                        checkNetWork();
                    }
                    break;
                case PERMISSION_TYPE_ACCEPT:
                    checkNetWork();
                    break;
                case PERMISSION_TYPE_DENY:
                    openGuideDialog(Manifest.permission.INTERNET,
                            REQUESTCODE_GUIDE_DIALOG_INTERNET);
                    break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                exitApp();
            }

        } else if (REQUESTCODE_GUIDE_DIALOG_PHONE == requestCode) {
            if (RESULT_OK == resultCode) {
                checkStoragePermission();

            } else if (resultCode == RESULT_CANCELED) {
                exitApp();
            }
        } else if (REQUESTCODE_GUIDE_DIALOG_STORAGE == requestCode) {
            if (RESULT_OK == resultCode) {
                handleAfterPermission();
            } else if (resultCode == RESULT_CANCELED) {
                exitApp();
            }
        } else if (REQUESTCODE_DEFAULT_CARD == requestCode) {
            // After the user sets this app's service as the default payment component, the chain
            // continues with the eSE check. Canceling exits.
            if (RESULT_OK == resultCode) {
                checkEseState();
            } else if (resultCode == RESULT_CANCELED) {
                exitApp();
            }
        } else if (REQUESTCODE_NETWORK_SETTINGS == requestCode) {
            checkNetWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request did not complete, so permissionTask is
        // posted again to ask once more.
        if (grantResults != null && grantResults.length > 0) {

            if (REQUESTCODE_INTERNET == requestCode) {

                // After the first answer to the internet request, the first-run flag is cleared.
                // Later runs of permissionTask then go through the provider status.
                setFirstOpened(false);
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkNetWork();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    openGuideDialog(Manifest.permission.INTERNET,
                            REQUESTCODE_GUIDE_DIALOG_INTERNET);
                } else if (grantResults[0] == 255) {

                }
            } else if (REQUESTCODE_PHONE == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Go to get status and ese card status
                    checkStoragePermission();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    openGuideDialog(Manifest.permission.READ_PHONE_STATE,
                            REQUESTCODE_GUIDE_DIALOG_PHONE);
                }
            } else if (REQUESTCODE_STORAGE == requestCode) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Go to get status and ese card status
                    handleAfterPermission();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    openGuideDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            REQUESTCODE_GUIDE_DIALOG_STORAGE);
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            mainHandler.post(permissionTask);
        }
    }

    /**
     * Entry point of the permission chain, posted from openNfc and from the receiver. On first run
     * it requests INTERNET directly. Otherwise it acts on the provider status, and Wi-Fi-only
     * status re-requests only when the active network is mobile.
     */
    Runnable permissionTask = new Runnable() {

        @Override
        public void run() {
            if (isFirstOpened()) {
                requestPermissions(
                        new String[] {
                          android.Manifest.permission.INTERNET },
                        REQUESTCODE_INTERNET);
            } else {
                int type = getInternetPermStatus();
                switch (type) {
                case PERMISSION_TYPE_WIFI_ONLY: {
                    if (getConnectedType() == ConnectivityManager.TYPE_MOBILE) {
                        requestPermissions(new String[] { android.Manifest.permission.INTERNET },
                                REQUESTCODE_INTERNET);
                    } else {
                        checkNetWork();
                    }
                    break;
                }
                case PERMISSION_TYPE_MOBILE_ONLY:
                    break;
                case PERMISSION_TYPE_ACCEPT:
                    checkNetWork();
                    break;
                case PERMISSION_TYPE_DENY:
                    requestPermissions(new String[] { android.Manifest.permission.INTERNET },
                            REQUESTCODE_INTERNET);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.removeItem(R.id.settings_item_user_feedback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.settings_item_commen_quetion:
                intent = new Intent();
                intent.setComponent(new ComponentName(this, WebViewActivity.class));
                String title = getString(R.string.settings_item_commen_quetion);
                intent.putExtra("title", title);
                startActivity(intent);
                break;
            case R.id.settings_item_user_feedback:
                intent = new Intent();
                intent.setComponent(new ComponentName(this, FeedbackActivity.class));
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The flag defaults to true, so a fresh install counts as a first run until
     * setFirstOpened(false) is committed.
     */
    private boolean isFirstOpened() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("need_show_enter_alert", true);
    }

    private void setFirstOpened(boolean opened) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("need_show_enter_alert", opened).commit();
    }

    /**
     * Reads one row from the security provider, with column 0 as the mobile flag and column 1 as
     * the Wi-Fi flag. For example, mobile 1 and Wi-Fi 0 give PERMISSION_TYPE_MOBILE_ONLY. The
     * cursor is closed on both the empty and non-empty paths.
     */
    private int getInternetPermStatus() {
        Uri uri = Uri.parse("content://com.android.security.provider.ContentProvider/InternetPerm");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
            return PERMISSION_TYPE_INVALID;
        if (cursor.moveToFirst()) {
            int mobilePerm = cursor.getInt(0); // mobilePerm:0:no;1:yes
            int wifiPerm = cursor.getInt(1); // wifiPerm:0:no;1:yes
            Log.d(TAG, "mobilePerm = " + mobilePerm);
            Log.d(TAG, "wifiPerm = " + wifiPerm);
            cursor.close();
            if (mobilePerm == 0 && wifiPerm == 1) {
                return PERMISSION_TYPE_WIFI_ONLY;// Wlan only
            } else if (mobilePerm == 0 && wifiPerm == 0) {// forbbid
                return PERMISSION_TYPE_DENY;
            } else if (mobilePerm == 1 && wifiPerm == 0) {// mobile only
                return PERMISSION_TYPE_MOBILE_ONLY;
            } else if (mobilePerm == 1 && wifiPerm == 1) {// both allowed
                return PERMISSION_TYPE_ACCEPT;
            } else {
                return PERMISSION_TYPE_INVALID;
            }
        } else { // cursor is empty
            cursor.close();
            return PERMISSION_TYPE_INVALID;
        }
    }

    /**
     * Last step of the permission chain. If the default payment component's package is one of the
     * two accepted package names, it goes straight to checkEseState. Otherwise, or when no default
     * is set, it opens the system change-default dialog for MyOffHostApduService, and its result
     * returns under REQUESTCODE_DEFAULT_CARD.
     */
    private void handleAfterPermission() {
        String defaultComponetName = Settings.Secure.getString(getContentResolver(),
                TAP_PAY_COMPONENT);
        Log.i(TAG, "default app name:" + defaultComponetName);
        if (defaultComponetName != null) {
            // split("/")[0] takes the package part. For example, "pkg/pkg.Service" gives "pkg",
            // and a value without a slash is used whole.
            String defaultAppName = defaultComponetName.split("/")[0];
            if (defaultAppName.equals("com.lenovo.wallet")
                    || defaultAppName.equals("com.lenovo.traffic")) {
                checkEseState();
            } else {
                Intent intent = new Intent(
                        "android.nfc.cardemulation.action.ACTION_CHANGE_DEFAULT");
                intent.putExtra("category", "payment");
                intent.putExtra("component", new ComponentName(this, MyOffHostApduService.class));
                startActivityForResult(intent, REQUESTCODE_DEFAULT_CARD);
                Log.i(TAG, "set dafault card");
            }

        } else {
            Intent intent = new Intent(
                    "android.nfc.cardemulation.action.ACTION_CHANGE_DEFAULT");
            intent.putExtra("category", "payment");
            intent.putExtra("component", new ComponentName(this, MyOffHostApduService.class));
            startActivityForResult(intent, REQUESTCODE_DEFAULT_CARD);
            Log.i(TAG, "set dafault card");
        }

    }

    /**
     * Runs each time NFC reaches STATE_ON outside a CPLC retry, so views, adapter, click listener
     * and both progress dialogs are set up again. The spinner stays visible until
     * loadTrafficCardData hides it.
     */
    private void initUI() {
        mListViewCards = (ListView) findViewById(R.id.list_traffic_cards);
        mProgressBar = (ProgressBar) findViewById(R.id.traffic_progress);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mAdapter = new ListAdapter(mTrafficCardItems);
        if (mListViewCards != null) {
            mListViewCards.setAdapter(mAdapter);
            mListViewCards.setOnItemClickListener(mOnItemClickListener);
        }
        initAttemptGetCplcDialog();
        initUpdateUpKeyDialog();
    }

    private void launchTrafficService() {
        Intent intent = new Intent();
        intent.setClass(TrafficCardsActivity.this, TrafficCardService.class);
        startService(intent);
    }

    /**
     * Reads the card list JSON from the private file, falling back to the bundled asset when the
     * file is missing or empty and saving that copy as the file. It then parses the list into
     * mTrafficCardItems and marks the default card. Called on the main thread from onResume and
     * checkEseState.
     */
    public void loadTrafficCardData() {
        String str = null;
        // 先检查数据文件是否在，如果不在用assets里面的数据
        boolean isFileExist = TrafficCardUtils.isFileExist(TrafficCardUtils.CARD_lIST_FILENAME,
                getApplicationContext().getFilesDir().getAbsolutePath());
        if (isFileExist) {
            try {
                str = TrafficCardUtils.readFile(TrafficCardUtils.CARD_lIST_FILENAME,
                        this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(str)) {
                str = TrafficCardUtils.getFromAssets(TrafficCardUtils.CARD_lIST_PATH, this);
                try {
                    TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, str, this,
                            MODE_PRIVATE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            str = TrafficCardUtils.getFromAssets(TrafficCardUtils.CARD_lIST_PATH, this);
            try {
                TrafficCardUtils.writeFile(TrafficCardUtils.CARD_lIST_FILENAME, str,
                        this, MODE_PRIVATE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 读取defaut aid
        EseCard eseCard = TrafficUtils.getEseCard();
        String defaultCardAid = null;
        if (eseCard != null) {
            try {
                defaultCardAid = eseCard.getDefaultBusCard();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is filled in place, so the adapter holding the same reference sees the result.
        TrafficCardUtils.changeJsonToArray(str, mTrafficCardItems, this);
        int length = mTrafficCardItems.size();
        for (int i = 0; i < length; i++) {
            if (null != mTrafficCardItems.get(i)) {
                TrafficCardItem item = mTrafficCardItems.get(i).get("tv_traffic_card_name");
                // Only the item whose AID equals the eSE default becomes default and open. Every
                // other item is reset to closed, so open flags read from the file are replaced
                // here. With a null default AID, equals returns false for every item.
                if (item.getmCardAid().equals(defaultCardAid)) {
                    item.setmCardIsDefault(true);
                    item.setmCardIsOpen(true);
                } else {
                    item.setmCardIsDefault(false);
                    item.setmCardIsOpen(false);
                }
            }
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Waits for the eSE, polling every 400 ms through MSG_CHECK_ESE_STATUS until getEseCard is
     * non-null. Once it is available, the method reloads the list, binds the card services and
     * checks the UP key state. Only needupate and cplcnull lead to further action.
     */
    private void checkEseState() {
        if (TrafficUtils.getEseCard() != null) {
            // The reload replaces the items, so their earlier bindings are released first
            releaseService();
            loadTrafficCardData();
            updateCardState(mTrafficCardItems);
            // needupate shows the progress dialog and passes mainHandler to fixUPKey. The handler
            // cases for MSG_HIDE_DIALOG and the UP-key error codes close that dialog.
            CardUpdateState state = TrafficUtils.checkUpKeyIsFixed();
            if (CardUpdateState.needupate == state) {
                // Show Fixing Progress Dialog
                if (!isDestroyed()) {
                    mUpdateUpKeyDialog.show();
                }
                TrafficUtils.fixUPKey(mainHandler);
            } else if (CardUpdateState.cplcnull == state) {
                // Show Attempt To Get CPLC Progress Dialog
                if (!mAttemptGetCplcDialog.isShowing()) {
                    mAttemptGetCplcDialog.show();
                }
                // Turning NFC off by reflection starts a cycle. The receiver sees STATE_OFF and
                // enables NFC again, and on STATE_ON it sees this flag and retries checkEseState.
                isOpenFromGetCplcError = true;
                LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "disable", null,
                        null);
            }
        } else {
            mainHandler.sendEmptyMessageDelayed(MSG_CHECK_ESE_STATUS, 400);
        }
    }

    /**
     * @return the connected network type, 0: mobile 1: wifi -1: no connected
     */
    private int getConnectedType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the ConnectivityManager type of the active network, or -1 when there is none or
        // it is not connected. checkNetWork treats -1 as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return -1;
    }

    /**
     * The parameter has the same name as the field, and callers pass that field. StrictMode is
     * relaxed to permitAll on the calling thread before the bindings start. Each item gets a fresh
     * Conection3rd carrying mainHandler, and the bind itself runs on the pool.
     */
    private void updateCardState(final ArrayList<HashMap<String, TrafficCardItem>> mTrafficCardItems) {
        if (multilThreadExecutor == null || mTrafficCardItems == null)
            return;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        for (HashMap<String, TrafficCardItem> map : mTrafficCardItems) {
            TrafficCardItem item = map.get("tv_traffic_card_name");
            if (item != null) {
                Conection3rd conection = new Conection3rd();
                conection.setmHandler(mainHandler);
                item.setmConection3rd(conection);
                multilThreadExecutor.execute(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(item.getmPackageName(), item
                                .getmAidlServiceClassName()));
                        ServiceConnection seviceConection = null;
                        // releaseService clears the connection if the activity paused before
                        // this task ran; then nothing is bound.
                        synchronized (item) {
                            Conection3rd conection = item.getmConection3rd();
                            if (conection != null) {
                                seviceConection = conection.getmServiceConnection();
                                bindService(intent, seviceConection, Context.BIND_AUTO_CREATE);
                                conection.mBound = true;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Unbinds only connections whose mBound is set, then detaches each connection from its item. A
     * bind task still queued then finds null and binds nothing. Null maps are skipped.
     */
    private void releaseService() {
        for (HashMap<String, TrafficCardItem> map : mTrafficCardItems) {
            if (null == map) {
                continue;
            }
            TrafficCardItem item = map.get("tv_traffic_card_name");
            if (item != null) {
                synchronized (item) {
                    Conection3rd conection = item.getmConection3rd();
                    if (conection != null) {
                        if (conection.mBound) {
                            unbindService(conection.getmServiceConnection());
                        }
                        item.setmConection3rd(null);
                    }
                }
            }
        }
    }

    /**
     * Part of the chain: with READ_PHONE_STATE already granted it moves on to the storage check.
     * Otherwise the request's result continues the chain in onRequestPermissionsResult.
     */
    private void checkPhonePermission() {
        int isGetReadPhonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        if (isGetReadPhonePermission == PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                    new String[] {
                            android.Manifest.permission.READ_PHONE_STATE
                    }, REQUESTCODE_PHONE
                    );
        } else if (isGetReadPhonePermission == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermission();
        }
    }

    /**
     * With WRITE_EXTERNAL_STORAGE granted it goes on to handleAfterPermission. A denial is
     * answered with the guide dialog in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        int isGetReadPhoneStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isGetReadPhoneStoragePermission == PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                    new String[] {
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, REQUESTCODE_STORAGE
                    );
        } else if (isGetReadPhoneStoragePermission == PackageManager.PERMISSION_GRANTED) {
            handleAfterPermission();
        }
    }

    /**
     * Description : Show the dialog which can stop asking for the specified permission..
     *
     * @param name the permission name
     */
    private void openGuideDialog(String name, int request) {
        Intent intent = new Intent(
                "lenovo.security.action.SHOW_REVOKE_PERMISSIONS_HINT");
        intent.putExtra("lenovo.extra.REQUEST_PERMISSIONS_NAMES",
                new String[] {
                    name
        });
        startActivityForResult(intent, request, null);
    }

    /**
     * Starts the card's loader activity by the action stored on the item, passing the IMEI and an
     * empty UserID. Request code 0 matches no branch of onActivityResult, so the result is not
     * acted on.
     */
    private void goToBeiJingTongPlug(String mActionforLoadApk) {
        mIMEI = TrafficUtils.getIMEI();
        Intent intent = new Intent();
        intent.setAction(mActionforLoadApk);
        intent.putExtra("IMEI", mIMEI);
        intent.putExtra("UserID", "");
        startActivityForResult(intent, 0);
    }

    /**
     * Called only with the three error codes that the handler uses. Any dialog already
     * showing is dismissed first.
     */
    private void showErrorDialog(int cardStatus) {
        if (!isDestroyed()) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                mErrorDialog.dismiss();
            }
            // The three error codes each select a message string. The OK button and cancel both
            // just dismiss.
            int contentId = -1;
            if (cardStatus == TrafficUtils.MSG_UPKEY_UPDATE_ERROR) {
                contentId = R.string.msg_box_fixing_ot_up_key_error;
            } else if (cardStatus == TrafficUtils.MSG_UPKEY_UPDATE_NET_ERROR) {
                contentId = R.string.msg_box_fixing_ot_up_key_net_error;
            } else if (cardStatus == TrafficUtils.MSG_GET_CPLC_ERROR) {
                contentId = R.string.msg_box_get_cplc_error;
            }
            AlertDialog.Builder alt = new AlertDialog.Builder(TrafficCardsActivity.this);
            alt.setMessage(contentId);
            alt.setTitle(R.string.msg_box_title);
            alt.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mErrorDialog = alt.create();
            // Touching outside does not close the dialog; only OK or back does.
            mErrorDialog.setCanceledOnTouchOutside(false);
            mErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            mErrorDialog.show();
        }
    }

    /**
     * With no active connection, a dialog that cannot be canceled offers two choices. Settings
     * returns through REQUESTCODE_NETWORK_SETTINGS to check again, and close exits. With a
     * connection, the chain continues with the phone permission.
     */
    private void checkNetWork() {
        if (-1 == getConnectedType()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrafficCardsActivity.this);
            builder.setTitle(R.string.msg_box_title);
            builder.setPositiveButton(R.string.msg_box_agree_and_continue,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, REQUESTCODE_NETWORK_SETTINGS);
                        }
                    });
            builder.setNegativeButton(R.string.msg_box_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitApp();
                        }
                    });
            builder.setMessage(R.string.msg_box_need_net_message);
            builder.setCancelable(false);
            builder.show();
        } else {
            checkPhonePermission();
        }
    }

    /**
     * A reload happens only when nothing else is pending: all three permissions are granted, one
     * of the two packages is the default payment app, an eSE card exists, and NFC is on.
     * Otherwise the startup chain fills the list.
     */
    private boolean isNeedToReloadData() {
        // Internet status is rejected only for PERMISSION_TYPE_DENY. Wi-Fi-only, mobile-only and
        // INVALID all pass this test.
        if (getInternetPermStatus() == PERMISSION_TYPE_DENY
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        String defaultComponetName = Settings.Secure.getString(getContentResolver(),
                TAP_PAY_COMPONENT);
        Log.i(TAG, "default app name:" + defaultComponetName);
        if (defaultComponetName != null) {
            String[] defaultNames = defaultComponetName.split("/");
            String defaultAppName = defaultNames[0];
            if (defaultAppName.equals("com.lenovo.wallet")
                    || defaultAppName.equals("com.lenovo.traffic")) {
                if (TrafficUtils.getEseCard() != null) {
                    // getAdapterState is reached by reflection and its result is unboxed from
                    // Integer.
                    int state = (Integer) LoadMethod.MethodInvoke(mNfcAdapter,
                            "android.nfc.NfcAdapter", "getAdapterState", null, null);
                    if (state == NfcAdapter.STATE_ON) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tapping a row checks the UP key state first. noneedupdate launches the card's loader and
     * records the event. needupate shows the progress dialog and starts the UP key update. Other
     * states, and any exception, do nothing.
     */
    private class TrafficCardItemOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mTrafficCardItems == null || mTrafficCardItems.size() <= position)
                return;
            HashMap<String, TrafficCardItem> hashMapItem = mTrafficCardItems.get(position);
            if (hashMapItem == null)
                return;
            TrafficCardItem item = hashMapItem.get("tv_traffic_card_name");
            if (item != null) {
                try {
                    CardUpdateState state = TrafficUtils.checkUpKeyIsFixed();
                    if (CardUpdateState.noneedupdate == state) {
                        goToBeiJingTongPlug(item.getmActionforLoadApk());
                        AnalyticsTracker.getInstance().trackEvent("LaunchPlug", "ClickListItem");
                        TrafficCardUtils.addPoint(TrafficCardsActivity.this, "LaunchPlug-ClickListItem");
                    } else if (CardUpdateState.needupate == state) {
                        if (!isDestroyed()) {
                            mUpdateUpKeyDialog.show();
                        }
                        TrafficUtils.fixUPKey(mainHandler);
                    }
                } catch (Exception e) { // do nothing
                }
            }
        }

    }

    /**
     * Brings up the home screen, then ends the process with System.exit instead of finishing the
     * activity.
     */
    private void exitApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        System.exit(0);
    }

    /**
     * Shares the activity's list reference rather than copying it. getItemId returns 0 for every
     * row.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, TrafficCardItem>> mItems;

        private ListAdapter(ArrayList<HashMap<String, TrafficCardItem>> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView = convertView;
            // Recycled row views are reused as they are. Every branch below sets its own
            // visibility and text, so a reused view does not keep another card's state.
            if (contentView == null) {
                contentView = View.inflate(TrafficCardsActivity.this, R.layout.traffic_card_item,
                        null);
            }

            if (mItems != null && position < mItems.size()) {
                HashMap<String, TrafficCardItem> map = mItems.get(position);

                if (map != null) {
                    TrafficCardItem item = map.get("tv_traffic_card_name");
                    if (item != null) {
                        RelativeLayout rl = (RelativeLayout)contentView
                                .findViewById(R.id.layout_traffic_card_bg);
                        if (rl != null) {
                            GradientDrawable myGrad = (GradientDrawable) rl
                                    .getBackground();
                            if (myGrad != null) {
                                String str = item.getmCardBG();
                                // The first six characters are read as RRGGBB hex, with alpha
                                // fixed at 255. For example, "1E90FF" gives r=30, g=144, b=255.
                                // Shorter strings or bad hex leave the background color unchanged.
                                if (!TextUtils.isEmpty(str) && str.length() >= 6) {
                                    try {
                                        int r = Integer.parseInt(str.substring(0, 2), 16);
                                        int g = Integer.parseInt(str.substring(2, 4), 16);
                                        int b = Integer.parseInt(str.substring(4, 6), 16);
                                        myGrad.setColor(Color.argb(255, r, g, b));
                                    } catch (Exception e) {
                                        // empty
                                    }
                                }
                            }
                        }

                        ImageView iv = (ImageView)contentView.findViewById(R.id.iv_traffic_card_logo);
                        if (iv != null) {
                        	// The logo is looked up as a drawable resource by the name stored on
                        	// the item.
                        	int resID=getResources().getIdentifier(item.getmCardLogoBG(), "drawable", getPackageName());
                        	Drawable drawable=getResources().getDrawable(resID);
                            iv.setBackground(drawable);
                        }
                        TextView tv = (TextView)contentView.findViewById(R.id.tv_traffic_card_name);
                        if (tv != null) {
                            tv.setText(item.getmCardName());
                        }

                        tv = (TextView)contentView.findViewById(
                                R.id.tv_traffic_card_default);
                        if (tv != null) {
                            // The "default" label appears only on the card marked default in
                            // loadTrafficCardData.
                            tv.setVisibility(item.ismCardIsDefault() ? View.VISIBLE : View.GONE);
                            tv.setText(getResources().getString(R.string.defualt_traffic_card));
                        }

                        tv = (TextView)contentView.findViewById(
                                R.id.tv_traffic_card_unopen);
                        if (tv != null) {
                            tv.setText(getResources().getString(R.string.traffic_card_immediately_opened));
                        }
                        
                        RelativeLayout layout = (RelativeLayout)contentView.findViewById(
                                R.id.layout_traffic_card_unopen);
                        if (layout != null) {
                            // The tag "city,aid" lets the click listener find the item again by
                            // splitting on the comma.
                            layout.setTag(item.getmCardCity() + "," + item.getmCardAid());
                            // The "open now" area is shown only for cards not yet open, and it
                            // gets a listener each time the row is bound.
                            if (!item.ismCardIsOpen()) {
                                layout.setVisibility(View.VISIBLE);
                                layout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Object obj = v.getTag();
                                        if (obj == null)
                                            return;
                                        String[] str = obj.toString().split(",");
                                        if (str == null || str.length < 2)
                                            return;

                                        // Looks for the first item whose city and AID both match
                                        // the tag. It then follows the same UP-key check as a row
                                        // tap and returns after handling that item.
                                        int length = mItems.size();
                                        for (int i = 0; i < length; i++) {
                                            if (null != mItems.get(i)) {
                                                TrafficCardItem item = mItems.get(i).get("tv_traffic_card_name");
                                                if (null != item && item.getmCardCity().equals(str[0])) {
                                                    if (item.getmCardAid().equals(str[1])) {
                                                        try {
                                                            CardUpdateState state = TrafficUtils.checkUpKeyIsFixed();
                                                            if (CardUpdateState.noneedupdate == state) {
                                                                goToBeiJingTongPlug(item.getmActionforLoadApk());
                                                                AnalyticsTracker.getInstance().trackEvent("LaunchPlug", "ClickButton");
                                                                TrafficCardUtils.addPoint(TrafficCardsActivity.this, "LaunchPlug-ClickButton");
                                                            } else if (CardUpdateState.needupate == state) {
                                                                if (!isDestroyed()) {
                                                                    mUpdateUpKeyDialog.show();
                                                                }
                                                                TrafficUtils.fixUPKey(mainHandler);
                                                            }
                                                        } catch (Exception e) {
                                                            // empty
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                layout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            return contentView;
        }
    }

    /**
     * Spinner dialog shown while the UP key is being updated. It can be canceled by back.
     */
    private void initUpdateUpKeyDialog() {
        mUpdateUpKeyDialog = new ProgressDialog(this);
        mUpdateUpKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mUpdateUpKeyDialog.setMessage(getResources().getString(
                R.string.progress_box_fixing_ot_up_key_now));
        mUpdateUpKeyDialog.setIndeterminate(false);
        mUpdateUpKeyDialog.setCancelable(true);
    }

    /**
     * Spinner dialog shown during the NFC off/on cycle that retries reading the CPLC.
     */
    private void initAttemptGetCplcDialog() {
        mAttemptGetCplcDialog = new ProgressDialog(this);
        mAttemptGetCplcDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mAttemptGetCplcDialog.setMessage(getResources().getString(
                R.string.progress_box_attempt_to_get_cpcl_now));
        mAttemptGetCplcDialog.setIndeterminate(false);
        mAttemptGetCplcDialog.setCancelable(true);
    }

    /**
     * getAdapterState is called by reflection. Only STATE_ON builds the UI and starts the
     * permission chain. For STATE_TURNING_ON the receiver does that work when STATE_ON arrives,
     * and any other state enables NFC first.
     */
    public void openNfc() {
        int state = (Integer)LoadMethod.MethodInvoke(mNfcAdapter,
                "android.nfc.NfcAdapter", "getAdapterState", null, null);
        if (state == NfcAdapter.STATE_ON) {
            initUI();
            launchTrafficService();
            // Posting defers the permission chain until the current main-thread message, such as
            // onCreate, has returned.
            mainHandler.post(permissionTask);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        } else if (state == NfcAdapter.STATE_TURNING_ON) {
            Log.i("TrafficCardsActivity", "STATE_TURNING_ON");
        } else {
            Log.i("TrafficCardsActivity", "STATE_TURNING_OFF");
            // After enabling, the receiver's STATE_ON branch does the setup that STATE_ON does
            // above.
            LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "enable", null, null);
        }
    }

    /**
     * Reads the adapter state by reflection instead of from the intent extras. STATE_ON either
     * continues a CPLC retry or runs the full startup. STATE_OFF re-enables NFC, which also
     * completes the off/on cycle checkEseState begins. Exceptions are only logged.
     */
    private class NfcStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int state = (Integer)LoadMethod.MethodInvoke(mNfcAdapter,
                        "android.nfc.NfcAdapter", "getAdapterState", null, null);
                switch (state) {
                    case NfcAdapter.STATE_ON:
                        if (isOpenFromGetCplcError) {
                            isOpenFromGetCplcError = false;
                            // Trace: iTryNum 0, 1 and 2 each retry and increment. At 3 the count
                            // resets to 0 and MSG_GET_CPLC_ERROR makes the handler hide the CPLC
                            // dialog and show the error.
                            if (iTryNum <= 2) {
                                checkEseState();
                                iTryNum++;
                            } else {
                                iTryNum = 0;
                                mainHandler.sendEmptyMessage(TrafficUtils.MSG_GET_CPLC_ERROR);
                            }
                        } else {
                            // Outside a CPLC retry, every STATE_ON repeats the full startup: UI
                            // setup, service start and permission chain.
                            initUI();
                            launchTrafficService();
                            mainHandler.post(permissionTask);
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case NfcAdapter.STATE_OFF:
                        LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "enable", null, null);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
