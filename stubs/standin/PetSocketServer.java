/*
 * STAND-IN for the app's message socket server (the maker's host cannot be had). A TCP listener on
 * 127.0.0.1 beside PetServer's HTTP one; PetServer starts it and hands out its "host:port" as the
 * login reply's urls.session. It speaks the frames of SocketMessageParser
 * ([0xC0][flags][msgId BE][len BE][body]; flag bit 7 = NativeLibUtil.sign1 cipher, bit 6 = gzip)
 * with JSON bodies, and answers from the state it keeps: who is online, every chat message with
 * its msgid and whether its receiver acknowledged it.
 * 81001 login (key = HTTP session id) -> 82001, or 83001 for an unknown key; messages not yet
 * acknowledged follow as one 81010 batch. 81004 -> 82004. 81002 -> 82002 (stored, then 81003 to the
 * receiver if online), 83002 while sends are refused, 81006 before login. 81009 acknowledges one
 * (type 1) or all up to msgid (type 2). 81005 ends the session.
 * Test hooks: say() (another user, e.g. the helper 13000, writes to a user), push() (any notice,
 * e.g. 81011, 81012, 81017, 81020, 81022-81025), refuseSends(), loseNextSend(), messages(), logouts().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import dravidor.client.android.sign.NativeLibUtil;

public class PetSocketServer {

    /** The service's helper account that every user can write to (MeFragment's helper row). */
    public static final long HELPER_UID = 13000;

    /** One stored chat message. */
    public static class Message {
        public long msgid, from, to, datetime;
        public int type, msgtype;
        public JsonElement content;
        public String attachment;
        public boolean acked;
    }

    private class Conn {
        final Socket socket;
        final OutputStream out;
        long uid;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int id, JsonElement body) throws IOException {
            byte[] payload = body == null ? new byte[0]
                    : NativeLibUtil.getInstance().sign1(null, false, body.toString().getBytes(PetServer.UTF8), 1, 1);
            out.write(ByteBuffer.allocate(10 + payload.length).put((byte) 0xC0).put((byte) (payload.length > 0 ? 0x80 : 0))
                    .putInt(id).putInt(payload.length).put(payload).array());
            out.flush();
        }
    }

    private final PetServer http;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Long> logouts = new CopyOnWriteArrayList<>();
    private long nextMsgId = 1;
    private int refuse;
    private boolean loseNext;
    private ServerSocket listener;

    PetSocketServer(PetServer http) {
        this.http = http;
    }

    synchronized PetSocketServer start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Conn c = new Conn(listener.accept());
                    conns.add(c);
                    Thread r = new Thread(() -> serve(c), "PetSocketServer-conn");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "PetSocketServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public String address() {
        return "127.0.0.1:" + listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // Ignore
        }
        for (Conn c : conns) {
            close(c);
        }
    }

    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                int id = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if ((flags & 0x40) != 0) {
                    body = PetServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
                if ((flags & 0x80) != 0 && body.length > 0) {
                    body = NativeLibUtil.getInstance().sign1(null, false, body, 1, 2);
                }
                JsonObject json = body.length == 0 ? new JsonObject() : new JsonParser().parse(new String(body, PetServer.UTF8)).getAsJsonObject();
                if (!handle(c, id, json)) {
                    break;
                }
            }
        } catch (Exception e) {
            // connection ended
        }
        close(c);
    }

    /** False ends the connection. */
    private boolean handle(Conn c, int id, JsonObject body) throws IOException {
        if (id == 81001) {
            PetServer.Account a = http.sessionUser(PetServer.str(body, "key"));
            if (a == null) {
                c.send(83001, new JsonObject());
                return true;
            }
            c.uid = a.uid;
            JsonObject ok = new JsonObject();
            ok.addProperty("loginSessionTime", System.currentTimeMillis());
            c.send(82001, ok);
            JsonArray pending = new JsonArray();
            synchronized (this) {
                for (Message m : messages) {
                    if (m.to == c.uid && !m.acked) {
                        pending.add(pushBody(m));
                    }
                }
            }
            if (pending.size() > 0) {
                JsonObject batch = new JsonObject();
                batch.add("messages", pending);
                c.send(81010, batch);
            }
        } else if (id == 81004) {
            c.send(82004, null);
        } else if (c.uid <= 0) {
            c.send(81006, null);
        } else if (id == 81002) {
            return chat(c, body);
        } else if (id == 81009) {
            long msgid = body.get("msgid").getAsLong();
            boolean upTo = PetServer.num(body, "type") == 2;
            synchronized (this) {
                for (Message m : messages) {
                    if (m.to == c.uid && (m.msgid == msgid || (upTo && m.msgid < msgid))) {
                        m.acked = true;
                    }
                }
            }
        } else if (id == 81005) {
            logouts.add(c.uid);
            return false;
        }
        return true;
    }

    private boolean chat(Conn c, JsonObject body) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("flag", body.get("flag"));
        Message m;
        synchronized (this) {
            if (loseNext) {
                loseNext = false;
                return false;
            }
            if (refuse != 0) {
                reply.addProperty("error", refuse);
                c.send(83002, reply);
                return true;
            }
            m = store(c.uid, body.get("targetid").getAsLong(), PetServer.num(body, "type"), PetServer.num(body, "msgtype"),
                    body.get("content"), body.has("attachment") && !body.get("attachment").isJsonNull() ? body.get("attachment").getAsString() : null);
        }
        reply.addProperty("msgid", m.msgid);
        reply.addProperty("type", m.type);
        reply.addProperty("targetid", m.to);
        c.send(82002, reply);
        deliver(m);
        return true;
    }

    private synchronized Message store(long from, long to, int type, int msgtype, JsonElement content, String attachment) {
        Message m = new Message();
        m.msgid = nextMsgId++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.msgtype = msgtype;
        m.content = content;
        m.attachment = attachment;
        m.datetime = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    private JsonObject pushBody(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("type", m.type);
        o.addProperty("msgtype", m.msgtype);
        o.addProperty("datetime", m.datetime);
        o.addProperty("targetid", m.to);
        o.add("content", m.content);
        o.addProperty("attachment", m.attachment);
        o.add("user", http.userProfile(m.from));
        o.addProperty("msgid", m.msgid);
        return o;
    }

    private void deliver(Message m) {
        push(m.to, 81003, pushBody(m));
    }

    private void close(Conn c) {
        conns.remove(c);
        try {
            c.socket.close();
        } catch (IOException e) {
            // Ignore
        }
    }

    // ---- test hooks ----

    /** User {@code from} writes a private message of {@code type} to {@code to}; delivered now if online, else at the next login. */
    public long say(long from, long to, int type, JsonElement content) {
        return say(from, to, type, content, null);
    }

    /** As say, with the attachment (the file url of a voice, image or video message). */
    public long say(long from, long to, int type, JsonElement content, String attachment) {
        Message m = store(from, to, type, 1, content, attachment);
        deliver(m);
        return m.msgid;
    }

    /** Sends one frame to every logged-in connection of the user; false when none is online. */
    public boolean push(long uid, int messageId, JsonElement body) {
        boolean sent = false;
        for (Conn c : conns) {
            if (c.uid == uid && uid > 0) {
                try {
                    c.send(messageId, body);
                    sent = true;
                } catch (IOException e) {
                    close(c);
                }
            }
        }
        return sent;
    }

    public boolean online(long uid) {
        for (Conn c : conns) {
            if (c.uid == uid && uid > 0) {
                return true;
            }
        }
        return false;
    }

    /** While set, every chat send is answered 83002 with this error code; 0 accepts again. */
    public synchronized void refuseSends(int error) {
        refuse = error;
    }

    /** The next chat send is dropped unanswered and its connection closed (a link lost mid-send). */
    public synchronized void loseNextSend() {
        loseNext = true;
    }

    /** The users whose sessions ended with a logout (81005), in order. */
    public List<Long> logouts() {
        return logouts;
    }

    /** The stored chat messages, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }
}
