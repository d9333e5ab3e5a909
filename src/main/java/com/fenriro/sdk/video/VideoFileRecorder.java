/*
 * Records rendered frames into a video file through a muxer, optionally interleaving audio frames
 * from an external provider. startRecording only marks the intent to record. A rendering subclass
 * must then call initializeMuxerAndSurface with its EGL context and frame size, which builds the
 * muxer and an encoder input surface, and call frameAvailable for each frame; the first such call
 * starts the muxer. Time spent paused accumulates in mRecordSkipTime and is subtracted from every
 * frame timestamp, so the file has no gap. State changes go to an optional listener, and all
 * state-changing methods except frameAvailable are synchronized on the recorder.
 */
package com.fenriro.sdk.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.fenriro.sdk.encoding.MediaMuxerWrapperExternalAudio;
import com.fenriro.sdk.encoding.sync.EncoderSync;
import com.fenriro.sdk.internal.encoding.MediaMuxerWrapper;
import com.fenriro.sdk.internal.encoding.RecordingParams;
import com.fenriro.sdk.internal.gl.EglCore;
import com.fenriro.sdk.internal.gl.WindowSurface;
import com.fenriro.sdk.player.VerifyCloseable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class VideoFileRecorder extends VerifyCloseable implements IVideoRecorder{
    /**
     * Audio frames waiting to be written, oldest first; a head frame is removed only once the
     * muxer accepts it, and the field is null when no external audio is used.
     */
    private LinkedList<Pair<MediaCodec.BufferInfo, ByteBuffer>> mAudioData;
    private IAudioDataProvider mAudioDataProvider;
    private WindowSurface mFrameRenderingSurface;
    /**
     * Set by startRecording, and cleared when the first frame after setup starts the muxer or when
     * recording stops or setup fails.
     */
    private boolean mNeedToStartRecording;
    private File mOutputFile;
    private IRecordingStateChangedListener mRecordingStateChangedListener;
    /**
     * Total nanoseconds spent paused; pausing at 10 s and resuming at 13 s adds 3 s, so a frame
     * captured at 20 s is stamped 17 s.
     */
    private long mRecordSkipTime;
    private long mRecordPauseTimeStamp;
    private RecordingState mRecordingState = RecordingState.STOPPED;
    private MediaMuxerWrapper mMuxer;
    /**
     * Non-null only while the external-audio muxer is in use, which is what makes the cast in
     * frameAvailable valid.
     */
    private EncoderSync mEncoderSync = null;
    /**
     * Passed to the plain muxer as 1 or 0 and ignored when external audio is used.
     */
    private boolean mRecordAudio = false;

    public VideoFileRecorder() {
        this("VideoFileRecorder");
    }

    protected VideoFileRecorder(String tag) {
        super(tag);
        mNeedToStartRecording = false;
    }

    /**
     * Start recording of video without audio
     *
     * @param outputFile Output video file
     */
    @Override
    public void startRecording(File outputFile) {
        startRecording(outputFile, null);
    }

    /**
     * Start recording of video with audio
     *
     * @param outputFile        Output video file
     * @param audioDataProvider Audio data provider
     */
    @Override
    public synchronized void startRecording(File outputFile, IAudioDataProvider audioDataProvider) {
        // The muxer is not built here, so mMuxer stays null until initializeMuxerAndSurface runs
        // and pause or resume are rejected until then.
        if (mRecordingState == RecordingState.STOPPED) {
            mNeedToStartRecording = true;
            mOutputFile = outputFile;
            mRecordingState = RecordingState.IN_PROGRESS;
            mAudioDataProvider = audioDataProvider;
            onRecordingStateChanged();
        } else {
            Log.w(mTag, "Recording is already in progress");
        }
    }

    protected void setRecordingStateChangedListener(IRecordingStateChangedListener listener) {
        mRecordingStateChangedListener = listener;
    }

    /**
     * Calls the listener on the calling thread, usually while that thread holds the recorder's
     * lock.
     */
    private void onRecordingStateChanged() {
        RecordingState state = mRecordingState;
        IRecordingStateChangedListener listener = mRecordingStateChangedListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void prepareVideoRecorder(Size size) {
        try {
            // Pause bookkeeping restarts with each new file so the previous recording's skip time
            // does not shift this one.
            mRecordSkipTime = 0;
            mRecordPauseTimeStamp = 0;
            MediaFormat videoFormat = RecordingParams.getVideoFormat(size.getWidth(), size.getHeight());

            MediaMuxerWrapper muxer;
            // The external-audio path is taken only when the provider, its format and its data are
            // all non-null; otherwise video goes to the plain muxer.
            if (mAudioDataProvider == null || mAudioDataProvider.getAudioFormat() == null || mAudioDataProvider.getAudioData() == null) {
                mEncoderSync = null;
                muxer = new MediaMuxerWrapper(
                        null,
                        null,
                        mOutputFile.getPath(),
                        mRecordAudio? 1: 0,
                        null,
                        0,
                        1,
                        size.getWidth(),
                        size.getHeight(),
                        videoFormat,
                        null);
                mAudioData = null;
            } else {
                mEncoderSync = new EncoderSync();
                muxer = new MediaMuxerWrapperExternalAudio(
                        null,
                        null,
                        mOutputFile.getPath(),
                        mEncoderSync,
                        0,
                        1,
                        size.getWidth(),
                        size.getHeight(),
                        videoFormat,
                        mAudioDataProvider.getAudioFormat());
                mAudioData = mAudioDataProvider.getAudioData();
            }
            // mMuxer is assigned only after prepare succeeds, so a failed prepare never publishes
            // a half-built muxer.
            muxer.prepare();
            mMuxer = muxer;
        } catch (IOException e) {
            Log.e(mTag, e.getMessage());
            // Nothing can be written, so the recording ends here and the listener is told.
            mNeedToStartRecording = false;
            mRecordingState = RecordingState.STOPPED;
            onRecordingStateChanged();
        }
    }

    /**
     * Stop recording and wait video file saving
     */
    @Override
    public void close() {
        // Waits until the file is finalised before the base class is closed.
        stopRecordingAndWaitForFinish();
        super.close();
    }

    @Override
    public RecordingState getRecordingState() {
        return mRecordingState;
    }

    @Override
    public synchronized void pauseRecording() {
        RecordingState state = getRecordingState();
        // Before initializeMuxerAndSurface has built the muxer, nothing is being recorded yet.
        if (state == RecordingState.STOPPED || mMuxer == null) {
            Log.w(mTag, "Recording is not started");
            return;
        }

        if (state != RecordingState.IN_PROGRESS) {
            Log.w(mTag, "Recording is already paused");
            return;
        }

        mMuxer.setPause(true);
        mRecordingState = RecordingState.PAUSED;
        onRecordingStateChanged();
        // The pause start is taken after the listener returns, so listener time is not counted as
        // paused.
        mRecordPauseTimeStamp = System.nanoTime();
    }

    @Override
    public synchronized void resumeRecording() {
        RecordingState state = getRecordingState();
        if (state == RecordingState.STOPPED || mMuxer == null) {
            Log.w(mTag, "Recording is not started");
            return;
        }

        if (state != RecordingState.PAUSED) {
            Log.w(mTag, "Recording is not paused");
            return;
        }

        mMuxer.setPause(false);
        mRecordingState = RecordingState.IN_PROGRESS;
        onRecordingStateChanged();
        // Adds this pause's length to the running skip, which frameAvailable subtracts from later
        // timestamps.
        mRecordSkipTime += System.nanoTime() - mRecordPauseTimeStamp;
    }

    @Override
    public synchronized void stopRecording() {
        // Cleared even when already stopped, so a pending start cannot fire on a later frame.
        mNeedToStartRecording = false;
        if (getRecordingState() != RecordingState.STOPPED) {
            mRecordingState = RecordingState.STOPPED;
            MediaMuxerWrapper wrapper = mMuxer;
            if (wrapper != null) {
                wrapper.stopRecording();
                mMuxer = null;
            }
            onRecordingStateChanged();
            // The surface reference is only dropped here; frameAvailable keeps using a copy it has
            // already read.
            mFrameRenderingSurface = null;
        } else {
            Log.w(mTag, "Recording is not started");
        }
    }

    @Override
    public synchronized void stopRecordingAndWaitForFinish() {
        // The muxer is captured before stopRecording nulls mMuxer, so the wait still reaches the
        // muxer being stopped.
        MediaMuxerWrapper wrapper = mMuxer;
        if (getRecordingState() != RecordingState.STOPPED) {
            stopRecording();
        }
        if (wrapper != null) {
            wrapper.waitForFinish();
        }
    }

    /**
     * Does nothing once stopped. makeCurrent binds the new encoder surface to the calling thread's
     * EGL context, so this should run on the rendering thread before frames arrive.
     */
    protected synchronized void initializeMuxerAndSurface(EglCore eglCore, Size frameSize) {
        if (mRecordingState != RecordingState.STOPPED) {
            prepareVideoRecorder(frameSize);
            MediaMuxerWrapper muxer = mMuxer;
            if (muxer == null) {
                Log.e(mTag, "Muxer is not created");
            } else {
                mFrameRenderingSurface = new WindowSurface(eglCore, muxer.getInputSurface(), true);
                mFrameRenderingSurface.makeCurrent();
                EncoderSync encoderSync = mEncoderSync;
                if (encoderSync != null) {
                    // Signals EncoderSync only after the surface is current, so the encoder is
                    // ready to receive frames.
                    encoderSync.setEncoderReady();
                }
            }
        }
    }

    protected WindowSurface getRenderingSurface() {
        return mFrameRenderingSurface;
    }

    public void recordAudioFromMicrophone(boolean recordAudio) {
        mRecordAudio = recordAudio;
    }

    protected void frameAvailable(long timestampNanos) {
        EncoderSync encoderSync;
        // stopRecording may clear the muxer and the surface from another thread, so each is read
        // once here and used from these locals.
        MediaMuxerWrapper muxer = mMuxer;
        WindowSurface surface = mFrameRenderingSurface;
        // Starting the muxer is deferred to the first frame after setup.
        if (mNeedToStartRecording && muxer != null) {
            muxer.startRecording();
            mNeedToStartRecording = false;
        }
        // Frames arriving while paused or stopped are dropped. The presentation time is shifted
        // back by the total paused time.
        if (muxer != null && surface != null && mRecordingState == RecordingState.IN_PROGRESS) {
            encoderSync = mEncoderSync;
            if (encoderSync != null) {
                encoderSync.setEncodingStarted();
            }
            surface.setPresentationTime(timestampNanos - mRecordSkipTime);
            surface.makeCurrent();
            muxer.frameAvailableSoon(); // Requests to drain encoder for video encoder
            encoderSync = mEncoderSync;
            if (encoderSync != null) {
                // The same paused-adjusted time in microseconds, compared with audio timestamps.
                long ptsVideoUs = TimeUnit.NANOSECONDS.toMicros(timestampNanos - mRecordSkipTime);

                MediaMuxerWrapperExternalAudio muxerExternalAudio = (MediaMuxerWrapperExternalAudio) muxer;
                Pair<MediaCodec.BufferInfo, ByteBuffer> audioFrame;
                // Writes audio frames up to and including the first one that reaches the video
                // time, stopping early if the muxer rejects a frame, which then stays queued. With
                // video at 40000 µs and a queue of 20000, 43000 and 63000, the first two are
                // written and 63000 waits for the next frame.
                for(;;) {
                    audioFrame = mAudioData.peekFirst();
                    if (audioFrame == null) {
                        break;
                    }

                    MediaCodec.BufferInfo bufferInfo = audioFrame.first;
                    ByteBuffer audioData = audioFrame.second;

                    long ptsAudioUs = bufferInfo.presentationTimeUs;
                    if (!muxerExternalAudio.writeAudioSampleData(audioData, bufferInfo)) {
                        break;
                    }
                    mAudioData.removeFirst();

                    if (ptsAudioUs >= ptsVideoUs) {
                        break;
                    }
                }

                // Reports the audio pass to EncoderSync before calling waitForEncodingReady, in
                // the same order on each frame.
                encoderSync.setAudioEncoded();
                encoderSync.waitForEncodingReady();
            }
        }
    }

    /**
     * Receives each new state from whichever thread changed it.
     */
    public interface IRecordingStateChangedListener {
        void onStateChanged(RecordingState state);
    }
}
