/*
 * Binder interface that carries speech-session callbacks (init, ready, speech start and end, RMS
 * level, audio buffers, results, errors and events) across processes. Stub is the receiving side:
 * asInterface returns the local object when the binder lives in the same process, and otherwise
 * wraps it in Proxy. Each Proxy method writes the interface token and its arguments into a Parcel
 * and transacts synchronously with flags 0. It then rethrows any exception the receiver wrote into
 * the reply. Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the implementation. Parcelable arguments are preceded by an int flag, 1 for present and 0
 * for null.
 */
package com.quavador.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IFacadeListener extends IInterface {
    public abstract void onBeginningOfSpeech() throws RemoteException;

    public abstract void onBufferReceived(byte[] buffer, long timestamp) throws RemoteException;

    public abstract void onEndOfSpeech() throws RemoteException;

    public abstract void onError(com.quavador.AIError error) throws RemoteException;

    public abstract void onEvent(int type, Map eventParam) throws RemoteException;

    public abstract void onInit(int status) throws RemoteException;

    public abstract void onReadyForSpeech(com.quavador.speech.SpeechReadyInfo info) throws RemoteException;

    public abstract void onResult(com.quavador.AIResult result) throws RemoteException;

    public abstract void onRmsChanged(float rmsdB) throws RemoteException;

    /**
     * Subclasses implement the callbacks, and their instance is handed to another process as a
     * Binder.
     */
    public static abstract class Stub extends Binder implements IFacadeListener {
        /**
         * Written as the interface token on every proxied call, checked by enforceInterface on
         * receipt, and returned for INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.quavador.server.IFacadeListener";

        /**
         * Runs in the caller's process and turns each interface call into a transact on the remote
         * binder.
         */
        static final class Proxy implements IFacadeListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onBeginningOfSpeech() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onBeginningOfSpeech, data, reply, 0);
                    // Rethrows an exception the receiving side recorded in the reply, so remote
                    // failures surface here as exceptions.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onBufferReceived(byte[] buffer, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The byte array goes before the long because onTransact reads them back with
                    // createByteArray then readLong.
                    data.writeByteArray(buffer);
                    data.writeLong(timestamp);
                    remote.transact(Stub.TRANSACTION_onBufferReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onEndOfSpeech() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onEndOfSpeech, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onError(com.quavador.AIError error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The leading int tells the receiver whether an AIError follows: 1 means it is
                    // parcelled next, 0 means null is delivered.
                    if (error != null) {
                        data.writeInt(1);
                        error.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onEvent(int type, Map eventParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    // The map is written with writeMap and read back with readHashMap, so the
                    // receiver always gets a HashMap.
                    data.writeMap(eventParam);
                    remote.transact(Stub.TRANSACTION_onEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onInit(int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    remote.transact(Stub.TRANSACTION_onInit, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onReadyForSpeech(com.quavador.speech.SpeechReadyInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same 1 or 0 presence flag used for errors comes before the ready info.
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onReadyForSpeech, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onResult(com.quavador.AIResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same 1 or 0 presence flag comes before the result.
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onRmsChanged(float rmsdB) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The level goes out as a float and is read back with readFloat.
                    data.writeFloat(rmsdB);
                    remote.transact(Stub.TRANSACTION_onRmsChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. onInit is offset 0, onError 1, onResult 2
         * and so on up to onEvent 8, which is not the order the methods are declared in. Proxy and
         * onTransact must use this same table.
         */
        static final int TRANSACTION_onBeginningOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onBufferReceived = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onEndOfSpeech = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onInit = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onReadyForSpeech = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onRmsChanged = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it in the same
         * process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local IFacadeListener is returned directly, with no
         * parcelling. Any other binder, or a local object of another type, is wrapped in a Proxy.
         */
        public static IFacadeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface == null || !(iInterface instanceof IFacadeListener)) {
                return new Proxy(obj);
            }
            return (IFacadeListener) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets the Binder framework ask for the interface name; no token check is made
                // here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onInit:
                    // enforceInterface throws when the caller's token does not match DESCRIPTOR,
                    // so a mismatched interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onInit(data.readInt());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag first; AIError.CREATOR parses the error only when
                    // the flag is not 0.
                    onError(data.readInt() != 0 ? com.quavador.AIError.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readInt() != 0 ? com.quavador.AIResult.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onReadyForSpeech:
                    data.enforceInterface(DESCRIPTOR);
                    onReadyForSpeech(data.readInt() != 0 ? com.quavador.speech.SpeechReadyInfo.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onBeginningOfSpeech:
                    data.enforceInterface(DESCRIPTOR);
                    onBeginningOfSpeech();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onEndOfSpeech:
                    data.enforceInterface(DESCRIPTOR);
                    onEndOfSpeech();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onRmsChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onRmsChanged(data.readFloat());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onBufferReceived:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy.onBufferReceived writes them, the byte
                    // array and then the timestamp.
                    onBufferReceived(data.createByteArray(), data.readLong());
                    reply.writeNoException();
                    return true;

                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // Map values are loaded with the class loader of the concrete Stub subclass.
                    onEvent(data.readInt(), data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;

                default:
                    break;
            }
            // Codes outside the table fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
