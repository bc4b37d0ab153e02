// RTSP client: DESCRIBE, SETUP of every supported track with RTP interleaved on the RTSP TCP
// connection (track n on channels 2n and 2n+1), PLAY, OPTIONS as keep-alive, TEARDOWN.
// A reader thread takes the '$' frames and the RTSP answers off the socket; processMessages(),
// called from the Java loop, takes the next RTSP step on each answer.
//
// SDP media understood (first payload type of each m= line):
//   m=video ... with a=rtpmap:<pt> H264/90000 (optional a=fmtp sprop-parameter-sets) -> "video/h264"
//   m=video ... 26 (or a=rtpmap:<pt> JPEG/90000), RTP/JPEG of RFC 2435           -> "video/mjpeg"
//   m=application ... with a=rtpmap:<pt> meta/<clock>: the metadata track, whose RTP payloads are
//     the bytes of JSON documents, a packet with the marker bit ends a document  -> "application/meta"
// Other media are not set up. Frames come out on channel 0 (the one stream of the session) with
// times in ms: (RTP timestamp - first RTP timestamp of the track) / clock rate, plus the time from
// the first RTP packet of the session to the first packet of the track.
#include "rtsp_client.h"

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <chrono>
#include <cstdlib>
#include <cstring>
#include <mutex>
#include <sstream>
#include <thread>

#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

namespace {

typedef std::chrono::steady_clock Clock;

// Huffman and quantisation tables of JPEG Annex K (quantisation in zigzag order); RFC 2435 sends
// none of the Huffman tables and, for Q below 128, none of the quantisation tables.
const uint8_t kLumDcBits[16] = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
const uint8_t kChmDcBits[16] = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
const uint8_t kDcVals[12] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
const uint8_t kLumAcBits[16] = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 125};
const uint8_t kLumAcVals[162] = {
    1, 2, 3, 0, 4, 17, 5, 18, 33, 49, 65, 6, 19, 81, 97, 7, 34, 113, 20, 50, 129, 145, 161, 8, 35, 66, 177,
    193, 21, 82, 209, 240, 36, 51, 98, 114, 130, 9, 10, 22, 23, 24, 25, 26, 37, 38, 39, 40, 41, 42, 52, 53, 54,
    55, 56, 57, 58, 67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85, 86, 87, 88, 89, 90, 99, 100, 101, 102, 103, 104,
    105, 106, 115, 116, 117, 118, 119, 120, 121, 122, 131, 132, 133, 134, 135, 136, 137, 138, 146, 147, 148, 149,
    150, 151, 152, 153, 154, 162, 163, 164, 165, 166, 167, 168, 169, 170, 178, 179, 180, 181, 182, 183, 184, 185,
    186, 194, 195, 196, 197, 198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218, 225, 226, 227,
    228, 229, 230, 231, 232, 233, 234, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250};
const uint8_t kChmAcBits[16] = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 119};
const uint8_t kChmAcVals[162] = {
    0, 1, 2, 3, 17, 4, 5, 33, 49, 6, 18, 65, 81, 7, 97, 113, 19, 34, 50, 129, 8, 20, 66, 145, 161, 177, 193,
    9, 35, 51, 82, 240, 21, 98, 114, 209, 10, 22, 36, 52, 225, 37, 241, 23, 24, 25, 26, 38, 39, 40, 41, 42, 53,
    54, 55, 56, 57, 58, 67, 68, 69, 70, 71, 72, 73, 74, 83, 84, 85, 86, 87, 88, 89, 90, 99, 100, 101, 102, 103,
    104, 105, 106, 115, 116, 117, 118, 119, 120, 121, 122, 130, 131, 132, 133, 134, 135, 136, 137, 138, 146, 147,
    148, 149, 150, 151, 152, 153, 154, 162, 163, 164, 165, 166, 167, 168, 169, 170, 178, 179, 180, 181, 182, 183,
    184, 185, 186, 194, 195, 196, 197, 198, 199, 200, 201, 202, 210, 211, 212, 213, 214, 215, 216, 217, 218, 226,
    227, 228, 229, 230, 231, 232, 233, 234, 242, 243, 244, 245, 246, 247, 248, 249, 250};
