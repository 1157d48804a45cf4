/*
 * Binder glue for one callback: the receiving side subclasses Stub and implements
 * onCardStatusResult, while the sending side gets a Proxy from asInterface. The proxy writes the
 * interface token, a presence flag and the Bundle into a Parcel and transacts. onTransact checks
 * the token, rebuilds the Bundle and calls the implementation. Both sides must agree on DESCRIPTOR
 * and the transaction code.
 */
package com.vellavio.trafficcardsinterface;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback handed to ITrafficCardInterfaceService.getCardStatus. The card issuer's app
 * answers through it with a Bundle holding TrafficCardInterfaceConstants.ERROR_CODE and the
 * TrafficCardInterfaceConstants.KEY_CARDS_STATUS_LIST list of TrafficCardInterface.
 */
public interface ITrafficCardInterfaceCallback extends IInterface{
	public abstract class Stub extends Binder implements ITrafficCardInterfaceCallback
    {
        private static final String DESCRIPTOR = "com.vellavio.trafficcardsinterface.ITrafficCardInterfaceCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registering itself under DESCRIPTOR lets queryLocalInterface find this object, so
            // callers in the same process get it back directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITrafficCardInterfaceCallback interface,
         * generating a proxy if needed.
         */
        public static ITrafficCardInterfaceCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ITrafficCardInterfaceCallback))) {
                return ((ITrafficCardInterfaceCallback)iin);
            }
            // Otherwise the binder lives in another process, and calls go through a Proxy.
            return new ITrafficCardInterfaceCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's query for the interface name.
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case TRANSACTION_onCardStatusResult:
                    {
                        // Throws SecurityException when the caller's token differs from
                        // DESCRIPTOR, so a mismatched interface is refused.
                        data.enforceInterface(DESCRIPTOR);
                        Bundle _arg0;
                        // A leading 0 stands for a null Bundle, matching the proxy.
                        if ((0!=data.readInt())) {
                            _arg0 = Bundle.CREATOR.createFromParcel(data);
                        }
                        else {
                            _arg0 = null;
                        }
                        this.onCardStatusResult(_arg0);
                        // Pairs with the proxy's readException, which then finds no error and
                        // returns.
                        reply.writeNoException();
                        return true;
                    }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrafficCardInterfaceCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onCardStatusResult(Bundle result) throws RemoteException
            {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((result!=null)) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous: it blocks until the remote onTransact has
                    // returned.
                    mRemote.transact(Stub.TRANSACTION_onCardStatusResult, _data, _reply, 0);
                    // Rethrows on this side an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy both use this constant, so their transaction codes stay in step.
         */
        static final int TRANSACTION_onCardStatusResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onCardStatusResult(Bundle result) throws RemoteException;
}
