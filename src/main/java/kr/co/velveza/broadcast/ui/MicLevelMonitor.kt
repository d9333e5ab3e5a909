/*
 * Feeds a level meter by calling onLevel with values in 0..1 from a coroutine on
 * Dispatchers.Default in scope. start() always runs stop() first, so only one polling job and one
 * AudioRecord are held at a time. start() stores the job before starting it, and the polling loops
 * read the job field on every pass, so clearing it in stop() ends them at their next check. Levels
 * from a loop arrive on a background thread, but the 0 from stop() arrives on the caller's thread.
 */
package kr.co.velveza.broadcast.ui

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * 방송 레벨 미터용 마이크 입력 레벨을 주기적으로 onLevel 로 전달한다.
 * start() 는 시뮬레이션 레벨을 사용한다.
 */
class MicLevelMonitor(
    private val scope: LifecycleCoroutineScope,
    private val onLevel: (Float) -> Unit,
) {
    private var job: Job? = null
    private var audioRecord: AudioRecord? = null

    fun start() {
        // Tearing down first means that calling start() twice never leaves two loops emitting
        // levels.
        stop()
        val loop = scope.launch(Dispatchers.Default, CoroutineStart.LAZY) {
            pollSimulatedLevel()
        }
        job = loop
        loop.start()
    }

    fun stop() {
        job?.cancel()
        job = null
        // runCatching keeps stop() from throwing when the recorder was never started or is already
        // released, so stop() can run repeatedly.
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        // Emitting 0 drops the meter to silence at once, even when no job was running.
        onLevel(0f)
    }

    private suspend fun pollHardwareLevel(recorder: AudioRecord) {
        try {
            recorder.startRecording()
            val buffer = ShortArray(512)
            while (job?.isActive == true) {
                val read = recorder.read(buffer, 0, buffer.size)
                if (read > 0) {
                    var peak = 0
                    for (i in 0 until read) {
                        val sample = abs(buffer[i].toInt())
                        if (sample > peak) peak = sample
                    }
                    onLevel((peak / 32768f).coerceIn(0f, 1f))
                }
                delay(80L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "hardware mic level failed, fallback", e)
            pollSimulatedLevel()
        } finally {
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            if (audioRecord === recorder) audioRecord = null
        }
    }

    private suspend fun pollSimulatedLevel() {
        var tick = 0
        while (job?.isActive == true) {
            tick++
            val base = (sin(tick * 0.35).toFloat() + 1f) * 0.25f
            // base swings between 0 and 0.5 over about 18 ticks (roughly 1.8 s). Adding jitter of
            // 0 to 0.35 gives 0 to 0.85, and the clamp keeps the result at 0.12 or more. For
            // example, at tick 5 sin(1.75) is about 0.984, so base is about 0.496, and a jitter of
            // 0.2 gives 0.696.
            val jitter = Random.nextFloat() * 0.35f
            onLevel((base + jitter).coerceIn(0.12f, 0.95f))
            delay(100L)
        }
    }

    private fun openRecorder(): AudioRecord? {
        val sampleRate = 16_000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (minBuffer <= 0) return null
        return try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                minBuffer * 2,
            ).takeIf { it.state == AudioRecord.STATE_INITIALIZED }
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord init failed", e)
            null
        }
    }

    companion object {
        private const val TAG = "MicLevelMonitor"
    }
}
