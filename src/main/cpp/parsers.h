// Byte-stream parsers behind the Java pipeline stages Mp2tDemuxer, Mp4Demuxer, H264Framer and
// MetadataFramer, and the frame type they hand back through popFrame().
#pragma once

#include <cstddef>
#include <cstdint>
#include <deque>
#include <map>
#include <string>
#include <vector>

typedef std::vector<uint8_t> Bytes;

extern const char* const kH264;   // "video/h264": one access unit, Annex-B
extern const char* const kMjpeg;  // "video/mjpeg": one complete JPEG picture
extern const char* const kMeta;   // "application/meta": JSON

// Becomes a Java MediaData(type, data, length, channel, sequence, timestamp, keyFrame).
struct Frame {
    std::string type;
    Bytes data;
    int channel;
    int64_t sequence;   // consecutive per output track, from 0
    int64_t timestamp;  // milliseconds, from about 0
    bool key;
};

inline uint32_t be16(const uint8_t* p) { return (uint32_t) p[0] << 8 | p[1]; }
inline uint32_t be32(const uint8_t* p) { return be16(p) << 16 | be16(p + 2); }
inline uint64_t be64(const uint8_t* p) { return (uint64_t) be32(p) << 32 | be32(p + 4); }

// Appends a 4-byte start code and the NAL unit.
inline void appendNal(Bytes& out, const uint8_t* nal, size_t size) {
    static const uint8_t start[4] = {0, 0, 0, 1};
    out.insert(out.end(), start, start + 4);
    out.insert(out.end(), nal, nal + size);
}

// "channel" is the input the Java side passes with each chunk (the readers always pass 0). Every
// channel has its own parser state and its own queue; output frames keep the input channel.
// "stream" in described()/channelCount()/mimeType()/duration() is that same channel number and
// "track" indexes the supported tracks found in it.
class Parser {
public:
    virtual ~Parser() {}
    virtual void parse(int channel, const uint8_t* data, size_t size, int64_t timestamp, int64_t sequence) = 0;
    virtual void reset() { out_.clear(); }
    virtual bool described(int) const { return false; }
    virtual int channelCount(int) const { return 0; }
    virtual std::string mimeType(int, int) const { return std::string(); }
    virtual int64_t duration(int, int) const { return 0; }

    int queued(int channel) const {
        auto it = out_.find(channel);
        return it == out_.end() ? 0 : (int) it->second.size();
    }
    bool pop(int channel, Frame& frame) {
        auto it = out_.find(channel);
        if (it == out_.end() || it->second.empty()) return false;
        frame = std::move(it->second.front());
        it->second.pop_front();
        return true;
    }

protected:
    void push(Frame&& frame) { out_[frame.channel].push_back(std::move(frame)); }
    std::map<int, std::deque<Frame>> out_;
};

// A demuxer's state S per channel, whose tracks each have a mime: lookup, reset and what
// channelCount()/mimeType() answer from those tracks.
template <class S>
class Demuxer : public Parser {
public:
    void reset() override {
        streams_.clear();
        Parser::reset();
    }
    int channelCount(int stream) const override {
        const S* s = this->stream(stream);
        return s ? (int) s->tracks.size() : 0;
    }
    std::string mimeType(int stream, int track) const override {
        const S* s = this->stream(stream);
        return s && track >= 0 && track < (int) s->tracks.size() ? s->tracks[track].mime : "";
    }

protected:
    std::map<int, S> streams_;

    const S* stream(int channel) const {
        auto it = streams_.find(channel);
        return it == streams_.end() ? nullptr : &it->second;
    }
};

Parser* newTsDemuxer();
Parser* newMp4Demuxer();
Parser* newH264Framer();
Parser* newMetadataFramer();
