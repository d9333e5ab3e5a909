// Stand-in for the face-effect SDK's source of encoded audio for a recording (com.fenriro.sdk.video).
package com.fenriro.sdk.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public interface IAudioDataProvider {
    MediaFormat getAudioFormat();

    LinkedList<Pair<MediaCodec.BufferInfo, ByteBuffer>> getAudioData();
}
