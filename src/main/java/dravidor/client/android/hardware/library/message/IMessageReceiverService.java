/*
 * Carries the callbacks that the looper process makes back into the main process: connection
 * state, heartbeat ticks, received frames, a check before each send, and the result of each send.
 * As with the looper interface, asInterface yields either the local stub or a Proxy. The Proxy
 * packs the token and an optional message and transacts, and Stub.onTransact unpacks the data and
 * dispatches the call. Messages use IMessageLooperService.Stub's readMessage and writeMessage, so
 * both interfaces share one wire format for SocketMessage. Only writeable returns a value; every
 * other reply holds only the exception header.
 */
package dravidor.client.android.hardware.library.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import dravidor.client.android.hardware.library.socket.bean.SocketMessage;

/**
 * Java form of IMessageReceiverService.aidl, as the aidl tool would generate it: the receiver in
 * the main process, called by MessageLooperImpl in the ":message" process.
 */
public interface IMessageReceiverService extends IInterface {

    void onConnected() throws RemoteException;

    void onDisConnect() throws RemoteException;

    void onHeartTime() throws RemoteException;

    void onReceive(SocketMessage socketMessage) throws RemoteException;

    boolean writeable(SocketMessage socketMessage) throws RemoteException;

    void onSendMessageSuccess(SocketMessage socketMessage) throws RemoteException;

    void onSendMessageFail(SocketMessage socketMessage) throws RemoteException;

    abstract class Stub extends Binder implements IMessageReceiverService {
        private static final String DESCRIPTOR = "dravidor.client.android.hardware.library.message.IMessageReceiverService";
        /**
         * Codes run consecutively from here to TRANSACTION_onSendMessageFail, and onTransact
         * claims exactly that range, so a new callback must extend it.
         */
        static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDisConnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onHeartTime = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onReceive = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_writeable = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onSendMessageSuccess = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onSendMessageFail = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageReceiverService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, the stub is found directly and calls skip
            // parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMessageReceiverService) {
                return (IMessageReceiverService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range are left to Binder's default handling.
            if (code < TRANSACTION_onConnected || code > TRANSACTION_onSendMessageFail) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose token does not match DESCRIPTOR before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onConnected) {
                onConnected();
            } else if (code == TRANSACTION_onDisConnect) {
                onDisConnect();
            } else if (code == TRANSACTION_onHeartTime) {
                onHeartTime();
            } else {
                // Every code left at this point carries exactly one message argument, so it is
                // read once here for all four of them.
                SocketMessage socketMessage = IMessageLooperService.Stub.readMessage(data);
                if (code == TRANSACTION_writeable) {
                    boolean result = writeable(socketMessage);
                    // writeable returns early with its own reply: the exception header followed by
                    // the boolean as an int, which Proxy.call reads back.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                } else if (code == TRANSACTION_onReceive) {
                    onReceive(socketMessage);
                } else if (code == TRANSACTION_onSendMessageSuccess) {
                    onSendMessageSuccess(socketMessage);
                } else {
                    onSendMessageFail(socketMessage);
                }
            }
            // Void callbacks reply with the header alone, so the Proxy finds no data after it and
            // returns false.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMessageReceiverService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends the call with an optional message argument, rethrows a remote exception, and
             * reads an int result as a boolean when the reply holds one.
             */
            private boolean call(int code, boolean withMessage, SocketMessage socketMessage) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, whatever the
                // outcome.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // withMessage decides whether the presence flag and message are written; the
                    // no-argument callbacks send only the token, which matches what onTransact
                    // reads for their codes.
                    if (withMessage) {
                        IMessageLooperService.Stub.writeMessage(data, socketMessage);
                    }
                    // Flags 0 makes a two-way call, so the looper thread that calls in waits until
                    // the main process's handler returns.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // Void callbacks leave no data after the header and yield false; only
                    // writeable's reply holds the int read here.
                    return reply.dataAvail() > 0 && reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnected() throws RemoteException {
                call(TRANSACTION_onConnected, false, null);
            }

            @Override
            public void onDisConnect() throws RemoteException {
                call(TRANSACTION_onDisConnect, false, null);
            }

            @Override
            public void onHeartTime() throws RemoteException {
                call(TRANSACTION_onHeartTime, false, null);
            }

            @Override
            public void onReceive(SocketMessage socketMessage) throws RemoteException {
                call(TRANSACTION_onReceive, true, socketMessage);
            }

            @Override
            public boolean writeable(SocketMessage socketMessage) throws RemoteException {
                // The only callback whose result is used; an exception thrown in the main process
                // is rethrown here by readException.
                return call(TRANSACTION_writeable, true, socketMessage);
            }

            @Override
            public void onSendMessageSuccess(SocketMessage socketMessage) throws RemoteException {
                call(TRANSACTION_onSendMessageSuccess, true, socketMessage);
            }

            @Override
            public void onSendMessageFail(SocketMessage socketMessage) throws RemoteException {
                call(TRANSACTION_onSendMessageFail, true, socketMessage);
            }
        }
    }
}
