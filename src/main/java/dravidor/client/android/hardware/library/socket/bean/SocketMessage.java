/*
 * Models one socket packet: a message id, gzip and encryption flags, a content length and a string
 * body, and can cross Android component boundaries as a Parcelable. Static factories build the
 * outgoing packets (ids 81001, 81002, 81004, 81005, 81009 and 81018), and every one is marked
 * encrypted. getBytes hands the finished packet to SocketMessageParser for encoding.
 * setContentBody keeps the length in step with the body, so set the body through it instead of
 * setting the length separately.
 */
package dravidor.client.android.hardware.library.socket.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.GsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.socket.SocketMessageParser;

public class SocketMessage implements Parcelable {
    private int mMessageID;
    private boolean isGzip;
    private boolean isEncrypted;
    /**
     * Byte length of the body, recomputed by setContentBody; setContentLength overwrites it
     * without touching the body.
     */
    private int mContentLength;
    /**
     * Starts empty, so bodiless packets such as heartbeat and logout carry an empty body with
     * length 0.
     */
    private String mContentBody = "";

    public SocketMessage(){}
    public SocketMessage(Parcel source) {
        readFromParcel(source);
    }

    public int getMessageID() {
        return mMessageID;
    }

    public void setMessageID(int mMessageID) {
        this.mMessageID = mMessageID;
    }

    public boolean isGzip() {
        return isGzip;
    }

    public void setGzip(boolean isGzip) {
        this.isGzip = isGzip;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public void setContentLength(int mContentLength) {
        this.mContentLength = mContentLength;
    }

    public String getContentBody() {
        return mContentBody;
    }

    /**
     * Deserializes the JSON body into the given class through the shared GsonUtils instance.
     */
    public <T> T getContentBody(Class<T> clazz) {
        return GsonUtils.getInstance().parseIfNull(clazz, mContentBody);
    }

    public void setContentBody(String contentBody) {
        this.mContentBody = contentBody;
        // A null or empty body gives length 0; otherwise bytes are counted, not characters, so
        // under UTF-8 a 2-character Chinese body gives 6.
        if (TextUtils.isEmpty(mContentBody)) {
            mContentLength = 0;
        } else {
            mContentLength = mContentBody.getBytes().length;
        }
    }


    @Override
    public String toString() {
        return "MessageID=" + mMessageID + "   isGzip=" + isGzip + "   isEncrypted=" + isEncrypted + "   ContentLength=" + mContentLength
                + "   ContentBody=" + mContentBody;
    }

    /**
     * Delegates the wire encoding to SocketMessageParser, passing the context along; encoding
     * failures surface as ClientException.
     */
    public byte[] getBytes(Context context) throws ClientException {
        return SocketMessageParser.parserSocketMessageToBytes(context, this);
    }

    /**
     * 登录请求包
     * 用户首次进行 SOCKET 连接，发起用户登录过程
     *
     * @param userToken 登录密匙
     */
    public static SocketMessage getLoginRequestMessage(String userToken) {
        // The login JSON holds the token under key, fixed plat 1 and version 121, the package
        // channel code, the last login session time and the foreground/background type.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", userToken);
            jsonObject.put("plat", 1);
            jsonObject.put("version", 121);
            // Reads state from the BaseApplication.app singleton, so this must run after the
            // application object is set up.
            jsonObject.put("packet_id", BaseApplication.app.getPackageChannel().channelCode);
            jsonObject.put("loginSessionTime", BaseApplication.getLastLoginSessionTime());
            // 2：后台，1：前台
            jsonObject.put("type", BaseApplication.app.isBackground() ? 2 : 1);
        } catch (JSONException e) {
        }
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81001);
        socketMessage.setContentBody(jsonObject.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    /**
     * 请求包
     * 用户向服务器发起 HEARTBEAT 请求，告诉服务器用户当前仍然在线
     */
    public static SocketMessage getHeartRequestMessage() {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81004);
        socketMessage.setEncrypted(true);
        return socketMessage;
    }


    public static SocketMessage getSendRequestMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81002);
        // Unlike the two receive-response factories, this body is serialized through GsonUtils
        // rather than SocketMessageBody.toString.
        socketMessage.setContentBody(GsonUtils.getInstance().parseIfNull(body));
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    public static SocketMessage getReceiveMessageResponseMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81009);
        // SocketMessageBody.toString builds JSON from the body's declared fields, so a
        // ReceiveMessageResponseBody with msgid 5 and type 1 becomes a JSON object holding those
        // two values; body must not be null.
        socketMessage.setContentBody(body.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    public static SocketMessage getReceiveNoticeMessageResponseMessage(SocketMessageBody body) {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81018);
        socketMessage.setContentBody(body.toString());
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    /**
     * 登出请求包
     * 用户登出 SOCKET 连接
     */
    public static SocketMessage getLogoutRequestMessage() {
        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setMessageID(81005);
        socketMessage.setEncrypted(true);
        return socketMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read the fields in exactly this order and width, one int, two bytes,
        // one int, one string, or every later field is misread.
        dest.writeInt(this.mMessageID);
        dest.writeByte((byte) (this.isGzip ? 1 : 0));
        dest.writeByte((byte) (this.isEncrypted ? 1 : 0));
        dest.writeInt(this.mContentLength);
        dest.writeString(this.mContentBody);
    }

    public void readFromParcel(Parcel source) {
        this.mMessageID = source.readInt();
        this.isGzip = source.readByte() != 0;
        this.isEncrypted = source.readByte() != 0;
        this.mContentLength = source.readInt();
        // A null body that was written comes back null, replacing the empty default.
        this.mContentBody = source.readString();
    }

    /**
     * Lets the platform rebuild SocketMessage instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SocketMessage> CREATOR = new Parcelable.Creator<SocketMessage>() {
        @Override
        public SocketMessage createFromParcel(Parcel source) {
            return new SocketMessage(source);
        }

        @Override
        public SocketMessage[] newArray(int size) {
            return new SocketMessage[size];
        }
    };

}
