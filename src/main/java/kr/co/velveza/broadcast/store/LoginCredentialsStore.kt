package kr.co.velveza.broadcast.store

import android.content.Context
import android.content.SharedPreferences

/**
 * 로그인 아이디(`member_id`)와 비밀번호(`member_password`)를 SharedPreferences에 저장합니다.
 */
class LoginCredentialsStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getMemberId(): String? =
        prefs.getString(KEY_MEMBER_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun setMemberId(value: String?) {
        prefs.edit().apply {
            val v = value?.trim().orEmpty()
            if (v.isEmpty()) remove(KEY_MEMBER_ID) else putString(KEY_MEMBER_ID, v)
        }.apply()
    }

    fun getPassword(): String? =
        prefs.getString(KEY_PASSWORD, null)?.takeIf { it.isNotEmpty() }

    fun setPassword(value: String?) {
        prefs.edit().apply {
            if (value.isNullOrEmpty()) remove(KEY_PASSWORD) else putString(KEY_PASSWORD, value)
        }.apply()
    }

    fun hasCredentials(): Boolean =
        !getMemberId().isNullOrBlank() && !getPassword().isNullOrBlank()

    fun save(memberId: String, password: String) {
        setMemberId(memberId)
        setPassword(password)
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, false).apply()
    }

    companion object {
        private const val PREFS = "story09_broadcast_login_credentials"
        private const val KEY_MEMBER_ID = "member_id"
        private const val KEY_PASSWORD = "member_password"
        private const val KEY_AUTO_LOGIN = "auto_login_enabled"
    }
}
