package com.lenovo.traffic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.vellavio.trafficcardsinterface.ITrafficCardInterfaceCallback;
import com.vellavio.trafficcardsinterface.ITrafficCardInterfaceService;
import com.vellavio.trafficcardsinterface.TrafficCardInterface;
import com.vellavio.trafficcardsinterface.TrafficCardInterfaceConstants;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for a card issuer's app, another program: the binder service that the app binds for a
 * card (PackageName / AidlServiceClassName of the card list). It answers getCardStatus through the
 * callback with its own cards and error code 0.
 */
public class IssuerApp extends ITrafficCardInterfaceService.Stub {
    public static final ComponentName BEIJING_SERVICE = new ComponentName("com.vellavio.beijingcard",
            "com.vellavio.beijingcard.CardStatusService");

    private final ArrayList<TrafficCardInterface> mCards;

    private IssuerApp(TrafficCardInterface... cards) {
        mCards = new ArrayList<TrafficCardInterface>(Arrays.asList(cards));
    }

    /** Installs the issuer app with these cards: Robolectric binds its service for the component. */
    public static void register(TrafficCardInterface... cards) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(BEIJING_SERVICE,
                new IssuerApp(cards));
    }

    @Override
    public void getCardStatus(ITrafficCardInterfaceCallback callback) throws RemoteException {
        Bundle result = new Bundle();
        result.putInt(TrafficCardInterfaceConstants.ERROR_CODE, 0);
        result.putParcelableArrayList(TrafficCardInterfaceConstants.KEY_CARDS_STATUS_LIST, mCards);
        callback.onCardStatusResult(result);
    }
}
