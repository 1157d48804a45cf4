/*
 * Binder IPC contract with one call, getCardStatus, which passes a callback binder to the service.
 * Stub is the service-side base class. Its onTransact unmarshals incoming calls and dispatches
 * them to the implementation. asInterface gives clients either the same-process object directly or
 * a Proxy that marshals each call into Parcels. Both sides must agree on DESCRIPTOR, the
 * transaction code and the order in which arguments are written and read.
 */
package com.vellavio.trafficcardsinterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITrafficCardInterfaceService extends IInterface{
	public abstract class Stub extends Binder implements ITrafficCardInterfaceService
    {
        private static final String DESCRIPTOR = "com.vellavio.trafficcardsinterface.ITrafficCardInterfaceService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITrafficCardInterfaceService interface,
         * generating a proxy if needed.
         */
        public static ITrafficCardInterfaceService asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // queryLocalInterface finds an object only when the Stub lives in this process, which
            // lets same-process calls skip marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof ITrafficCardInterfaceService))) {
                return ((ITrafficCardInterfaceService)iin);
            }
            return new ITrafficCardInterfaceService.Stub.Proxy(obj);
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
                // The framework uses this transaction to ask which interface the binder
                // implements.
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case TRANSACTION_getCardStatus:
                    {
                        // This checks the interface token written by Proxy.getCardStatus and
                        // throws if it differs. The token must be read before the callback binder,
                        // matching the write order.
                        data.enforceInterface(DESCRIPTOR);
                        ITrafficCardInterfaceCallback _arg0;
                        // A null binder, sent when the client passes no callback, becomes a null
                        // callback here.
                        _arg0 = com.vellavio.trafficcardsinterface.ITrafficCardInterfaceCallback.Stub.asInterface(data.readStrongBinder());
                        this.getCardStatus(_arg0);
                        // This pairs with readException in the Proxy. If an exception is thrown
                        // before this line, the caller sees that failure instead.
                        reply.writeNoException();
                        return true;
                    }
            }
            // Unknown codes fall through to Binder's default handling, which reports them as
            // unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITrafficCardInterfaceService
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
            public void getCardStatus(ITrafficCardInterfaceCallback callback) throws RemoteException
            {
                // Parcels come from a shared pool, so both are recycled in finally even when
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    // Flags of 0 make the call synchronous, so it blocks until the service's
                    // onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_getCardStatus, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both Proxy and onTransact use this code, and it is the first value available to
         * application transactions.
         */
        static final int TRANSACTION_getCardStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * The callback may be null; it travels as a binder and is rebuilt on the service side.
     */
    public void getCardStatus(ITrafficCardInterfaceCallback callback) throws RemoteException;
}
