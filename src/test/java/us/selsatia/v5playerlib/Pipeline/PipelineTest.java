/*
 * Builds H.264, MPEG-TS, MP4, JSON metadata and interleaved RTP byte streams by hand and feeds
 * them to one pipeline stage at a time, checking what reaches a Sink: each frame's bytes,
 * timestamp in milliseconds, sequence number and key flag. feed() cuts the input into small chunks
 * so that packets, boxes and documents straddle calls, and the expected outputs show that stages
 * number their own output frames and that the demuxers give times relative to the first media
 * timestamp. The RTSP test acts as a camera on a local ServerSocket, answering requests until PLAY
 * and then writing RTP packets with one missing, while RtspClient runs on its own thread. The
 * renderer test only requires that input which cannot be drawn passes without an exception.
 */
package us.selsatia.v5playerlib.Pipeline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.selsatia.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The native demuxers, framers and RTSP depacketizer, fed bytes made here through the pipeline's Java stages. */
public class PipelineTest extends AppTest {
    /**
     * NAL units without start codes; annexB() puts 00 00 00 01 before each, the form the stages
     * emit.
     */
    static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xAA}, PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x10}, P = {0x41, (byte) 0x9A, 0x22, 0x11};

    /**
     * Collects a stage's output; nextFrame and size are synchronized because RtspClient delivers
     * from its own thread while the test polls size().
     */
    static class Sink implements MediaSink {
        final List<MediaData> frames = new ArrayList<>();
        /**
         * Set from the overall duration by streamDuration; only the MP4 test reads it.
         */
        long duration = -2;
        public String[] mimeTypes() { return new String[] {"*"}; }
        public synchronized void nextFrame(MediaData d) { frames.add(d); }
        public void streamDuration(String mime, int channel, long overall, long item) { duration = overall; }
        public boolean isReady(String mime) { return true; }
        public void reset() { }
        synchronized int size() { return frames.size(); }

        /** Checks frame i: bytes, time, sequence number and key flag. */
        void is(int i, byte[] data, long ms, long seq, boolean key) {
            MediaData d = frames.get(i);
            // data() may be longer than the frame, so only the first length() bytes are compared.
            assertArrayEquals(data, Arrays.copyOf(d.data(), d.length()));
            // Time, sequence and key flag are joined into one string so that a mismatch reports
            // all three at once.
            assertEquals(ms + "/" + seq + "/" + key, d.timestamp() + "/" + d.sequence() + "/" + d.keyFrame());
        }
    }

    @Before
    public void loadNativeLib() throws Exception {
        // Class.forName runs V5Player's static initialisation before each test.
        Class.forName("us.selsatia.v5playerlib.V5Player");
    }

    /** Concatenates byte arrays, ints (4 bytes, big-endian) and ASCII strings. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // An Integer becomes four big-endian bytes, e.g. 300 gives 00 00 01 2C; a part that is
            // not a byte array, String or Integer fails the cast.
            byte[] b = p instanceof byte[] ? (byte[]) p : p instanceof String ? ((String) p).getBytes(StandardCharsets.US_ASCII)
                    : new byte[] {(byte) ((int) p >> 24), (byte) ((int) p >> 16), (byte) ((int) p >> 8), (byte) (int) p};
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bytes(1, n) writes the int 1 as the start code 00 00 00 01 followed by the NAL, 4 +
        // n.length bytes in all.
        for (byte[] n : nals) out.write(bytes(1, n), 0, 4 + n.length);
        return out.toByteArray();
    }

    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    /** Feeds the bytes to the stage in chunks of n, the chunk with index k carrying sequence k. */
    static void feed(MediaSink stage, String mime, byte[] data, int n, long ms, int firstSeq) {
        // The last chunk is whatever is left: 10 bytes with n = 4 go out as 4, 4 and 2 bytes with
        // sequences firstSeq to firstSeq + 2, all at time ms.
        for (int pos = 0, k = firstSeq; pos < data.length; pos += n, k++)
            stage.nextFrame(new MediaData(mime, Arrays.copyOfRange(data, pos, Math.min(data.length, pos + n)), Math.min(n, data.length - pos), 0, k, ms));
    }

    /** TS packets carrying data on pid from a unit start; the last one is filled up by adaptation field stuffing. */
    static byte[] ts(int pid, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every packet is 188 bytes, a 4-byte header and then 184 bytes of adaptation field and
        // payload; the continuity counter starts again at 0 on each call.
        for (int pos = 0, cc = 0; pos < data.length; cc++) {
            int n = Math.min(184, data.length - pos);
            // 0x47 is the sync byte, 0x40 marks the unit start on the first packet only, the
            // 13-bit pid is split over two bytes, and the control bits say payload only for a full
            // packet or adaptation field plus payload for a short one.
            out.write(b(0x47, (pos == 0 ? 0x40 : 0) | pid >> 8, pid & 0xFF, (n < 184 ? 0x30 : 0x10) | cc & 15), 0, 4);
            // For n = 100 the adaptation field length is 83, one flags byte and 82 stuffing bytes,
            // so 4 + 1 + 83 + 100 = 188; for n = 183 the length is 0 and neither flags nor
            // stuffing follow.
            if (n < 184) out.write(183 - n);
            if (n < 183) out.write(0);
            for (int i = 0; i < 182 - n; i++) out.write(0xFF);
            out.write(data, pos, n);
            pos += n;
        }
        return out.toByteArray();
    }

    static byte[] pes(int streamId, long pts, byte[] payload, boolean bounded) {
        // A bounded PES states its length as the 8 header bytes after the length field plus the
        // payload; an unbounded one writes 0, leaving its end to the next unit start on the same
        // pid.
        int len = bounded ? 8 + payload.length : 0;
        // The header carries only a PTS in 5 bytes, its 33 bits spread across them with marker
        // bits, in 90 kHz ticks.
        return bytes(b(0, 0, 1, streamId, len >> 8, len & 0xFF, 0x84, 0x80, 5, (int) (0x21 | pts >> 29 & 0x0E), (int) (pts >> 22),
                (int) (pts >> 14 | 1), (int) (pts >> 7), (int) (pts << 1 | 1)), payload);
    }

    @Test
    public void tsPesSplitAcrossPacketsAndChunks() {
        Mp2tDemuxer demuxer = new Mp2tDemuxer();
        Sink video = new Sink(), meta = new Sink();
        demuxer.setSink("video/h264", video);
        demuxer.setSink("application/meta", meta);
        byte[] big = new byte[300], doc = "{\"a\":1}".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        // Pid 0 holds the PAT naming the PMT on pid 0x1000, which lists pid 0x100 and pid 0x101,
        // the pids of the video and metadata PES packets that follow.
        byte[] stream = bytes(ts(0, b(0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0, 0, 0, 0, 0)),
                ts(0x1000, b(0, 2, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x1B, 0xE1, 0, 0xF0, 0, 0x06, 0xE1, 1, 0xF0, 0, 0, 0, 0, 0)),
                ts(0x100, pes(0xE0, 900000, big, false)), ts(0x101, pes(0xBD, 900000, doc, true)),
                ts(0x100, pes(0xE0, 909000, P, false)));
        // 100-byte chunks split the 188-byte packets across calls. The unbounded video PES is
        // complete only when the next unit start on pid 0x100 arrives, so after this feed the
        // 300-byte unit is out but the P unit is still held, while the bounded metadata PES is out
        // at once.
        feed(demuxer, "video/quicktime", stream, 100, 0, 0);
        assertEquals(1, video.size());
        // PTS 900000 is the first timestamp, so it maps to 0 ms; 909000 is 9000 ticks of 90 kHz
        // later, 100 ms.
        video.is(0, big, 0, 0, false);
        meta.is(0, doc, 0, 0, false);
        feed(demuxer, "video/quicktime", ts(0x100, pes(0xE0, 918000, IDR, false)), 188, 0, 0);
        // The IDR's unit start closes the P unit, which gets the next output sequence, 1, although
        // the one input chunk of this feed carried sequence 0.
        video.is(1, P, 100, 1, false);
    }

    /**
     * The size counts the 8-byte header of size and type plus the body, e.g. an mdat around the 9,
     * 8 and 9 sample bytes gives 34.
     */
    static byte[] box(String type, Object... parts) {
        byte[] body = bytes(parts);
        return bytes(8 + body.length, type, body);
    }

    @Test
    public void mp4BoxesSplitAcrossChunks() {
        // Samples are stored as in MP4, each NAL behind a 4-byte length: 4 + 5 = 9 bytes for IDR
        // and 4 + 4 = 8 for P, the sizes stsz lists.
        byte[][] samples = {bytes(IDR.length, IDR), bytes(P.length, P), bytes(IDR.length, IDR)};
        // The sample entry's fixed fields are zeros; avcC carries one SPS and one PPS, each behind
        // a 2-byte length, which the output shows before every key frame.
        byte[] avc1 = box("avc1", new byte[78], box("avcC", b(1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, SPS.length), SPS, b(1, 0, PPS.length), PPS));
        byte[] moov = null;
        // stco must hold the file offset of the first sample, which is moov's length plus the
        // 8-byte mdat header. The first pass builds moov with offset 0 only to learn that length;
        // the offset is a fixed 4-byte field, so the second pass has the same length and the right
        // offset.
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = moov.length + 8)
            moov = box("moov", box("mvhd", 0, 0, 0, 1000, 300), box("trak", box("mdia", box("mdhd", 0, 0, 0, 90000, 27000),
                    box("hdlr", 0, 0, "vide"), box("minf", box("stbl", box("stsd", 0, 1, avc1), box("stts", 0, 1, 3, 9000),
                            box("stss", 0, 2, 1, 3), box("stsc", 0, 1, 1, 3, 1), box("stsz", 0, 0, 3, 9, 8, 9), box("stco", 0, 1, offset))))));
        Mp4Demuxer demuxer = new Mp4Demuxer();
        Sink video = new Sink();
        demuxer.setSink("video/h264", video);
        // 7-byte chunks split every box header and sample across calls.
        feed(demuxer, "video/mp4", bytes(moov, box("mdat", samples[0], samples[1], samples[2])), 7, 0, 0);
        // mvhd gives timescale 1000 and duration 300, hence 300 ms; stts gives three samples of
        // 9000 ticks at the mdhd timescale of 90000, hence times 0, 100 and 200 ms, and stss marks
        // samples 1 and 3 as key.
        assertEquals(300, video.duration);
        assertEquals(3, video.size());
        video.is(0, annexB(SPS, PPS, IDR), 0, 0, true);
        video.is(1, annexB(P), 100, 1, false);
        video.is(2, annexB(SPS, PPS, IDR), 200, 2, true);
    }

    @Test
    public void h264AccessUnitsKeyFramesAndSequence() {
        H264Framer framer = new H264Framer();
        Sink out = new Sink();
        framer.setSink("video/h264", out);
        // The stream holds SPS and PPS only once, yet the second IDR also comes out behind them,
        // so the framer repeats the stored parameter sets before each key frame; the last P stays
        // held because its end is not known yet.
        feed(framer, "video/h264", annexB(SPS, PPS, IDR, P, IDR, P), 3, 40, 0);
        assertEquals(3, out.size());
        out.is(0, annexB(SPS, PPS, IDR), 40, 0, true);
        out.is(1, annexB(P), 40, 1, false);
        out.is(2, annexB(SPS, PPS, IDR), 40, 2, true);
        // a chunk lost before this one: the unit in hand ends, and the numbering skips one
        feed(framer, "video/h264", annexB(P, P), 100, 80, 50);
        out.is(3, annexB(P), 40, 3, false);
        // The held P ends at 40 ms with sequence 3; the first P of this feed gets 5, not 4, and
        // the second P stays held.
        out.is(4, annexB(P), 80, 5, false);
    }

    @Test
    public void metadataDocumentSplitAcrossCalls() {
        MetadataFramer framer = new MetadataFramer();
        Sink out = new Sink();
        framer.setSink("application/meta", out);
        // The quoted string contains braces and an escaped quote, so the framer has to track
        // strings and escapes rather than count every brace.
        String doc = "{\"o\":{\"t\":\"}{\\\"\",\"n\":[1,{}]}}";
        // Bytes before the first brace and the space between the documents are skipped; 9-byte
        // chunks split both documents across calls.
        feed(framer, "application/meta", ("\0\1 " + doc + " {\"x\":{}}").getBytes(StandardCharsets.US_ASCII), 9, 1000, 0);
        assertEquals(2, out.size());
        out.is(0, doc.getBytes(StandardCharsets.US_ASCII), 700, 0, false);
        out.is(1, "{\"x\":{}}".getBytes(StandardCharsets.US_ASCII), 700, 1, false);
    }

    static void rtp(OutputStream out, int seq, int ts, boolean marker, byte[] payload) throws Exception {
        // Interleaved framing: '$', channel 0 and a 2-byte length of the 12-byte RTP header plus
        // payload; the header has version 2, the marker bit, payload type 96 as announced in the
        // SDP, the sequence number, the timestamp and SSRC 7.
        out.write(bytes(b('$', 0, (12 + payload.length) >> 8, (12 + payload.length) & 0xFF, 0x80, (marker ? 0x80 : 0) | 96, seq >> 8, seq & 0xFF),
                ts, 7, payload));
    }

    @Test
    public void rtspFuAStapAAndLostPacket() throws Exception {
        // Port 0 lets the system pick a free port on loopback, and the client's URI is built from
        // it.
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            RtspClient client = new RtspClient(Uri.parse("rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam"), null);
            Sink out = new Sink();
            client.setSink("video/h264", out);
            new Thread(client).start();
            Socket s = camera.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream o = s.getOutputStream();
            // Answers each request with 200 OK echoing its CSeq line, until PLAY; only DESCRIBE
            // gets a body, an SDP announcing H.264 at 90 kHz as payload type 96.
            for (String method = ""; !method.equals("PLAY"); ) {
                method = in.readLine().split(" ")[0];
                String cseq = "", body = method.equals("DESCRIBE") ? "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "";
                // Headers are read up to the empty line that ends the request.
                for (String h; !(h = in.readLine()).isEmpty(); ) if (h.startsWith("CSeq")) cseq = h;
                o.write(("RTSP/1.0 200 OK\r\n" + cseq + "\r\nSession: 1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            }
            // A STAP-A packet carrying SPS and PPS, each behind a 2-byte length.
            rtp(o, 0, 0, false, bytes(b(24, 0, SPS.length), SPS, b(0, PPS.length), PPS));
            // FU-A fragments (start, middle, end) carry IDR's bytes after its first, 0x88 0x84,
            // 0x21 and 0x10; the first byte is rebuilt from the indicator and the header, 0x7C &
            // 0xE0 = 0x60 with 0x85 & 0x1F = 5, giving 0x65.
            rtp(o, 1, 0, false, b(0x7C, 0x85, 0x88, 0x84));
            rtp(o, 2, 0, false, b(0x7C, 0x05, 0x21));
            rtp(o, 3, 0, true, b(0x7C, 0x45, 0x10));
            rtp(o, 4, 9000, true, P);
            // Sequence 6 never comes, so the IDR at timestamp 18000, 200 ms, lacks its middle
            // fragment and is not among the outputs.
            rtp(o, 5, 18000, false, b(0x7C, 0x85, 0x88));
            rtp(o, 7, 18000, true, b(0x7C, 0x45, 0x10));
            rtp(o, 8, 27000, true, P);
            // Three outputs are expected: the IDR unit at 0 ms, P at 9000 ticks, 100 ms, and P at
            // 27000 ticks, 300 ms.
            waitFor(() -> out.size() == 3);
            client.terminate();
            out.is(0, annexB(SPS, PPS, IDR), 0, 0, true);
            out.is(1, annexB(P), 100, 1, false);
            // Sequence 2 is skipped for the dropped unit.
            out.is(2, annexB(P), 300, 3, false);
        }
    }

    static void draw(MediaSink renderer, String mime, byte[] data) {
        renderer.nextFrame(new MediaData(mime, data, data.length, 0, 0, 0, true));
    }

    @Test
    public void renderersDropWhatTheyCannotDraw() {
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {   // a surface on screen has a size and a canvas
                return new Rect(0, 0, 320, 180);
            }

            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
            }
        };
        // The test has no assertions: it passes as long as neither renderer throws on what it is
        // given.
        VideoRenderer video = new VideoRenderer(null);
        video.surfaceCreated(holder);
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // a corrupt JPEG decodes to null, as on a device
        // Six bytes that do not decode as an image, drawn on a surface that has a size and a
        // canvas.
        draw(video, "video/mjpeg", b(0, 0x10, 0x4A, 0x46, 0x49, 0x46));

        MetadataRenderer meta = new MetadataRenderer();
        meta.surfaceCreated(holder);
        draw(meta, "application/meta", "{\"m\":{\"items\":[{\"type\":\"text\",\"top\":0.5,\"left\":0.5,\"text\":\"car\",\"color\":\"orange\"}]}}"
                .getBytes(StandardCharsets.US_ASCII));
    }
}
