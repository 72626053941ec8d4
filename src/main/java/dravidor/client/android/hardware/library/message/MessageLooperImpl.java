/*
 * Keeps one TCP connection to the cached session host alive and links it to the main process's
 * receiver. The read thread loops forever: it looks up the host, connects, publishes the channel
 * in mSocketChannel and starts a write thread for that channel. It then passes each parsed frame
 * to onReceive until a read fails, and waits up to RETRY_DELAY, or until setupMessageReadThreadPre
 * wakes it, before trying again. Senders add messages to mSendQueue, which the write thread
 * drains. mSocketChannel is the shared signal: non-null means messages are accepted, and a write
 * thread stops once it no longer holds its own channel.
 */
package dravidor.client.android.hardware.library.message;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.socket.SocketMessageParser;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.FileLogUtils;

/**
 * The socket loop of the ":message" process. One read thread connects to the "session" host
 * ("host:port") cached at login, hands every frame to the receiver, and reconnects after a drop.
 * Per connection a write thread sends the queued messages and ticks the receiver's heartbeat.
 */
public class MessageLooperImpl {

    public static final String TAG = "MessageLooperImpl";

    /**
     * Milliseconds: a heartbeat every 30 s, a 5 s pause between connection attempts, and a 10 s
     * connect timeout.
     */
    private static final long HEART_PERIOD = 30 * 1000L;
    private static final long RETRY_DELAY = 5 * 1000L;
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates exactly one instance.
     */
    private static class SingletonHolder {
        public static final MessageLooperImpl INSTANCE = new MessageLooperImpl();
    }

    public static MessageLooperImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Volatile because binder threads, the read thread and write threads read and write these
     * fields without a lock; mSocketChannel is null whenever no connection is live.
     */
    private volatile IMessageReceiverService mMessageReceiver;
    private volatile SocketChannel mSocketChannel;
    /**
     * One queue is shared across connections and is drained into onSendMessageFail whenever a
     * connection ends.
     */
    private final LinkedBlockingQueue<SocketMessage> mSendQueue = new LinkedBlockingQueue<>();
    private final Object mRetryLock = new Object();
    /**
     * Guarded by this object's monitor through the synchronized setupMessageReadThread.
     */
    private Thread mReadThread;

    private MessageLooperImpl() {
    }

    public void setMessageReceiver(IMessageReceiverService messageReceiver) {
        this.mMessageReceiver = messageReceiver;
    }

    /**
     * Cuts a pending reconnect wait short; a live connection is kept.
     */
    public void setupMessageReadThreadPre() {
        synchronized (mRetryLock) {
            // Wakes readLoop's wait on mRetryLock; while runConnection is active, no thread is
            // waiting, so the notify has no effect.
            mRetryLock.notifyAll();
        }
    }

