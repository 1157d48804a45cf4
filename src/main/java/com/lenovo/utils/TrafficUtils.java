/*
 * Static helpers for an NFC wallet: they detect an NFC adapter with a secure element, share one
 * background HandlerThread, lazily obtain the secure element card, and run a key update through a
 * device agent. The update starts in fixUPKey, which saves the caller's Handler and either starts
 * the agent thread at once or waits for an NFC state broadcast. The agent thread waits for the
 * card, then builds the agent. The agent's listener callbacks configure and connect it, run its
 * script and finally clear sOTDeviceAgent. That cleared field ends the thread's polling loop, and
 * each outcome reaches the saved Handler as one of the MSG_ codes.
 */
package com.lenovo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.traffic.TrafficApplication;
import com.lenovo.traffic.ese.EseCard;
import com.brilavio.otdeviceagent.DeviceAgentListener;
import com.brilavio.otdeviceagent.OTDeviceAgent;

import java.util.ArrayList;

public class TrafficUtils {
    
    private static final String TAG = "TrafficUtils";
    
    public static final String PACKAGE_NAME = "com.lenovo.wallet";
    
    /**
     * Codes sent to the Handler passed to fixUPKey: 107 when the agent finishes or rejects the
     * secure element, 109 for agent or script errors, 108 only for a network send failure.
     */
    public static final int MSG_HIDE_DIALOG = 107;
    public static final int MSG_UPKEY_UPDATE_NET_ERROR = 108;
    public static final int MSG_UPKEY_UPDATE_ERROR = 109;
    public static final int MSG_GET_CPLC_ERROR = 110;
    
    public static final int BANK_CARD = 1;
    public static final int TRAFFIC_CARD = 2;
    
    public static final String PREF_DEFAULT_TRAFFIC_CARD = "default_traffic_card";
    public static final String PREF_PREFERED_CARD_TYPE = "prefered_card_type";
    public static final String PREF_NEED_SHOW_ENTER_ALERT = "need_show_enter_alert";
    
    public static final int SWIPE_TIME_GATE = 60;
    
    /**
     * Cached probe result, so the probe runs only until it first completes without an exception.
     */
    private static boolean sNfcEseTested = false;
    private static boolean sHasNfcEse = false;
    /**
     * Lock that guards the lazy creation of sWorkThread.
     */
    private static Object sSyncObj = new Object();
    private static HandlerThread sWorkThread = null;
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String WALLET_QA_URL = "http://help.example/static/wallet/wallet_help_cn.html";
    
    public static ArrayList<String> getTrafficCardAids(Context c) {
        ArrayList<String> aidList = new ArrayList<String>();
        
        return aidList;
    }
    
    /**
     * Reads a system property through reflection via LoadMethod. Returns true only when a default
     * NFC adapter exists and that property is non-empty; an adapter with an empty property caches
     * false.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasNfc_eSE(Context context) {
        if (!sNfcEseTested) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            String ese = null;
            try {
                ese = (String) LoadMethod.MethodInvoke(null,
                        "android.os.SystemProperties",
                        "get",
                        new Class[] {
                            String.class
                        },
                        new Object[] {
                            "ro.product.cuptsm"
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // Returns without setting sNfcEseTested, so the next call probes again instead of
                // reusing a cached answer.
                return false;
            }
            if (adapter != null && !TextUtils.isEmpty(ese))
                sHasNfcEse = true;
            else
                sHasNfcEse = false;
            
            sNfcEseTested = true;
        }
        Log.i(TAG, "hasNfc_eSE:" + sHasNfcEse);
        return sHasNfcEse;
    }
    
    /**
     * Creates and starts the thread at most once, under sSyncObj, and hands the same started
     * thread to every caller. This class never quits it, so callers can build Handlers on its
     * looper.
     */
    public static HandlerThread getWorkThread() {
        synchronized (sSyncObj) {
            if (sWorkThread == null) {
                sWorkThread = new HandlerThread(THREAD_NAME,
                        Process.THREAD_PRIORITY_BACKGROUND);
                sWorkThread.start();
            }
        }
        return sWorkThread;
    }
    
    private static final String THREAD_NAME = "wallet_work_thread";
    
