// RTSP/RTP client behind the Java RtspClient: one RTSP session over TCP with RTP interleaved on
// the same connection, giving "video/h264", "video/mjpeg" and "application/meta" frames.
#pragma once

#include <string>

#include "parsers.h"

class RtspSession {
public:
    virtual ~RtspSession() {}
    virtual void connect(const std::string& uri, bool record) = 0;
    virtual void disconnect() = 0;
    virtual void processMessages() = 0;
    virtual bool playing() = 0;
    virtual bool described(int stream) = 0;
    virtual int channelCount(int stream) = 0;
    virtual std::string mimeType(int stream, int track) = 0;
    virtual bool hasFrame(int channel) = 0;
    virtual bool pop(int channel, Frame& frame) = 0;
};

RtspSession* newRtspSession();
