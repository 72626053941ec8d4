/*
 * Turns incoming chat and push messages into sound, vibration and system notifications, and routes
 * notification taps to a screen. Chat messages always beep. A chat notification is built only once
 * the unread count comes back and the app is then in the background; its text comes from
 * getNotifycationLastMsg and its id is hashed from the conversation. Push messages beep and notify
 * only in the background. Every notification goes through the four-argument
 * showMessageNotification, which waits 600 ms on the main thread and picks the tap intent from the
 * login state.
 */
package dravidor.client.android.hardware.eventhandler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BeepManagerUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseActivity;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.event.message.ReceiveMessageEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveMessagesEvent;
import dravidor.client.android.hardware.library.event.push.ClickXMPushMessageEvent;
import dravidor.client.android.hardware.library.event.push.ReceivePushMessageEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.NotifitionBridgeActivity;
import dravidor.client.android.hardware.ui.login.LauncherActivity;
import dravidor.client.android.hardware.ui.login.LoginActivity;
import dravidor.client.android.hardware.ui.message.UserMessageActivity;

/**
 * Plays message sounds and posts system notifications for chat and push messages, and opens the
 * target of a tapped Xiaomi notification.
 */
public class MessageEventHandler {

    private PetstarApplication mPetstarApplication;
    /**
     * Created lazily by whichever message handler runs first, then shared by both handlers.
     */
    private BeepManagerUtils mMessageBeepManagerUtils;

