// Stand-in for the face-effect SDK's muxer that takes already encoded audio from the app
// (com.fenriro.sdk.encoding): each audio sample goes into the record file beside the frames.
package com.fenriro.sdk.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.fenriro.sdk.encoding.sync.EncoderSync;
import com.fenriro.sdk.internal.encoding.MediaMuxerWrapper;

import java.nio.ByteBuffer;

public class MediaMuxerWrapperExternalAudio extends MediaMuxerWrapper {
    public MediaMuxerWrapperExternalAudio(Context context, Handler handler, String outputPath,
                                          EncoderSync encoderSync, int rotation, int speed, int width,
                                          int height, MediaFormat videoFormat, MediaFormat audioFormat) {
        super(context, handler, outputPath, 0, encoderSync, rotation, speed, width, height, videoFormat, audioFormat);
    }

    public boolean writeAudioSampleData(ByteBuffer data, MediaCodec.BufferInfo info) {
        ByteBuffer sample = data.duplicate();
        sample.position(info.offset);
        sample.limit(info.offset + info.size);
        return writeRecord(AUDIO, info.presentationTimeUs, sample);
    }
}
