/*
 * Sets up a BroadcastManager inside a real ComponentActivity with a beauty seller's channel. It
 * checks which filter engine setup picks from the token that LiveAppConfigStore holds. With a
 * blank token, the GPU camera is chosen and fails. With the token from the server's live app
 * config, Fenriro loads LiveBeauty, and a new BeautyLook rewrites that engine's config file in
 * place. A second test opens a FenriroBroadcastCamera from a background thread on an image source
 * whose session was released, and expects a logged error rather than a crash.
 */
package kr.co.velveza.broadcast.fenriro

import android.os.Looper
import android.widget.FrameLayout
import com.amazonaws.ivs.broadcast.BroadcastConfiguration
import com.amazonaws.ivs.broadcast.BroadcastException
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Presets
import androidx.activity.ComponentActivity
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.velveza.broadcast.BroadcastController
import kr.co.velveza.broadcast.Support
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.broadcast.BroadcastManager
import kr.co.velveza.broadcast.broadcast.BroadcastManagerTest
import kr.co.velveza.broadcast.remote.LiveAppConfigStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A filtered session's engine: Fenriro with the live app config's token, else the GPU camera. */
@RunWith(RobolectricTestRunner::class)
class FenriroCameraTest {
    /**
     * The activity is fully set up, serving both as the context and as the second argument the
     * camera takes.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val holder = FrameLayout(activity)
    private val calls = BroadcastManagerTest.Calls()
    private val controller: BroadcastController = BroadcastManager(activity, holder, calls)

    /**
     * Counts log messages that start with text, with a null message treated as empty.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { it.msg.orEmpty().startsWith(text) }

    @Test
    fun tokenOpensFenriroAndBeautyLookReloadsItsConfig() {
        val bundle = BroadcastManagerTest.bundle("beauty01")
        // FenriroRuntime starts the SDK once per process: undo an earlier test's start.
        FenriroRuntime::class.java.getDeclaredField("initialized")
            .apply { isAccessible = true }.setBoolean(FenriroRuntime, false)

        // Blank token: the GPU camera, whose GL cannot run here, so its error reaches the screen.
        LiveAppConfigStore.accept(JSONObject().put("fenriroToken", ""), activity)
        controller.setup(bundle.channel!!, bundle.quality)
        // The fallback is logged once, and its single error leaves setup not ready.
        assertEquals(1, logged("Fenriro unavailable, GPU look"))
        assertEquals(1, calls.errors.size)
        assertFalse(controller.isReady)

        // The shop's live app config carries the token, as the login screen accepts it.
        val config = runBlocking(Dispatchers.IO) { ApiClient.getInstance(activity).fetchLiveAppConfig() }
        // The fetched config is accepted as the login screen accepts it, so the store now holds
        // its token.
        LiveAppConfigStore.accept((config as ApiResult.Success).data, activity)
        controller.setup(bundle.channel!!, bundle.quality)
        assertEquals(1, logged("filter engine=Fenriro"))
        // LiveBeauty loads exactly once before the preview is attached and ready.
        assertTrue(Support.await { controller.isReady && holder.childCount == 1 && logged("LiveBeauty on") == 1 })

        controller.setBeautyLook(BeautyLook(skin = 0.9f, eyes = 0.4f, teeth = 0.2f))
        // Runs the looper for 500 ms so the new look is applied before the file is read.
        Support.await(500) { false }
        // The look is expected in the beauty object of LiveBeauty's config file under filesDir.
        val beauty = JSONObject(File(activity.filesDir, "fenriro/LiveBeauty/config.json").readText())
            .getJSONObject("beauty")
        assertEquals(0.9, beauty.getDouble("skin"), 1e-6)
        assertEquals(0.4, beauty.getDouble("eyes"), 1e-6)
        assertEquals(0.2, beauty.getDouble("teeth"), 1e-6)
        // Reloaded in place: no second full load, no reload failure.
        assertEquals(1, logged("LiveBeauty on"))
        assertEquals(0, logged("LiveBeauty reload"))
        // The only error is still the one from the GPU attempt, so the Fenriro setup and reload
        // added none.
        assertEquals(1, calls.errors.size)
    }

    @Test
    fun openedFromAnotherThreadWithoutAnInputSurfaceFailsWithoutCrashing() {
        // The source of a session already released: its input surface is gone.
        val session = BroadcastSession(activity, object : BroadcastSession.Listener() {
            override fun onStateChanged(state: BroadcastSession.State) {}
            override fun onError(exception: BroadcastException) {}
        }, BroadcastConfiguration.with { it }, Presets.Devices.MICROPHONE(activity))
        val source = session.createImageInputSource()
        session.release()
        // The camera opens on a new thread that is joined. The test then expects the failure to be
        // logged rather than thrown.
        thread { FenriroBroadcastCamera(activity, activity).open(source, 720, 1280, true) }.join()
        // Running the main looper lets work posted by the camera thread finish before the log is
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowLog.getLogs().count { it.throwable?.message == "IVS input surface missing" })
    }
}
