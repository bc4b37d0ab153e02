// Stands in for the service's media side (the camera's RTSP server): serves
// rtsp://127.0.0.1:port/live/{unitId} live, RTP interleaved over the RTSP TCP connection. Track 0 is
// H.264 (RFC 6184: single NAL units, STAP-A for SPS+PPS, FU-A above MAX_PAYLOAD), track 1 (units
// with metadata) carries one JSON document a second. Frames are those of H264Writer, indexed by
// the time since this server started.
package standin.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only synthetic live video is served, and only over TCP. Requests are answered without looking at
 * any credentials, and no RTCP is ever sent, although RFC 3550 has RTP senders emit sender
 * reports. A PLAY request cannot seek into recorded time.
 */
public class RtspServer {
    static final int PT_H264 = 96, PT_META = 107, MAX_PAYLOAD = 1200;
    private static final Pattern PATH = Pattern.compile("rtsp://[^/]+/live/([^/]+?)(?:/trackID=(\\d+))?/?");
    private final ServerSocket server;
    private final Predicate<String> hasMetadata;
    private final long start = System.currentTimeMillis();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public RtspServer(int port, Predicate<String> hasMetadata) throws IOException {
        this.hasMetadata = hasMetadata;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "rtsp-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        close(server);
        for (Socket s : clients) close(s);
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> new Connection(s).run(), "rtsp-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // server socket closed by stop()
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** One RTSP connection; after PLAY a second thread streams RTP on it. */
    private final class Connection {
        private final Socket socket;
        private final int[] channel = {-1, -1}; // interleaved RTP channel per track, -1 = not set up
        private final int[] seq = {0, 0};
        private String session;
        private volatile boolean playing;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                int c;
                while ((c = in.read()) >= 0) {
                    // Client RTCP receiver reports are read and discarded, so they change nothing
                    // about the stream.
                    if (c == '$') { // interleaved RTCP from the client: skip it
                        in.read();
                        int len = in.read() << 8 | in.read();
                        for (int i = 0; i < len; i++) in.read();
                        continue;
                    }
                    String requestLine = (char) c + line(in);
                    Map<String, String> headers = new HashMap<>();
                    for (String h; !(h = line(in)).isEmpty(); ) {
                        int colon = h.indexOf(':');
                        if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                    }
                    int body = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                    for (int i = 0; i < body; i++) in.read();
                    String[] parts = requestLine.split(" ");
                    if (parts.length < 3 || !handle(parts[0], parts[1], headers)) break;
                }
            } catch (IOException | RuntimeException e) {
                // connection dropped
            } finally {
                playing = false;
                clients.remove(socket);
                close(socket);
            }
        }

