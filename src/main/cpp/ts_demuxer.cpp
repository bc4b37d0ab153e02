// MPEG-TS (188-byte packets, fed in chunks split anywhere) to PES payloads. The first program of
// the PAT is read; its PMT streams of type 0x1B give "video/h264" and of type 0x15 (metadata in
// PES) or 0x06 (private data in PES) give "application/meta". Each frame is one PES payload with
// the PTS in ms since the first PTS of the channel; the H.264 payloads go on to H264Framer and the
// metadata ones to MetadataFramer.
#include <algorithm>

#include "parsers.h"

namespace {

struct Track {
    int pid;
    const char* mime;
    Bytes pes;
    bool open = false;
    int64_t seq = 0;
    int64_t first = -1;
    int64_t last = 0;
};

struct Stream {
    Bytes buf;
    int pmtPid = -1;
    bool described = false;
    std::vector<Track> tracks;
    int64_t basePts = -1;
};

class TsDemuxer : public Demuxer<Stream> {
    // A PAT or PMT section starting in this packet payload.
    void table(Stream& s, const uint8_t* d, size_t n, bool pat) {
        if (n < 1 || (size_t) d[0] + 1 + 12 > n) return;
        const uint8_t* t = d + 1 + d[0];
        size_t len = (be16(t + 1) & 0x0fff) + 3;
        if (len > n - 1 - d[0] || len < 12) return;
        size_t end = len - 4;  // CRC
        if (pat) {
            if (t[0] != 0) return;
            for (size_t i = 8; i + 4 <= end; i += 4) {
                if (be16(t + i) != 0) {
                    s.pmtPid = be16(t + i + 2) & 0x1fff;
                    break;
                }
            }
            return;
        }
        if (t[0] != 2) return;
        std::vector<Track> tracks;
        for (size_t i = 12 + (be16(t + 10) & 0x0fff); i + 5 <= end; i += 5 + (be16(t + i + 3) & 0x0fff)) {
            int type = t[i];
            const char* mime = type == 0x1b ? kH264 : (type == 0x15 || type == 0x06) ? kMeta : nullptr;
            if (mime) {
                tracks.push_back(Track());
                tracks.back().pid = be16(t + i + 1) & 0x1fff;
                tracks.back().mime = mime;
            }
        }
        bool same = tracks.size() == s.tracks.size();
        for (size_t i = 0; same && i < tracks.size(); ++i)
            same = tracks[i].pid == s.tracks[i].pid && tracks[i].mime == s.tracks[i].mime;
        if (!same) s.tracks = tracks;
        s.described = true;
    }

    void finish(int channel, Stream& s, Track& t) {
        if (!t.open) return;
        t.open = false;
        const Bytes& b = t.pes;
        if (b.size() >= 9 && b[0] == 0 && b[1] == 0 && b[2] == 1) {
            size_t len = be16(&b[4]);
            size_t end = len ? std::min(b.size(), 6 + len) : b.size();
            size_t off = 6;
            int64_t ms = t.last;
            if ((b[6] & 0xc0) == 0x80) {  // optional PES header
                off = 9 + b[8];
                if ((b[7] & 0x80) && b.size() >= 14) {
                    int64_t pts = (int64_t) (b[9] >> 1 & 7) << 30 | (int64_t) b[10] << 22 |
                                  (int64_t) (b[11] >> 1) << 15 | (int64_t) b[12] << 7 | b[13] >> 1;
                    if (s.basePts < 0) s.basePts = pts;
                    int64_t delta = (pts - s.basePts) & ((1LL << 33) - 1);  // 33-bit wrap
                    if (delta >= 1LL << 32) delta -= 1LL << 33;
                    ms = delta / 90;
                }
            }
            if (off < end) {
                if (t.first < 0) t.first = ms;
                t.last = ms;
                push(Frame{t.mime, Bytes(b.begin() + off, b.begin() + end), channel, t.seq++, ms, false});
            }
        }
        t.pes.clear();
    }

    void packet(int channel, Stream& s, const uint8_t* p) {
        bool pusi = (p[1] & 0x40) != 0;
        int pid = (p[1] & 0x1f) << 8 | p[2];
        int afc = p[3] >> 4 & 3;
        size_t off = 4;
        if (afc & 2) off += 1 + p[4];
        if (!(afc & 1) || off >= 188) return;
        const uint8_t* d = p + off;
        size_t n = 188 - off;
        if (pid == 0 || pid == s.pmtPid) {
            if (pusi) table(s, d, n, pid == 0);
            return;
        }
        for (Track& t : s.tracks) {
            if (t.pid != pid) continue;
            if (pusi) {
                finish(channel, s, t);
                t.open = true;
            }
            if (!t.open) return;
            t.pes.insert(t.pes.end(), d, d + n);
            if (t.pes.size() >= 6) {
                size_t len = be16(&t.pes[4]);
                if (len && t.pes.size() >= 6 + len) finish(channel, s, t);
            }
            return;
        }
    }

public:
    void parse(int channel, const uint8_t* data, size_t size, int64_t, int64_t) override {
        Stream& s = streams_[channel];
        s.buf.insert(s.buf.end(), data, data + size);
        size_t p = 0;
        while (p + 188 <= s.buf.size()) {
            if (s.buf[p] != 0x47) {  // resynchronise
                p++;
                continue;
            }
            packet(channel, s, &s.buf[p]);
            p += 188;
        }
        s.buf.erase(s.buf.begin(), s.buf.begin() + p);
    }

    bool described(int stream) const override {
        const Stream* s = this->stream(stream);
        return s && s->described;
    }
    // Time span of the PES packets seen so far on the track, in ms.
    int64_t duration(int stream, int track) const override {
        const Stream* s = this->stream(stream);
        if (!s || track < 0 || track >= (int) s->tracks.size() || s->tracks[track].first < 0) return 0;
        return s->tracks[track].last - s->tracks[track].first;
    }
};

}  // namespace

Parser* newTsDemuxer() { return new TsDemuxer(); }
