/*
 * Holds one chat message as stored in the messages table, plus helpers that turn its raw text
 * columns into typed views. The persisted fields map one-to-one to the DAO's columns and are the
 * only ones written by toJsonString. The image, voice, video and user objects are built lazily
 * from msg, attachment, attachmentBackUp and user, and are cached until a reload method runs.
 * Status codes must be read together with isSend, since send and receive states reuse the same
 * numbers. getResendSocketMessage rebuilds an outgoing socket request from the stored columns and
 * requires remote backup URLs for media.
 */
package dravidor.client.android.hardware.library.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dravidor.client.android.hardware.library.bean.UserBean;
import dravidor.client.android.hardware.library.entity.ImageMessage;
import dravidor.client.android.hardware.library.entity.VideoMessage;
import dravidor.client.android.hardware.library.entity.VoiceMessage;
import dravidor.client.android.hardware.library.socket.bean.SendMessageRequestBody;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.hardware.library.utils.MessageUtils;

public class MessageModel {
    /**
     * Row key. It is null until the DAO inserts the row and writes the assigned rowid back.
     */
    @Expose
    private Long _id;
    @Expose
    private long messageId;
    @Expose
    private long flag;
    @Expose
    private int isSend;
    @Expose
    private int type;
    /**
     * Holds the text of a text message, and is also parsed for image and video sizes, voice
     * duration and the video bean's JSON.
     */
    @Expose
    private String msg;
    @Expose
    private long time;
    @Expose
    private int status;
    @Expose
    private long targetId;
    @Expose
    private int targetType;
    @Expose
    private String user;
    /**
     * For images it is comma-separated: one entry is a remote or local URI, and two entries are
     * source then thumbnail. For voice it is a single URI, and for video it is the thumbnail.
     */
    @Expose
    private String attachment;
    /**
     * Fallback used when a local attachment file is missing. It is also the only attachment sent
     * on resend, where it must start with http.
     */
    @Expose
    private String attachmentBackUp;
    /**
     * For voice messages, the value 1 marks the message as read (see isVoiceReaded).
     */
    @Expose
    private int tag1;

    private ImageMessage imageMessage;
    private VoiceMessage voiceMessage;
    private VideoMessage videoMessage;
    private UserBean userBean;

    public static final String USER_IS_MYSELF = "ME";

    public static final int IS_RECEIVE = 0;
    public static final int IS_SEND = 1;

    public static final int TARGET_TYPE_PRIVATE_MESSAGE = 1;

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VOICE = 3;
    public static final int TYPE_VIDEO = 12;

    /**
     * Receive and send statuses share values: 0 means unread for a received message and sending
     * for a sent one. Status must therefore always be read together with isSend.
     */
    public static final int STATUS_UNREAD = 0;
    public static final int STATUS_READED = 1;
    public static final int STATUS_SEND_FAIL = -1;
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENDED = 1;
    public static final int STATUS_SENDED_READED = 2;
    public static final int STATUS_SENDED_WAIT_RESPONSE = 3;
    public static final int STATUS_SEND_PROGRESS = 4;


    public MessageModel() {
    }


    public MessageModel(Long _id) {
        this._id = _id;
    }


