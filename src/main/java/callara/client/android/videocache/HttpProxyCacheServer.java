package callara.client.android.videocache;

import android.content.Context;
import android.net.Uri;

import callara.client.android.utils.code.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Local HTTP proxy that caches what it plays. A player given getProxyUrl(url) reads through
 * 127.0.0.1; a full (non-range) response is written to a temporary file beside the cache and
 * becomes getCacheFile(url) once it is complete. Cached files are served from disk, with ranges.
 */
public class HttpProxyCacheServer {
    private static final String HOST = "127.0.0.1";

    /**
     * Holds both finished copies and in-progress temp files, so moving a temp file onto its cache
     * file stays inside one directory.
     */
    private final File mCacheDir;
    /**
     * Null until the first startServer call, then set once, so every proxy url from this instance
     * uses the same port.
     */
    private ServerSocket mServerSocket;

    public HttpProxyCacheServer(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, hence the fallback
        // to internal cache.
        File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        mCacheDir = new File(root, "video-cache");
        mCacheDir.mkdirs();
    }

    /**
     * Where the complete copy of url is (or will be) kept; the file may not exist yet.
     */
    public File getCacheFile(String url) {
        // The name is the MD5 helper's result for the full url string, so urls differing in any
        // character, query included, get separate files.
        return new File(mCacheDir, MD5.md5(url));
    }

    /**
     * A file url when url is cached, else the proxy url; the original url when the proxy cannot
     * be started.
     */
    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        // A finished copy bypasses the proxy: the player reads the file url directly and no server
        // is started.
        if (file.isFile()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://" + HOST + ":" + startServer() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Synchronized so concurrent callers cannot bind two sockets; later calls return the port of
     * the socket bound first.
     */
    private synchronized int startServer() throws IOException {
        if (mServerSocket == null) {
            final ServerSocket serverSocket = new ServerSocket(0, 8, InetAddress.getByName(HOST));
            startThread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = serverSocket.accept();
                            // One thread per connection, so a long download does not hold up other
                            // requests such as a second range request from the player.
                            startThread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mServerSocket = serverSocket;
        }
        return mServerSocket.getLocalPort();
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "HttpProxyCacheServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // String.valueOf turns a null first line into the text "null", which then fails the
            // length check below instead of throwing; index 1 of a line like "GET /x HTTP/1.1" is
            // the path.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String range = null;
            // Reads headers up to the blank line that ends them; only Range is kept, and a
            // repeated Range header overwrites the earlier one.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    // substring(6) drops "range:" in any letter case, e.g. "Range: bytes=1000-"
                    // gives "bytes=1000-".
                    range = line.substring(6).trim();
                }
            }
            // A path of just "/" carries no url; such requests get no response and the socket is
            // closed.
            if (request.length < 2 || request[1].length() < 2) {
                return;
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File file = getCacheFile(url);
            // Checked per request because another connection may have finished the copy after the
            // proxy url was handed out.
            if (file.isFile()) {
                serveFile(url, file, range, socket.getOutputStream());
            } else {
                serveRemote(url, file, range, socket.getOutputStream());
            }
        } catch (IOException e) {
            // the player closed the connection, or the source failed
        } finally {
            try {
                // writeHead sends Connection: close, so closing the socket is what ends the body
                // for the player.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only an open range "bytes=N-" is honoured; any other range gets the whole file.
     */
    private static void serveFile(String url, File file, String range, OutputStream out) throws IOException {
        long length = file.length();
        long offset = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                // Parses N from "bytes=N-" and caps it at the file length. E.g. "bytes=1000-" on a
                // 5000-byte file gives offset 1000, status 206, Content-Length 4000 and
                // Content-Range "bytes 1000-4999/5000". A bounded range such as "bytes=0-99" fails
                // endsWith, and a non-number is ignored; both leave offset 0.
                offset = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), length);
            } catch (NumberFormatException ignored) {
            }
        }
        // Guessed from the extension of the url path; a null result means no Content-Type line is
        // sent.
        String mime = URLConnection.guessContentTypeFromName(Uri.parse(url).getPath());
        writeHead(out, offset > 0 ? "206 Partial Content" : "200 OK", new SourceInfo(url, length - offset, mime),
                offset > 0 ? "bytes " + offset + "-" + (length - 1) + "/" + length : null);
        InputStream in = new FileInputStream(file);
        try {
            if (in.skip(offset) == offset) {
                copy(in, out, null);
            }
        } finally {
            in.close();
        }
    }

    /**
     * The player's Range is forwarded as is, so the source decides between 200 and 206 and its
     * status, length, type and Content-Range are passed back unchanged.
     */
    private void serveRemote(String url, File file, String range, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        try {
            int code = connection.getResponseCode();
            // getContentLength is -1 when the source sends no length, and writeHead then leaves
            // out Content-Length.
            writeHead(out, code + " " + connection.getResponseMessage(),
                    new SourceInfo(url, connection.getContentLength(), connection.getContentType()),
                    connection.getHeaderField("Content-Range"));
            // getErrorStream may return null, in which case the player receives only the head.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return;
            }
            // Only a 200 body is the whole resource, so partial responses are relayed without
            // caching; createTempFile gives each concurrent download its own file.
            File tmp = code == 200 ? File.createTempFile("download", ".tmp", mCacheDir) : null;
            OutputStream cache = tmp != null ? new FileOutputStream(tmp) : null;
            boolean complete = false;
            try {
                long copied = copy(in, out, cache);
                // Complete when the byte count equals the declared length, or when no length was
                // declared and the stream reached its end. If the player disconnects, copy throws,
                // complete stays false and the temp file is deleted.
                complete = tmp != null && (connection.getContentLength() < 0 || copied == connection.getContentLength());
            } finally {
                in.close();
                if (cache != null) {
                    cache.close();
                    // A failed rename also deletes the temp file; after a successful one the next
                    // request for this url takes the serveFile path.
                    if (!complete || !tmp.renameTo(file)) {
                        tmp.delete();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void writeHead(OutputStream out, String status, SourceInfo info, String contentRange) throws IOException {
        // Each socket carries one request, so every response says Connection: close and advertises
        // byte ranges.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
        if (info.mime != null) {
            head.append("Content-Type: ").append(info.mime).append("\r\n");
        }
        if (info.length >= 0) {
            head.append("Content-Length: ").append(info.length).append("\r\n");
        }
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes("UTF-8"));
    }

    /**
     * Writes each chunk to the player before the cache, so a player write failure stops the copy
     * before that chunk is cached; the returned total is what serveRemote compares with the
     * declared length.
     */
    private static long copy(InputStream in, OutputStream out, OutputStream cache) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            if (cache != null) {
                cache.write(buffer, 0, read);
            }
            total += read;
        }
        out.flush();
        return total;
    }
}
