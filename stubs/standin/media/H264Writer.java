// Stands in for the service's media side (camera/recorder): writes the H.264 elementary stream that
// the stand-in's HLS segments, MP4 clips and RTSP live view carry. 320x180 baseline, FPS frames a
// second, an IDR (with SPS+PPS) once a second and skipped P frames between. The IDR is all I_PCM
// macroblocks (a bar that moves once a second), so it decodes and is large enough to need FU-A.
package standin.media;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class H264Writer {
    static final int WIDTH = 320, HEIGHT = 180;
    static final int MB_W = 20, MB_H = 12; // 320x192 coded, cropped to 180 lines
    static final int LOG2_MAX_FRAME_NUM = 4; // frame_num runs 0..FPS-1 within a second (FPS <= 16)
    static final byte[] SPS = sps(), PPS = pps();
    private static final byte[] SEI_UUID = "standin.framectr".getBytes(StandardCharsets.US_ASCII);

    private H264Writer() {
    }

    static boolean isKey(long frame) {
        return frame % Media.FPS == 0;
    }

    /** NAL units (header byte + escaped payload, no start codes) of one access unit. */
    static List<byte[]> accessUnit(long frame) {
        boolean key = isKey(frame);
        List<byte[]> nals = new ArrayList<>();
        nals.add(nal(0, 9, new Bits().u(3, key ? 0 : 1).trailing())); // AUD: primary_pic_type I / I,P
        if (key) {
            nals.add(SPS);
            nals.add(PPS);
        }
        // SEI user_data_unregistered: 16-byte UUID followed by "frame <n>"
        byte[] text = ("frame " + frame).getBytes(StandardCharsets.US_ASCII);
        Bits sei = new Bits().u(8, 5).u(8, SEI_UUID.length + text.length);
        for (byte b : SEI_UUID) sei.u(8, b & 0xFF);
        for (byte b : text) sei.u(8, b & 0xFF);
        nals.add(nal(0, 6, sei.trailing()));
        nals.add(key ? idr(frame) : pSlice(frame));
        return nals;
    }

    private static byte[] sps() {
        Bits b = new Bits().u(8, 66).u(8, 0xC0).u(8, 30) // baseline, constraint_set0/1, level 3.0
                .ue(0)                      // seq_parameter_set_id
                .ue(LOG2_MAX_FRAME_NUM - 4)
                .ue(2)                      // pic_order_cnt_type 2 (output order = decode order)
                .ue(1).u(1, 0)              // max_num_ref_frames, gaps_in_frame_num_allowed
                .ue(MB_W - 1).ue(MB_H - 1)
                .u(1, 1).u(1, 1)            // frame_mbs_only, direct_8x8_inference
                .u(1, 1).ue(0).ue(0).ue(0).ue((MB_H * 16 - HEIGHT) / 2) // cropping (units of 2 lines)
                .u(1, 1)                    // vui_parameters_present
                .u(1, 0).u(1, 0).u(1, 0).u(1, 0) // aspect, overscan, video signal, chroma loc
                .u(1, 1).u(32, 1).u(32, 2 * Media.FPS).u(1, 1) // timing: FPS, fixed frame rate
                .u(1, 0).u(1, 0).u(1, 0).u(1, 0); // nal hrd, vcl hrd, pic_struct, bitstream_restriction
        return nal(3, 7, b.trailing());
    }

    private static byte[] pps() {
        Bits b = new Bits().ue(0).ue(0)    // pps id, sps id
                .u(1, 0).u(1, 0).ue(0)      // CAVLC, no field poc, one slice group
                .ue(0).ue(0).u(1, 0).u(2, 0) // ref idx defaults, no weighted prediction
                .se(0).se(0).se(0)          // pic_init_qp/qs, chroma_qp_index_offset
                .u(1, 1).u(1, 0).u(1, 0);   // deblocking control present, constrained intra, redundant
        return nal(3, 8, b.trailing());
    }

    private static Bits sliceHeader(int sliceType, long frame) {
        return new Bits().ue(0).ue(sliceType).ue(0).u(LOG2_MAX_FRAME_NUM, frame % Media.FPS);
    }

    private static byte[] idr(long frame) {
        long second = frame / Media.FPS;
        Bits b = sliceHeader(7, frame).ue(second % 65536) // slice_type I (all), idr_pic_id
                .u(1, 0).u(1, 0)            // no_output_of_prior_pics, long_term_reference
                .se(0).ue(1);               // slice_qp_delta, deblocking disabled
        int bar = (int) (second % MB_W);
        for (int my = 0; my < MB_H; my++) {
            for (int mx = 0; mx < MB_W; mx++) {
                b.ue(25);                   // mb_type I_PCM
                while (!b.aligned()) b.u(1, 0);
                int luma = mx == bar ? 235 : 40 + 10 * my;
                for (int i = 0; i < 256; i++) b.u(8, luma);
                for (int i = 0; i < 128; i++) b.u(8, 128);
            }
        }
        return nal(3, 5, b.trailing());
    }

    private static byte[] pSlice(long frame) {
        Bits b = sliceHeader(5, frame)      // slice_type P (all)
                .u(1, 0).u(1, 0).u(1, 0)    // num_ref_idx override, ref list modification, adaptive marking
                .se(0).ue(1)                // slice_qp_delta, deblocking disabled
                .ue(MB_W * MB_H);           // mb_skip_run: every macroblock repeats the reference
        return nal(2, 1, b.trailing());
    }

    /** NAL header plus the RBSP with emulation prevention bytes inserted. */
    private static byte[] nal(int refIdc, int type, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
        out.write(refIdc << 5 | type);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Big-endian bit writer with exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, long v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (int) (v >>> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = n = 0;
                }
            }
            return this;
        }

        Bits ue(long v) {
            int len = 64 - Long.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(long v) {
            return ue(v > 0 ? 2 * v - 1 : -2 * v);
        }

        boolean aligned() {
            return n == 0;
        }

        byte[] trailing() {
            u(1, 1);
            while (n != 0) u(1, 0);
            return out.toByteArray();
        }
    }
}
