/*
 * Handles frames arriving on the message socket and keeps the login and heartbeat state for that
 * connection. onReceive hands each frame to onPush, which branches on the message ID. Login and
 * kick notices update isLogin or start a socket login, and device, bowl, location, ad and
 * log-upload notices become message-bus events. Login results, send results and incoming chat
 * messages are handled as tasks on AsyncQueueExecutorWithDB. Outgoing chat messages move from
 * status 0 to 3 in onSendMessageSuccess, then to 1 or -1 when the server answers, and pending ones
 * are resent or failed by age after each login or send result. Acknowledgements, login and
 * heartbeat frames go out through the MessageSenderImpl passed to setMessageSender, which has to
 * be set before any of those paths run.
 */
package dravidor.client.android.hardware.library.message;

import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.GsonUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutorWithDB;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.AdBean;
import dravidor.client.android.hardware.library.bean.AdListBean;
import dravidor.client.android.hardware.library.controller.MessagingController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.entity.VoiceMessage;
import dravidor.client.android.hardware.library.event.TokenExpireEvent;
import dravidor.client.android.hardware.library.event.bowl.BowlWarnEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOnlineStatusEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOverFenceEvent;
import dravidor.client.android.hardware.library.event.hardware.DevicePowerEvent;
import dravidor.client.android.hardware.library.event.hardware.SocketLocationUpdateEvent;
import dravidor.client.android.hardware.library.event.message.AdminKickEvent;
import dravidor.client.android.hardware.library.event.message.ConnectMessageServiceEvent;
import dravidor.client.android.hardware.library.event.message.LoginMessageServiceEvent;
import dravidor.client.android.hardware.library.event.message.PassiveLogoutEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveAdEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveMessageEvent;
import dravidor.client.android.hardware.library.event.message.ReceiveMessagesEvent;
import dravidor.client.android.hardware.library.event.message.SendMessageEvent;
import dravidor.client.android.hardware.library.event.message.UpdateMessageEvent;
import dravidor.client.android.hardware.library.event.message.UploadFileLogEvent;
import dravidor.client.android.hardware.library.exception.SocketException;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;
import dravidor.client.android.hardware.library.socket.bean.AdminkickMessageRequestBody;
import dravidor.client.android.hardware.library.socket.bean.LoginMessageResponseBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveAdMessageRequestBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveBowlWarnResponseBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveHardwareNoticeRequestBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveHardwareOnlineStatusResponseBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveMessageArrayRequestBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveMessageRequestBody;
import dravidor.client.android.hardware.library.socket.bean.ReceiveMessageResponseBody;
import dravidor.client.android.hardware.library.socket.bean.SendMessageResponseBody;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.hardware.library.utils.FileLogUtils;

/**
 * One instance per process, built lazily by the holder class; every field below is shared by all
 * callers and by the executor threads that run the queued tasks.
 */
public class MessageReceiverImpl {
    public static final String TAG = "MessageReceiverImpl";
    /**
     * The JVM initialises this nested class only on the first getInstance call, so INSTANCE is
     * created once without explicit locking.
     */
    private static class SingletonHolder {
        public static final MessageReceiverImpl INSTANCE = new MessageReceiverImpl();
    }
    /**
     * A private constructor leaves getInstance as the only way to reach the instance.
     */
    private MessageReceiverImpl(){}
    public static MessageReceiverImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Used by loginSocket, responseReceiveMessage and onHeartTime to write control frames, and
     * null until setMessageSender runs. The resend loops call MessageSenderImpl.getInstance()
     * directly rather than this field.
     */
    private MessageSenderImpl mMessageSender;

    public void setMessageSender(MessageSenderImpl messageSender) {
        this.mMessageSender = messageSender;
    }

    /**
     * Counts heartbeats sent without a reply. onHeartTime increments it, and it is zeroed by a
     * heartbeat reply (82004), by onConnected and by reset. The atomic type lets the increment and
     * the reset happen without a lock.
     */
    private final AtomicInteger mHeartTimeOutCounter = new AtomicInteger(0);
    /**
     * Set true only in the 82001 branch and cleared by login failure, re-login requests, kicks,
     * heartbeat timeout, disconnect and reset; writeable reads it to decide whether ordinary
     * frames may be written.
     */
    private boolean isLogin = false;

