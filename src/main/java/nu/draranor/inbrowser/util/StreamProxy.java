package nu.draranor.inbrowser.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

/**
 * A small HTTP server on 127.0.0.1 that streams a video to the media player. The player asks for
 * http://127.0.0.1:&lt;port&gt;/&lt;video uri&gt;; a file: URI is answered from the file, any
 * other URI is fetched with HttpURLConnection, which goes through the proxy set in the system
 * properties (Tor). Range requests are honoured so the player can seek.
 */
public class StreamProxy implements Runnable {

    private ServerSocket socket;
    private Thread thread;

    /**
     * Opens the server socket on a free port of the loopback address.
     */
    public void init() throws IOException {
        socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    }

    public void start() {
        thread = new Thread(this, "StreamProxy");
        thread.start();
    }

    /**
     * Closes the server socket, which ends the accepting thread.
     */
    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // Already closed
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        // Each request gets its own thread, since a seeking player opens a new connection while
        // the previous one may still be streaming.
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // accept fails once stop has closed the socket, which ends the loop
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; OutputStream out = c.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
            // "GET /<video uri> HTTP/1.1"; the path without its leading slash is the video URI.
            String target = in.readLine().split(" ")[1].substring(1);
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(target));
            if (type == null) {
                type = "application/octet-stream";
            }
            if (target.startsWith("file:")) {
                serveFile(new File(Uri.parse(target).getPath()), range, type, out);
            } else {
                serveUrl(target, range, type, out);
            }
        } catch (Exception e) {
            // The player closed the connection or the source failed; the player sees the error.
        }
    }

    private void serveFile(File file, String range, String type, OutputStream out) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split(",")[0].split("-", -1);
            if (bounds[0].isEmpty()) {
                // "bytes=-N" asks for the last N bytes
                start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
            } else {
                start = Long.parseLong(bounds[0].trim());
                if (!bounds[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            }
            if (start > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                return;
            }
        }
        StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(end - start + 1).append("\r\n");
        if (partial) {
            head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        }
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));

        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            data.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = end - start + 1;
            int read;
            while (left > 0 && (read = data.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * Passes the player's Range on to the server and its status and range headers back.
     */
    private void serveUrl(String url, String range, String type, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int status = connection.getResponseCode();
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(connection.getResponseMessage()).append("\r\n");
        head.append("Content-Type: ").append(connection.getContentType() != null ? connection.getContentType() : type).append("\r\n");
        for (String name : new String[]{"Content-Length", "Content-Range", "Accept-Ranges"}) {
            if (connection.getHeaderField(name) != null) {
                head.append(name).append(": ").append(connection.getHeaderField(name)).append("\r\n");
            }
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));

        try (InputStream data = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while (data != null && (read = data.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }
}
