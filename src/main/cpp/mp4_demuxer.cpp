// MP4 fed forward only, in chunks split anywhere, to samples. Tracks: handler 'vide' with an
// avc1/avc3 sample entry give "video/h264" (length-prefixed NAL units turned into Annex-B, the
// avcC SPS/PPS put in front of every sync sample); handler 'meta' gives "application/meta" (the
// sample bytes as they are). The moov box is read whole; samples are then cut out of mdat as its
// bytes arrive. An mdat that comes before the moov is kept until the moov has been read.
#include <algorithm>

#include "parsers.h"

namespace {

constexpr uint32_t fcc(const char* s) {
    return (uint32_t) (uint8_t) s[0] << 24 | (uint32_t) (uint8_t) s[1] << 16 | (uint32_t) (uint8_t) s[2] << 8 | (uint8_t) s[3];
}

struct Sample {
    uint64_t offset;
    uint32_t size;
    int64_t ms;
    bool key;
    int track;
};

struct Track {
    uint32_t handler = 0, codec = 0, timescale = 0;
    uint64_t duration = 0;
    int lengthSize = 4;
    std::vector<Bytes> params;  // SPS and PPS from avcC
    std::vector<uint32_t> sttsCount, sttsDelta, stscFirst, stscPer, sizes, sync;
    std::vector<uint64_t> chunks;
    uint32_t fixedSize = 0, sampleCount = 0;
    bool hasSync = false;
    const char* mime = nullptr;
    int64_t seq = 0;
};

struct Stream {
    Bytes buf;
    uint64_t base = 0;  // file offset of buf[0]
    uint64_t box = 0;   // file offset of the next top-level box
    bool moov = false;
    uint32_t movieScale = 0;
    uint64_t movieDuration = 0;
    std::vector<Track> tracks;
    std::vector<Sample> samples;  // of all tracks, in file order
    size_t next = 0;
};

class Mp4Demuxer : public Demuxer<Stream> {
    static void addSamples(Stream& s, Track& t, int index) {
        uint32_t count = t.fixedSize ? t.sampleCount : (uint32_t) t.sizes.size();
        if (!t.timescale) t.timescale = 1000;
        size_t e = 0, stts = 0;
        uint32_t used = 0;
        uint64_t dts = 0, sample = 0;
        for (size_t c = 0; c < t.chunks.size() && sample < count && !t.stscFirst.empty(); ++c) {
            while (e + 1 < t.stscFirst.size() && t.stscFirst[e + 1] <= c + 1) e++;
            uint64_t offset = t.chunks[c];
            for (uint32_t k = 0; k < t.stscPer[e] && sample < count; ++k, ++sample) {
                uint32_t size = t.fixedSize ? t.fixedSize : t.sizes[sample];
                bool key = !t.hasSync || std::binary_search(t.sync.begin(), t.sync.end(), (uint32_t) sample + 1);
                s.samples.push_back(Sample{offset, size, (int64_t) (dts * 1000 / t.timescale), key, index});
                offset += size;
                if (stts < t.sttsCount.size()) {
                    dts += t.sttsDelta[stts];
                    if (++used >= t.sttsCount[stts]) stts++, used = 0;
                }
            }
        }
    }

    // Reads a table of count entries of width 32-bit words each, after version/flags and count.
    static bool table(const uint8_t* b, size_t n, size_t skip, size_t width, std::vector<uint32_t>* cols[]) {
        if (n < skip + 4) return false;
        uint32_t count = be32(b + skip);
        if ((n - skip - 4) / (4 * width) < count) return false;
        for (uint32_t i = 0; i < count; ++i)
            for (size_t w = 0; w < width; ++w)
                if (cols[w]) cols[w]->push_back(be32(b + skip + 4 + (i * width + w) * 4));
        return true;
    }

