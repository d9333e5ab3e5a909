/*
 * Persists the login session's reseller code, name and logged-in flag in one private preferences
 * file, with each property reading and writing straight through to it.
 */
package kr.co.velveza.broadcast.api

import android.content.Context
import android.content.SharedPreferences

/**
 * 로그인 세션 정보 영속화. SharedPreferences 사용.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var resellerCode: String?
        get() = prefs.getString(KEY_RESELLER_CODE, null)
        set(value) = prefs.edit().putString(KEY_RESELLER_CODE, value).apply()

    var resellerName: String?
        get() = prefs.getString(KEY_RESELLER_NAME, null)
        set(value) = prefs.edit().putString(KEY_RESELLER_NAME, value).apply()

    var isLoggedIn: Boolean
        get() = prefs.getBoolean(KEY_LOGGED_IN, false)
        set(value) = prefs.edit().putBoolean(KEY_LOGGED_IN, value).apply()

    fun clear() {
        // Wipes every key in the file, so the logged-in flag then reads false and both names read
        // null.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS = "story09_broadcast_session"
        private const val KEY_RESELLER_CODE = "reseller_code"
        private const val KEY_RESELLER_NAME = "reseller_name"
        private const val KEY_LOGGED_IN = "logged_in"
    }
}
