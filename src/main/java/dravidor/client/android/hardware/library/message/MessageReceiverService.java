/*
 * Receives the looper's callbacks over binder from the ":message" process and passes each one to
 * the main process's MessageReceiverImpl singleton, with writeable's answer returned as the reply.
 * The looper's calls are two-way, so its read and write threads wait while each of these methods
 * runs.
 */
package dravidor.client.android.hardware.library.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dravidor.client.android.hardware.library.socket.bean.SocketMessage;

/**
 * Runs in the main process and exposes MessageReceiverImpl to the looper in the ":message"
 * process.
 */
public class MessageReceiverService extends Service {

    private final IMessageReceiverService.Stub mBinder = new IMessageReceiverService.Stub() {
        @Override
        public void onConnected() {
            MessageReceiverImpl.getInstance().onConnected();
        }

        @Override
        public void onDisConnect() {
            MessageReceiverImpl.getInstance().onDisConnect();
        }

        @Override
        public void onHeartTime() {
            MessageReceiverImpl.getInstance().onHeartTime();
        }

        @Override
        public void onReceive(SocketMessage socketMessage) {
            MessageReceiverImpl.getInstance().onReceive(socketMessage);
        }

        @Override
        public boolean writeable(SocketMessage socketMessage) {
            return MessageReceiverImpl.getInstance().writeable(socketMessage);
        }

        @Override
        public void onSendMessageSuccess(SocketMessage socketMessage) {
            MessageReceiverImpl.getInstance().onSendMessageSuccess(socketMessage);
        }

        @Override
        public void onSendMessageFail(SocketMessage socketMessage) {
            MessageReceiverImpl.getInstance().onSendMessageFail(socketMessage);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub; calls arrive on this process's binder threads rather
        // than the main thread, so MessageReceiverImpl methods may run concurrently with each
        // other.
        return mBinder;
    }
}
