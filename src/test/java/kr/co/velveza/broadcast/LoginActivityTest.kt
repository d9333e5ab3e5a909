/*
 * Drives LoginActivity under Robolectric against the stub shop server, and AppUpdateCoordinator is
 * process-wide state that each test resets with markChecking before building the screen. Every
 * test first lets the update check answer "no update", because the login button stays disabled
 * until then. It then fills the form, taps login and runs the main looper until the outcome shows.
 * Refusals come back as text in the error view, and no screen is started. A success shows the
 * loading overlay, stores the reseller code and the credentials, and opens BroadcastActivity only
 * after a delay.
 */
package kr.co.velveza.broadcast

import android.content.Context.MODE_PRIVATE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.time.Duration
import kr.co.velveza.broadcast.update.AppUpdateCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login job against the shop server stand-in: form rules, the server's answers, the move on. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Reads any TextView's text, EditText included, since EditText is a TextView subclass.
     */
    private fun LoginActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * setup() runs create, start, resume and visible in one go, and the update check begins during
     * that lifecycle.
     */
    private fun start(): LoginActivity {
        // Forgets an earlier test's check: with it, onResume would enable the form before this one answers.
        AppUpdateCoordinator.markChecking()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The default 15-second wait fails the test if the form is never enabled.
        awaitNoUpdate(login)
        return login
    }

    /** The update check answers "no update" (the data's 219 is this build), which enables the form. */
    private fun awaitNoUpdate(login: LoginActivity) = assertTrue(
        Support.await { AppUpdateCoordinator.canOpenBroadcast() && login.findViewById<View>(R.id.btnLogin).isEnabled },
    )

    /** Fills the form, taps login and returns the error shown once the form is usable again. */
    private fun LoginActivity.submit(id: String, password: String): String {
        findViewById<EditText>(R.id.inputMemberId).setText(id)
        findViewById<EditText>(R.id.inputPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
        val error = findViewById<View>(R.id.loginError)
        // Both conditions must hold, and the re-enabled button marks that the attempt has finished
        // and the form is usable again.
        assertTrue(Support.await { error.visibility == View.VISIBLE && findViewById<View>(R.id.btnLogin).isEnabled })
        return text(R.id.loginError)
    }

    @Test
    fun formRulesAndServerRefusalsShowTheirMessages() {
        Support.server()
        val login = start()
        // "velv" has 4 characters, under the 6 the message names. Likewise, "live" at the next
        // line is a 4-character password.
        assertEquals("셀러 ID는 6글자 이상입니다.", login.submit("velv", "live1234"))
        assertEquals("비밀번호는 6글자 이상입니다.", login.submit("velveza01", "live"))
        // Both fields pass the length rules, so this refusal comes from the server's answer, and
        // the next one from the review01 account's state.
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", login.submit("velveza01", "wrong99"))
        assertEquals("셀러 심사중입니다. 승인 후 로그인할 수 있습니다.", login.submit("review01", "live1234"))
        // None of the four attempts opened another screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun successSavesCredentialsAndOpensBroadcastAfterTheDelay() {
        Support.server()
        AppUpdateCoordinator.markChecking()
        // The lifecycle is stepped by hand, so the button can be checked after create but before
        // resume, while the check is still pending.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).create()
        val login = controller.get()
        assertFalse("form waits for the update check", login.findViewById<View>(R.id.btnLogin).isEnabled)
        controller.start().postCreate(null).resume().visible()
        awaitNoUpdate(login)
        assertNull("no update screen", shadowOf(login).nextStartedActivity)

        login.findViewById<EditText>(R.id.inputMemberId).setText("velveza01")
        login.findViewById<EditText>(R.id.inputPassword).setText("live1234")
        login.findViewById<View>(R.id.btnLogin).performClick()
        val loading = login.findViewById<View>(R.id.loginLoadingOverlay)
        assertTrue(Support.await { loading.visibility == View.VISIBLE })
        // The session store holds the reseller code from velveza01's login answer as soon as the
        // overlay shows, before any screen change.
        assertEquals("VZ1001", login.apiClient.sessionStore.resellerCode)
        assertNull("still in the transition delay", shadowOf(login).nextStartedActivity)
        // Advancing the looper clock 4 seconds passes the transition delay, after which
        // BroadcastActivity starts and login finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(BroadcastActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        // The screen is destroyed before the preferences are read, so anything saved during
        // teardown is included.
        controller.pause().stop().destroy()
        val stored = login.getSharedPreferences("story09_broadcast_login_credentials", MODE_PRIVATE).all
        // Every stored value is checked in its string form, so the plain password must not appear
        // in any of them.
        assertFalse("the password is not kept readable", stored.values.any { "$it".contains("live1234") })

        // A fresh login screen fills in both fields again. The password can therefore be recovered
        // even though it is not stored readably.
        val next = start()
        assertEquals("velveza01", next.text(R.id.inputMemberId))
        assertEquals("live1234", next.text(R.id.inputPassword))
    }

    @Test
    fun liveAppConfigRethemesTheBoundLoginScreen() {
        // Only the login section of live_app_config is changed, in a copy of the data.
        Support.serverData {
            it.getJSONObject("live_app_config").getJSONObject("login")
                .put("title", "봄 특가 라이브").put("button", "방송하러 가기").put("buttonBg", "#2E7D32")
        }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The new title is awaited because the config reaches the screen only after creation.
        assertTrue(Support.await { login.text(R.id.loginTitle) == "봄 특가 라이브" })
        val button = login.findViewById<MaterialButton>(R.id.btnLogin)
        assertEquals("방송하러 가기", button.text.toString())
        // 0xFF2E7D32 is the edited "#2E7D32" with full alpha, as Android reads a six-digit color
        // string.
        assertEquals(0xFF2E7D32.toInt(), button.backgroundTintList!!.defaultColor)
        // The subtitle and hint are not in the edit, so they keep their built-in texts.
        assertEquals("셀러 계정으로 로그인하고 방송을 시작하세요.", login.text(R.id.loginSubtitle))
        assertEquals("셀러 아이디", login.findViewById<EditText>(R.id.inputMemberId).hint.toString())
        assertEquals("v1.4.79", login.text(R.id.txtAppVersion))
    }
}
