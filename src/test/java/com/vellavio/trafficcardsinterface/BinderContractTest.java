/*
 * Robolectric tests of the AIDL contract between the traffic-card service and its callers. A
 * TrafficCardInterface is written to a Parcel and read back through CREATOR. A getCardStatus round
 * trip sends both the service call and the callback through proxies. The remote helper wraps a
 * stub in a Binder that hides its local interface, so asInterface builds a Proxy and every call is
 * marshalled through transact, as across processes.
 */
package com.vellavio.trafficcardsinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BinderContractTest {

    /** A binder of another process: no local interface, every call goes through a Parcel. */
    private static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null makes the generated asInterface fall back to its Proxy instead of
                // handing back the stub itself.
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the marshalled call unchanged, so the stub's own onTransact unpacks the
                // arguments.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void cardStatesSurviveAParcel() {
        Parcel parcel = Parcel.obtain();
        new TrafficCardInterface("beijing", "9156000014010001", TrafficCardInterfaceConstants.CARD_STATUS_LOCKED)
                .writeToParcel(parcel, 0);
        // Rewinds to the start, since reading from the write position would find no data.
        parcel.setDataPosition(0);
        TrafficCardInterface card = TrafficCardInterface.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("beijing", card.getCityName());
        assertEquals("9156000014010001", card.getAid());
        assertEquals(TrafficCardInterfaceConstants.CARD_STATUS_LOCKED, card.getCardStatus());
    }

    @Test
    public void aCallbackThroughTheProxyReachesTheStub() throws RemoteException {
        final Bundle[] received = new Bundle[1];
        ITrafficCardInterfaceCallback.Stub callback = new ITrafficCardInterfaceCallback.Stub() {
            @Override
            public void onCardStatusResult(Bundle result) {
                received[0] = result;
            }
        };
        final ITrafficCardInterfaceCallback[] handedOver = new ITrafficCardInterfaceCallback[1];
        ITrafficCardInterfaceService.Stub service = new ITrafficCardInterfaceService.Stub() {
            @Override
            public void getCardStatus(ITrafficCardInterfaceCallback cb) throws RemoteException {
                // Records the callback as unmarshalled on the service side, to compare with the
                // original afterwards.
                handedOver[0] = cb;
                ArrayList<TrafficCardInterface> cards = new ArrayList<TrafficCardInterface>();
                cards.add(new TrafficCardInterface("beijing", "9156000014010001", 0));
                Bundle result = new Bundle();
                result.putInt(TrafficCardInterfaceConstants.ERROR_CODE, 0);
                result.putParcelableArrayList(TrafficCardInterfaceConstants.KEY_CARDS_STATUS_LIST, cards);
                // Wrapping the received binder again sends the result Bundle through a Parcel on
                // the way back as well.
                ITrafficCardInterfaceCallback.Stub.asInterface(remote((Binder) cb.asBinder())).onCardStatusResult(result);
            }
        };

        ITrafficCardInterfaceService proxy = ITrafficCardInterfaceService.Stub.asInterface(remote(service));
        assertNotSame(service, proxy);
        proxy.getCardStatus(callback);

        // In one process the binder read back from the Parcel is the original object, so
        // asInterface on the service side returned the caller's own stub and not a proxy.
        assertEquals(callback, handedOver[0]);
        // Parcelables inside an unparcelled Bundle need a class loader that knows
        // TrafficCardInterface before they can be read.
        received[0].setClassLoader(TrafficCardInterface.class.getClassLoader());
        // A default of -1 tells a missing error code apart from the success value 0.
        assertEquals(0, received[0].getInt(TrafficCardInterfaceConstants.ERROR_CODE, -1));
        ArrayList<TrafficCardInterface> cards =
                received[0].getParcelableArrayList(TrafficCardInterfaceConstants.KEY_CARDS_STATUS_LIST);
        assertEquals("9156000014010001", cards.get(0).getAid());

        // A null Bundle must arrive as null, not as an empty Bundle; it overwrites the earlier
        // result, so a stale value cannot pass the check.
        ITrafficCardInterfaceCallback.Stub.asInterface(remote(callback)).onCardStatusResult(null);
        assertNull(received[0]);
    }
}