const uint8_t kLumQ[64] = {
    16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40, 26, 24, 22, 22, 24, 49, 35, 37, 29, 40, 58, 51,
    61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56, 80, 109, 81, 87, 95, 98, 103, 104, 103, 62, 77,
    113, 121, 112, 100, 120, 92, 101, 103, 99};
const uint8_t kChmQ[64] = {
    17, 18, 18, 24, 21, 24, 47, 26, 26, 47, 99, 66, 56, 66, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
    99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
    99, 99, 99, 99, 99, 99, 99, 99};

// Quantisation tables for an RTP/JPEG Q factor of 1..99 (RFC 2435, section 4.2).
Bytes qTables(int q) {
    int f = q < 1 ? 1 : q > 99 ? 99 : q;
    f = f < 50 ? 5000 / f : 200 - f * 2;
    Bytes t(128);
    for (int i = 0; i < 64; ++i) {
        t[i] = (uint8_t) std::min(255, std::max(1, (kLumQ[i] * f + 50) / 100));
        t[64 + i] = (uint8_t) std::min(255, std::max(1, (kChmQ[i] * f + 50) / 100));
    }
    return t;
}

void put(Bytes& o, std::initializer_list<int> bytes) {
    for (int b : bytes) o.push_back((uint8_t) b);
}

void dht(Bytes& o, int cls, const uint8_t* bits, const uint8_t* vals, int n) {
    put(o, {0xff, 0xc4, (19 + n) >> 8, (19 + n) & 0xff, cls});
    o.insert(o.end(), bits, bits + 16);
    o.insert(o.end(), vals, vals + n);
}

// JPEG headers for an RTP/JPEG picture: type 0 is 4:2:2, type 1 is 4:2:0; qt holds one table
// for all components or two (luma, chroma).
Bytes jpegHeader(int type, int width, int height, const Bytes& qt, int dri) {
    Bytes o;
    put(o, {0xff, 0xd8});
    int tables = qt.size() >= 128 ? 2 : 1;
    for (int k = 0; k < tables; ++k) {
        put(o, {0xff, 0xdb, 0, 67, k});
        o.insert(o.end(), qt.begin() + 64 * k, qt.begin() + 64 * k + 64);
    }
    if (dri) put(o, {0xff, 0xdd, 0, 4, dri >> 8, dri & 0xff});
    put(o, {0xff, 0xc0, 0, 17, 8, height >> 8, height & 0xff, width >> 8, width & 0xff, 3,
            1, type ? 0x22 : 0x21, 0, 2, 0x11, tables - 1, 3, 0x11, tables - 1});
    dht(o, 0x00, kLumDcBits, kDcVals, 12);
    dht(o, 0x10, kLumAcBits, kLumAcVals, 162);
    dht(o, 0x01, kChmDcBits, kDcVals, 12);
    dht(o, 0x11, kChmAcBits, kChmAcVals, 162);
    put(o, {0xff, 0xda, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});
    return o;
}

Bytes base64(const std::string& s) {
    static const char* abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    Bytes out;
    uint32_t acc = 0;
    int bits = 0;
    for (char c : s) {
        const char* p = c ? strchr(abc, c) : nullptr;
        if (!p) continue;
        acc = acc << 6 | (uint32_t) (p - abc);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out.push_back((uint8_t) (acc >> bits));
        }
    }
    return out;
}

std::string lower(std::string s) {
    std::transform(s.begin(), s.end(), s.begin(), [](unsigned char c) { return (char) tolower(c); });
    return s;
}

