/*
 * Application base that, depending on the process it runs in, binds one of two messaging services
 * and keeps that binding alive. In the main package process it binds the looper service and gives
 * it to MessageSenderImpl. In a process whose name contains ":message" it binds the receiver
 * service and gives it to MessageLooperImpl. On each connection the read-thread setup runs as the
 * "Pre" step and then the main step. On disconnection the connection is unbound, the references
 * are cleared and the service is bound again. A broadcast receiver for connectivity, unlock,
 * Bluetooth, power and media events rebinds whichever service reference is null in the current
 * process.
 */
package dravidor.client.android.hardware.library.message;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.StringUtils;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.FileLogUtils;

public abstract class MessagingApplication extends BaseApplication {

    public static final String TAG = "MessagingApplication";

    /**
     * In milliseconds: 10 * 60 * 1000 = 600000, ten minutes.
     */
    public static final int AUTO_RETRY_SEND_WAIT_RESPONSE_MESSAGE_MAX_TIMEOUT = 10 * 60 * 1000;//最大超时时间
    /**
     * In milliseconds: 45 * 1000 = 45000, forty-five seconds.
     */
    public static final int RETRY_SEND_WAIT_RESPONSE_MESSAGE_MIN_TIMEOUT = 45 * 1000;//最小超时时间

    private ServiceConnection mIMessageReceiverServiceConnection;
    private IMessageReceiverService mMessageReceiverService;

    private ServiceConnection mIMessageLooperServiceConnection;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected in the main process, and
     * every caller in this class checks it first.
     */
    private IMessageLooperService mMessageLooperService;

