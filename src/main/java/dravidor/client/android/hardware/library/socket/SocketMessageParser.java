/*
 * Converts a SocketMessage to and from the binary frame sent over a SocketChannel. Writing builds
 * the whole frame in memory: flag byte 1 records encryption (bit 7) and gzip (bit 6), the body is
 * encrypted and then gzipped, and the id and length are written with Helper.int2Bytes. Reading
 * consumes the same fields from the channel in order, decodes them with Helper.bytes2Int, then
 * undoes the body transforms in reverse order. Both methods rethrow ClientException as is and wrap
 * any other exception in one, and the two Helper conversions must agree on byte order for frames
 * to round-trip.
 */
package dravidor.client.android.hardware.library.socket;

import android.content.Context;
import android.text.TextUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ZipUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.java.SocketChannelUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.sign.NativeLibUtil;

public class SocketMessageParser {

    // Frame layout: 2 flag bytes, 4-byte message id, 4-byte body length, then the body.
    public static byte[] parserSocketMessageToBytes(Context context, SocketMessage socketMessage) throws ClientException {
        try {
            byte[] sendMessageBuffer = null;
            // Both flag bytes start at zero; byte 0 always ends with bits 7 and 6 set, and byte 1
            // only gets bits from the encryption and gzip options below.
            byte[] flag = new byte[2];
            flag[0] = BitUtils.setBitValue(flag[0], 7, (byte)1);
            flag[0] = BitUtils.setBitValue(flag[0], 6, (byte)1);
            flag[0] = BitUtils.setBitValue(flag[0], 5, (byte)0);
            flag[0] = BitUtils.setBitValue(flag[0], 4, (byte)0);
            flag[0] = BitUtils.setBitValue(flag[0], 3, (byte)0);
            flag[0] = BitUtils.setBitValue(flag[0], 2, (byte)0);
            flag[0] = BitUtils.setBitValue(flag[0], 1, (byte)0);
            flag[0] = BitUtils.setBitValue(flag[0], 0, (byte)0);
            // A null or empty body skips both transforms, so a message marked encrypted or gzip
            // still goes out as a 10-byte frame with flag byte 1 at zero and a length field of 0.
            if(!TextUtils.isEmpty(socketMessage.getContentBody())) {
                // getBytes() uses the platform default charset, which on Android is UTF-8,
                // matching the UTF-8 decode in the reader.
                byte[] messageContent = socketMessage.getContentBody().getBytes();

                // Encryption is applied before gzip; the reader undoes them in the opposite order,
                // so changing one order means changing the other. The reader calls sign1 with 2 as
                // its last argument where this call passes 1.
                if(socketMessage.isEncrypted()) {
                    flag[1] = BitUtils.setBitValue(flag[1], 7, (byte)1);
                    messageContent = NativeLibUtil.getInstance().sign1(context.getApplicationContext(), false, messageContent, 1, 1);
                }
                if(socketMessage.isGzip()) {
                    flag[1] = BitUtils.setBitValue(flag[1], 6, (byte)1);
                    messageContent = ZipUtils.gZip(messageContent);
                }

                // The length field holds the transformed size, not the original text size: a body
                // that ends up as 5 bytes gives a 15-byte frame with the body at offsets 10 to 14.
                int totalLen = messageContent.length + 10;
                sendMessageBuffer = new byte[totalLen];
                System.arraycopy(flag, 0, sendMessageBuffer, 0, 2);
                System.arraycopy(Helper.int2Bytes(socketMessage.getMessageID()), 0, sendMessageBuffer, 2, 4);
                System.arraycopy(Helper.int2Bytes(messageContent.length), 0, sendMessageBuffer, 6, 4);
                System.arraycopy(messageContent, 0, sendMessageBuffer, 10, messageContent.length);
            } else {
                sendMessageBuffer = new byte[10];
                System.arraycopy(flag, 0, sendMessageBuffer, 0, 2);
                System.arraycopy(Helper.int2Bytes(socketMessage.getMessageID()), 0, sendMessageBuffer, 2, 4);
                System.arraycopy(Helper.int2Bytes(0), 0, sendMessageBuffer, 6, 4);
            }

            return sendMessageBuffer;
        } catch (ClientException e) {
            throw e;
        } catch(Exception e) {
            e.printStackTrace();
            throw new ClientException(e);
        }
    }

