// JNI entry points of the native methods declared in us.selsatia.v5playerlib.Pipeline:
// Mp2tDemuxer, Mp4Demuxer, H264Framer and MetadataFramer (a descriptor per Java object, holding
// a Parser) and RtspClient (a descriptor holding an RtspSession).
#include <jni.h>

#include <cstdint>

#include "parsers.h"
#include "rtsp_client.h"

const char* const kH264 = "video/h264";
const char* const kMjpeg = "video/mjpeg";
const char* const kMeta = "application/meta";

namespace {

Parser* parser(jlong d) { return reinterpret_cast<Parser*>((intptr_t) d); }
RtspSession* client(jlong d) { return reinterpret_cast<RtspSession*>((intptr_t) d); }

// new MediaData(type, data, length, channel, sequence, timestamp, keyFrame)
jobject mediaData(JNIEnv* env, const Frame& f) {
    jclass cls = env->FindClass("us/selsatia/v5playerlib/Pipeline/MediaData");
    if (!cls) return nullptr;
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;[BIIJJZ)V");
    jstring type = env->NewStringUTF(f.type.c_str());
    jbyteArray data = env->NewByteArray((jsize) f.data.size());
    env->SetByteArrayRegion(data, 0, (jsize) f.data.size(), reinterpret_cast<const jbyte*>(f.data.data()));
    jobject o = env->NewObject(cls, ctor, type, data, (jint) f.data.size(), (jint) f.channel, (jlong) f.sequence,
                               (jlong) f.timestamp, (jboolean) f.key);
    env->DeleteLocalRef(type);
    env->DeleteLocalRef(data);
    env->DeleteLocalRef(cls);
    return o;
}

// Returns how many frames the channel has queued.
jint parse(JNIEnv* env, jlong d, jint channel, jbyteArray frame, jint length, jlong timestamp, jlong sequence) {
    if (!d) return 0;
    if (frame && length > 0) {
        if (length > env->GetArrayLength(frame)) length = env->GetArrayLength(frame);
        jbyte* bytes = env->GetByteArrayElements(frame, nullptr);
        parser(d)->parse(channel, reinterpret_cast<const uint8_t*>(bytes), (size_t) length, timestamp, sequence);
        env->ReleaseByteArrayElements(frame, bytes, JNI_ABORT);
    }
    return parser(d)->queued(channel);
}

jobject pop(JNIEnv* env, jlong d, jint channel) {
    Frame f;
    return d && parser(d)->pop(channel, f) ? mediaData(env, f) : nullptr;
}

}  // namespace

#define JNI(cls, ret, name) extern "C" JNIEXPORT ret JNICALL Java_us_selsatia_v5playerlib_Pipeline_##cls##_##name

#define PARSER_JNI(cls, factory)                                                                                  \
    JNI(cls, jlong, createDemuxer)(JNIEnv*, jobject) { return (jlong) (intptr_t) factory(); }                     \
    JNI(cls, void, releaseDemuxer)(JNIEnv*, jobject, jlong d) { delete parser(d); }                               \
    JNI(cls, void, reset)(JNIEnv*, jobject, jlong d) { if (d) parser(d)->reset(); }                                \
    JNI(cls, jint, parseFrame)(JNIEnv* env, jobject, jlong d, jint ch, jbyteArray a, jint n, jlong ts, jlong seq) { \
        return parse(env, d, ch, a, n, ts, seq);                                                                   \
    }                                                                                                              \
    JNI(cls, jboolean, hasFrame)(JNIEnv*, jobject, jlong d, jint ch) { return d && parser(d)->queued(ch) > 0; }    \
    JNI(cls, jobject, popFrame)(JNIEnv* env, jobject, jlong d, jint ch) { return pop(env, d, ch); }

#define DEMUXER_JNI(cls)                                                                                           \
    JNI(cls, jboolean, described)(JNIEnv*, jobject, jlong d, jint s) { return d && parser(d)->described(s); }      \
    JNI(cls, jint, channelCount)(JNIEnv*, jobject, jlong d, jint s) { return d ? parser(d)->channelCount(s) : 0; } \
    JNI(cls, jstring, channelMimeType)(JNIEnv* env, jobject, jlong d, jint s, jint t) {                            \
        return d ? env->NewStringUTF(parser(d)->mimeType(s, t).c_str()) : nullptr;                                 \
    }                                                                                                              \
    JNI(cls, jlong, duration)(JNIEnv*, jobject, jlong d, jint s, jint t) { return d ? parser(d)->duration(s, t) : 0; }

PARSER_JNI(Mp2tDemuxer, newTsDemuxer)
DEMUXER_JNI(Mp2tDemuxer)
PARSER_JNI(Mp4Demuxer, newMp4Demuxer)
DEMUXER_JNI(Mp4Demuxer)
PARSER_JNI(H264Framer, newH264Framer)
PARSER_JNI(MetadataFramer, newMetadataFramer)

JNI(RtspClient, jlong, createClient)(JNIEnv*, jobject) { return (jlong) (intptr_t) newRtspSession(); }

JNI(RtspClient, void, releaseClient)(JNIEnv*, jobject, jlong d) { delete client(d); }

JNI(RtspClient, void, connect)(JNIEnv* env, jobject, jlong d, jstring uri, jboolean record) {
    if (!d || !uri) return;
    const char* s = env->GetStringUTFChars(uri, nullptr);
    client(d)->connect(s, record);
    env->ReleaseStringUTFChars(uri, s);
}

JNI(RtspClient, void, disconnect)(JNIEnv*, jobject, jlong d) { if (d) client(d)->disconnect(); }

// Declared without a descriptor: it is read from the object's clientDescriptor_ field.
JNI(RtspClient, void, processMessages)(JNIEnv* env, jobject self) {
    jclass cls = env->GetObjectClass(self);
    jfieldID field = env->GetFieldID(cls, "clientDescriptor_", "J");
    env->DeleteLocalRef(cls);
    jlong d = field ? env->GetLongField(self, field) : 0;
    if (d) client(d)->processMessages();
}

JNI(RtspClient, jboolean, hasFrame)(JNIEnv*, jobject, jlong d, jint ch) { return d && client(d)->hasFrame(ch); }

JNI(RtspClient, jobject, popFrame)(JNIEnv* env, jobject, jlong d, jint ch) {
    Frame f;
    return d && client(d)->pop(ch, f) ? mediaData(env, f) : nullptr;
}

JNI(RtspClient, jboolean, playing)(JNIEnv*, jobject, jlong d) { return d && client(d)->playing(); }

JNI(RtspClient, jboolean, described)(JNIEnv*, jobject, jlong d, jint s) { return d && client(d)->described(s); }

JNI(RtspClient, jint, channelCount)(JNIEnv*, jobject, jlong d, jint s) { return d ? client(d)->channelCount(s) : 0; }

JNI(RtspClient, jstring, channelMimeType)(JNIEnv* env, jobject, jlong d, jint s, jint t) {
    return d ? env->NewStringUTF(client(d)->mimeType(s, t).c_str()) : nullptr;
}
