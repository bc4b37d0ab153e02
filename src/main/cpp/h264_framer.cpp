// H.264 Annex-B byte stream, fed in chunks split anywhere, to access units: one frame per access
// unit, key frame when it holds an IDR slice, the last SPS/PPS put in front of key frames that
// come without them.
#include "parsers.h"

namespace {

class H264Framer : public Parser {
    struct State {
        Bytes tail;              // bytes after the last start code found
        size_t scan = 0;         // where the start code search resumes in tail
        bool inNal = false;      // tail begins with a NAL unit (not with bytes before any start code)
        std::vector<Bytes> au;   // complete NAL units of the access unit being built
        bool auVcl = false;
        int64_t auTs = 0;
        Bytes sps, pps;
        int64_t nextSeq = 0;
        int64_t lastIn = 0;
        bool anyIn = false;
    };
    std::map<int, State> state_;

    // The NAL unit in tail[0, end) is complete.
    void closeNal(State& s, size_t end) {
        if (!s.inNal) return;
        while (end > 0 && s.tail[end - 1] == 0) end--;  // trailing zero bytes
        if (end == 0) return;
        Bytes nal(s.tail.begin(), s.tail.begin() + end);
        int type = nal[0] & 0x1f;
        if (type == 7) s.sps = nal;
        if (type == 8) s.pps = nal;
        if (type >= 1 && type <= 5) s.auVcl = true;
        s.au.push_back(std::move(nal));
    }

    void emit(int channel, State& s) {
        if (s.auVcl) {
            bool key = false, sps = false, pps = false;
            for (const Bytes& n : s.au) {
                int type = n[0] & 0x1f;
                key |= type == 5;
                sps |= type == 7;
                pps |= type == 8;
            }
            Bytes out;
            size_t k = 0;
            if ((s.au[0][0] & 0x1f) == 9) appendNal(out, s.au[k].data(), s.au[k].size()), k++;  // AUD stays first
            if (key && !sps && !s.sps.empty()) appendNal(out, s.sps.data(), s.sps.size());
            if (key && !pps && !s.pps.empty()) appendNal(out, s.pps.data(), s.pps.size());
            for (; k < s.au.size(); ++k) appendNal(out, s.au[k].data(), s.au[k].size());
            push(Frame{kH264, std::move(out), channel, s.nextSeq++, s.auTs, key});
        }
        s.au.clear();
        s.auVcl = false;
    }

public:
    void reset() override {
        state_.clear();
        Parser::reset();
    }

    void parse(int channel, const uint8_t* data, size_t size, int64_t timestamp, int64_t sequence) override {
        State& s = state_[channel];
        if (s.anyIn && sequence != s.lastIn + 1) {
            // Input was lost in between: what came before the gap ends there, and the output
            // sequence skips a number so the renderer waits for the next key frame.
            closeNal(s, s.tail.size());
            emit(channel, s);
            s.tail.clear();
            s.scan = 0;
            s.inNal = false;
            s.nextSeq++;
        }
        s.anyIn = true;
        s.lastIn = sequence;
        s.tail.insert(s.tail.end(), data, data + size);

        size_t i = s.scan;
        // A start code is handled once the NAL header and the byte after it have arrived.
        while (i + 4 < s.tail.size()) {
            if (s.tail[i] != 0 || s.tail[i + 1] != 0 || s.tail[i + 2] != 1) {
                i++;
                continue;
            }
            closeNal(s, i);
            int type = s.tail[i + 3] & 0x1f;
            bool firstMb = (s.tail[i + 4] & 0x80) != 0;  // first_mb_in_slice == 0
            bool starts = type == 9 || type == 7 || type == 8 || type == 6 || (type >= 14 && type <= 18) ||
                          ((type == 1 || type == 5) && firstMb);
            if (s.auVcl && starts) emit(channel, s);
            if (s.au.empty()) s.auTs = timestamp;
            s.tail.erase(s.tail.begin(), s.tail.begin() + i + 3);
            s.inNal = true;
            i = 1;
        }
        s.scan = i;
    }
};

}  // namespace

Parser* newH264Framer() { return new H264Framer(); }