    /**
     * Clears only local state: no event is posted and the connection is not touched.
     */
    public void reset() {
        isLogin = false;
        mHeartTimeOutCounter.set(0);
    }

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Sets status -1, saves it, then posts whichever event the caller built. Resend sweeps pass an
     * UpdateMessageEvent, and direct send failures pass a SendMessageEvent carrying the error.
     * Every caller in this class runs it inside an AsyncQueueExecutorWithDB task.
     */
    private void sendMessageFail(Account account, MessageModel m, Object event) {
        m.setStatus(-1);
        account.getDBStoreManager().getMessageDBStore().updateMessage(m);
        EventBusUtil.getInstance().getMessageEventBus().post(event);
    }

    /**
     * A null frame is ignored. Branches before the final else run on the calling thread; the final
     * else queues its work on the database executor, and exceptions in either part are only
     * printed.
     */
    private void onPush(final SocketMessage pushMessage) {
        if (pushMessage != null) {
            LogUtils.d(TAG, "onPush--->" + pushMessage.toString());
            try {
                // Marks the session as not logged in and posts LoginMessageServiceEvent(false); no
                // retry is started here.
                if (pushMessage.getMessageID() == 83001) {
                    log("收到服务器消息: 登录失败 " + pushMessage.toString());
                    isLogin = false;
                    EventBusUtil.getInstance().getMessageEventBus().post(new LoginMessageServiceEvent(false));

                } else if (pushMessage.getMessageID() == 82004) {
                    log("收到服务器消息: 收到心跳答复 " + pushMessage.toString());

                    // Zeroing the counter means the next onHeartTime tick sends another heartbeat
                    // instead of disconnecting.
                    mHeartTimeOutCounter.set(0);

                } else if (pushMessage.getMessageID() == 81006) {
                    log("收到服务器消息: 未登录，重新进行socket登录 " + pushMessage.toString());

                    isLogin = false;
                    // The new login frame is sent only if loginSocket's account and auth checks
                    // pass; otherwise isLogin just stays false.
                    loginSocket();

                } else if (pushMessage.getMessageID() == 81008) {
                    log("收到服务器消息: 无权访问,重新登录，重新进行客户端登录 " + pushMessage.toString());

                    isLogin = false;

                    // The current account is passed to TokenExpireEvent on the common bus, not the
                    // message bus, and no socket login is tried from here.
                    Account account = AccountManager.getInstance().getLoginAccount();

                    EventBusUtil.getInstance().getCommonEventBus().post(new TokenExpireEvent(account));

                } else if (pushMessage.getMessageID() == 81011) {
                    log("收到服务器消息: 已在其他地方登录 " + pushMessage.toString());

                    isLogin = false;
                    EventBusUtil.getInstance().getMessageEventBus().post(new PassiveLogoutEvent());

                } else if (pushMessage.getMessageID() == 81012) {
                    LogUtils.d(TAG, "收到服务器消息: 广告推送" + pushMessage.toString());

                    // receiveAdMessage returns early when the account or the parsed body is null,
                    // so no null check is needed here.
                    final Account account = AccountManager.getInstance().getLoginAccount();
                    ReceiveAdMessageRequestBody receiveAdMessageBody = pushMessage.getContentBody(ReceiveAdMessageRequestBody.class);
                    receiveAdMessage(account, receiveAdMessageBody);

                } else if (pushMessage.getMessageID() == 81017) {
                    log("收到服务器消息: 被管理员踢下线 " + pushMessage.toString());

                    // The kick text in the body's content field is handed to AdminKickEvent after
                    // isLogin is cleared.
                    AdminkickMessageRequestBody adminkickMessageRequestBody = pushMessage.getContentBody(AdminkickMessageRequestBody.class);

                    isLogin = false;
                    EventBusUtil.getInstance().getMessageEventBus().post(new AdminKickEvent(adminkickMessageRequestBody.content));

                } else if (pushMessage.getMessageID() == 81020) {
                    LogUtils.d(TAG, "收到服务器消息: 收到智能设备提醒" + pushMessage.toString());

                    // Type 1 posts DeviceOverFenceEvent and type 2 posts DevicePowerEvent with the
                    // electricity value; a null body or any other type posts nothing.
                    ReceiveHardwareNoticeRequestBody receiveHardwareNoticeRequestBody = pushMessage.getContentBody(ReceiveHardwareNoticeRequestBody.class);
                    if (receiveHardwareNoticeRequestBody != null) {
                        if (receiveHardwareNoticeRequestBody.type == 1) {
                            //越过安全围栏
                            EventBusUtil.getInstance().getMessageEventBus().post(new DeviceOverFenceEvent(receiveHardwareNoticeRequestBody.petId, receiveHardwareNoticeRequestBody.content));
                        }else if (receiveHardwareNoticeRequestBody.type == 2) {
                            //电量不足
                            EventBusUtil.getInstance().getMessageEventBus().post(new DevicePowerEvent(receiveHardwareNoticeRequestBody.petId, receiveHardwareNoticeRequestBody.content, receiveHardwareNoticeRequestBody.electricity));
                        }
                    }
                } else if (pushMessage.getMessageID() == 81022) {
                    LogUtils.d(TAG, "收到服务器消息: 收到智能设备在线状态" + pushMessage.toString());

                    // The parsed body is passed whole to the event; a body that parses to null
                    // posts nothing.
                    ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody = pushMessage.getContentBody(ReceiveHardwareOnlineStatusResponseBody.class);
                    if (receiveHardwareOnlineStatusResponseBody != null) {
                        EventBusUtil.getInstance().getMessageEventBus().post(new DeviceOnlineStatusEvent(receiveHardwareOnlineStatusResponseBody));
                    }
                } else if (pushMessage.getMessageID() == 81023) {
                    LogUtils.d(TAG, "收到服务器消息: 收到食用量异常提醒" + pushMessage.toString());

                    ReceiveBowlWarnResponseBody receiveBowlWarnResponseBody = pushMessage.getContentBody(ReceiveBowlWarnResponseBody.class);
                    if (receiveBowlWarnResponseBody != null) {
                        EventBusUtil.getInstance().getMessageEventBus().post(new BowlWarnEvent(receiveBowlWarnResponseBody));
                    }
                } else if (pushMessage.getMessageID() == 81024) {
                    LogUtils.d(TAG, "收到服务器消息: 收到贝贝地理位置更新 " + pushMessage.toString());
                    // The location bean is forwarded unchanged in SocketLocationUpdateEvent, and a
                    // null body posts nothing.
                    PetLocationBean petLocationBean = pushMessage.getContentBody(PetLocationBean.class);
                    if (petLocationBean != null) {
                        EventBusUtil.getInstance().getMessageEventBus().post(new SocketLocationUpdateEvent(petLocationBean));
                    }
                } else if (pushMessage.getMessageID() == 81025) {
                    // The event carries no payload; the upload itself is left to whichever
                    // subscriber handles UploadFileLogEvent.
                    log("收到服务器消息: 上传日志信息 " + pushMessage.toString());
                    EventBusUtil.getInstance().getMessageEventBus().post(new UploadFileLogEvent());
                } else {
                    //在数据库操作线程中运行
                    AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (pushMessage.getMessageID() == 82001) {
                                    log("收到服务器消息: 登录成功 " + pushMessage.toString());

                                    // writeable returns isLogin for frames other than 81001 and
                                    // 81004, so the flag is raised before the pending messages
                                    // below are resent.
                                    isLogin = true;
                                    EventBusUtil.getInstance().getMessageEventBus().post(new LoginMessageServiceEvent(true));

                                    Account account = AccountManager.getInstance().getLoginAccount();
                                    // Status 3 is set by onSendMessageSuccess once a frame has
                                    // been written but before the server has answered, so these
                                    // are messages still waiting for a 82002 or 83002.
                                    List<MessageModel> messageModels = account.getDBStoreManager().getMessageDBStore().getSendMessagesWithStatus(3);

                                    for (MessageModel m : messageModels) {
                                        if (m == null) {
                                            continue;
                                        }

                                        // Any pending message up to 600000 ms (10 min) old by
                                        // server time is resent, with no lower bound and no flag
                                        // check. For example, a message timed at T is resent when
                                        // the server time is T+300000, but at T+700000 it is
                                        // marked failed with an UpdateMessageEvent.
                                        if ((BaseApplication.getServerTime() - m.getTime()) <= 600000L) {
                                            // When the model cannot rebuild its frame,
                                            // getResendSocketMessage returns null and the message
                                            // is marked failed instead of resent.
                                            SocketMessage socketMessage = m.getResendSocketMessage(BaseApplication.app);
                                            if (socketMessage != null) {
                                                MessageSenderImpl.getInstance().sendChatMessage(account, m.getFlag(), socketMessage);

                                            } else {
                                                sendMessageFail(account, m, new UpdateMessageEvent(m));
                                            }

                                        } else {
                                            sendMessageFail(account, m, new UpdateMessageEvent(m));
                                        }
                                    }


                                    // The session time is stored only after the resend loop; a
                                    // body that parses to null keeps the previously stored value.
                                    LoginMessageResponseBody loginMessageResponseBody = pushMessage.getContentBody(LoginMessageResponseBody.class);
                                    if (loginMessageResponseBody != null) {
                                        BaseApplication.setLastLoginSessionTime(loginMessageResponseBody.loginSessionTime);
                                    }

                                } else if (pushMessage.getMessageID() == 82002) {
                                    Account account = AccountManager.getInstance().getLoginAccount();

                                    // The body's flag picks the local message, and the
                                    // server-assigned msgid is stored on it before its status
                                    // becomes 1.
                                    SendMessageResponseBody sendMessageResponseBody = pushMessage.getContentBody(SendMessageResponseBody.class);
                                    final MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(sendMessageResponseBody.flag);
                                    messageModel.setMessageId(sendMessageResponseBody.msgid);

                                    LogUtils.d(TAG, "收到服务器消息: 发送消息成功 " + pushMessage.toString());
                                    log("收到服务器消息: 发送消息成功 " + messageModel.getFlag());

                                    messageModel.setStatus(1);
                                    account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);

                                    // The sender learns of success through SendMessageEvent; other
                                    // pending messages are then swept against this acknowledged
                                    // flag.
                                    EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel));

                                    List<MessageModel> messageModels = account.getDBStoreManager().getMessageDBStore().getSendMessagesWithStatus(3);

                                    for (MessageModel m : messageModels) {
                                        if (m == null) {
                                            continue;
                                        }

                                        long interval = BaseApplication.getServerTime() - m.getTime();

                                        // The resend window here is 45000 to 600000 ms (45 s to 10
                                        // min). A message older than 10 min is marked failed; a
                                        // younger one is left pending.
                                        if ((interval <= 600000L) && (interval >= 45000L)) {
                                            // Only pending messages with a smaller flag than the
                                            // acknowledged one are resent. With acknowledged flag
                                            // 500: pending flag 400 aged 60000 ms is resent, flag
                                            // 600 of the same age is left pending, flag 400 aged
                                            // 20000 ms is left alone, and any flag aged 700000 ms
                                            // is failed.
                                            if (m.getFlag() < messageModel.getFlag()) {
                                                SocketMessage socketMessage = m.getResendSocketMessage(BaseApplication.app);
                                                if (socketMessage != null) {
                                                    MessageSenderImpl.getInstance().sendChatMessage(account, m.getFlag(), socketMessage);
                                                } else {
                                                    sendMessageFail(account, m, new UpdateMessageEvent(m));
                                                }
                                            }


                                        } else if (interval > 600000L) {
                                            sendMessageFail(account, m, new UpdateMessageEvent(m));
                                        }
                                    }

                                } else if (pushMessage.getMessageID() == 83002) {
                                    Account account = AccountManager.getInstance().getLoginAccount();


                                    // The error text from the response body becomes the message of
                                    // the ClientException delivered in SendMessageEvent.
                                    SendMessageResponseBody sendMessageResponseBody = pushMessage.getContentBody(SendMessageResponseBody.class);

                                    final MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(sendMessageResponseBody.flag);
                                    // The failed message is marked -1 before the sweep, so the
                                    // status 3 query below no longer returns it.
                                    sendMessageFail(account, messageModel, new SendMessageEvent(messageModel, new ClientException(sendMessageResponseBody.error)));

                                    LogUtils.d(TAG, "收到服务器消息: 发送消息失败 " + pushMessage.toString());
                                    // The flag is written to the file log so a failed send can be
                                    // matched against its earlier entries.
                                    log("收到服务器消息: 发送消息失败 " + messageModel.getFlag());

                                    List<MessageModel> messageModels = account.getDBStoreManager().getMessageDBStore().getSendMessagesWithStatus(3);

                                    for (MessageModel m : messageModels) {
                                        if (m == null) {
                                            continue;
                                        }

                                        long interval = BaseApplication.getServerTime() - m.getTime();
                                        // Same 45 s to 10 min window and earlier-flag rule as
                                        // after a send acknowledgement. A pending message older
                                        // than 10 min is marked failed.
                                        if ((interval <= 600000L) && (interval >= 45000L)) {
                                            // As with an acknowledgement, pending messages in the
                                            // window are resent only when their flag is below the
                                            // failed message's flag.
                                            if (m.getFlag() < messageModel.getFlag()) {

                                                SocketMessage socketMessage = m.getResendSocketMessage(BaseApplication.app);
                                                if (socketMessage != null) {
                                                    MessageSenderImpl.getInstance().sendChatMessage(account, m.getFlag(), socketMessage);
                                                } else {
                                                    sendMessageFail(account, m, new UpdateMessageEvent(m));
                                                }
                                            }

                                        } else if (interval > 600000L) {
                                            sendMessageFail(account, m, new UpdateMessageEvent(m));
                                        }
                                    }

                                } else if (pushMessage.getMessageID() == 81003) {
                                    // A single pushed message goes to receiveMessage, which queues
                                    // its own task on the same executor instead of running inline.
                                    LogUtils.d(TAG, "收到服务器消息: 收到推送消息 " + pushMessage.toString());

                                    final Account account = AccountManager.getInstance().getLoginAccount();
                                    ReceiveMessageRequestBody receiveMessageBody = pushMessage.getContentBody(ReceiveMessageRequestBody.class);
                                    receiveMessage(account, receiveMessageBody);

                                } else if (pushMessage.getMessageID() == 81010) {
                                    LogUtils.d(TAG, "收到服务器消息: 收到批量推送消息 " + pushMessage.toString());

                                    final Account account = AccountManager.getInstance().getLoginAccount();
                                    // A body that parses to null is dropped here; a null messages
                                    // list inside it is dropped by receiveMessages.
                                    ReceiveMessageArrayRequestBody receiveMessageBodys = pushMessage.getContentBody(ReceiveMessageArrayRequestBody.class);
                                    if (receiveMessageBodys != null) {
                                        receiveMessages(account, receiveMessageBodys.messages);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a login request carrying the account's session key only for a non-visitor account
     * after BaseApplication reports auth success; otherwise nothing is sent and isLogin stays
     * false until a later connect or re-login request.
     */
    private void loginSocket() {
        Account account = AccountManager.getInstance().getLoginAccount();
        if (!account.isVistor() && BaseApplication.isGetAuthSuccess()) {
            mMessageSender.sendControllerMessage(SocketMessage.getLoginRequestMessage(account.getSessionKey()));
        }
    }

    /**
     * Runs on the IO executor and keeps only ads with placeType 1. They are cached as an
     * AdListBean under "Adverts" with argument 1, and ReceiveAdEvent(1) is posted. If no ad
     * matches, nothing is cached and no event is posted, so whatever was cached before is left as
     * it was.
     */
    private void receiveAdMessage(final Account account, final ReceiveAdMessageRequestBody receiveMessageBody) {
        if (account == null || receiveMessageBody == null) {
            return;
        }
        AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<AdBean> indexAds = new ArrayList<>();
                for (AdBean ad : receiveMessageBody.ads) {
                    if (ad.placeType == 1) {
                        indexAds.add(ad);
                    }
                }
                if (indexAds.isEmpty()) {
                    return;
                }
                AdListBean adListBean = new AdListBean();
                adListBean.ads = indexAds;
                account.getHttpCacheStoreManager().saveCache(adListBean, "Adverts", 1);

                EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveAdEvent(1));
            }
        });
    }

    private void receiveMessage(final Account account, final ReceiveMessageRequestBody receiveMessageBody) {
        if (account == null || receiveMessageBody == null) {
            return;
        }

        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A message already stored with the same msgid and datetime is not stored again
                // but is still acknowledged with type 1.
                if (account.getDBStoreManager().getMessageDBStore().hasMessageWithMessageIdAndTime(receiveMessageBody.msgid, receiveMessageBody.datetime)) {
                    responseReceiveMessage(receiveMessageBody.msgid, 1);
                    return;
                }
                log("收到服务器消息: 收到推送消息 " + receiveMessageBody.msgid);

                MessageModel messageModel = new MessageModel();
                // Received messages get a local flag from System.nanoTime, since flags are the key
                // that getMessageByFlag uses elsewhere in this class.
                messageModel.setFlag(System.nanoTime());
                messageModel.setMessageId(receiveMessageBody.msgid);
                messageModel.setAttachment(receiveMessageBody.attachment);
                messageModel.setTargetType(receiveMessageBody.msgtype);
                messageModel.setTime(receiveMessageBody.datetime);
                messageModel.setType(receiveMessageBody.type);

                if (receiveMessageBody.user != null) {
                    // The sender's uid becomes the target id only for target type 1; the user JSON
                    // is stored whenever a user is present.
                    if (messageModel.getTargetType() == 1) {
                        messageModel.setTargetId(receiveMessageBody.user.uid);
                    }
                    messageModel.setUser(receiveMessageBody.user.toJsonString());
                }

                // For types 1, 2 and 3 the content is stored as String.valueOf, with null becoming
                // ""; every other type goes through GsonUtils parseIfNull.
                if ((messageModel.getType() == 1)
                        || (messageModel.getType() == 2)
                        || (messageModel.getType() == 3)) {
                    messageModel.setMsg(receiveMessageBody.content == null ? "" : String.valueOf(receiveMessageBody.content));

                } else {
                    messageModel.setMsg(GsonUtils.getInstance().parseIfNull(receiveMessageBody.content));
                }

                // Type 3 is read back as a VoiceMessage. When that bean or its voiceUri is null,
                // saveReceiveMessage is not reached, so the message is neither stored,
                // acknowledged nor announced.
                if (messageModel.getType() == 3) {
                    VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                    if (voiceMessage != null && voiceMessage.voiceUri != null) {
                        if (NetworkUtils.isNetworkAvailable(BaseApplication.app)) {
                            // With a network, saving happens in the listener's onStart callback
                            // from the download controller; without one, the message is saved at
                            // once and no download is started.
                            MessagingController.getInstance().downloadVoiceMessage(account, messageModel, new Listener<File>() {
                                @Override
                                public void onStart(Controller controller) {
                                    saveReceiveMessage(account, messageModel, receiveMessageBody);
                                }

                            });
                        } else {
                            saveReceiveMessage(account, messageModel, receiveMessageBody);
                        }
                    }

                } else {
                    saveReceiveMessage(account, messageModel, receiveMessageBody);
                }
            }
        });
    }

    /**
     * Stores the message first, then acknowledges it with type 1 and posts ReceiveMessageEvent, so
     * subscribers find it already in the store.
     */
    private void saveReceiveMessage(Account account, MessageModel messageModel, ReceiveMessageRequestBody receiveMessageBody) {
        account.getDBStoreManager().getMessageDBStore().saveMessage(messageModel);

        responseReceiveMessage(receiveMessageBody.msgid, 1);
        EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveMessageEvent(messageModel));
    }

    /**
     * Handles a batch in one task and sends a single type 2 acknowledgement for the last msgid
     * seen. For msgids 10, 11 (already stored) and 12, it saves 10 and 12, acknowledges 12 and
     * posts a list of two. If no msgid above 0 was seen, no acknowledgement is sent.
     */
    private void receiveMessages(final Account account, final List<ReceiveMessageRequestBody> receiveMessageBodys) {
        if (account == null || receiveMessageBodys == null) {
            return;
        }

        AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // -1 marks that no body has been read yet, which the check after the loop uses to
                // skip the acknowledgement.
                long lastMsgId = -1;
                List<MessageModel> messageModels = new ArrayList<MessageModel>();
                for (ReceiveMessageRequestBody receiveMessageBody : receiveMessageBodys) {
                    if (receiveMessageBody == null) {
                        continue;
                    }

                    // An exception while handling one body skips only that body; the loop goes on,
                    // and lastMsgId already holds that body's msgid.
                    try {
                        lastMsgId = receiveMessageBody.msgid;

                        // Duplicates add nothing to the list but still count toward lastMsgId, so
                        // an all-duplicate batch is acknowledged and an empty list is posted.
                        if (account.getDBStoreManager().getMessageDBStore().hasMessageWithMessageIdAndTime(receiveMessageBody.msgid, receiveMessageBody.datetime)) {
                            
                        } else {
                            log("收到服务器消息: 收到推送消息 " + receiveMessageBody.msgid);

                            MessageModel messageModel = new MessageModel();
                            messageModel.setFlag(System.nanoTime());
                            messageModel.setMessageId(receiveMessageBody.msgid);
                            messageModel.setAttachment(receiveMessageBody.attachment);
                            messageModel.setTargetType(receiveMessageBody.msgtype);
                            messageModel.setTime(receiveMessageBody.datetime);
                            messageModel.setType(receiveMessageBody.type);

                            if (receiveMessageBody.user != null) {
                                if (messageModel.getTargetType() == 1) {
                                    messageModel.setTargetId(receiveMessageBody.user.uid);
                                }
                                messageModel.setUser(receiveMessageBody.user.toJsonString());
                            }

                            // Here only types 1 and 2 are stringified; every other type, including
                            // 3, goes through parseIfNull, and no voice download is started in the
                            // batch path.
                            if ((messageModel.getType() == 1)
                                    || (messageModel.getType() == 2)) {
                                messageModel.setMsg(receiveMessageBody.content == null ? "" : String.valueOf(receiveMessageBody.content));

                            } else {
                                messageModel.setMsg(GsonUtils.getInstance().parseIfNull(receiveMessageBody.content));
                            }

                            // Each new message is saved inside the loop, before the single
                            // acknowledgement and event that follow it.
                            account.getDBStoreManager().getMessageDBStore().saveMessage(messageModel);

                            messageModels.add(messageModel);
                        }
                    }catch (Exception e){

                    }
                }

                // Only one acknowledgement with type 2 is sent for the whole batch, for the last
                // msgid read.
                if (lastMsgId > 0) {
                    responseReceiveMessage(lastMsgId, 2);
                }
                // The event is posted even when the list is empty.
                EventBusUtil.getInstance().getMessageEventBus().post(new ReceiveMessagesEvent(messageModels));
            }
        });
    }

    /**
     * Builds and sends the acknowledgement on AsyncExecutor, off the database queue. A
     * ClientException while building or sending is discarded, so the acknowledgement is simply not
     * sent.
     */
    private void responseReceiveMessage(final long msgId, final int type) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ReceiveMessageResponseBody body = new ReceiveMessageResponseBody();
                    body.msgid = msgId;
                    body.type = type;
                    SocketMessage socketMessage = SocketMessage.getReceiveMessageResponseMessage(body);
                    mMessageSender.sendControllerMessage(socketMessage);
                } catch (ClientException e) {
                }
            }
        });
    }

    /**
     * The only public way in for received frames; it forwards to onPush without any checks.
     */
    public final void onReceive(SocketMessage data) {
        onPush(data);
    }

    /**
     * Reads "flag" from the frame's JSON body on the database executor; an empty body is skipped
     * before anything is queued. optLong gives 0 for a missing flag, which the flag > 0 check
     * skips, as it does a flag with no stored message. A match is marked -1 with a SocketException
     * whose text comes from the string resource.
     */
    public void onSendMessageFail(final SocketMessage socketMessage) {
        if (!TextUtils.isEmpty(socketMessage.getContentBody())) {
            //在数据库操作线程中运行
            AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject body = new JSONObject(socketMessage.getContentBody());
                        long flag = body.optLong("flag");
                        if (flag > 0) {
                            Account account = AccountManager.getInstance().getLoginAccount();
                            final MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(flag);
                            if (messageModel != null) {
                                sendMessageFail(account, messageModel, new SendMessageEvent(messageModel, new SocketException(BaseApplication.app.getResources().getString(R.string.pet_text_2492))));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A written frame moves its message from status 0 to 3 only, so one already answered (1) or
     * failed (-1) is not moved back. For example, a message still at 0 becomes 3 and posts
     * UpdateMessageEvent, while one already at 1 is left unchanged.
     */
    public void onSendMessageSuccess(final SocketMessage socketMessage) {
        if (!TextUtils.isEmpty(socketMessage.getContentBody())) {
            //在数据库操作线程中运行
            AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject body = new JSONObject(socketMessage.getContentBody());
                        long flag = body.optLong("flag");
                        if (flag > 0) {
                            Account account = AccountManager.getInstance().getLoginAccount();
                            MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(flag);
                            if (messageModel != null) {
                                if (messageModel.getStatus() == 0) {
                                    messageModel.setStatus(3);
                                    account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);
                                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * IDs 81001 and 81004 may always be written; any other frame, or a null one, may be written
     * only while isLogin is true.
     */
    public boolean writeable(SocketMessage socketMessage) {
        return (socketMessage != null && (socketMessage.getMessageID() == 81001 || socketMessage.getMessageID() == 81004)) ? true : isLogin;
    }

    /**
     * Each tick counts one unanswered heartbeat. From 0, the first tick reaches 1 and sends a
     * heartbeat. If no 82004 arrives before the next tick, the counter reaches 2, login is cleared
     * and the connection is dropped. This needs BaseApplication.app to be a MessagingApplication,
     * or the cast throws ClassCastException.
     */
    public final void onHeartTime() {
        if (mHeartTimeOutCounter.incrementAndGet() >= 2) {
            isLogin = false;

            ((MessagingApplication) BaseApplication.app).disConnect("心跳超过2次没有答复,断开连接重连");

        } else {
            mMessageSender.sendControllerMessage(SocketMessage.getHeartRequestMessage());
        }
    }

    /**
     * Posts the same ConnectMessageServiceEvent as onConnected, so subscribers cannot tell connect
     * from disconnect by the event type alone.
     */
    public void onDisConnect() {
        isLogin = false;
        EventBusUtil.getInstance().getMessageEventBus().post(new ConnectMessageServiceEvent());
    }

    /**
     * The counter is zeroed before the login frame goes out, so heartbeat counting starts fresh
     * for the new connection.
     */
    public final void onConnected() {
        mHeartTimeOutCounter.set(0);
        loginSocket();
        EventBusUtil.getInstance().getMessageEventBus().post(new ConnectMessageServiceEvent());
    }

    /**
     * Writes to both logcat and the file log; the ad, device, bowl and location branches call
     * LogUtils directly, so those notices never reach the file log.
     */
    private static void log(String message) {
        LogUtils.d(TAG, message);

        FileLogUtils.wtf(TAG, message);
    }
}
