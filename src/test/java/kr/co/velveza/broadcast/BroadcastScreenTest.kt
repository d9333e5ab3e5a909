/*
 * Robolectric tests that drive BroadcastActivity end to end against a local server that
 * Support.server() sets up and Support.serverData changes during a test. A test logs in through
 * ApiClient, builds the activity, waits with Support.await (which reports whether the condition
 * became true in time) for the controller to be ready, then clicks overlay views. It reads back
 * texts and visibility, and by reflection private fields of BroadcastManager and the audio device.
 * One test drives SellerPromptOverlayController alone on a hand-stepped main looper.
 */
package kr.co.velveza.broadcast

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.amazonaws.ivs.broadcast.AudioDevice
import com.amazonaws.ivs.broadcast.BroadcastSession
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kr.co.velveza.broadcast.api.ApiClient
import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.beauty.BeautyLookStore
import kr.co.velveza.broadcast.broadcast.BroadcastManager
import kr.co.velveza.broadcast.ui.SellerPromptOverlayController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The broadcast screen against the shop server stand-in: going live and ending, the channel's error paths, the beauty look, the mic, the server's labels. */
@RunWith(RobolectricTestRunner::class)
class BroadcastScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same two permissions the activity asks for; the first test compares the recorded request
     * against this list.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * Fails the test unless the login succeeds; every account uses the same password.
     */
    private fun login(id: String) {
        assertTrue(runBlocking { ApiClient.getInstance(app).login(id, "live1234") } is ApiResult.Success)
    }

    private fun shown(v: View) = v.visibility == View.VISIBLE

    /** Opens the broadcast screen for [id], camera and mic granted, once its preview is ready. */
    private fun ready(id: String): ActivityController<BroadcastActivity> {
        // Permissions are granted before setup, so onCreate goes straight into startFlow without
        // showing the permission panel.
        Support.server()
        shadowOf(app).grantPermissions(*permissions)
        login(id)
        val screen = Robolectric.buildActivity(BroadcastActivity::class.java).setup()
        // isReady can only turn true after prepare() has created and set up the controller.
        assertTrue(Support.await { screen.get().broadcastController?.isReady == true })
        return screen
    }

    /** The gain on the session's microphone, which the SDK stand-in keeps to itself. */
    private fun micGain(screen: BroadcastActivity): Float {
        // Reads BroadcastManager's private session by reflection, so a rename of that field breaks
        // the test; single() fails unless exactly one AudioDevice is attached.
        val session = BroadcastManager::class.java.getDeclaredField("session").apply { isAccessible = true }
            .get(screen.broadcastController) as BroadcastSession
        val mic = session.listAttachedDevices().filterIsInstance<AudioDevice>().single()
        // The gain is 0 when muted and 1 when on, as the mic test asserts.
        return AudioDevice::class.java.getDeclaredField("gain").apply { isAccessible = true }.getFloat(mic)
    }

    @Test
    fun goesLiveWithTheServersFiguresAndEndsBackToPreview() {
        Support.server()
        login("velveza01")
        val screen = Robolectric.buildActivity(BroadcastActivity::class.java).setup()
        val activity = screen.get()
        val ui = activity.ui!!
        val o = ui.overlay
        assertTrue(shown(o.permissionPanel))
        shadowOf(app).grantPermissions(*permissions)
        o.btnAllowPermission.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), asked.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED; the activity rechecks the real grants anyway, which
        // grantPermissions has just set.
        activity.onRequestPermissionsResult(asked.requestCode, permissions, intArrayOf(0, 0))
        assertTrue(Support.await { ui.previewHolder.childCount > 0 && shown(o.statsOverlay) })
        assertTrue(!shown(o.permissionPanel) && activity.broadcastController!!.isReady)
        // The 9:16 preview fits in the screen it is given.
        val screenArea = ui.previewHolder.parent as View
        assertTrue(ui.previewHolder.width <= screenArea.width && ui.previewHolder.height <= screenArea.height)
        assertEquals("방송 시작", o.btnBroadcast.text.toString())

        o.btnBroadcast.performClick()
        // The bubble shows a prompt that comes after the one the first poll only records: a newer one
        // is put on the server until the bubble appears.
        var nextPrompt = 0L
        // Whenever the sales figure shows and 2.5 s have passed since the last push, a prompt with
        // a fresh id is stored. The wait ends once the timer has moved, the viewer count shows and
        // the bubble is visible.
        assertTrue(Support.await(20_000) {
            if (System.currentTimeMillis() > nextPrompt && "${o.salesValue.text}" == "3,039,000원") {
                nextPrompt = System.currentTimeMillis() + 2_500
                Support.serverData {
                    it.getJSONObject("prompts").put("VZ1001", JSONArray().put(JSONObject()
                        .put("prompt_id", "p-$nextPrompt").put("text", "사은품 안내!").put("duration_ms", 8000)))
                }
            }
            "${o.liveTime.text}" != "00:00" && "${o.viewerCount.text}" == "128" && shown(o.sellerPromptBubbleWrap)
        })
        assertEquals("ON AIR", o.liveText.text.toString())
        // While live the end button shows and the toolbar is hidden.
        assertTrue(shown(o.btnEndBroadcast) && !shown(o.toolbar))
        assertEquals("342", o.heartCount.text.toString())
        assertEquals("사은품 안내!", o.sellerPromptBubble.text.toString())
        assertTrue(shown(o.productOverlayHost))
        // The product card's WebView is checked through the last HTML it loaded.
        val card = shadowOf(o.productOverlayHost.getChildAt(0) as WebView).lastLoadDataWithBaseURL
        assertTrue(card.data.contains("시그니처 앰플 세트"))
        // The chat page (a WebView script) can't run here: the overlay shows and the page is loaded
        // on the chat server's origin.
        assertTrue(shown(o.chatOverlay))
        val chatPage = (0 until o.chatOverlay.childCount).map { o.chatOverlay.getChildAt(it) }
            .filterIsInstance<WebView>().single()
        assertEquals("https://www.live-vendor.example/broadcast/studio/", shadowOf(chatPage).lastLoadDataWithBaseURL.baseUrl)

        // Ending goes through the confirmation dialog, whose button text is checked before it is
        // clicked.
        o.btnEndBroadcast.performClick()
        val confirm = o.overlayRoot.findViewById<TextView>(R.id.dialogBtnConfirm)
        assertEquals("방송 종료", confirm.text.toString())
        confirm.performClick()
        // After the confirm the toolbar returns, the preview is still attached and the dialog view
        // is gone from the overlay.
        assertTrue(Support.await { shown(o.toolbar) && ui.previewHolder.childCount > 0 })
        assertTrue(!shown(o.btnEndBroadcast) && o.overlayRoot.findViewById<View>(R.id.dialogBtnConfirm) == null)
        assertEquals("방송 대기", o.liveText.text.toString())
        assertTrue(!activity.broadcastController!!.isBroadcasting && !shown(o.chatOverlay))
        // Driving the lifecycle to destroy lets onDestroy release the controller and stop the
        // polls.
        screen.pause().stop().destroy()
    }

    @Test
    fun unconfiguredChannelShowsItsMessageAndAnExpiredSessionReturnsToLogin() {
        Support.server()
        shadowOf(app).grantPermissions(*permissions)
        login("newshop01")
        // A seller without a configured channel gets the two strings joined by a newline, and no
        // controller is created.
        val unconfigured = Robolectric.buildActivity(BroadcastActivity::class.java).setup()
        val message = unconfigured.get().ui!!.overlay.statusMessage
        val expected = app.getString(R.string.channel_not_ready) + "\n" + app.getString(R.string.web_manage_hint)
        assertTrue(Support.await { shown(message) && "${message.text}" == expected })
        assertTrue(unconfigured.get().broadcastController == null)
        unconfigured.pause().stop().destroy()

        login("velveza01")
        // The server no longer knows the session's seller, so it answers 401 with login_required.
        Support.serverData { it.getJSONObject("sellers").remove("velveza01") }
        val expired = Robolectric.buildActivity(BroadcastActivity::class.java).setup()
        assertTrue(Support.await { expired.get().isFinishing })
        val next = shadowOf(expired.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(!ApiClient.getInstance(app).sessionStore.isLoggedIn)
        expired.pause().stop().destroy()
    }

    @Test
    fun beautyLookMovedOnTheSliderComesBackAfterRecreateAndReachesTheController() {
        var screen = ready("velveza01")
        val o = screen.get().ui!!.overlay
        o.btnBeauty.performClick()
        val skin = o.beautyPanelInclude.beautySliders.getChildAt(0).findViewById<SeekBar>(R.id.beautySeek)
        val start = skin.progress
        val right = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(skin.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right))
        // The key press moves the slider by keyProgressIncrement and the stored skin becomes
        // progress / 100, e.g. 50 plus an increment of 5 gives 0.55.
        val saved = BeautyLook().copy(skin = (start + skin.keyProgressIncrement) / 100f)
        assertEquals(saved, BeautyLookStore(app).load())

        // The recreated screen reads the look back from the store; once it is ready, the manager's
        // private beautyLook shows prepare() applied it after setup.
        screen = screen.recreate()
        val row = screen.get().ui!!.overlay.beautyPanelInclude.beautySliders.getChildAt(0)
        assertEquals(start + skin.keyProgressIncrement, row.findViewById<SeekBar>(R.id.beautySeek).progress)
        assertTrue(Support.await { screen.get().broadcastController?.isReady == true })
        val look = BroadcastManager::class.java.getDeclaredField("beautyLook").apply { isAccessible = true }
        assertEquals(saved, look.get(screen.get().broadcastController))
        screen.pause().stop().destroy()
    }

    @Test
    fun micToggleMutesTheSessionsMicrophoneAndTheMeterMovesOnlyWhileLiveWithTheMicOn() {
        val screen = ready("velveza01")
        val o = screen.get().ui!!.overlay
        fun mic() = listOf(micGain(screen.get()), "${o.micLabel.text}", "${o.chipMicText.text}")
        // Two toggles check gain, mic label and chip text going off and then back on.
        o.btnToggleMic.performClick()
        assertEquals(listOf(0f, "마이크 꺼짐", "OFF"), mic())
        o.btnToggleMic.performClick()
        assertEquals(listOf(1f, "마이크 켜짐", "ON"), mic())

        // The meter runs only while live with the mic on; the wait collects distinct scaleY values
        // of the third chip bar until two lie above the resting 0.25.
        o.btnBroadcast.performClick()
        // A chip bar at rest is 3 of its 12 dp (scaleY 0.25); the meter raises it to heights above that.
        val bars = listOf(o.chipMicBar1, o.chipMicBar2, o.chipMicBar3)
        val raised = HashSet<Float>()
        assertTrue(Support.await { raised += o.chipMicBar3.scaleY; raised.count { it > 0.25f } >= 2 })
        // The toolbar is hidden while live; its toggle still mutes.
        o.btnToggleMic.performClick()
        assertEquals(0f, micGain(screen.get()))
        // assertFalse means that for a full second no chip bar left its resting height once muted.
        assertFalse(Support.await(1_000) { bars.any { it.scaleY != 0.25f } })
        screen.pause().stop().destroy()
    }

    @Test
    fun copyChangedOnTheServerRelabelsTheButtonsOnResumeAndNotBefore() {
        val screen = ready("velveza01")
        val o = screen.get().ui!!.overlay
        fun labels() = listOf(o.btnBroadcast, o.btnEndBroadcast, o.btnSwitchCameraLabel, o.micLabel).map { "${it.text}" }
        val before = labels()
        val after = listOf("라이브 시작", "라이브 종료", "카메라 뒤집기", "마이크 ON")
        Support.serverData {
            it.getJSONObject("live_app_config").getJSONObject("copy").put("broadcastStart", after[0])
                .put("broadcastStop", after[1]).put("cameraSwitch", after[2]).put("micOn", after[3])
        }
        // For 1.5 s the labels stay unchanged, because nothing refetches the config without a
        // resume.
        assertFalse(Support.await(1_500) { labels() != before })
        // onResume refreshes the config because channelLoaded is already true, and the new copy
        // reaches all four labels.
        screen.pause().resume()
        assertTrue(Support.await { labels() == after })
        screen.pause().stop().destroy()
    }

    @Test
    fun aPromptArrivingWhileTheLastOneFadesOutStaysShown() {
        Support.server()
        login("velveza01")
        // A plain ComponentActivity hosts only the bubble and its wrap, so only the prompt
        // controller runs.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val bubble = TextView(activity)
        val wrap = FrameLayout(activity).apply { addView(bubble) }
        activity.setContentView(wrap)
        val prompts = SellerPromptOverlayController(wrap, bubble, ApiClient.getInstance(app), activity.lifecycleScope)
        prompts.configure("VZ1001")
        fun prompt(id: String, text: String) = Support.serverData {
            it.getJSONObject("prompts").put("VZ1001", JSONArray().put(JSONObject().put("prompt_id", id).put("text", text).put("duration_ms", 5900)))
        }
        // The main clock moves only here: a poll's answer is awaited with it held, so polls fall every 2 s
        // exactly, and the bubble's animations run in step with it.
        val looper = shadowOf(Looper.getMainLooper())
        // With the choreographer paused, animation frames advance only when the looper is idled.
        ShadowChoreographer.setPaused(true)
        // Idles the main looper in 10 ms real-time steps until the condition holds or 15 s pass,
        // then asserts it.
        fun answered(done: () -> Boolean) {
            val until = System.currentTimeMillis() + 15_000
            while (!done() && System.currentTimeMillis() < until) { looper.idle(); Thread.sleep(10) }
            assertTrue(done())
        }
        // True when the looper's next or last scheduled task is exactly 2,000 ms from now, i.e.
        // the controller has scheduled its next poll.
        fun nextPollDue() = (SystemClock.uptimeMillis() + 2_000).let {
            looper.nextScheduledTaskTime.toMillis() == it || looper.lastScheduledTaskTime.toMillis() == it
        }
        // Advances the main clock by one 2-second poll interval, then waits for that poll's
        // answer.
        fun poll(done: () -> Boolean = ::nextPollDue) {
            looper.idleFor(Duration.ofSeconds(2))
            answered(done)
        }

        prompts.onBroadcastingChanged(true)
        answered(::nextPollDue) // the first poll only records the current prompt
        prompt("p-201", "첫 안내")
        poll { "${bubble.text}" == "첫 안내" } // shown at 2 s, fading out from 7.9 s
        poll()
        poll()
        prompt("p-202", "두 번째 안내")
        poll { "${bubble.text}" == "두 번째 안내" } // at 8 s, during the fade
        // Thirty 16 ms frames run about 480 ms of animation.
        repeat(30) { looper.idleFor(Duration.ofMillis(16)) } // the animation's frames
        // The bubble stays visible and fully opaque, since the newer prompt arrived during the
        // fade-out of the old one.
        assertTrue(shown(wrap) && wrap.alpha == 1f)
        prompts.release()
    }
}