    public MessageModel(Long _id, long messageId, long flag, int isSend, int type, String msg, long time, int status, long targetId, int targetType, String user, String attachment, String attachmentBackUp, int tag1) {
        this._id = _id;
        this.messageId = messageId;
        this.flag = flag;
        this.isSend = isSend;
        this.type = type;
        this.msg = msg;
        this.time = time;
        this.status = status;
        this.targetId = targetId;
        this.targetType = targetType;
        this.user = user;
        this.attachment = attachment;
        this.attachmentBackUp = attachmentBackUp;
        this.tag1 = tag1;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True for a sent message whose status is 0, 3 or 4. For example, isSend 1 with status 4
     * counts as sending, while isSend 0 with status 0 is just an unread received message.
     */
    public boolean isMessageSending() {
        return isSend == IS_SEND && (status == MessageModel.STATUS_SENDING || status == MessageModel.STATUS_SEND_PROGRESS || status == MessageModel.STATUS_SENDED_WAIT_RESPONSE);
    }

    public boolean isMessageSendFail() {
        return isSend == IS_SEND && status == MessageModel.STATUS_SEND_FAIL;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getAttachmentBackUp() {
        return attachmentBackUp;
    }

    public void setAttachmentBackUp(String attachmentBackUp) {
        this.attachmentBackUp = attachmentBackUp;
    }

    public int getTag1() {
        return tag1;
    }

    public void setTag1(int tag1) {
        this.tag1 = tag1;
    }

    /**
     * Returns -1 for a model not yet inserted, so callers get a primitive without a null check.
     */
    public long getIdValue() {
        return _id == null ? -1 : _id;
    }

    public boolean isSend() {
        return isSend == IS_SEND;
    }

    public boolean isVoiceReaded() {
        return tag1 == 1;
    }

    /**
     * Parses the user JSON once and caches the result. A null result is not cached, so a later
     * call parses again.
     */
    public UserBean getUserBean() {
        if (userBean == null) {
            userBean = GsonUtils.getInstance().parseIfNull(UserBean.class, user);
        }
        return userBean;
    }

    public ImageMessage getImageMessageBean(Context context) {
        if (imageMessage == null) {
            reloadImageMessageBean(context);
        }
        return imageMessage;
    }

    /**
     * wh receives thumbnail width and height, then source width and height, all derived from msg.
     * Sizes are set even when there is no attachment.
     */
    public void reloadImageMessageBean(Context context) {
        imageMessage = new ImageMessage();
        int[] wh = new int[4];
        MessageUtils.getImageMessageThumbWidthAndHeight(context, wh, msg);
        imageMessage.width = wh[0];
        imageMessage.height = wh[1];
        imageMessage.sourceWidth = wh[2];
        imageMessage.sourceHeight = wh[3];
        // With no attachment, only the sizes are set and every URI stays null.
        if (TextUtils.isEmpty(attachment)) {
            return;
        }
        // Three or more entries leave all URIs null. A local entry whose file fails checkFile
        // falls back to attachmentBackUp for the source and to its SS300 variant for the
        // thumbnail.
        String[] attachments = attachment.split(",");
        if (attachments.length == 1) {
            // A single http entry is treated as remote: the thumbnail URL is derived with
            // getSS300PicUrl, and no backups are set.
            if (attachments[0].startsWith("http")) {
                imageMessage.srcImageUri = UriUtils.parseUri(attachments[0]);
                imageMessage.thumbImageUri = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachments[0]));
            } else if (attachments[0].startsWith("file")) {
                imageMessage.srcImageUri = UriUtils.parseUri(attachments[0]);
                imageMessage.thumbImageUri = UriUtils.parseUri(attachments[0]);
                imageMessage.srcImageUriBackup = UriUtils.parseUri(attachmentBackUp);
                imageMessage.thumbImageUriBackup = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachmentBackUp));
                if (imageMessage.srcImageUri != null && !FileUtils.checkFile(new File(imageMessage.srcImageUri.getPath()))) {
                    imageMessage.srcImageUri = UriUtils.parseUri(attachmentBackUp);
                }
                if (imageMessage.thumbImageUri != null && !FileUtils.checkFile(new File(imageMessage.thumbImageUri.getPath()))) {
                    imageMessage.thumbImageUri = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachmentBackUp));
                }
            }
        } else if (attachments.length == 2) {
            // Two entries are taken as source then thumbnail. The same fallback to
            // attachmentBackUp applies when a local file is missing.
            imageMessage.srcImageUri = UriUtils.parseUri(attachments[0]);
            imageMessage.thumbImageUri = UriUtils.parseUri(attachments[1]);
            imageMessage.srcImageUriBackup = UriUtils.parseUri(attachmentBackUp);
            imageMessage.thumbImageUriBackup = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachmentBackUp));
            if (imageMessage.srcImageUri != null && !FileUtils.checkFile(new File(imageMessage.srcImageUri.getPath()))) {
                imageMessage.srcImageUri = UriUtils.parseUri(attachmentBackUp);
            }
            if (imageMessage.thumbImageUri != null && !FileUtils.checkFile(new File(imageMessage.thumbImageUri.getPath()))) {
                imageMessage.thumbImageUri = UriUtils.parseUri(ImageDisplayer.getSS300PicUrl(attachmentBackUp));
            }
        }
    }

    public VoiceMessage getVoiceMessageBean() {
        if (voiceMessage == null) {
            reloadVoiceMessageBean();
        }
        return voiceMessage;
    }

    /**
     * Voice duration comes from msg, and the URI comes from attachment, with attachmentBackUp kept
     * as the backup.
     */
    public void reloadVoiceMessageBean() {
        voiceMessage = new VoiceMessage();
        voiceMessage.voiceUri = UriUtils.parseUri(attachment);
        voiceMessage.voiceUriBackup = UriUtils.parseUri(attachmentBackUp);
        voiceMessage.time = MessageUtils.getVoiceMessageTime(msg);
    }

    public VideoMessage getVideoMessageBean(Context context) {
        if (videoMessage == null) {
            reloadVideoMessageBean(context);
        }
        return videoMessage;
    }

    /**
     * msg is parsed as JSON into the video bean, or an empty bean is used if parsing yields null.
     * Sizes and thumbnails then overwrite the bean's fields.
     */
    public void reloadVideoMessageBean(Context context) {
        videoMessage = GsonUtils.getInstance().parseIfNull(VideoMessage.class, msg);
        if (videoMessage == null) {
            videoMessage = new VideoMessage();
        }

        int[] wh = new int[4];
        MessageUtils.getVideoMessageThumbWidthAndHeight(context, wh, msg);
        videoMessage.width = wh[0];
        videoMessage.height = wh[1];
        videoMessage.sourceWidth = wh[2];
        videoMessage.sourceHeight = wh[3];
        videoMessage.thumb = attachment;
        videoMessage.thumbBackup = attachmentBackUp;
    }

    /**
     * Equality is by _id only, so two unsaved models, both with a null _id, compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof MessageModel) {
            MessageModel messageModel = (MessageModel) o;
            if (_id == null ? messageModel._id == null : _id.equals(messageModel._id)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Any failed check or thrown exception, including one from a null backup, makes this method
     * return null. Callers must treat null as "not resendable".
     */
    public SocketMessage getResendSocketMessage(Context context) {
        try {
            SendMessageRequestBody sendMessageRequestBody = new SendMessageRequestBody();
            sendMessageRequestBody.flag = getFlag();
            sendMessageRequestBody.msgtype = getTargetType();
            sendMessageRequestBody.targetid = getTargetId();
            sendMessageRequestBody.type = getType();
            sendMessageRequestBody.content = getMsg();

            if (type == MessageModel.TYPE_TEXT) {
                // 文字消息，不需要处理
            } else if (type == MessageModel.TYPE_IMAGE) {
                // Image and voice messages resend only the remote backup URL, never the local
                // attachment, and they also need non-null content.
                sendMessageRequestBody.attachment = getAttachmentBackUp();
                if (!sendMessageRequestBody.attachment.startsWith("http")) {
                    throw new ClientException();
                }
                if (sendMessageRequestBody.content == null) {
                    throw new ClientException();
                }
            } else if (type == MessageModel.TYPE_VOICE) {
                sendMessageRequestBody.attachment = getAttachmentBackUp();
                if (!sendMessageRequestBody.attachment.startsWith("http")) {
                    throw new ClientException();
                }
                if (sendMessageRequestBody.content == null) {
                    throw new ClientException();
                }
            } else if (type == MessageModel.TYPE_VIDEO) {
                // For video, the content sent is replaced by a map holding only the backup video
                // URL, and the thumbnail backup must also be remote.
                String videoUrl = getVideoMessageBean(context).urlBackup;
                if (!videoUrl.startsWith("http")) {
                    throw new ClientException();
                }
                Map<String, Object> map = new HashMap<>();
                map.put("url", videoUrl);
                sendMessageRequestBody.content = map;

                sendMessageRequestBody.attachment = getAttachmentBackUp();
                if (!sendMessageRequestBody.attachment.startsWith("http")) {
                    throw new ClientException();
                }
            }

            return SocketMessage.getSendRequestMessage(sendMessageRequestBody);
        } catch (Exception e) {
        }
        return null;
    }

    public String toJsonString() {
        return getGson().toJson(this);
    }

    private Gson getGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().setPrettyPrinting().create();
    }
}
