/*
 * Drives a VideoFileRecorder subclass on Robolectric by calling its protected surface and frame
 * hooks directly, instead of through a render loop, and keeps each state the listener reports. One
 * test feeds app audio from a queue and checks which samples each frame takes through pause and
 * resume. Another checks that a pause before the first surface is ignored and that a file in a
 * missing folder ends the recording. The last races frames on a render thread against start,
 * surface and stop, and fails on any throwable.
 */
package kr.co.velveza.broadcast.fenriro

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Pair
import android.util.Size
import com.fenriro.sdk.internal.gl.EglCore
import com.fenriro.sdk.video.IAudioDataProvider
import com.fenriro.sdk.video.RecordingState
import com.fenriro.sdk.video.VideoFileRecorder
import java.io.File
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoFileRecorderTest {
    /** Drives the recorder's hooks as the effect player's render loop does. */
    class Recorder : VideoFileRecorder() {
        val states = mutableListOf<RecordingState>()
        init { setRecordingStateChangedListener { states += it } }
        fun surface() = initializeMuxerAndSurface(EglCore(), Size(720, 1280))
        fun frame(ns: Long) = frameAvailable(ns)
    }

    /**
     * Builds one sample with offset 0, size 4, flags 0 and the given time in microseconds, paired
     * with a 4-byte buffer so the size fits the data.
     */
    private fun sample(us: Long) = Pair(MediaCodec.BufferInfo().apply { set(0, 4, us, 0) }, ByteBuffer.allocate(4))

    @Test
    fun recordsWithAppAudioThroughPauseAndResume() {
        // Sample times are in microseconds and frame times in nanoseconds. The frame at
        // 500_000_000 ns is at 500_000 µs, so it takes 480_000, 490_000 and 510_000 and leaves
        // only 5_000_000.
        val audio = LinkedList(listOf(sample(480_000), sample(490_000), sample(510_000), sample(5_000_000)))
        val provider = object : IAudioDataProvider {
            override fun getAudioFormat() = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2)
            override fun getAudioData() = audio
        }
        // The file is deleted at once so that only its unique name is kept, and the later length
        // check measures only what the recorder wrote.
        val file = File.createTempFile("recording", ".mp4", File("target").absoluteFile).apply { delete() }
        val recorder = Recorder()

        recorder.startRecording(file, provider)
        recorder.surface()
        // Audio up to and including the first sample at or after the frame goes in with it.
        recorder.frame(500_000_000)
        assertEquals(listOf(5_000_000L), audio.map { it.first.presentationTimeUs })
        recorder.pauseRecording()
        // This paused frame is past the last sample, yet it takes no audio.
        recorder.frame(6_000_000_000)
        assertEquals(1, audio.size)
        recorder.resumeRecording()
        // After resume, the frame at 7_000_000 µs is past the 5_000_000 µs sample, so it empties
        // the queue.
        recorder.frame(7_000_000_000)
        assertTrue(audio.isEmpty())
        recorder.stopRecording()

        assertEquals(RecordingState.STOPPED, recorder.recordingState)
        assertEquals(
            listOf(RecordingState.IN_PROGRESS, RecordingState.PAUSED, RecordingState.IN_PROGRESS, RecordingState.STOPPED),
            recorder.states,
        )
        assertTrue(file.length() > 0)
    }

    @Test
    fun pauseBeforeTheMuxerIsIgnoredAndAnUnwritableFileEndsTheRecording() {
        val file = File.createTempFile("recording", ".mp4", File("target").absoluteFile).apply { delete() }
        val recorder = Recorder()
        recorder.startRecording(file)
        // Nothing is recorded before the first surface, so there is nothing to pause yet.
        recorder.pauseRecording()
        recorder.resumeRecording()
        assertEquals(listOf(RecordingState.IN_PROGRESS), recorder.states)
        recorder.surface()
        recorder.frame(1_000_000)
        recorder.stopRecording()
        assertTrue(file.length() > 0)

        val unwritable = Recorder()
        // The parent folder does not exist, so surface() ends the recording: the listener gets
        // STOPPED right after IN_PROGRESS, and the later pause and frame leave it there.
        unwritable.startRecording(File(file.parentFile, "no-such-folder/recording.mp4"))
        unwritable.surface()
        assertEquals(listOf(RecordingState.IN_PROGRESS, RecordingState.STOPPED), unwritable.states)
        unwritable.pauseRecording()
        unwritable.frame(1_000_000)
        assertEquals(RecordingState.STOPPED, unwritable.recordingState)
    }

    @Test
    fun framesDrawnWhileAnotherThreadStopsAndRestartsTheRecordingDoNotCrashTheRenderThread() {
        val file = File.createTempFile("recording", ".mp4", File("target").absoluteFile)
        val recorder = Recorder()
        val done = AtomicBoolean(false)
        val error = AtomicReference<Throwable>()
        val render = thread {
            // The frame time grows by 1 ns per call, so timestamps keep rising across every
            // restart.
            var ns = 0L
            try {
                while (!done.get()) recorder.frame(ns++)
            } catch (e: Throwable) {
                error.set(e)
            }
        }
        // Loops for up to 3 seconds and stops early once the render thread has stored an error.
        val until = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < until && error.get() == null) {
            recorder.startRecording(file)
            recorder.surface()
            recorder.stopRecording()
        }
        done.set(true)
        render.join()
        assertNull(error.get())
    }
}
