// Stand-in for the face-effect SDK's video encoder and MP4 muxer (com.fenriro.sdk.internal.encoding).
// It encodes no pixels and has no microphone, so it has no input surface (getInputSurface gives
// null). It writes a plain record file to the output path instead: a header with the video format,
// then one record per frame, and in MediaMuxerWrapperExternalAudio one per audio sample. Frames
// and samples arriving before startRecording or while paused are dropped. Everything is written on
// the calling thread, so the file is complete when stopRecording returns.
package com.fenriro.sdk.internal.encoding;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.fenriro.sdk.encoding.sync.EncoderSync;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {
    protected static final byte VIDEO = 'V';
    protected static final byte AUDIO = 'A';

    private final String mOutputPath;
    private final int mWidth;
    private final int mHeight;
    private final MediaFormat mVideoFormat;
    private DataOutputStream mOut;
    private boolean mStarted;
    private boolean mPaused;
    private long mFrames;

    public MediaMuxerWrapper(Context context, Handler handler, String outputPath, int recordAudio,
                             EncoderSync encoderSync, int rotation, int speed, int width, int height,
                             MediaFormat videoFormat, MediaFormat audioFormat) {
        mOutputPath = outputPath;
        mWidth = width;
        mHeight = height;
        mVideoFormat = videoFormat;
    }

    public synchronized void prepare() throws IOException {
        mOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mOutputPath)));
        mOut.writeUTF(mVideoFormat.getString(MediaFormat.KEY_MIME));
        mOut.writeInt(mWidth);
        mOut.writeInt(mHeight);
    }

    public Surface getInputSurface() {
        return null;
    }

    public synchronized void startRecording() {
        mStarted = true;
    }

    public synchronized void setPause(boolean pause) {
        mPaused = pause;
    }

    public synchronized void frameAvailableSoon() {
        writeRecord(VIDEO, mFrames, null);
    }

    public synchronized void stopRecording() {
        mStarted = false;
        if (mOut == null) {
            return;
        }
        try {
            mOut.close();
        } catch (IOException ignored) {
            // The stream is dropped either way; what was flushed stays in the file.
        }
        mOut = null;
    }

    public void waitForFinish() {
        // Nothing to wait for: stopRecording has already closed the file.
    }

    /**
     * Writes one record: its kind, a frame number or timestamp, and the sample's bytes. Returns
     * false when the muxer does not take samples now.
     */
    protected synchronized boolean writeRecord(byte kind, long value, ByteBuffer data) {
        if (mOut == null || !mStarted || mPaused) {
            return false;
        }
        try {
            mOut.writeByte(kind);
            mOut.writeLong(value);
            byte[] bytes = new byte[data == null ? 0 : data.remaining()];
            if (data != null) {
                data.get(bytes);
            }
            mOut.writeInt(bytes.length);
            mOut.write(bytes);
        } catch (IOException e) {
            return false;
        }
        if (kind == VIDEO) {
            mFrames++;
        }
        return true;
    }
}
