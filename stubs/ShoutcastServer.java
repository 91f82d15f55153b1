// Stand-in for a Shoutcast v1 server, so that a live stream's track info can be tried without a real
// one. It loops one audio file to every listener and reports its own state on /7.html: current,
// peak, max and unique listeners, bitrate and song title. Like the real server it sends that page to
// browsers only (a User-Agent with "Mozilla"); any other request is a listener.
//
//   java stubs/ShoutcastServer.java <port> <audio file> [song title]     (port 0: any free port)
//
// It listens on 127.0.0.1 and prints its stream URL first.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShoutcastServer {
    static final int MAX_LISTENERS = 32;
    static final List<InetAddress> listeners = new ArrayList<>();
    static int peakListeners;
    static byte[] audio;
    static String contentType;
    static int bitrate;
    static String songTitle;

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        audio = Files.readAllBytes(file);
        contentType = file.toString().endsWith(".wav") ? "audio/wav" : "audio/mpeg";
        bitrate = bitrate(audio);
        songTitle = args.length > 2 ? args[2] : file.getFileName().toString();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("http://127.0.0.1:" + server.getLocalPort() + "/");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** A WAV file's own byte rate, in kbit/s; 128 for other files. */
    static int bitrate(byte[] audio) {
        if (audio.length >= 44 && new String(audio, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            return ByteBuffer.wrap(audio, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
        }
        return 128;
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean browser = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                browser |= line.toLowerCase().startsWith("user-agent:") && line.contains("Mozilla");
            }
            OutputStream out = socket.getOutputStream();
            if (browser && request != null && request.startsWith("GET /7.html ")) {
                byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else {
                stream(socket.getInetAddress(), out);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    static String statistics() {
        synchronized (listeners) {
            return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
        }
    }

    /** Sends the file over and over, a quarter of a second's worth at a time. */
    static void stream(InetAddress listener, OutputStream out) throws IOException, InterruptedException {
        synchronized (listeners) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("ICY 200 OK\r\nicy-br: " + bitrate + "\r\ncontent-type: " + contentType
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            for (int offset = 0; ; ) {
                int length = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                offset = (offset + length) % audio.length;
                Thread.sleep(250);
            }
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
