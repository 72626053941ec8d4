/*
 * Exposes the looper of its process over binder: each incoming call goes unchanged to the single
 * MessageLooperImpl instance, and sendSocketMessage's boolean comes back as the reply. The stub
 * keeps no state of its own, so every bound client shares one connection and one send queue.
 */
package dravidor.client.android.hardware.library.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dravidor.client.android.hardware.library.socket.bean.SocketMessage;

/**
 * Runs in the ":message" process and exposes that process's MessageLooperImpl to the main process.
 */
public class MessageLooperService extends Service {

    private final IMessageLooperService.Stub mBinder = new IMessageLooperService.Stub() {
        @Override
        public void setupMessageReadThreadPre() {
            MessageLooperImpl.getInstance().setupMessageReadThreadPre();
        }

        @Override
        public void setupMessageReadThread() {
            MessageLooperImpl.getInstance().setupMessageReadThread();
        }

        @Override
        public void disConnect(String content) {
            MessageLooperImpl.getInstance().disConnect(content);
        }

        @Override
        public void sendControllerSocketMessage(SocketMessage socketMessage) {
            MessageLooperImpl.getInstance().sendControllerSocketMessage(socketMessage);
        }

        @Override
        public boolean sendSocketMessage(long flag, SocketMessage socketMessage) {
            return MessageLooperImpl.getInstance().sendSocketMessage(flag, socketMessage);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, and its methods run on this process's binder threads,
        // so they can enter MessageLooperImpl concurrently.
        return mBinder;
    }
}