struct Track {
    std::string media, encoding, control;
    int payload = -1;
    uint32_t clock = 90000;
    const char* mime = nullptr;
    int channel = -1;  // interleaved channel of its RTP packets
    Bytes sprop;       // SPS/PPS from the SDP, Annex-B
    bool seen = false;
    uint16_t nextSeq = 0;
    uint32_t lastTs = 0;
    int64_t extTs = 0, offsetMs = 0;
    // the unit (access unit, picture, document) being received
    bool open = false, drop = false, fu = false, key = false, sps = false, head = false;
    size_t afterAud = 0;  // where SPS/PPS go in the unit: after a leading AUD
    uint32_t unitTs = 0;
    int64_t unitMs = 0;
    Bytes unit;
    int jpegType = 0, width = 0, height = 0, dri = 0;
    Bytes qt;
    int64_t seq = 0;
};

struct Response {
    int code = 0;
    std::map<std::string, std::string> headers;  // names in lower case
    std::string body;
};

class Session : public RtspSession {
    std::mutex mutex_;  // guards what the reader thread shares: fd_, tracks_, responses_, frames_, playing_
    std::thread reader_;
    std::atomic<bool> stop_{false};
    std::atomic<int> link_{0};  // 0 connecting, 1 connected, -1 closed
    int fd_ = -1;
    std::string url_, host_, port_, base_, aggregate_, session_;
    bool record_ = true, requested_ = false, described_ = false, playing_ = false, started_ = false;
    int cseq_ = 0, timeout_ = 60;
    size_t setup_ = 0;
    std::map<int, std::string> pending_;
    std::deque<Response> responses_;
    std::vector<Track> tracks_;
    std::deque<Frame> frames_;
    Clock::time_point start_, lastSend_;

