// Stands in for the service's media side (camera/recorder): produces the bytes the stand-in server
// hands out - MPEG-TS segments for HLS (H.264 plus optional JSON metadata), MP4 clips, JPEG
// snapshots and WAV alert audio. Video frames come from H264Writer; frame n has PTS n*90000/FPS.
package standin.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Everything here is computed from the frame index and the arguments instead of being captured.
 * Segments and clips wrap whatever H264Writer returns, detections are invented, a snapshot shows
 * only its caption, and alert audio is a fixed tone, so none of this output depicts a real scene.
 */
public final class Media {
    public static final int FPS = 10;

    // MPEG-TS layout, to be matched by the player's TS demuxer (Mp2tDemuxer):
    static final int PID_PMT = 0x1000, PID_VIDEO = 0x100, PID_META = 0x101, PROGRAM = 1;
    static final int STREAM_TYPE_H264 = 0x1B;  // ISO/IEC 14496-10 video, PES stream_id 0xE0
    static final int STREAM_TYPE_META = 0x06;  // PES private data, stream_id 0xBD; each PES holds one JSON document
    static final int STREAM_ID_VIDEO = 0xE0, STREAM_ID_META = 0xBD;
    // Metadata documents are space-padded to this length so every one fills the same number of
    // packets, which keeps the metadata continuity counter continuous from segment to segment.
    static final int META_LEN = 349;
    private static final int META_PACKETS = (14 + META_LEN + 183) / 184;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private Media() {
    }

    static long pts(long frame) {
        return frame * 90000 / FPS;
    }

    /** The metadata document for a frame: one message whose items the player's overlay draws. */
    static byte[] metadata(long frame) {
        // The detection is fabricated rather than the result of any analysis: there is always
        // exactly one "person" box of 40x80, and it moves once per second. At t = 3, left is 20 +
        // 48 % 240 = 68 and top is 40 + 21 % 60 = 61.
        long t = frame / FPS;
        String json = "{\"objects\":{\"frame\":" + frame + ",\"timestamp\":{\"delay\":0},"
                + "\"screen\":{\"width\":" + H264Writer.WIDTH + ",\"height\":" + H264Writer.HEIGHT + "},"
                + "\"items\":[{\"type\":\"object\",\"class\":\"human\",\"title\":\"person\","
                + "\"left\":" + (20 + t * 16 % 240) + ",\"top\":" + (40 + t * 7 % 60) + ",\"width\":40,\"height\":80,"
                + "\"lineColor\":\"#00FF00\",\"lineWidth\":2}]}}";
        StringBuilder s = new StringBuilder(json);
        while (s.length() < META_LEN) s.append(' ');
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A self-contained HLS segment. PAT/PMT precede the first frame and every key frame; the video
     * PID is topped up with zero bytes (Annex-B trailing zeros) to a multiple of 16 packets, so
     * consecutive segments carry continuous continuity counters as well as timestamps.
     */
    public static byte[] tsSegment(long firstFrame, int frames, boolean withMetadata) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cc = {0, (int) ((firstFrame + FPS - 1) / FPS * META_PACKETS % 16)}; // video, metadata
        for (long f = firstFrame; f < firstFrame + frames; f++) {
            boolean key = H264Writer.isKey(f);
            if (key || f == firstFrame) tables(out, withMetadata, (int) (f / FPS % 16));
            ByteArrayOutputStream es = new ByteArrayOutputStream();
            for (byte[] nal : H264Writer.accessUnit(f)) {
                es.write(0);
                es.write(0);
                es.write(0);
                es.write(1);
                es.write(nal, 0, nal.length);
            }
            pes(out, PID_VIDEO, cc, 0, pesPacket(STREAM_ID_VIDEO, pts(f), es.toByteArray(), true), pts(f), key);
            if (withMetadata && key) pes(out, PID_META, cc, 1, pesPacket(STREAM_ID_META, pts(f), metadata(f), false), -1, false);
        }
        for (; cc[0] != 0; cc[0] = cc[0] + 1 & 15) packet(out, PID_VIDEO, false, cc[0], null, new byte[184], 0, 184);
        return out.toByteArray();
    }

    private static byte[] pesPacket(int streamId, long pts, byte[] data, boolean unbounded) {
        byte[] p = new byte[14 + data.length];
        p[2] = 1;
        p[3] = (byte) streamId;
        int len = unbounded ? 0 : 8 + data.length; // 0 = unbounded, allowed for video only
        p[4] = (byte) (len >> 8);
        p[5] = (byte) len;
        p[6] = (byte) 0x84; // data_alignment_indicator
        p[7] = (byte) 0x80; // PTS only
        p[8] = 5;
        p[9] = (byte) (0x21 | (pts >> 29 & 0x0E));
        p[10] = (byte) (pts >> 22);
        p[11] = (byte) (pts >> 14 | 1);
        p[12] = (byte) (pts >> 7);
        p[13] = (byte) (pts << 1 | 1);
        System.arraycopy(data, 0, p, 14, data.length);
        return p;
    }