    public synchronized void setupMessageReadThread() {
        // A second call while the thread is alive does nothing, so at most one read loop runs;
        // only a thread that has ended is replaced.
        if (mReadThread == null || !mReadThread.isAlive()) {
            mReadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }, TAG);
            mReadThread.start();
        }
    }

    /**
     * Says goodbye (logout 81005, when the receiver lets it through) and closes the current
     * connection; the read thread reconnects after the retry delay.
     */
    public void disConnect(String content) {
        log("disConnect: " + content);
        SocketChannel channel = mSocketChannel;
        IMessageReceiverService receiver = mMessageReceiver;
        try {
            // The logout is attempted only when both a channel and a receiver exist; a failure is
            // logged, and the close happens either way.
            if (channel != null && receiver != null) {
                write(channel, receiver, SocketMessage.getLogoutRequestMessage());
            }
        } catch (Exception e) {
            log("logout: " + e);
        }
        // Closing makes a blocked read on the channel fail, which ends runConnection through its
        // normal cleanup and then the retry wait.
        close(channel);
    }

    public void sendControllerSocketMessage(SocketMessage socketMessage) {
        // Controller messages skip the writeable check and are not queued when no connection is
        // live, without any result for the caller.
        if (socketMessage != null && mSocketChannel != null) {
            mSendQueue.offer(socketMessage);
        }
    }

    /**
     * False when not connected or the receiver refuses the message, so the sender retries.
     */
    public boolean sendSocketMessage(long flag, SocketMessage socketMessage) {
        IMessageReceiverService receiver = mMessageReceiver;
        try {
            // The order of the checks matters: writeable is asked over binder only while
            // connected, and the message is queued only after the receiver accepts it; an
            // exception from writeable becomes false.
            return socketMessage != null && mSocketChannel != null && receiver != null && receiver.writeable(socketMessage)
                    && mSendQueue.offer(socketMessage);
        } catch (Exception e) {
            return false;
        }
    }

    private void readLoop() {
        while (true) {
            IMessageReceiverService receiver = mMessageReceiver;
            InetSocketAddress address = getHostAddress();
            // Without a receiver, a host or a network, no connection is tried and the loop waits,
            // so connecting resumes once all three are available.
            if (receiver != null && address != null && NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                runConnection(receiver, address);
            }
            synchronized (mRetryLock) {
                try {
                    // Waits up to RETRY_DELAY, and setupMessageReadThreadPre can end the wait
                    // early; an interrupt is the only way out of the loop.
                    mRetryLock.wait(RETRY_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private InetSocketAddress getHostAddress() {
        // Returns the first usable cached entry; for example "a.b:9000" splits at the last colon
        // into host "a.b" and port 9000, and an entry whose port fails to parse or is out of range
        // is logged and skipped.
        String[] hosts = SystemPreferencesStore.getInstance().getHostCache(BaseApplication.app, AccountManager.getInstance().getLoginAccountNoCache());
        for (String host : hosts) {
            // index > 0 rejects null entries, entries with no colon, and entries with nothing
            // before the colon.
            int index = host == null ? -1 : host.lastIndexOf(':');
            if (index > 0) {
                try {
                    return new InetSocketAddress(host.substring(0, index), Integer.parseInt(host.substring(index + 1)));
                } catch (Exception e) {
                    log("bad host " + host);
                }
            }
        }
        return null;
    }

    /**
     * Runs one connection until a read fails, then fails what is still queued and reports the
     * disconnect.
     */
    private void runConnection(final IMessageReceiverService receiver, InetSocketAddress address) {
        SocketChannel channel = null;
        Thread writeThread = null;
        try {
            channel = SocketChannel.open();
            // Connects through the blocking socket so CONNECT_TIMEOUT applies; the channel stays
            // in blocking mode for the reads that follow.
            channel.socket().connect(address, CONNECT_TIMEOUT);
            log("connected " + address);
            // Set before the write thread starts, because writeLoop exits at once unless it finds
            // its own channel here; this also opens the send methods.
            mSocketChannel = channel;
            final SocketChannel writeChannel = channel;
            writeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLoop(writeChannel, receiver);
                }
            }, TAG + "-write");
            writeThread.start();
            // The receiver hears of the connection only once the write thread is running.
            receiver.onConnected();
            while (true) {
                // This loop can end only through an exception, so every connection finishes
                // through the catch and the cleanup below.
                receiver.onReceive(SocketMessageParser.parserBytesToSocketMessage(BaseApplication.app, channel));
            }
        } catch (Exception e) {
            log("connection end: " + e);
        }
        // Cleared before the close so the write thread and the send methods stop treating this
        // channel as live.
        mSocketChannel = null;
        close(channel);
        // writeThread is null when opening or connecting failed; onConnected was never sent then,
        // so neither failure reports nor onDisConnect follow.
        if (writeThread != null) {
            // The interrupt breaks the write thread out of its poll, and the loop condition also
            // fails because mSocketChannel no longer matches.
            writeThread.interrupt();
            try {
                SocketMessage socketMessage;
                // Each message still queued gets a failure callback before the disconnect is
                // reported.
                while ((socketMessage = mSendQueue.poll()) != null) {
                    receiver.onSendMessageFail(socketMessage);
                }
                receiver.onDisConnect();
            } catch (Exception e) {
                log("onDisConnect: " + e);
            }
        }
    }

    private void writeLoop(SocketChannel channel, IMessageReceiverService receiver) {
        // The first heartbeat is due one HEART_PERIOD after the connection starts.
        long nextHeartTime = System.currentTimeMillis() + HEART_PERIOD;
        try {
            while (channel == mSocketChannel) {
                // Waits for a message only until the next heartbeat is due, and at least 1 ms;
                // with 12 000 ms left it blocks up to 12 s, and once the deadline has passed it
                // polls for 1 ms.
                SocketMessage socketMessage = mSendQueue.poll(Math.max(nextHeartTime - System.currentTimeMillis(), 1), TimeUnit.MILLISECONDS);
                if (socketMessage != null) {
                    if (write(channel, receiver, socketMessage)) {
                        receiver.onSendMessageSuccess(socketMessage);
                    } else {
                        receiver.onSendMessageFail(socketMessage);
                    }
                }
                // The deadline is checked after every poll, so heartbeats keep their schedule
                // while messages keep arriving.
                if (System.currentTimeMillis() >= nextHeartTime) {
                    nextHeartTime = System.currentTimeMillis() + HEART_PERIOD;
                    receiver.onHeartTime();
                }
            }
        } catch (Exception e) {
            // An interrupt or a failed binder call ends the loop, and closing the channel makes
            // the read side end as well.
            close(channel);
        }
    }

    /**
     * A message that cannot be encoded is only refused; a failed write also closes the connection.
     */
    private boolean write(SocketChannel channel, IMessageReceiverService receiver, SocketMessage socketMessage) throws Exception {
        // The main process is asked again right before each write; a refused message only returns
        // false.
        if (!receiver.writeable(socketMessage)) {
            return false;
        }
        ByteBuffer buffer;
        try {
            // An encoding error skips only this message and leaves the connection up.
            buffer = ByteBuffer.wrap(socketMessage.getBytes(BaseApplication.app));
        } catch (Exception e) {
            log("encode failed: " + e);
            return false;
        }
        try {
            // One write may send only part of the buffer, so it repeats until every byte is out.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            return true;
        } catch (IOException e) {
            // Closing here makes the read thread's next read fail, so that thread carries out the
            // cleanup and the reconnect.
            close(channel);
            return false;
        }
    }

    private static void close(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                //Ignore
            }
        }
    }

    private static void log(String text) {
        LogUtils.d(TAG, text);
        FileLogUtils.wtf(TAG, text);
    }
}
