// Stand-in for the face-effect SDK's recording settings (com.fenriro.sdk.internal.encoding): the
// H.264 format a recording of the given size is encoded with.
package com.fenriro.sdk.internal.encoding;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public final class RecordingParams {
    private RecordingParams() {
    }

    public static MediaFormat getVideoFormat(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }
}
