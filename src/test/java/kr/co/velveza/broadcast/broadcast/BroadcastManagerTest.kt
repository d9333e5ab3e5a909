/*
 * Builds a BroadcastManager on a bare FrameLayout and drives it through the BroadcastController
 * interface, using a channel bundle fetched from the stub server. A listener records its states,
 * live flags and errors. Setup must finish, with isReady true and one preview view in the holder,
 * before startBroadcast is called. State and callbacks arrive through the main looper, so each
 * check polls with Support.await. The tests cover the session state sequence, camera switching and
 * its mirror transform, a switch cut by a pause, and the refusals for a blank stream key or a
 * missing ingest address.
 */
package kr.co.velveza.broadcast.broadcast

import android.view.TextureView
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.velveza.broadcast.BroadcastController
import kr.co.velveza.broadcast.Support
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.api.ChannelBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The broadcast screen's controller: going live on a seller's channel, and starts it refuses. */
@RunWith(RobolectricTestRunner::class)
class BroadcastManagerTest {
    /**
     * Records what the manager reports, in arrival order, and FenriroCameraTest reuses it. Ready
     * changes are ignored, since the tests read isReady directly.
     */
    class Calls : BroadcastManager.Listener {
        val states = mutableListOf<BroadcastSessionState>()
        val live = mutableListOf<Boolean>()
        val errors = mutableListOf<String>()
        override fun onStateChanged(state: BroadcastSessionState) { states += state }
        override fun onReadyChanged(ready: Boolean) {}
        override fun onBroadcastingChanged(live: Boolean) { this.live += live }
        override fun onError(message: String) { errors += message }
    }

    companion object {
        /** Logs [seller] in and fetches the channel and quality, as the login and broadcast screens do. */
        fun bundle(seller: String): ChannelBundle {
            Support.server()
            val api = ApiClient.getInstance(RuntimeEnvironment.getApplication())
            return runBlocking(Dispatchers.IO) {
                assertEquals(ApiResult.Success(Unit), api.login(seller, "live1234"))
                (api.fetchChannelBundle() as ApiResult.Success).data
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val holder = FrameLayout(app)
    private val calls = Calls()
    private val controller: BroadcastController = BroadcastManager(app, holder, calls)

    /**
     * The preview is the holder's first child TextureView. A non-identity transform means it is
     * mirrored.
     */
    private fun mirrored() = !(holder.getChildAt(0) as TextureView).getTransform(null).isIdentity

    @Test
    fun goesLiveSwitchesCameraAndStops() {
        val bundle = bundle("velveza01")
        controller.setup(bundle.channel!!, bundle.quality)
        assertTrue(Support.await { controller.isReady && holder.childCount == 1 })
        assertTrue("front camera preview is mirrored", mirrored())

        assertTrue(controller.startBroadcast())
        assertTrue(Support.await { controller.isBroadcasting })
        // Going live reports exactly these two states, in this order.
        assertEquals(listOf(BroadcastSessionState.CONNECTING, BroadcastSessionState.CONNECTED), calls.states)
        assertEquals(true, calls.live.last())

        var switched = false
        // The callback signals that the new camera is in place.
        controller.switchCamera { switched = true }
        assertTrue(Support.await { switched && holder.childCount == 1 })
        assertFalse("back camera preview is not mirrored", mirrored())
        assertTrue(controller.isBroadcasting)

        controller.stopBroadcast()
        assertTrue(Support.await { calls.states.last() == BroadcastSessionState.DISCONNECTED })
        // With done always false, this only runs the looper for 500 ms, so late callbacks land
        // before the checks below.
        Support.await(500) { false }
        assertFalse(controller.isBroadcasting)
        // After stopping, the preview stays attached and ready for another start.
        assertTrue(controller.isReady && holder.childCount == 1)
        assertEquals(emptyList<String>(), calls.errors)
    }

    @Test
    fun pausedWhileTheCameraIsExchangedTheSwitchStillEnds() {
        val bundle = bundle("velveza01")
        controller.setup(bundle.channel!!, bundle.quality)
        assertTrue(Support.await { controller.isReady })
        assertTrue(controller.startBroadcast())
        assertTrue(Support.await { controller.isBroadcasting })

        var switched = 0
        controller.switchCamera { switched++ }
        // The screen goes to the background before the session hands back the new camera.
        controller.onActivityPause()
        // The pending switch still calls back exactly once, even though the screen was paused
        // before it ended.
        assertTrue(Support.await { switched == 1 })
        controller.onActivityResume()
        // A second switch after resume also completes, which brings the count to 2.
        controller.switchCamera { switched++ }
        assertTrue(Support.await { switched == 2 })
    }

    @Test
    fun startWithoutStreamKeyOrIngestAddressIsRefusedAndABareIngestHostIsUsed() {
        val bundle = bundle("velveza01")
        val channel = bundle.channel!!
        // A key of only a space counts as missing. An endpoint of "/app/" with an empty host
        // yields no ingest address.
        for ((broken, text) in listOf(
            channel.copy(streamKey = " ") to "스트림 키가 없습니다.",
            channel.copy(ingestEndpoint = "/app/", ingestHost = "") to "송출 주소가 없습니다.",
        )) {
            controller.setup(broken, bundle.quality)
            assertTrue(Support.await { controller.isReady })
            // The refusal is returned at once, and the message reaches the listener once the
            // looper runs 300 ms.
            assertFalse(controller.startBroadcast())
            Support.await(300) { false }
            assertEquals(text, calls.errors.last())
            assertFalse(controller.isBroadcasting)
            // The states list is shared across both cases, and the session reports no state in
            // either.
            assertTrue(calls.states.isEmpty())
        }
        // A bare host name as the ingest endpoint, with no ingest host, is where it publishes.
        controller.setup(channel.copy(ingestEndpoint = "ingest.live-stream.example", ingestHost = ""), bundle.quality)
        assertTrue(Support.await { controller.isReady })
        assertTrue(controller.startBroadcast())
        // The bare host gets the rtmps scheme, port 443 and the /app/ path, which are read from
        // the manager's log line.
        assertTrue(ShadowLog.getLogs().any { it.msg == "startBroadcast ingest=rtmps://ingest.live-stream.example:443/app/" })
    }
}