    /**
     * One receiver instance, registered once from onCreate in each of the two process kinds.
     */
    private MessageCheckReceiver mMessageReceiver = new MessageCheckReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // The process name decides the role. Any other process neither binds a service nor
        // registers the receiver.
        if (StringUtils.equals(AndroidUtils.getCurProcessName(this), getPackageName())) {
            log("启动MessageLooperService服务");
            startLooperService();
            registerHeartReceiver();
        } else if (StringUtils.contains(AndroidUtils.getCurProcessName(this), ":message")) {
            log("启动MessageLooperService服务");
            startReceiverService();
            registerHeartReceiver();
        }
    }

    /**
     * These system events are used only as wake-ups: MessageCheckReceiver ignores the action and
     * just checks whether this process's service is bound.
     */
    private void registerHeartReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);// = "android.intent.action.MEDIA_UNMOUNTED"
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);// = "android.intent.action.MEDIA_REMOVED"
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);// = "android.intent.action.MEDIA_CHECKING"
        filter.addAction(Intent.ACTION_MEDIA_EJECT);// = "android.intent.action.MEDIA_EJECT"
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void logout(ClientException ce) {
        super.logout(ce);
        try {
            if (mMessageLooperService != null) {
                mMessageLooperService.disConnect(ce != null ? ce.getDetail() : "");
            }
        } catch (Exception e) {
            //Ignore
        }
        // Resets the sending status for the login account and then sets up the read threads again.
        // It does nothing if the looper is not bound.
        setupMessageReadThreadPre();
    }

    /**
     * Synchronized, and the previous connection is unbound first, so repeated calls from the
     * receiver or from reconnects do not pile up bindings.
     */
    public synchronized void startReceiverService() {
        unbindMessageService(mIMessageReceiverServiceConnection);
        mIMessageReceiverServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mMessageReceiverService = IMessageReceiverService.Stub.asInterface(service);
                // The receiver binder is handed over before the read threads are set up. Because
                // both setup calls share one try, a failure in the "Pre" step skips the main step.
                MessageLooperImpl.getInstance().setMessageReceiver(MessagingApplication.this.mMessageReceiverService);
                try {
                    MessageLooperImpl.getInstance().setupMessageReadThreadPre();
                    MessageLooperImpl.getInstance().setupMessageReadThread();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The connection is unbound, the receiver references are cleared and binding
                // starts again. Unbinding runs again inside startReceiverService, and
                // unbindMessageService catches any exception that raises.
                unbindMessageService(mIMessageReceiverServiceConnection);
                mMessageReceiverService = null;
                MessageLooperImpl.getInstance().setMessageReceiver(null);
                startReceiverService();
            }
        };
        bindService(new Intent(getApplicationContext(), MessageReceiverService.class), mIMessageReceiverServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void startLooperService() {
        // The sender is wired into MessageReceiverImpl before binding. Until the looper connects,
        // sends through it see a null looper: chat messages retry and controller messages are
        // skipped.
        MessageReceiverImpl.getInstance().setMessageSender(MessageSenderImpl.getInstance());
        unbindMessageService(mIMessageLooperServiceConnection);
        mIMessageLooperServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mMessageLooperService = IMessageLooperService.Stub.asInterface(service);
                // Publishing the binder to the sender is what lets queued chat retries succeed
                // after a reconnect.
                MessageSenderImpl.getInstance().setMessageLooper(mMessageLooperService);
                try {
                    mMessageLooperService.setupMessageReadThreadPre();
                    mMessageLooperService.setupMessageReadThread();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                unbindMessageService(mIMessageLooperServiceConnection);
                mMessageLooperService = null;
                // Clearing the sender's looper makes chat sends go into the retry countdown until
                // the new binding connects.
                MessageSenderImpl.getInstance().setMessageLooper(null);
                startLooperService();
            }
        };
        bindService(new Intent(getApplicationContext(), MessageLooperService.class), mIMessageLooperServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Null on the first call. Exceptions from unbinding, such as one for a connection that is
     * already unbound, are printed and ignored.
     */
    private void unbindMessageService(ServiceConnection serviceConnection) {
        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the looper is unbound, and remote errors are ignored.
     */
    public synchronized void disConnect(String content) {
        if (mMessageLooperService != null) {
            try {
                mMessageLooperService.disConnect(content);
            } catch (Exception e) {
                //Ignore
            }
        }
    }

    /**
     * Resets the sending status for the login account. The listener runs the looper's "Pre" setup
     * on start and its main setup on either completion or error, so the read thread is set up
     * whether or not the reset succeeds.
     */
    public synchronized void setupMessageReadThreadPre() {
        if (mMessageLooperService != null) {
            log("setupMessageReadThread--->");
            MessagingController.getInstance().resetSendingMessageStatus(AccountManager.getInstance().getLoginAccount(), new Listener<Boolean>() {

                @Override
                public void onStart(Controller controller) {
                    log("setupMessageReadThread--->onStart");
                    try {
                        mMessageLooperService.setupMessageReadThreadPre();
                    } catch (Exception e) {
                        log("setupMessageReadThread--->" + e.getMessage());
                    }
                }

                @Override
                public void onComplete(Controller controller) {
                    log("setupMessageReadThread--->onComplete");
                    try {
                        mMessageLooperService.setupMessageReadThread();
                    } catch (Exception e) {
                        log("setupMessageReadThread--->" + e.getMessage());
                    }
                }

                @Override
                public void onError(Controller controller, ClientException ce) {
                    log("setupMessageReadThread--->onError" + ce.getMessage());
                    try {
                        mMessageLooperService.setupMessageReadThread();
                    } catch (Exception e) {
                        log("setupMessageReadThread--->" + e.getMessage());
                    }
                }
            });
        }
    }

    // 收到系统广播时检查当前进程的服务是否在运行，未运行则重新启动
    private class MessageCheckReceiver extends BroadcastReceiver {

        /**
         * Uses the same process test as onCreate and only starts a service whose reference is
         * null, so a broadcast never rebinds a service that is already connected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals(AndroidUtils.getCurProcessName(context), getPackageName())) {
                if (mMessageLooperService == null) {
                    log("检测到MessageLooperService服务没有运行,启动");
                    startLooperService();
                }
            } else if (StringUtils.contains(AndroidUtils.getCurProcessName(context), ":message")) {
                if (mMessageReceiverService == null) {
                    log("检测到MessageReceiverService服务没有运行,启动");
                    startReceiverService();
                }
            }
        }
    }

    /**
     * Each line goes both to the debug log and to the file log.
     */
    private static void log(String text) {
        LogUtils.d(TAG, text);
        FileLogUtils.wtf(TAG, text);
    }
}