    public static SocketMessage parserBytesToSocketMessage(Context context, SocketChannel socketChannel) throws ClientException {
        try {
            SocketMessage socketMessage = new SocketMessage();
            // One 4-byte buffer serves both the message id and the length field; it is cleared
            // after each use so the next read fills all four bytes again.
            ByteBuffer fourByteBuffer = ByteBuffer.allocate(4);
            ByteBuffer twoByteBuffer = ByteBuffer.allocate(2);

            int sureLen = 2;
            int hasRead = 0;
            // A read may return fewer bytes than asked, or 0, so each field is read in a loop
            // until its byte count is met; after every read, a lost connection or network throws,
            // and a negative count means the peer closed the stream.
            while(sureLen > 0) {
                hasRead = socketChannel.read(twoByteBuffer);
                if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(context)) {
                    throw new ClientException();
                }
                if(hasRead < 0) {
                    throw new ClientException();
                }

                sureLen -= hasRead;
            }
            ((Buffer) twoByteBuffer).flip();
            // array() returns the whole backing array; only bits 7 and 6 of flag byte 1 are
            // inspected, and flag byte 0 is not checked.
            byte[] flag = twoByteBuffer.array();
            socketMessage.setEncrypted(BitUtils.checkBitValue(flag[1], 7));
            socketMessage.setGzip(BitUtils.checkBitValue(flag[1], 6));

            sureLen = 4;
            hasRead = 0;
            while(sureLen > 0) {
                hasRead = socketChannel.read(fourByteBuffer);
                if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(context)) {
                    throw new ClientException();
                }
                if(hasRead < 0) {
                    throw new ClientException();
                }

                sureLen -= hasRead;
            }
            ((Buffer) fourByteBuffer).flip();
            socketMessage.setMessageID(Helper.bytes2Int(fourByteBuffer.array()));
            ((Buffer) fourByteBuffer).clear();

            sureLen = 4;
            hasRead = 0;
            while(sureLen > 0) {
                hasRead = socketChannel.read(fourByteBuffer);
                if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(context)) {
                    throw new ClientException();
                }
                if(hasRead < 0) {
                    throw new ClientException();
                }

                sureLen -= hasRead;
            }
            ((Buffer) fourByteBuffer).flip();
            socketMessage.setContentLength(Helper.bytes2Int(fourByteBuffer.array()));
            ((Buffer) fourByteBuffer).clear();
            // A length of 0 or less means no body is read and the content body is left unset on
            // the returned message.
            if(socketMessage.getContentLength() > 0) {
                ByteBuffer messageContentBuffer = ByteBuffer.allocate(socketMessage.getContentLength());
                sureLen = socketMessage.getContentLength();
                hasRead = 0;
                while(sureLen > 0) {
                    hasRead = socketChannel.read(messageContentBuffer);
                    if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(context)) {
                        throw new ClientException();
                    }
                    if(hasRead < 0) {
                        throw new ClientException();
                    }

                    sureLen -= hasRead;
                }

                ((Buffer) messageContentBuffer).flip();
                // The buffer was allocated at exactly the declared length and filled completely,
                // so the backing array is the body without padding.
                byte[] encryMessageContentBuffer = messageContentBuffer.array();
                // Gunzip runs before decryption, reversing the writer's encrypt-then-gzip order.
                if(socketMessage.isGzip()) {
                    encryMessageContentBuffer = ZipUtils.unGZip(encryMessageContentBuffer);
                }
                if(socketMessage.isEncrypted()) {
                    encryMessageContentBuffer = NativeLibUtil.getInstance().sign1(context.getApplicationContext(), false, encryMessageContentBuffer, 1, 2);
                }
                String contentBody = new String(encryMessageContentBuffer, "UTF-8");
                socketMessage.setContentBody(contentBody);
            }
            return socketMessage;
        } catch (ClientException e) {
            throw e;
        } catch(Exception e)  {
            throw new ClientException(e);
        }
    }
}
