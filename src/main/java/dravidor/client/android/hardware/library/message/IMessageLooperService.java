/*
 * Carries the five calls the main process makes on the looper across processes by binder. A caller
 * passes the service's IBinder to asInterface. It gets the stub itself when the binder is local
 * and a Proxy otherwise. Each Proxy method writes the interface token and its arguments into a
 * Parcel and sends a fixed transaction code. Stub.onTransact checks the token, reads the same
 * arguments in the same order and calls the concrete method. readMessage and writeMessage are also
 * used by IMessageReceiverService, so both interfaces encode a SocketMessage the same way.
 */
package dravidor.client.android.hardware.library.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import dravidor.client.android.hardware.library.socket.bean.SocketMessage;

/**
 * Java form of IMessageLooperService.aidl, as the aidl tool would generate it:
 * the looper in the ":message" process, called from the main process.
 */
public interface IMessageLooperService extends IInterface {

    void setupMessageReadThreadPre() throws RemoteException;

    void setupMessageReadThread() throws RemoteException;

    void disConnect(String content) throws RemoteException;

    void sendControllerSocketMessage(SocketMessage socketMessage) throws RemoteException;

    boolean sendSocketMessage(long flag, SocketMessage socketMessage) throws RemoteException;

    abstract class Stub extends Binder implements IMessageLooperService {
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks, so
         * both sides must use the same string.
         */
        private static final String DESCRIPTOR = "dravidor.client.android.hardware.library.message.IMessageLooperService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, and onTransact treats every code
         * between the first and the last as its own; a new method needs the next code and an
         * updated range check.
         */
        static final int TRANSACTION_setupMessageReadThreadPre = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setupMessageReadThread = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disConnect = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendControllerSocketMessage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendSocketMessage = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this stub under DESCRIPTOR, which is how queryLocalInterface in
            // asInterface finds it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the binder's own process this is the stub itself; elsewhere a Proxy.
         */
        public static IMessageLooperService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder is local, so calls reach the object directly
            // without any parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMessageLooperService) {
                return (IMessageLooperService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query, which carries no interface token to
            // enforce.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface's range are left to Binder's own handling.
            if (code < TRANSACTION_setupMessageReadThreadPre || code > TRANSACTION_sendSocketMessage) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose token does not match before any argument is read from it.
            data.enforceInterface(DESCRIPTOR);
            boolean result = false;
            switch (code) {
                case TRANSACTION_setupMessageReadThreadPre:
                    setupMessageReadThreadPre();
                    break;
                case TRANSACTION_setupMessageReadThread:
                    setupMessageReadThread();
                    break;
                case TRANSACTION_disConnect:
                    disConnect(data.readString());
                    break;
                case TRANSACTION_sendControllerSocketMessage:
                    sendControllerSocketMessage(readMessage(data));
                    break;
                // Only TRANSACTION_sendSocketMessage can reach this branch, because the range
                // check and the cases above cover every other code; the long is read before the
                // message, in the Proxy's write order.
                default:
                    long flag = data.readLong();
                    result = sendSocketMessage(flag, readMessage(data));
                    break;
            }
            // Written only after the method returns normally; Proxy.call consumes this header with
            // readException.
            reply.writeNoException();
            // Only sendSocketMessage has a result, so only its reply carries an int after the
            // header, which Proxy.call detects through dataAvail.
            if (code == TRANSACTION_sendSocketMessage) {
                reply.writeInt(result ? 1 : 0);
            }
            return true;
        }

        static SocketMessage readMessage(Parcel data) {
            // A leading int marks presence: 0 decodes to null, and any other value means a
            // SocketMessage parcel follows.
            return data.readInt() != 0 ? SocketMessage.CREATOR.createFromParcel(data) : null;
        }

        /**
         * Writes the 1/0 presence flag that readMessage expects, so a null message arrives on the
         * other side as null.
         */
        static void writeMessage(Parcel data, SocketMessage socketMessage) {
            if (socketMessage != null) {
                data.writeInt(1);
                socketMessage.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        private static class Proxy implements IMessageLooperService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                // Every request begins with the token that onTransact checks through
                // enforceInterface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call, rethrows a remote exception, and reads an int result as a boolean
             * when the reply holds one.
             */
            private boolean call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a two-way call, so the caller blocks until the looper
                    // process's method has returned.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // Void calls leave nothing after the exception header, so dataAvail is 0 and
                    // the result is false; sendSocketMessage's reply holds one int, and 1 gives
                    // true.
                    return reply.dataAvail() > 0 && reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled on every path, including an exception, so the data
                    // parcel passed in must not be used after call.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setupMessageReadThreadPre() throws RemoteException {
                call(TRANSACTION_setupMessageReadThreadPre, obtain());
            }

            @Override
            public void setupMessageReadThread() throws RemoteException {
                call(TRANSACTION_setupMessageReadThread, obtain());
            }

            @Override
            public void disConnect(String content) throws RemoteException {
                Parcel data = obtain();
                data.writeString(content);
                call(TRANSACTION_disConnect, data);
            }

            @Override
            public void sendControllerSocketMessage(SocketMessage socketMessage) throws RemoteException {
                Parcel data = obtain();
                writeMessage(data, socketMessage);
                call(TRANSACTION_sendControllerSocketMessage, data);
            }

            @Override
            public boolean sendSocketMessage(long flag, SocketMessage socketMessage) throws RemoteException {
                Parcel data = obtain();
                // The long is written before the message, matching the read order in onTransact's
                // default branch.
                data.writeLong(flag);
                writeMessage(data, socketMessage);
                return call(TRANSACTION_sendSocketMessage, data);
            }
        }
    }
}
