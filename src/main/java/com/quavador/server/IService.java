/*
 * Carries six engine calls between a client and the speech service. A Proxy method writes the
 * interface token and its arguments into a fresh Parcel and transacts under that call's code.
 * Stub.onTransact checks the token, reads the same fields back and dispatches to the abstract
 * method a service implements. Calls use flags 0, so the caller blocks until the reply arrives,
 * and readException rethrows whatever exception the reply records. Only getInfo sends a value
 * back, written after the no-exception marker.
 */
package com.quavador.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the speech service. Each call names the client's engine by its session id;
 * createEngine also hands over the listener the service reports to. Proxy and Stub must agree on
 * the descriptor, the transaction codes and the field order of every call.
 */
public interface IService extends IInterface {
    /**
     * Arguments go out as session, then the listener's binder, then config; a null listener is
     * written as a null binder.
     */
    public abstract void createEngine(String session, IFacadeListener listener, String config) throws RemoteException;

    public abstract void start(String session, String params) throws RemoteException;

    public abstract void stop(String session) throws RemoteException;

    public abstract void cancel(String session) throws RemoteException;

    public abstract void release(String session) throws RemoteException;

    /**
     * The only call with a result: a string read from the reply once readException has passed.
     */
    public abstract String getInfo(String session, int type) throws RemoteException;

    public static abstract class Stub extends Binder implements IService {
        /**
         * Written first into every request and checked by enforceInterface on arrival; it is also
         * the key attachInterface registers the Stub under, so queryLocalInterface must be given
         * the same string.
         */
        private static final String DESCRIPTOR = "com.quavador.server.IService";

        /**
         * Client side of a remote service: each method marshals its arguments into a new Parcel
         * and waits in transact for the reply.
         */
        static final class Proxy implements IService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void createEngine(String session, IFacadeListener listener, String config) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come before any argument, since the Stub's enforceInterface
                    // reads it first.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(session);
                    // The listener travels as its binder; the service calls back through it.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeString(config);
                    // Flags 0 make this a two-way call, so the thread waits here until the
                    // service's createEngine has returned.
                    remote.transact(Stub.TRANSACTION_createEngine, data, reply, 0);
                    // Throws in the caller if the service recorded an exception instead of
                    // writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void start(String session, String params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(session);
                    data.writeString(params);
                    remote.transact(Stub.TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stop(String session) throws RemoteException {
                callWithSession(Stub.TRANSACTION_stop, session);
            }

            @Override
            public final void cancel(String session) throws RemoteException {
                callWithSession(Stub.TRANSACTION_cancel, session);
            }

            @Override
            public final void release(String session) throws RemoteException {
                callWithSession(Stub.TRANSACTION_release, session);
            }

            @Override
            public final String getInfo(String session, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(session);
                    data.writeInt(type);
                    remote.transact(Stub.TRANSACTION_getInfo, data, reply, 0);
                    reply.readException();
                    // The string sits after the exception marker, so it can only be read once
                    // readException has consumed that marker.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * stop, cancel and release send only the session id.
             */
            private void callWithSession(int code, String session) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(session);
                    // Only the code tells the Stub whether to stop, cancel or release; the parcel
                    // layout is the same for all three.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; a client and a service
         * built apart must agree on every number, so reordering them breaks calls between the two.
         */
        static final int TRANSACTION_createEngine = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getInfo = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registers this object so that queryLocalInterface finds it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself is returned; otherwise calls go through a Proxy.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder whose local interface is some other type is wrapped in a Proxy rather than
            // failing the cast.
            if (iInterface == null || !(iInterface instanceof IService)) {
                return new Proxy(obj);
            }
            return (IService) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for each incoming call; true tells Binder the code was handled and the reply is
         * complete.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                // Each case reads fields in exactly the order the matching Proxy method wrote
                // them.
                case TRANSACTION_createEngine: {
                    // Rejects the call with a SecurityException when the token differs from
                    // DESCRIPTOR, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String session = data.readString();
                    IFacadeListener listener = IFacadeListener.Stub.asInterface(data.readStrongBinder());
                    // The config is read inline as the third argument, after session and listener,
                    // matching the Proxy's write order.
                    createEngine(session, listener, data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    String session = data.readString();
                    start(session, data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    stop(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_release:
                    data.enforceInterface(DESCRIPTOR);
                    release(data.readString());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String session = data.readString();
                    String info = getInfo(session, data.readInt());
                    reply.writeNoException();
                    // The result goes after writeNoException, where Proxy.getInfo looks for it.
                    reply.writeString(info);
                    return true;
                }

                default:
                    break;
            }
            // Unknown codes fall through to Binder's own handling, which answers the standard
            // system transactions and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
