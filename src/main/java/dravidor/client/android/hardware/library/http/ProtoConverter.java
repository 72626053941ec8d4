/*
 * Converts between protobuf messages and a framed binary body: 2 header bytes, a 4-byte content
 * length, then the content. Outgoing messages are serialised, passed through NativeLibUtil.sign1
 * and framed with fixed header flags. Incoming bodies are checked against the expected first
 * header byte and the declared length, then optionally gunzipped and passed through sign1, and
 * finally parsed as FYPB.FY_CLIENT. Any failure is wrapped in ConversionException on read and
 * ClientException on write.
 */
package dravidor.client.android.hardware.library.http;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.protobuf.AbstractMessageLite;

import de.greenrobot.common.io.IoUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.retrofit.converter.ConversionException;
import callara.client.android.retrofit.converter.Converter;
import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;
import callara.client.android.support.ZipUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.java.BitUtils;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.http.gpb.FYPB;
import dravidor.client.android.sign.NativeLibUtil;

public class ProtoConverter implements Converter {

    private static final String MIME_TYPE = "application/x-protobuf";

    private PackageInfo mPackageInfo;

    /**
     * Any lookup failure is swallowed, leaving mPackageInfo null.
     */
    public ProtoConverter() {
        try {
            PackageManager packageManager = BaseApplication.app.getPackageManager();
            mPackageInfo = packageManager.getPackageInfo("dravidor.client.android.hardware", PackageManager.GET_SIGNATURES);
        } catch (Exception e) {

        }
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            byte[] head = new byte[2];
            body.in().read(head);
            // the first header byte must be 11000000
            if (BitUtils.checkBitValue(head[0], 7)
                    && BitUtils.checkBitValue(head[0], 6)
                    && !BitUtils.checkBitValue(head[0], 5)
                    && !BitUtils.checkBitValue(head[0], 4)
                    && !BitUtils.checkBitValue(head[0], 3)
                    && !BitUtils.checkBitValue(head[0], 2)
                    && !BitUtils.checkBitValue(head[0], 1)
                    && !BitUtils.checkBitValue(head[0], 0)
                    ) {
            } else {
                throw new Exception();
            }
            // The length field is read right after the 2 header bytes, and the rest of the stream
            // is then read in full as content.
            byte[] lengthBytes = new byte[4];
            body.in().read(lengthBytes);
            int length = Helper.bytes2Int(lengthBytes);

            byte[] contentBuffer = IoUtils.readAllBytes(body.in());
            // The declared length must equal the exact number of remaining bytes. For example, a
            // length of 10 with 12 trailing bytes is rejected.
            if (length != contentBuffer.length) {
                throw new Exception();
            }
            boolean isEncrypt = BitUtils.checkBitValue(head[1], 7);
            boolean isGzip = BitUtils.checkBitValue(head[1], 6);

            // Gunzip runs before sign1, so the second header byte's bit 6 (gzip) is undone before
            // bit 7 (encrypt).
            if (isGzip) {
                contentBuffer = ZipUtils.unGZip(contentBuffer);
            }
            if (isEncrypt) {
                contentBuffer = NativeLibUtil.getInstance().sign1(BaseApplication.app.getApplicationContext(), false, contentBuffer, 1, 2);
            }

            FYPB.FY_CLIENT result = FYPB.FY_CLIENT.parseFrom(contentBuffer);
            LogUtils.d("ProtoBuff", result.toString());
            return result;
        } catch (Throwable e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            LogUtils.d("ProtoBuff", object.toString());
            byte[] content = null;
            byte[] head = new byte[2];
            head[0] = BitUtils.setBitValue(head[0], 7, (byte) 1);
            head[0] = BitUtils.setBitValue(head[0], 6, (byte) 1);
            head[0] = BitUtils.setBitValue(head[0], 5, (byte) 0);
            head[0] = BitUtils.setBitValue(head[0], 4, (byte) 0);
            head[0] = BitUtils.setBitValue(head[0], 3, (byte) 0);
            head[0] = BitUtils.setBitValue(head[0], 2, (byte) 0);
            head[0] = BitUtils.setBitValue(head[0], 1, (byte) 0);
            head[0] = BitUtils.setBitValue(head[0], 0, (byte) 0);

            // Bits 7, 5 and 3 are set. Bit 7 is the same flag fromBody reads as encrypted,
            // matching the sign1 call below, and bit 6 (gzip) stays clear because content is never
            // compressed here.
            head[1] = BitUtils.setBitValue(head[1], 7, (byte) 1);
            head[1] = BitUtils.setBitValue(head[1], 6, (byte) 0);
            head[1] = BitUtils.setBitValue(head[1], 5, (byte) 1);
            head[1] = BitUtils.setBitValue(head[1], 4, (byte) 0);
            head[1] = BitUtils.setBitValue(head[1], 3, (byte) 1);
            content = ((AbstractMessageLite) object).toByteArray();
            ByteBuffer contentBuffer;
            if (content != null) {
                content = NativeLibUtil.getInstance().sign1(BaseApplication.app.getApplicationContext(), false, content, 1, 1);
                // The buffer is sized as 2 header bytes + 4 length bytes + content. A 10-byte
                // result gives a 16-byte body whose length field holds 10.
                contentBuffer = ByteBuffer.allocate(6 + content.length);
            } else {
                contentBuffer = ByteBuffer.allocate(6);
            }
            contentBuffer.put(head);
            if (content != null) {
                contentBuffer.put(Helper.int2Bytes(content.length));
                contentBuffer.put(content);
            } else {
                contentBuffer.put(Helper.int2Bytes(0));
            }
            // The buffer is filled exactly to capacity, so array() returns the whole frame with no
            // trailing slack.
            TypedByteArray typedByteArray = new TypedByteArray(MIME_TYPE, contentBuffer.array());
            return typedByteArray;
        } catch (Throwable e) {
            throw new ClientException(e);
        }
    }
}
