// Metadata byte stream, split anywhere, to single JSON documents: a document starts at a '{'
// outside any document and ends where its braces balance again, not counting those in strings.
// Bytes between documents are skipped.
#include "parsers.h"

namespace {

class MetadataFramer : public Parser {
    struct State {
        Bytes doc;
        int depth = 0;
        bool inString = false;
        bool escape = false;
        int64_t ts = 0;
        int64_t seq = 0;
    };
    std::map<int, State> state_;

public:
    void reset() override {
        state_.clear();
        Parser::reset();
    }

    void parse(int channel, const uint8_t* data, size_t size, int64_t timestamp, int64_t) override {
        State& s = state_[channel];
        for (size_t i = 0; i < size; ++i) {
            uint8_t c = data[i];
            if (s.depth == 0) {
                if (c != '{') continue;
                s.doc.clear();
                s.ts = timestamp;  // a document has the time of the chunk it starts in
            }
            s.doc.push_back(c);
            if (s.inString) {
                if (s.escape) s.escape = false;
                else if (c == '\\') s.escape = true;
                else if (c == '"') s.inString = false;
            } else if (c == '"') {
                s.inString = true;
            } else if (c == '{' || c == '[') {
                s.depth++;
            } else if ((c == '}' || c == ']') && --s.depth == 0) {
                push(Frame{kMeta, std::move(s.doc), channel, s.seq++, s.ts, true});
                s.doc = Bytes();
            }
        }
    }
};

}  // namespace

Parser* newMetadataFramer() { return new MetadataFramer(); }