    /**
     * Stores the card once initialization reports completion; until then sEseCard stays null.
     */
    private static EseCard.EseCallBack sEseCallback = new EseCard.EseCallBack() {
        
        @Override
        public void onEseInited(EseCard eseCard) {
            Log.i(TAG, "onEseInited");
            sEseCard = eseCard;
        }
    };
    
    private static EseCard sEseCard;
    public static void EseCardInit(Context context) {
        EseCard.init(context, sEseCallback);
    }
    
    /**
     * Each call made while sEseCard is null triggers another init, and it can still return null if
     * the callback has not fired yet. This is why the agent thread polls it.
     */
    public static EseCard getEseCard(){
        if (sEseCard == null)
            EseCardInit(TrafficApplication.getApplication());
        return sEseCard;
    }
    
    //<editor-fold desc="for upkey">
    private static NfcAdapter mNfcAdapter = NfcAdapter
            .getDefaultAdapter(TrafficApplication.getApplication());
    /**
     * The one receiver instance that fixUPKey registers and that unregisters itself when NFC
     * reaches STATE_ON. The adapter above is resolved when the class is initialized, so the
     * application object must already exist by then.
     */
    private static NfcStateReceiver mNfcReceiver = new NfcStateReceiver();
    
    public static final int UP_KEY_FIXED = 1;
    public static final int UP_KEY_NOT_FIXED = 0;
    
    /**
     * Results of checkUpKeyIsFixed; unknown is returned when reading or slicing the CPLC throws.
     */
    public static enum CardUpdateState {
        needupate,
        noneedupdate,
        cplcnull,
        esenull,
        unknown
    }
    
    /**
     * Gets the card, which may start its initialization. No card gives esenull, and an empty CPLC
     * gives cplcnull. Otherwise characters 56 to 59 of the CPLC are compared with UPKEY_STATE: a
     * match gives needupate, anything else noneedupdate.
     */
    public static CardUpdateState checkUpKeyIsFixed() {
        CardUpdateState ret = CardUpdateState.unknown;
        String cplc;
        String partCplc;
        EseCard eseCard = getEseCard();
        if(eseCard != null){
            try {
                cplc = eseCard.getCPLC();
                if (TextUtils.isEmpty(cplc)) {
                    return CardUpdateState.cplcnull;
                }
                // Needs a CPLC of at least 60 characters; a 58-character string throws
                // StringIndexOutOfBoundsException, which the catch turns into unknown.
                partCplc = cplc.substring(56, 60);
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            if (UPKEY_STATE.equals(partCplc)) {
                ret = CardUpdateState.needupate;
            } else {
                ret = CardUpdateState.noneedupdate;
            }
        } else {
            ret = CardUpdateState.esenull;
        }
        return ret;
    }
    
    /**
     * Saves the Handler that every later listener callback reports to, then reads the adapter
     * state through reflection and picks how to start the agent thread.
     */
    public static void fixUPKey(Handler handler) {
        mHandler = handler;
        final int state = (Integer) LoadMethod
                .MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "getAdapterState", null, null);
        
        switch (state) {
            case NfcAdapter.STATE_ON:
                startOTDeviceAgentThread();
                break;
            // NFC is already turning on, so this only waits for the state broadcast and does not
            // call enable.
            case NfcAdapter.STATE_TURNING_ON:
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
                TrafficApplication.getApplication().registerReceiver(mNfcReceiver, filter);
                Log.i(TAG, "register_nfcreceiver");
                break;
            // For off or turning-off states, the receiver is registered before enable is called,
            // so the broadcast for the state change is caught.
            default:
                IntentFilter filter2 = new IntentFilter();
                filter2.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
                TrafficApplication.getApplication().registerReceiver(mNfcReceiver, filter2);
                Log.i(TAG, "register_nfcreceiver");
                LoadMethod.MethodInvoke(mNfcAdapter, "android.nfc.NfcAdapter", "enable", null, null);
                break;
        }
    }
    
    /**
     * The four characters checkUpKeyIsFixed compares against, also passed to the agent as a CPLC
     * target filter.
     */
    private static final String UPKEY_STATE = "5085";
    /**
     * The current agent. The agent thread sets it and the completion callbacks null it; its
     * identity controls the status loop below.
     */
    private static OTDeviceAgent sOTDeviceAgent = null;
    private static Handler mHandler;
    