    /** Splits a PES into packets; PCR (if pcr >= 0) goes in the first, stuffing in the last. */
    private static void pes(ByteArrayOutputStream out, int pid, int[] cc, int ci, byte[] pes, long pcr, boolean key) {
        int pos = 0;
        while (pos < pes.length) {
            byte[] af = null;
            if (pos == 0 && pcr >= 0) {
                long base = pcr & 0x1FFFFFFFFL;
                af = new byte[] {(byte) ((key ? 0x40 : 0) | 0x10), (byte) (base >> 25), (byte) (base >> 17),
                        (byte) (base >> 9), (byte) (base >> 1), (byte) (base << 7 | 0x7E), 0};
            }
            int room = 184 - (af == null ? 0 : af.length + 1);
            int n = Math.min(room, pes.length - pos);
            if (n < room) { // stuffing: the adaptation field grows by the missing bytes
                int from = af == null ? 1 : af.length, stuff = room - n;
                af = af == null ? new byte[stuff - 1] : Arrays.copyOf(af, af.length + stuff);
                for (int i = from; i < af.length; i++) af[i] = (byte) 0xFF;
            }
            packet(out, pid, pos == 0, cc[ci]++ & 15, af, pes, pos, n);
            cc[ci] &= 15;
            pos += n;
        }
    }

    private static void packet(ByteArrayOutputStream out, int pid, boolean start, int cc, byte[] af, byte[] data, int off, int len) {
        out.write(0x47);
        out.write((start ? 0x40 : 0) | pid >> 8);
        out.write(pid & 0xFF);
        out.write((af == null ? 0x10 : 0x30) | cc);
        if (af != null) {
            out.write(af.length);
            out.write(af, 0, af.length);
        }
        out.write(data, off, len);
    }