        private String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("eof");
                if (c != '\r') sb.append((char) c);
            }
            return sb.toString();
        }

        /** Answers one request; false ends the connection. */
        private boolean handle(String method, String url, Map<String, String> h) throws IOException {
            String cseq = "CSeq: " + h.getOrDefault("cseq", "0") + "\r\n";
            Matcher m = PATH.matcher(url);
            boolean known = m.matches();
            String unit = known ? m.group(1) : null;
            int track = known && m.group(2) != null ? Integer.parseInt(m.group(2)) : -1;
            boolean meta = known && hasMetadata.test(unit);
            switch (method) {
                case "OPTIONS":
                    reply("200 OK", cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
                    return true;
                case "DESCRIBE":
                    if (!known) break;
                    String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + unit + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
                            + "m=video 0 RTP/AVP " + PT_H264 + "\r\na=rtpmap:" + PT_H264 + " H264/90000\r\n"
                            + "a=fmtp:" + PT_H264 + " packetization-mode=1;profile-level-id=" + profileLevelId()
                            + ";sprop-parameter-sets=" + Base64.getEncoder().encodeToString(H264Writer.SPS) + ","
                            + Base64.getEncoder().encodeToString(H264Writer.PPS) + "\r\na=control:trackID=0\r\n";
                    if (meta) { // metadata track: dynamic payload type, encoding name "meta", 90 kHz clock
                        sdp += "m=application 0 RTP/AVP " + PT_META + "\r\na=rtpmap:" + PT_META + " meta/90000\r\na=control:trackID=1\r\n";
                    }
                    String base = url.endsWith("/") ? url : url + "/";
                    reply("200 OK", cseq + "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", sdp);
                    return true;
                case "SETUP":
                    if (track != 0 && !(track == 1 && meta)) break;
                    String transport = h.getOrDefault("transport", "");
                    // RTSP also defines RTP over UDP, which this stub always refuses with 461, so
                    // a client must request interleaved TCP to get any media.
                    if (!transport.contains("RTP/AVP/TCP")) {
                        reply("461 Unsupported Transport", cseq, "");
                        return true;
                    }
                    Matcher im = Pattern.compile("interleaved=(\\d+)").matcher(transport);
                    channel[track] = im.find() ? Integer.parseInt(im.group(1)) : 2 * track;
                    if (session == null) session = Long.toHexString(System.nanoTime() & 0xFFFFFFFFL);
                    reply("200 OK", cseq + "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel[track] + "-" + (channel[track] + 1)
                            + "\r\nSession: " + session + ";timeout=60\r\n", "");
                    return true;
                // The request's Range and Scale headers are ignored. Playback always starts live
                // and the reply claims npt=0.000-. PAUSE is not handled: it falls through to the
                // default case and gets 501, as does any other method not listed.
                case "PLAY":
                    if (session == null || channel[0] < 0) {
                        reply("455 Method Not Valid in This State", cseq, "");
                        return true;
                    }
                    reply("200 OK", cseq + "Session: " + session + "\r\nRange: npt=0.000-\r\n", "");
                    if (!playing) {
                        playing = true;
                        Thread t = new Thread(this::stream, "rtsp-stream");
                        t.setDaemon(true);
                        t.start();
                    }
                    return true;
                case "TEARDOWN":
                    playing = false;
                    reply("200 OK", cseq + (session != null ? "Session: " + session + "\r\n" : ""), "");
                    return false;
                default:
                    reply("501 Not Implemented", cseq, "");
                    return true;
            }
            reply("404 Not Found", cseq, "");
            return true;
        }

        private void reply(String status, String headers, String body) throws IOException {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            String head = "RTSP/1.0 " + status + "\r\n" + headers + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(b);
                out.flush();
            }
        }

        /** Streams live from the current second's key frame, paced at FPS. */
        private void stream() {
            // Integer division rounds the elapsed time down to a whole second's first frame, which
            // is a key frame. For example, 12.34 s after start gives 123 frames, and 123 / 10 * 10
            // = 120.
            long frame = (System.currentTimeMillis() - start) * Media.FPS / 1000 / Media.FPS * Media.FPS;
            try {
                while (playing) {
                    long wait = start + frame * 1000 / Media.FPS - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    long ts = Media.pts(frame);
                    List<byte[]> nals = H264Writer.accessUnit(frame);
                    for (int i = 0; i < nals.size(); i++) {
                        byte[] nal = nals.get(i);
                        boolean last = i == nals.size() - 1;
                        if ((nal[0] & 0x1F) == 7 && i + 1 < nals.size() && (nals.get(i + 1)[0] & 0x1F) == 8) {
                            byte[] pps = nals.get(++i);
                            ByteArrayOutputStream stap = new ByteArrayOutputStream();
                            stap.write(nal[0] & 0x60 | 24); // STAP-A
                            for (byte[] n : new byte[][] {nal, pps}) {
                                stap.write(n.length >> 8);
                                stap.write(n.length);
                                stap.write(n, 0, n.length);
                            }
                            rtp(buf, 0, PT_H264, ts, i == nals.size() - 1, stap.toByteArray(), 0, stap.size(), -1, -1);
                        } else if (nal.length <= MAX_PAYLOAD) {
                            rtp(buf, 0, PT_H264, ts, last, nal, 0, nal.length, -1, -1);
                        } else { // FU-A: indicator (F, NRI, 28), header (S, E, type), fragment
                            for (int pos = 1; pos < nal.length; pos += MAX_PAYLOAD) {
                                int n = Math.min(MAX_PAYLOAD, nal.length - pos);
                                boolean end = pos + n == nal.length;
                                int fuHeader = (pos == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | nal[0] & 0x1F;
                                rtp(buf, 0, PT_H264, ts, last && end, nal, pos, n, nal[0] & 0xE0 | 28, fuHeader);
                            }
                        }
                    }
                    if (channel[1] >= 0 && H264Writer.isKey(frame)) {
                        byte[] doc = new String(Media.metadata(frame), StandardCharsets.US_ASCII).trim().getBytes(StandardCharsets.US_ASCII);
                        for (int pos = 0; pos < doc.length; pos += MAX_PAYLOAD) {
                            int n = Math.min(MAX_PAYLOAD, doc.length - pos);
                            rtp(buf, 1, PT_META, ts, pos + n == doc.length, doc, pos, n, -1, -1);
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    synchronized (this) {
                        buf.writeTo(out);
                        out.flush();
                    }
                    frame++;
                }
            } catch (IOException | InterruptedException e) {
                close(socket);
            }
        }

        /** Appends one interleaved RTP packet ('$', channel, length, header, [two FU bytes], payload). */
        private void rtp(ByteArrayOutputStream buf, int track, int pt, long ts, boolean marker, byte[] data, int off, int len, int fu0, int fu1) {
            int size = 12 + len + (fu0 >= 0 ? 2 : 0), s = seq[track]++;
            // RFC 3550 calls for random initial sequence numbers and timestamps and a randomly
            // chosen SSRC. Here every connection instead uses a fixed SSRC per track, starts its
            // sequence at 0, and takes timestamps directly from frame * 9000.
            long ssrc = 0x5354414EL + track;
            byte[] h = {'$', (byte) channel[track], (byte) (size >> 8), (byte) size, (byte) 0x80, (byte) ((marker ? 0x80 : 0) | pt),
                    (byte) (s >> 8), (byte) s, (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts,
                    (byte) (ssrc >> 24), (byte) (ssrc >> 16), (byte) (ssrc >> 8), (byte) ssrc};
            buf.write(h, 0, h.length);
            if (fu0 >= 0) {
                buf.write(fu0);
                buf.write(fu1);
            }
            buf.write(data, off, len);
        }
    }

    /** profile_idc, constraint flags and level_idc of the SPS as six hex digits. */
    private static String profileLevelId() {
        return String.format("%02X%02X%02X", H264Writer.SPS[1], H264Writer.SPS[2], H264Writer.SPS[3]);
    }
}
