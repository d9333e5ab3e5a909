package kr.co.velveza.broadcast

import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubkeystore.AndroidKeyStoreStandIn
import stubserver.StubServer

/** Shared by the tests: the shop server stand-in, its data, the main looper, and the device's keystore. */
object Support {
    init {
        AndroidKeyStoreStandIn.install()
    }

    private val data = File("stubs/server/shop-data.json")

    /** Starts the server (once per JVM) on the shop's own data. */
    fun server() {
        System.clearProperty("stubserver.data")
        StubServer.start()
    }

    /** Points the server at a copy of the data changed by [edit]; [server] goes back to the shop's own. */
    fun serverData(edit: (JSONObject) -> Unit) {
        val json = JSONObject(data.readText())
        edit(json)
        val copy = File.createTempFile("shop-data", ".json", File("target").absoluteFile)
        copy.writeText(json.toString())
        System.setProperty("stubserver.data", copy.path)
        StubServer.start()
    }

    /** Runs the main looper, its clock in step with real time, until [done] holds; false on time out. */
    fun await(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