    private static void tables(ByteArrayOutputStream out, boolean withMetadata, int cc) {
        section(out, 0, cc, new byte[] {0, 0, 0, 0, 1, (byte) 0xC1, 0, 0, 0, PROGRAM, (byte) (0xE0 | PID_PMT >> 8), (byte) PID_PMT});
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        pmt.write(new byte[] {2, 0, 0, 0, PROGRAM, (byte) 0xC1, 0, 0, (byte) (0xE0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xF0, 0,
                STREAM_TYPE_H264, (byte) (0xE0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xF0, 0}, 0, 17);
        if (withMetadata) pmt.write(new byte[] {STREAM_TYPE_META, (byte) (0xE0 | PID_META >> 8), (byte) PID_META, (byte) 0xF0, 0}, 0, 5);
        section(out, PID_PMT, cc, pmt.toByteArray());
    }

    /** One PSI section (body starts with table_id; its length field is filled in) in one packet. */
    private static void section(ByteArrayOutputStream out, int pid, int cc, byte[] body) {
        byte[] p = new byte[184];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0; // pointer_field
        System.arraycopy(body, 0, p, 1, body.length);
        int sectionLength = body.length - 3 + 4;
        p[2] = (byte) (0xB0 | sectionLength >> 8);
        p[3] = (byte) sectionLength;
        int crc = 0xFFFFFFFF;
        for (int i = 1; i <= body.length; i++) {
            crc ^= (p[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) p[1 + body.length + i] = (byte) (crc >>> 24 - 8 * i);
        packet(out, pid, true, cc, null, p, 0, 184);
    }

    /** A progressive MP4 (moov before mdat) with one H.264 track of 4-byte length-prefixed NALs. */
    public static byte[] mp4(long firstFrame, int frames) {
        Buf mdat = new Buf();
        Buf sizes = new Buf().u(4, 0).u(4, frames);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            int start = mdat.size();
            for (byte[] nal : H264Writer.accessUnit(firstFrame + i)) mdat.u(4, nal.length).b(nal);
            sizes.u(4, mdat.size() - start);
            if (H264Writer.isKey(firstFrame + i)) keys.add(i + 1);
        }
        Buf stss = new Buf().u(4, keys.size());
        for (int k : keys) stss.u(4, k);
        byte[] ftyp = box("ftyp", new Buf().s("isom").u(4, 512).s("isomiso2avc1mp41").toByteArray());
        byte[] moov = moov(frames, sizes, stss, 0);
        moov = moov(frames, sizes, stss, ftyp.length + moov.length + 8);
        return new Buf().b(ftyp).b(moov).b(box("mdat", mdat.toByteArray())).toByteArray();
    }

    private static byte[] moov(int frames, Buf sizes, Buf stss, long mdatOffset) {
        int w = H264Writer.WIDTH, h = H264Writer.HEIGHT;
        long ms = frames * 1000L / FPS;
        byte[] matrix = new Buf().u(4, 0x10000).u(12, 0).u(4, 0x10000).u(12, 0).u(4, 0x40000000).toByteArray();
        byte[] mvhd = box("mvhd", new Buf().u(12, 0).u(4, 1000).u(4, ms).u(4, 0x10000).u(2, 0x100).u(10, 0)
                .b(matrix).u(24, 0).u(4, 2).toByteArray());
        byte[] tkhd = box("tkhd", new Buf().u(4, 3).u(8, 0).u(4, 1).u(4, 0).u(4, ms).u(8, 0).u(8, 0)
                .b(matrix).u(4, w << 16).u(4, h << 16).toByteArray());
        byte[] mdhd = box("mdhd", new Buf().u(12, 0).u(4, 90000).u(4, frames * 9000L).u(2, 0x55C4).u(2, 0).toByteArray());
        byte[] hdlr = box("hdlr", new Buf().u(8, 0).s("vide").u(12, 0).s("VideoHandler").u(1, 0).toByteArray());
        byte[] vmhd = box("vmhd", new Buf().u(4, 1).u(8, 0).toByteArray());
        byte[] dinf = box("dinf", box("dref", new Buf().u(4, 0).u(4, 1).b(box("url ", new Buf().u(4, 1).toByteArray())).toByteArray()));
        byte[] sps = H264Writer.SPS, pps = H264Writer.PPS;
        byte[] avcC = box("avcC", new Buf().u(1, 1).b(Arrays.copyOfRange(sps, 1, 4)).u(1, 0xFF)
                .u(1, 0xE1).u(2, sps.length).b(sps).u(1, 1).u(2, pps.length).b(pps).toByteArray());
        byte[] avc1 = box("avc1", new Buf().u(6, 0).u(2, 1).u(16, 0).u(2, w).u(2, h).u(4, 0x480000).u(4, 0x480000)
                .u(4, 0).u(2, 1).u(32, 0).u(2, 0x18).u(2, 0xFFFF).b(avcC).toByteArray());
        byte[] stbl = box("stbl",
                box("stsd", new Buf().u(4, 0).u(4, 1).b(avc1).toByteArray()),
                box("stts", new Buf().u(4, 0).u(4, 1).u(4, frames).u(4, 9000).toByteArray()),
                box("stss", new Buf().u(4, 0).b(stss.toByteArray()).toByteArray()),
                box("stsc", new Buf().u(4, 0).u(4, 1).u(4, 1).u(4, frames).u(4, 1).toByteArray()),
                box("stsz", new Buf().u(4, 0).b(sizes.toByteArray()).toByteArray()),
                box("stco", new Buf().u(4, 0).u(4, 1).u(4, mdatOffset).toByteArray()));
        byte[] mdia = box("mdia", mdhd, hdlr, box("minf", vmhd, dinf, stbl));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    private static byte[] box(String type, byte[]... parts) {
        Buf b = new Buf().u(4, 0).s(type);
        for (byte[] p : parts) b.b(p);
        byte[] r = b.toByteArray();
        r[0] = (byte) (r.length >>> 24);
        r[1] = (byte) (r.length >> 16);
        r[2] = (byte) (r.length >> 8);
        r[3] = (byte) r.length;
        return r;
    }

    /** A 320x180 JPEG: solid background with the caption. */
    public static byte[] jpeg(String caption) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x30 + (caption.hashCode() & 0x3F), 0x50, 0x70));
        g.fillRect(0, 0, 320, 180);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(caption, 12, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** 8 kHz mono 16-bit PCM WAV of a 660 Hz tone. */
    public static byte[] wav(int millis) {
        int samples = 8 * millis, data = samples * 2;
        Buf b = new Buf().s("RIFF").le(36 + data).s("WAVEfmt ").le(16).le2(1).le2(1).le(8000).le(16000).le2(2).le2(16)
                .s("data").le(data);
        for (int i = 0; i < samples; i++) b.le2((int) (8000 * Math.sin(2 * Math.PI * 660 * i / 8000)));
        return b.toByteArray();
    }

    /** Byte builder: big-endian (u), little-endian (le/le2), ASCII (s). */
    static final class Buf extends ByteArrayOutputStream {
        Buf u(int bytes, long v) {
            for (int i = bytes - 1; i >= 0; i--) write(i >= 8 ? 0 : (int) (v >>> 8 * i));
            return this;
        }

        Buf le(int v) {
            return le2(v).le2(v >>> 16);
        }

        Buf le2(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Buf s(String ascii) {
            return b(ascii.getBytes(StandardCharsets.US_ASCII));
        }

        Buf b(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