    /**
     * Starts a new thread on every call; the thread waits for the card, builds the agent and then
     * polls its status.
     */
    private static void startOTDeviceAgentThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EseCard eseCard;
                    // Polls every 500 ms with no timeout until getEseCard returns a card.
                    while (true) {
                        eseCard = getEseCard();
                        if (eseCard != null)
                            break;
                        Thread.sleep(500);
                    }
                    Log.i(TAG, "eseCard got");
                    // The constructor calls initializationCompleted, whose thread waits on this
                    // lock until the agent is assigned.
                    OTDeviceAgent agent;
                    synchronized (TrafficUtils.class) {
                        agent = sOTDeviceAgent = new OTDeviceAgent(
                                TrafficApplication.getApplication(), sDeviceAgentListener, eseCard);
                    }
                    //wait for processiongcompleted, or for a later fix to replace this agent
                    while (sOTDeviceAgent == agent) {
                        // Logs the status every 500 ms while this agent is still current.
                        Thread.sleep(500);
                        // Re-checked because a callback on another thread can null the field after
                        // the loop condition was read.
                        if (sOTDeviceAgent != null)
                            Log.i(TAG, "maods status:" + sOTDeviceAgent.getStatus());
                    }
                } catch (Exception e) {
                    // Any failure here, including an interrupted sleep, only logs and ends the
                    // thread; no message is sent to the Handler.
                    Log.i(TAG, "checkAndFixUPKey e:" + e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    
    /**
     * Re-reads the adapter state on every broadcast. STATE_ON starts the agent thread once and
     * unregisters, STATE_OFF calls enable again, and other states leave it waiting.
     */
    private static class NfcStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final int state = (Integer) LoadMethod.MethodInvoke(mNfcAdapter,
                        "android.nfc.NfcAdapter", "getAdapterState", null, null);
                switch (state) {
                    case NfcAdapter.STATE_ON:
                        startOTDeviceAgentThread();
                        TrafficApplication.getApplication().unregisterReceiver(mNfcReceiver);
                        Log.i(TAG, "unregister_nfcreceiver");
                        break;
                    case NfcAdapter.STATE_OFF:
                        LoadMethod.MethodInvoke(mNfcAdapter,
                                "android.nfc.NfcAdapter", "enable", null, null);
                        break;
                }
            } catch (Exception e) {
                // A reflection failure is only logged, and the receiver stays registered.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Agent callbacks. processingCompleted and secureElementNotForUpdate stop the connection, null
     * sOTDeviceAgent and send MSG_HIDE_DIALOG. Error callbacks send MSG_UPKEY_UPDATE_ERROR, and
     * networkSendException sends MSG_UPKEY_UPDATE_NET_ERROR.
     */
    private static DeviceAgentListener sDeviceAgentListener = new DeviceAgentListener() {
        
        @Override
        public void processingWaiting() {
            Log.i(TAG, "processingWaiting 1");
            // executeScript runs on a new thread rather than the callback's thread; any exception
            // it throws is reported as MSG_UPKEY_UPDATE_ERROR.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(TAG, "processingWaiting 2,before executeScript");
                        sOTDeviceAgent.executeScript();
                        Log.i(TAG, "processingWaiting 3,after executeScript");
                    } catch (Exception e) {
                        Log.i(TAG, "processingWaiting 4,e:" + e);
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
                    }
                }
            });
            thread.start();
        }
        
        @Override
        public void processingCompleted(boolean completed) {
            Log.i(TAG, "processingCompleted");
            // Nulling the field ends the status loop in startOTDeviceAgentThread.
            sOTDeviceAgent.stopConnection();
            sOTDeviceAgent = null;
            mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
        }
        
        @Override
        public void notifyStatus(String targetName, String address, int stateCounter, int phaseCount) {
            // Progress is only logged; nothing is sent to the Handler.
            Log.i(TAG, "notifyStatus,arg0:" + targetName + ",arg1:"
                    + address + ",arg2:" + stateCounter + ",arg3:" + phaseCount);
        }
        
        @Override
        public void initializationCompleted() {
            Log.i(TAG, "initializationCompleted 1");
            // This work must leave the constructor's thread. There sOTDeviceAgent is still
            // unassigned, and because Java monitors are reentrant, the empty synchronized block
            // would not wait.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TrafficUtils.class) {
                        // waits until startOTDeviceAgentThread has assigned sOTDeviceAgent
                    }
                    try {
                        Log.i(TAG, "initializationCompleted 2");
                        // All four settings must succeed before connect. An IllegalStateException
                        // from any of them reports the error and returns without connecting.
                        sOTDeviceAgent.setUrlADM(
                                "https://kms.example:23443/inbox", "YOUR_TSM_ID");
                        sOTDeviceAgent.setPolling(3000, 30000);
                        // Uses the same UPKEY_STATE value that checkUpKeyIsFixed compares against.
                        sOTDeviceAgent.setTargetCPLCFilters("01360908", UPKEY_STATE);
                        sOTDeviceAgent.setAuthenticationPattern("password");
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "initializationCompleted 3: " + e);
                        mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
                        return;
                    }
                    try {
                        Log.i(TAG, "initializationCompleted 4");
                        // After connect returns, this thread ends; later progress arrives only
                        // through the listener callbacks.
                        sOTDeviceAgent.connect("login", "YOUR_TSM_ID", false);
                        Log.i(TAG, "initializationCompleted 5");
                    } catch (Exception e) {
                        Log.e(TAG, "initializationCompleted 6,e:" + e);
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
                    }
                }
            });
            thread.start();
        }
        
        @Override
        public void authenticationException() {
            Log.i(TAG, "authenticationException");
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void otherDeviceAgentException(String exception) {
            Log.i(TAG, "otherDeviceAgentException,arg0:" + exception);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void protocolException(String text) {
            Log.i(TAG, "protocolException,arg0:" + text);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void scriptException(String text) {
            Log.i(TAG, "scriptException,arg0:" + text);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void secureElementNotForUpdate() {
            Log.i(TAG, "secureElementNotForUpdate");
            // Handled like completion: it ends the status loop and sends MSG_HIDE_DIALOG rather
            // than an error.
            sOTDeviceAgent.stopConnection();
            sOTDeviceAgent = null;
            mHandler.sendEmptyMessage(MSG_HIDE_DIALOG);
        }
        
        @Override
        public void unknownException(String text) {
            Log.i(TAG, "unknownException,arg0:" + text);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void unknownWalletException() {
            Log.i(TAG, "unknownWalletException");
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
            
        }
        
        @Override
        public void invalidSEException(String text) {
            Log.i(TAG, "invalidSEException,arg0:" + text);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void internalException(String text) {
            Log.i(TAG, "internalException,arg0:" + text);
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_ERROR);
        }
        
        @Override
        public void networkSendException(String address, int port, int websocketSessionId) {
            Log.i(TAG, "networkSendException,arg0:" + address + ",arg1:" + port + ",arg2:"
                    + websocketSessionId);
            // The only callback that sends MSG_UPKEY_UPDATE_NET_ERROR, which lets the caller tell
            // network failures apart from other errors.
            mHandler.sendEmptyMessage(MSG_UPKEY_UPDATE_NET_ERROR);
        }
    };
    
    //</editor-fold>
    public static String getIMEI() {
        // Reads the gsm.imei1 system property through reflection; an exception returns the empty
        // string, and otherwise whatever the property holds is logged and returned.
        String strIMEI = "";
        try {
            strIMEI = (String) LoadMethod.MethodInvoke(null,
                    "android.os.SystemProperties",
                    "get",
                    new Class[] {
                        String.class
                    },
                    new Object[] {
                        "gsm.imei1"
                    });
        } catch (Exception e) {
            e.printStackTrace();
            return strIMEI;
        }
        
        Log.i(TAG, "imeiEnable:" + strIMEI);
        return strIMEI;
    }
    
    /**
     * True only when the context is non-null, the connectivity service exists, and an active
     * network is reported as available. It tests availability, not an established connection.
     */
    public static boolean getNetWorkStatus(Context context) {
        boolean isNetWorkConnected = false;
        if (context != null) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                if (info != null && info.isAvailable())
                    isNetWorkConnected = true;
            }
        }
        return isNetWorkConnected;
    }
}
