/*
 * Binds a card issuer's service and asks it for card states: onServiceConnected wraps the binder
 * and passes mCallback to getCardStatus, and the answer comes back through onCardStatusResult,
 * which posts it to mHandler. setmHandler must run before the answer arrives, or the list is
 * dropped.
 */
package com.lenovo.traffic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.vellavio.trafficcardsinterface.ITrafficCardInterfaceCallback;
import com.vellavio.trafficcardsinterface.ITrafficCardInterfaceService;
import com.vellavio.trafficcardsinterface.TrafficCardInterface;
import com.vellavio.trafficcardsinterface.TrafficCardInterfaceConstants;

import java.util.ArrayList;

/**
 * Connection to one card issuer's service. Once bound it asks for the card states, and the answer
 * goes to the handler as TrafficCardConstant.AIDL_UPDATE_CARD_LIST with the
 * ArrayList<TrafficCardInterface> as its object.
 */
public class Conection3rd {
    private static final String TAG = "Conection3rd";
    private Handler mHandler;
    /** Set once bindService has run with this connection, so that only a bound one is unbound. */
    boolean mBound;

    public void setmHandler(Handler handler) {
        this.mHandler = handler;
    }

    public ServiceConnection getmServiceConnection() {
        return mServiceConnection;
    }

    private final ITrafficCardInterfaceCallback.Stub mCallback = new ITrafficCardInterfaceCallback.Stub() {
        @Override
        public void onCardStatusResult(Bundle result) {
            // A null Bundle is dropped the same way.
            if (result == null || mHandler == null) {
                return;
            }
            // The list holds another app's parcelables, so the Bundle needs this class loader
            // before getParcelableArrayList can rebuild them.
            result.setClassLoader(TrafficCardInterface.class.getClassLoader());
            ArrayList<TrafficCardInterface> cards = result
                    .getParcelableArrayList(TrafficCardInterfaceConstants.KEY_CARDS_STATUS_LIST);
            // cards is null when the key is absent, and the message still goes out; obtainMessage
            // hands it to the handler's own thread.
            mHandler.obtainMessage(TrafficCardConstant.AIDL_UPDATE_CARD_LIST, cards).sendToTarget();
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ITrafficCardInterfaceService cardService = ITrafficCardInterfaceService.Stub.asInterface(service);
            // asInterface gives null only for a null binder, and then nothing is requested.
            if (cardService == null) {
                return;
            }
            try {
                cardService.getCardStatus(mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "getCardStatus failed: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logged; mBound is left as it is.
            Log.i(TAG, "onServiceDisconnected: " + name);
        }
    };
}