    int dial() {
        addrinfo hints = addrinfo();
        hints.ai_socktype = SOCK_STREAM;
        addrinfo* res = nullptr;
        if (getaddrinfo(host_.c_str(), port_.c_str(), &hints, &res) != 0) return -1;
        int fd = -1;
        for (addrinfo* a = res; a && fd < 0 && !stop_; a = a->ai_next) {
            fd = socket(a->ai_family, SOCK_STREAM, 0);
            if (fd < 0) continue;
            int flags = fcntl(fd, F_GETFL, 0);
            fcntl(fd, F_SETFL, flags | O_NONBLOCK);
            bool ok = ::connect(fd, a->ai_addr, a->ai_addrlen) == 0;
            if (!ok && errno == EINPROGRESS) {
                // up to 10 s, looking at stop_ every 100 ms so disconnect() need not wait
                pollfd pfd = {fd, POLLOUT, 0};
                for (int waited = 0; !stop_ && waited < 10000 && poll(&pfd, 1, 100) == 0; waited += 100) {}
                int err = 0;
                socklen_t len = sizeof err;
                ok = !stop_ && (pfd.revents & POLLOUT) && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && !err;
            }
            if (ok) {
                fcntl(fd, F_SETFL, flags);
            } else {
                ::close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
        return fd;
    }

    static Response parseHead(const std::string& head) {
        Response r;
        std::istringstream in(head);
        std::string line;
        std::getline(in, line);
        if (line.compare(0, 5, "RTSP/") == 0 && line.find(' ') != std::string::npos)
            r.code = atoi(line.c_str() + line.find(' ') + 1);
        while (std::getline(in, line)) {
            if (!line.empty() && line.back() == '\r') line.pop_back();
            size_t c = line.find(':');
            if (c == std::string::npos) continue;
            size_t v = line.find_first_not_of(' ', c + 1);
            r.headers[lower(line.substr(0, c))] = v == std::string::npos ? "" : line.substr(v);
        }
        return r;
    }

    // The reader thread: connects, then splits the incoming bytes into RTP packets and answers.
    void run() {
        int fd = dial();
        {
            std::lock_guard<std::mutex> lock(mutex_);
            fd_ = fd;
        }
        if (fd < 0) {
            link_ = -1;
            return;
        }
        link_ = 1;
        Bytes buf;
        uint8_t tmp[16384];
        static const char blank[] = "\r\n\r\n";
        while (!stop_) {
            ssize_t got = recv(fd, tmp, sizeof tmp, 0);
            if (got <= 0) break;
            buf.insert(buf.end(), tmp, tmp + got);
            size_t p = 0;
            while (p < buf.size()) {
                if (buf[p] == '$') {
                    if (buf.size() - p < 4 || buf.size() - p - 4 < be16(&buf[p + 2])) break;
                    size_t len = be16(&buf[p + 2]);
                    std::lock_guard<std::mutex> lock(mutex_);
                    rtp(buf[p + 1], &buf[p + 4], len);
                    p += 4 + len;
                } else if (buf[p] == '\r' || buf[p] == '\n') {
                    p++;
                } else {
                    auto end = std::search(buf.begin() + p, buf.end(), blank, blank + 4);
                    if (end == buf.end()) break;
                    Response r = parseHead(std::string(buf.begin() + p, end + 2));
                    size_t body = end + 4 - buf.begin(), len = strtoul(r.headers["content-length"].c_str(), nullptr, 10);
                    if (buf.size() - body < len) break;
                    r.body.assign(buf.begin() + body, buf.begin() + body + len);
                    p = body + len;
                    if (r.code) {  // requests from the server are not answered
                        std::lock_guard<std::mutex> lock(mutex_);
                        responses_.push_back(std::move(r));
                    }
                }
            }
            buf.erase(buf.begin(), buf.begin() + p);
        }
        link_ = -1;
    }

    void nal(Track& t, const uint8_t* d, size_t n) {
        if (!n) return;
        t.key |= (d[0] & 0x1f) == 5;
        t.sps |= (d[0] & 0x1f) == 7;
        appendNal(t.unit, d, n);
        if (t.unit.size() == n + 4 && (d[0] & 0x1f) == 9) t.afterAud = t.unit.size();
    }

    void depacketize(Track& t, const uint8_t* d, size_t n) {
        if (!n) return;
        if (t.mime == kH264) {
            int type = d[0] & 0x1f;
            if (type >= 1 && type <= 23) {
                nal(t, d, n);
            } else if (type == 24) {  // STAP-A
                for (size_t i = 1; i + 2 <= n && be16(d + i) <= n - i - 2; i += 2 + be16(d + i)) nal(t, d + i + 2, be16(d + i));
            } else if (type == 28 && n >= 2) {  // FU-A
                if (d[1] & 0x80) {
                    uint8_t h = (uint8_t) ((d[0] & 0xe0) | (d[1] & 0x1f));
                    nal(t, &h, 1);
                    t.fu = true;
                } else if (!t.fu) {
                    t.drop = true;
                    return;
                }
                t.unit.insert(t.unit.end(), d + 2, d + n);
                if (d[1] & 0x40) t.fu = false;
            }
        } else if (t.mime == kMjpeg) {  // RFC 2435
            size_t i = 8;
            if (n < 8 || (d[4] >= 64 && n < 12)) {
                t.drop = true;
                return;
            }
            uint32_t offset = be32(d) & 0xffffff;
            int dri = d[4] >= 64 ? (int) be16(d + 8) : 0;
            if (d[4] >= 64) i = 12;
            if (offset == 0) {
                if (d[5] >= 128) {
                    size_t len = n >= i + 4 ? be16(d + i + 2) : 0;
                    i += 4;
                    if (len && n >= i + len) t.qt.assign(d + i, d + i + len);  // else the last tables stay
                    i += len;
                } else {
                    t.qt = qTables(d[5]);
                }
                if (t.qt.size() < 64 || i > n) {
                    t.drop = true;
                    return;
                }
                t.jpegType = d[4] & 1;
                t.width = d[6] * 8;
                t.height = d[7] * 8;
                t.dri = dri;
                t.head = true;
            } else if (!t.head || offset != t.unit.size()) {
                t.drop = true;
                return;
            }
            t.unit.insert(t.unit.end(), d + i, d + n);
        } else {
            t.unit.insert(t.unit.end(), d, d + n);
        }
    }

    // The unit is complete; a broken one is dropped and leaves a gap in the sequence numbers.
    void finish(Track& t, bool lost) {
        t.open = false;
        if (t.drop || lost) {
            t.seq++;
            return;
        }
        if (t.unit.empty()) return;
        Frame f{t.mime, Bytes(), 0, t.seq++, t.unitMs, true};
        if (t.mime == kH264) {
            f.data = t.unit;
            if (t.key && !t.sps) f.data.insert(f.data.begin() + t.afterAud, t.sprop.begin(), t.sprop.end());
            f.key = t.key;
        } else if (t.mime == kMjpeg) {
            f.data = jpegHeader(t.jpegType, t.width, t.height, t.qt, t.dri);
            f.data.insert(f.data.end(), t.unit.begin(), t.unit.end());
            if (t.unit.size() < 2 || t.unit[t.unit.size() - 2] != 0xff || t.unit.back() != 0xd9) put(f.data, {0xff, 0xd9});
        } else {
            f.data.swap(t.unit);
        }
        if (record_) frames_.push_back(std::move(f));
    }

    // One RTP packet from the interleaved channel (called with mutex_ held).
    void rtp(int channel, const uint8_t* p, size_t n) {
        Track* t = nullptr;
        for (Track& k : tracks_)
            if (k.channel == channel) t = &k;
        if (!t || n < 12 || (p[0] >> 6) != 2) return;
        size_t off = 12 + 4 * (p[0] & 0x0f), end = n;
        if ((p[0] & 0x10) && off + 4 <= n) off += 4 + 4 * be16(p + off + 2);
        if (p[0] & 0x20) end -= std::min<size_t>(p[n - 1], n);
        if (off > end) return;
        uint16_t seq = (uint16_t) be16(p + 2);
        uint32_t ts = be32(p + 4);
        Clock::time_point now = Clock::now();
        if (!started_) started_ = true, start_ = now;
        bool gap = t->seen && seq != t->nextSeq;
        if (!t->seen) {
            t->seen = true;
            t->lastTs = ts;
            t->offsetMs = std::chrono::duration_cast<std::chrono::milliseconds>(now - start_).count();
        }
        t->extTs += (int32_t) (ts - t->lastTs);
        t->lastTs = ts;
        t->nextSeq = (uint16_t) (seq + 1);
        // A new timestamp ends a unit whose marker packet did not come; after a loss it is broken.
        if (t->open && ts != t->unitTs) finish(*t, gap);
        if (!t->open) {
            t->open = true;
            t->drop = t->fu = t->key = t->sps = t->head = false;
            t->afterAud = 0;
            t->unit.clear();
            t->unitTs = ts;
            t->unitMs = t->extTs * 1000 / t->clock + t->offsetMs;
        }
        if (gap) t->drop = true;  // the lost packets may have been part of this unit
        if (!t->drop) depacketize(*t, p + off, end - off);
        if (p[1] & 0x80) finish(*t, false);
    }

    void request(const std::string& method, const std::string& url, const std::string& extra) {
        int fd;
        {
            std::lock_guard<std::mutex> lock(mutex_);
            fd = fd_;
        }
        if (fd < 0) return;
        pending_[++cseq_] = method;
        std::string req = method + " " + url + " RTSP/1.0\r\nCSeq: " + std::to_string(cseq_) + "\r\nUser-Agent: native-lib\r\n";
        if (!session_.empty()) req += "Session: " + session_ + "\r\n";
        req += extra + "\r\n";
        ::send(fd, req.data(), req.size(), MSG_NOSIGNAL);
        lastSend_ = Clock::now();
    }

    std::string resolve(const std::string& control) const {
        if (control.empty() || control == "*") return base_;
        if (control.find("://") != std::string::npos) return control;
        return base_ + (!base_.empty() && base_.back() == '/' ? "" : "/") + control;
    }

    void describe(const std::string& sdp) {
        std::vector<Track> tracks;
        std::istringstream in(sdp);
        std::string line;
        while (std::getline(in, line)) {
            if (!line.empty() && line.back() == '\r') line.pop_back();
            if (line.compare(0, 2, "m=") == 0) {
                tracks.push_back(Track());
                std::istringstream m(line.substr(2));
                std::string port, proto;
                m >> tracks.back().media >> port >> proto >> tracks.back().payload;
                if (tracks.back().payload == 26) tracks.back().encoding = "JPEG";
            } else if (line.compare(0, 10, "a=control:") == 0) {
                (tracks.empty() ? aggregate_ : tracks.back().control) = line.substr(10);
            } else if (!tracks.empty() && line.compare(0, 9, "a=rtpmap:") == 0) {
                Track& t = tracks.back();
                size_t sp = line.find(' ');
                if (atoi(line.c_str() + 9) == t.payload && sp != std::string::npos) {
                    std::string enc = line.substr(sp + 1);
                    t.encoding = enc.substr(0, enc.find('/'));
                    if (enc.find('/') != std::string::npos && atoi(enc.c_str() + enc.find('/') + 1) > 0)
                        t.clock = (uint32_t) atoi(enc.c_str() + enc.find('/') + 1);
                }
            } else if (!tracks.empty() && line.compare(0, 7, "a=fmtp:") == 0 && line.find("sprop-parameter-sets=") != std::string::npos) {
                std::string sets = line.substr(line.find("sprop-parameter-sets=") + 21);
                std::istringstream list(sets.substr(0, sets.find(';')));
                std::string item;
                while (std::getline(list, item, ',')) {
                    Bytes nal = base64(item);
                    if (!nal.empty()) appendNal(tracks.back().sprop, nal.data(), nal.size());
                }
            }
        }
        std::vector<Track> supported;
        for (Track& t : tracks) {
            std::string enc = lower(t.encoding);
            t.mime = t.media == "video" && enc == "h264" ? kH264
                   : t.media == "video" && enc == "jpeg" ? kMjpeg
                   : t.media == "application" && enc == "meta" ? kMeta : nullptr;
            if (t.mime) supported.push_back(t);
        }
        std::lock_guard<std::mutex> lock(mutex_);
        tracks_ = supported;
        described_ = true;
    }

    void setupNext() {
        if (setup_ < tracks_.size()) {
            int channel = 2 * (int) setup_;
            {
                std::lock_guard<std::mutex> lock(mutex_);
                tracks_[setup_].channel = channel;
            }
            request("SETUP", resolve(tracks_[setup_].control), "Transport: RTP/AVP/TCP;unicast;interleaved=" +
                    std::to_string(channel) + "-" + std::to_string(channel + 1) + "\r\n");
        } else {
            request("PLAY", resolve(aggregate_), "Range: npt=0.000-\r\n");
        }
    }

    // Ends the session on a refused request; the reader thread sees the connection close.
    void drop() {
        std::lock_guard<std::mutex> lock(mutex_);
        playing_ = false;
        if (fd_ >= 0) shutdown(fd_, SHUT_RDWR);
    }

public:
    ~Session() override { disconnect(); }

    // record: keep the received frames for popFrame(); false receives and discards them.
    void connect(const std::string& uri, bool record) override {
        if (reader_.joinable()) return;
        url_ = uri;
        record_ = record;
        size_t scheme = uri.find("://");
        std::string rest = scheme == std::string::npos ? uri : uri.substr(scheme + 3);
        std::string authority = rest.substr(0, rest.find('/'));
        if (authority.rfind('@') != std::string::npos) authority.erase(0, authority.rfind('@') + 1);
        size_t colon = authority.rfind(':');
        bool port = colon != std::string::npos && authority.find(']', colon) == std::string::npos;
        host_ = port ? authority.substr(0, colon) : authority;
        port_ = port ? authority.substr(colon + 1) : "554";
        if (host_.size() > 1 && host_[0] == '[') host_ = host_.substr(1, host_.size() - 2);
        reader_ = std::thread(&Session::run, this);
    }

    void disconnect() override {
        stop_ = true;
        if (link_ == 1 && !session_.empty()) request("TEARDOWN", resolve(aggregate_), "");
        {
            std::lock_guard<std::mutex> lock(mutex_);
            playing_ = false;
            if (fd_ >= 0) shutdown(fd_, SHUT_RDWR);
        }
        if (reader_.joinable()) reader_.join();
        std::lock_guard<std::mutex> lock(mutex_);
        if (fd_ >= 0) ::close(fd_);
        fd_ = -1;
    }

    void processMessages() override {
        std::deque<Response> responses;
        {
            std::lock_guard<std::mutex> lock(mutex_);
            responses.swap(responses_);
        }
        if (link_ == 1 && !requested_ && !stop_) {
            requested_ = true;
            request("DESCRIBE", url_, "Accept: application/sdp\r\n");
        }
        for (Response& r : responses) {
            auto it = pending_.find(atoi(r.headers["cseq"].c_str()));
            if (it == pending_.end()) continue;
            std::string method = it->second;
            pending_.erase(it);
            if (method == "OPTIONS" || method == "TEARDOWN") continue;
            if (r.code != 200) {
                drop();
                continue;
            }
            if (method == "DESCRIBE") {
                base_ = !r.headers["content-base"].empty() ? r.headers["content-base"]
                      : !r.headers["content-location"].empty() ? r.headers["content-location"] : url_;
                describe(r.body);
                if (tracks_.empty()) drop();
                else setupNext();
            } else if (method == "SETUP") {
                const std::string& session = r.headers["session"];
                session_ = session.substr(0, session.find(';'));
                size_t timeout = session.find("timeout=");
                if (timeout != std::string::npos && atoi(session.c_str() + timeout + 8) > 0) timeout_ = atoi(session.c_str() + timeout + 8);
                const std::string& transport = r.headers["transport"];
                if (transport.find("interleaved=") != std::string::npos) {
                    std::lock_guard<std::mutex> lock(mutex_);
                    tracks_[setup_].channel = atoi(transport.c_str() + transport.find("interleaved=") + 12);
                }
                setup_++;
                setupNext();
            } else if (method == "PLAY") {
                std::lock_guard<std::mutex> lock(mutex_);
                playing_ = true;
            }
        }
        // keep-alive within the session timeout
        if (playing() && Clock::now() - lastSend_ > std::chrono::seconds(timeout_ / 2)) request("OPTIONS", url_, "");
    }

    bool playing() override {
        std::lock_guard<std::mutex> lock(mutex_);
        return playing_ && link_ == 1;
    }
    bool described(int stream) override { return stream == 0 && described_; }
    int channelCount(int stream) override { return stream == 0 ? (int) tracks_.size() : 0; }
    std::string mimeType(int stream, int track) override {
        return stream == 0 && track >= 0 && track < (int) tracks_.size() ? tracks_[track].mime : "";
    }
    bool hasFrame(int channel) override {
        std::lock_guard<std::mutex> lock(mutex_);
        return channel == 0 && !frames_.empty();
    }
    bool pop(int channel, Frame& frame) override {
        std::lock_guard<std::mutex> lock(mutex_);
        if (channel != 0 || frames_.empty()) return false;
        frame = std::move(frames_.front());
        frames_.pop_front();
        return true;
    }
};

}  // namespace

RtspSession* newRtspSession() { return new Session(); }