    static void boxes(Stream& s, Track* t, const uint8_t* p, size_t n) {
        while (n >= 8) {
            uint64_t size = be32(p);
            uint32_t type = be32(p + 4);
            size_t hdr = 8;
            if (size == 1 && n >= 16) size = be64(p + 8), hdr = 16;
            else if (size == 0) size = n;
            if (size < hdr || size > n) return;
            const uint8_t* b = p + hdr;
            size_t m = (size_t) size - hdr;
            switch (type) {
            case fcc("trak"): {
                Track tr;
                boxes(s, &tr, b, m);
                if (tr.handler == fcc("vide") && (tr.codec == fcc("avc1") || tr.codec == fcc("avc3"))) tr.mime = kH264;
                else if (tr.handler == fcc("meta")) tr.mime = kMeta;
                if (tr.mime) {
                    addSamples(s, tr, (int) s.tracks.size());
                    s.tracks.push_back(std::move(tr));
                }
                break;
            }
            case fcc("mdia"): case fcc("minf"): case fcc("stbl"):
                if (t) boxes(s, t, b, m);
                break;
            case fcc("mvhd"): case fcc("mdhd"):
                if (m >= (b[0] ? 32u : 20u)) {
                    uint32_t scale = b[0] ? be32(b + 20) : be32(b + 12);
                    uint64_t duration = b[0] ? be64(b + 24) : be32(b + 16);
                    if (type == fcc("mvhd")) s.movieScale = scale, s.movieDuration = duration;
                    else if (t) t->timescale = scale, t->duration = duration;
                }
                break;
            case fcc("hdlr"):
                if (t && m >= 12) t->handler = be32(b + 8);
                break;
            case fcc("stsd"):
                if (t && m >= 16) {
                    t->codec = be32(b + 12);
                    size_t entry = std::min<size_t>(be32(b + 8), m - 8);
                    if ((t->codec == fcc("avc1") || t->codec == fcc("avc3")) && entry > 86)
                        boxes(s, t, b + 8 + 86, entry - 86);  // the boxes after the VisualSampleEntry fields
                }
                break;
            case fcc("avcC"):
                if (t && m >= 7) {
                    t->lengthSize = (b[4] & 3) + 1;
                    size_t i = 5;
                    for (int list = 0; list < 2 && i < m; ++list) {
                        int count = b[i++] & (list ? 0xff : 0x1f);
                        for (int k = 0; k < count && i + 2 <= m && i + 2 + be16(b + i) <= m; ++k) {
                            t->params.push_back(Bytes(b + i + 2, b + i + 2 + be16(b + i)));
                            i += 2 + be16(b + i);
                        }
                    }
                }
                break;
            case fcc("stts"): if (t) { std::vector<uint32_t>* c[] = {&t->sttsCount, &t->sttsDelta}; table(b, m, 4, 2, c); } break;
            case fcc("stsc"): if (t) { std::vector<uint32_t>* c[] = {&t->stscFirst, &t->stscPer, nullptr}; table(b, m, 4, 3, c); } break;
            case fcc("stss"): if (t) { std::vector<uint32_t>* c[] = {&t->sync}; t->hasSync = table(b, m, 4, 1, c); } break;
            case fcc("stco"):
                if (t && m >= 8 && (m - 8) / 4 >= be32(b + 4))
                    for (uint32_t i = 0; i < be32(b + 4); ++i) t->chunks.push_back(be32(b + 8 + i * 4));
                break;
            case fcc("co64"):
                if (t && m >= 8 && (m - 8) / 8 >= be32(b + 4))
                    for (uint32_t i = 0; i < be32(b + 4); ++i) t->chunks.push_back(be64(b + 8 + (size_t) i * 8));
                break;
            case fcc("stsz"):
                if (t && m >= 12) {
                    t->fixedSize = be32(b + 4);
                    t->sampleCount = be32(b + 8);
                    std::vector<uint32_t>* c[] = {&t->sizes};
                    if (!t->fixedSize) table(b, m, 8, 1, c);
                }
                break;
            }
            p += size;
            n -= (size_t) size;
        }
    }

    void emit(int channel, Stream& s, const Sample& sample) {
        const uint8_t* p = &s.buf[sample.offset - s.base];
        Track& t = s.tracks[sample.track];
        Frame f{t.mime, Bytes(), channel, t.seq++, sample.ms, sample.key};
        if (t.mime == kH264) {
            bool params = !sample.key;  // SPS/PPS go before the first NAL unit that is not an AUD
            for (size_t i = 0; i + t.lengthSize <= sample.size;) {
                uint32_t len = 0;
                for (int k = 0; k < t.lengthSize; ++k) len = len << 8 | p[i + k];
                i += t.lengthSize;
                if (len == 0 || len > sample.size - i) break;
                if (!params && (p[i] & 0x1f) != 9) {
                    for (const Bytes& ps : t.params) appendNal(f.data, ps.data(), ps.size());
                    params = true;
                }
                appendNal(f.data, p + i, len);
                i += len;
            }
        } else {
            f.data.assign(p, p + sample.size);
        }
        push(std::move(f));
    }

public:
    void parse(int channel, const uint8_t* data, size_t size, int64_t, int64_t) override {
        Stream& s = streams_[channel];
        s.buf.insert(s.buf.end(), data, data + size);
        uint64_t end = s.base + s.buf.size();
        // Top-level boxes: the moov is read once it is complete, every other box is stepped over.
        while (end >= 8 && s.box >= s.base && s.box <= end - 8) {
            const uint8_t* p = &s.buf[s.box - s.base];
            uint64_t boxSize = be32(p), hdr = 8;
            if (boxSize == 1) {
                if (s.box + 16 > end) break;
                boxSize = be64(p + 8), hdr = 16;
            } else if (boxSize == 0) {
                boxSize = UINT64_MAX - s.box;  // up to the end of the file
            }
            if (boxSize < hdr) {
                s.box = UINT64_MAX;
                break;
            }
            if (be32(p + 4) == fcc("moov") && !s.moov) {
                if (boxSize > end - s.box) break;
                boxes(s, nullptr, p + hdr, (size_t) (boxSize - hdr));
                std::stable_sort(s.samples.begin(), s.samples.end(),
                                 [](const Sample& a, const Sample& b) { return a.offset < b.offset; });
                s.moov = true;
            }
            s.box = boxSize > UINT64_MAX - s.box ? UINT64_MAX : s.box + boxSize;
        }
        if (!s.moov) return;  // keeps every byte until the sample table is known
        for (; s.next < s.samples.size(); ++s.next) {
            const Sample& sample = s.samples[s.next];
            if (sample.offset < s.base) continue;  // data already dropped
            if (sample.offset + sample.size > end) break;
            emit(channel, s, sample);
        }
        uint64_t keep = std::min(s.box, s.next < s.samples.size() ? s.samples[s.next].offset : s.box);
        keep = std::min(std::max(keep, s.base), end);
        s.buf.erase(s.buf.begin(), s.buf.begin() + (size_t) (keep - s.base));
        s.base = keep;
    }

    bool described(int stream) const override {
        const Stream* s = this->stream(stream);
        return s && s->moov;
    }
    // The track's duration in ms: mdhd, or mvhd when the track gives none.
    int64_t duration(int stream, int track) const override {
        const Stream* s = this->stream(stream);
        if (!s || track < 0 || track >= (int) s->tracks.size()) return 0;
        const Track& t = s->tracks[track];
        if (t.duration && t.timescale) return (int64_t) (t.duration * 1000 / t.timescale);
        return s->movieScale ? (int64_t) (s->movieDuration * 1000 / s->movieScale) : 0;
    }
};

}  // namespace

Parser* newMp4Demuxer() { return new Mp4Demuxer(); }