    public MessageEventHandler(PetstarApplication petstarApplication) {
        this.mPetstarApplication = petstarApplication;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReceiveMessagesEvent event) {
        // Only the last message of a batch is handled. It is passed straight to the single-message
        // handler rather than posted on the bus, so a batch gives one beep and at most one
        // notification.
        if (event.messageModels != null && !event.messageModels.isEmpty()) {
            MessageModel messageModel = event.messageModels.get(event.messageModels.size() - 1);
            if (messageModel != null) {
                onEventMainThread(new ReceiveMessageEvent(messageModel));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ReceiveMessageEvent event) {
        if (mMessageBeepManagerUtils == null) {
            mMessageBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.message_beep);
        }

        final Account account = AccountManager.getInstance().getLoginAccount();

        if (!mPetstarApplication.isBackground()) {
            BaseActivity activity = (BaseActivity) ActivitiesHelper.getInstance()
                    .getTopActivity();
            if (activity != null && !activity.isDestroyedActivity()) {
                // The beep arguments differ in only one case: the foreground chat screen is for
                // the sender's uid and the message type is not 3, which passes -1 instead of 0.
                // Every other path passes 0 with 500, including the background case and the case
                // with no live activity.
                if (activity instanceof UserMessageActivity) {
                    UserMessageActivity userMessageActivity = (UserMessageActivity) activity;
                    // A message without a model or user bean is treated as coming from another chat.
                    if (event.messageModel != null && event.messageModel.getUserBean() != null
                            && userMessageActivity.getUid() == event.messageModel.getUserBean().uid) {
                        if (event.messageModel != null
                                && event.messageModel.getType() == 3) {
                            mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500);
                        } else {
                            mMessageBeepManagerUtils.playBeepSoundAndVibrate(-1, 500);
                        }
                    } else {
                        mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500);
                    }
                } else {
                    mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500);
                }
            } else {
                mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500);
            }
        } else {
            mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500);
        }

        MessagingController.getInstance().getUnReadedCount(account, new Listener<Long>() {
            @Override
            public void onNext(Controller controller, Long result) {
                // Background state is read again when the count arrives, so a message received in
                // the foreground still notifies if the app has moved to the background since.
                boolean background = mPetstarApplication.isBackground();
                try {
                    if (background) {
                        // A null count is treated as 1, which leaves the text without the
                        // unread-count prefix. Any exception while building the text or the id is
                        // caught, so a failure only costs the notification.
                        String lastmsg = getNotifycationLastMsg(account, result == null ? 1
                                : result.intValue(), event.messageModel);
                        showMessageNotification(
                                createNoticeId(event.messageModel.getTargetType(),
                                        event.messageModel.getTargetId()), lastmsg);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ReceivePushMessageEvent event) {
        boolean background = mPetstarApplication.isBackground();
        if (background) {
            if (mMessageBeepManagerUtils == null) {
                mMessageBeepManagerUtils = new BeepManagerUtils(mPetstarApplication, R.raw.message_beep);
            }
            mMessageBeepManagerUtils.playBeepSoundAndVibrate(0, 500, true);

            // Every push uses the fixed id 2320, so each new push notification replaces the
            // previous one. The read setup below runs in the foreground too.
            showMessageNotification(event.title, 2320, event.content, event.customContent);
        }
        mPetstarApplication.setupMessageReadThreadPre();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClickXMPushMessageEvent event) {
        // Started from the application context with the bridge intent built from the push's custom
        // content.
        mPetstarApplication.startActivity(NotifitionBridgeActivity.getDraviDorIntent(mPetstarApplication, event.customContent));
    }


    /**
     * Builds the text as an optional unread-count prefix followed by "name:body". Example: count
     * 5, type 1, sender name N and text hi give the formatted count string followed by N:hi; a
     * count of 1 or less gives no prefix. Types 2, 3 and 12 use fixed resource strings as the
     * body. Any other type uses a fallback string and drops the name when there is no user bean.
     */
    public static String getNotifycationLastMsg(Account account, int notReadMsgCount,
                                                MessageModel messageModel) {
        String lastmsg = "";
        if (notReadMsgCount <= 1) {
            lastmsg = "";
        } else {
            lastmsg = String.format(PetStringUtil.getString(R.string.pet_text_916), notReadMsgCount);
        }
        if (messageModel.getType() == 1) {
            lastmsg += messageModel.getUserBean().getDisplayName() + ":"
                    + messageModel.getMsg();
        } else if (messageModel.getType() == 2) {
            lastmsg += messageModel.getUserBean().getDisplayName() + ":"
                    + PetStringUtil.getString(R.string.pet_text_950);
        } else if (messageModel.getType() == 3) {
            lastmsg += messageModel.getUserBean().getDisplayName() + ":"
                    + PetStringUtil.getString(R.string.pet_text_599);
        } else if (messageModel.getType() == 12) {
            lastmsg += messageModel.getUserBean().getDisplayName() + ":"
                    + PetStringUtil.getString(R.string.pet_text_1037);
        } else {
            String displayName = messageModel.getUserBean() != null ? messageModel
                    .getUserBean().getDisplayName() + ":" : "";
            lastmsg += displayName + PetStringUtil.getString(R.string.pet_text_331);
        }
        return lastmsg;
    }

    /**
     * Hashes "type x targetId": type 1 and target 42 give "1x42". All messages of one conversation
     * share this id, so a newer notification replaces the older one, and the same value is the
     * PendingIntent request code.
     */
    private int createNoticeId(int type, long targetId) {
        String string = type + "x" + targetId;
        int hashCode = string.hashCode();
        return hashCode;
    }

    private void showMessageNotification(int codeId, String lastMsg) {
        showMessageNotification(PetStringUtil.getString(R.string.app_name), codeId, lastMsg);
    }

    /**
     * No custom content, so a tap opens the launcher or the login screen.
     */
    private void showMessageNotification(String title, int codeId, String lastmsg) {
        showMessageNotification(title, codeId, lastmsg, null);
    }

    private void showMessageNotification(final String title, final int codeId, final String lastmsg, final String customContent) {
        // The builder and intent are made when the delayed runnable runs, so login state is read
        // then, not at the call.
        MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) mPetstarApplication
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mPetstarApplication)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.notify_icon).setColor(ContextCompat.getColor(BaseApplication.app,R.color.vi));
                builder.setContentText(lastmsg);
                fixedNotifucationBuilder(builder);

                Intent resultIntent;
                // Visitors go to login, an empty custom content goes to the launcher, and anything
                // else is handed to the bridge activity's content routing.
                if (AccountManager.getInstance().getLoginAccount().isVistor()) {
                    resultIntent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, LoginActivity.class.getName());
                } else if (TextUtils.isEmpty(customContent)) {
                    resultIntent = NotifitionBridgeActivity.getLauncherIntent(mPetstarApplication, LauncherActivity.class.getName());
                } else {
                    resultIntent = NotifitionBridgeActivity.getDraviDorIntent(mPetstarApplication, customContent);
                }
                // If no intent was built, the notification is still posted, only without a tap
                // action.
                if (resultIntent != null) {
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code, so a tap opens the latest target for that id.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            mPetstarApplication.getApplicationContext(), codeId,
                            resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(resultPendingIntent);
                }
                nm.notify(codeId, builder.build());
            }
        }, 600);
    }

    private static void fixedNotifucationBuilder(NotificationCompat.Builder builder) {
        try {
            // Looks up setInternalApp(int) on the platform Notification.Builder by reflection and
            // calls it with 1 on the given builder. Any lookup or invocation failure is caught, so
            // the notification is still posted.
            Class<?> clazz = Class.forName("android.app.Notification$Builder");
            Method m1 = clazz.getDeclaredMethod("setInternalApp", int.class);
            m1.invoke(builder, 1);
        } catch (Exception e) {
        }
    }
}
