/*
 * Keeps a login member ID and a password in a private preferences file, storing the password only
 * as AES-GCM ciphertext under a key held in the Android Keystore. Reading the password first
 * converts any plain-text entry into the encrypted one, so getPassword may also write. Each
 * encrypt and decrypt call fetches or creates the key, and an entry that fails to decrypt reads as
 * null.
 */
package kr.co.velveza.broadcast.store

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 로그인 아이디(`member_id`)와 비밀번호(`member_password_encrypted`)를 SharedPreferences에 저장합니다.
 * The password is kept encrypted with an AES key that stays in the Android Keystore.
 */
class LoginCredentialsStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getMemberId(): String? =
        prefs.getString(KEY_MEMBER_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun setMemberId(value: String?) {
        prefs.edit().apply {
            // Blank or null input removes the entry rather than storing an empty string.
            val v = value?.trim().orEmpty()
            if (v.isEmpty()) remove(KEY_MEMBER_ID) else putString(KEY_MEMBER_ID, v)
        }.apply()
    }

    fun getPassword(): String? {
        // A password an earlier version saved in plain text moves to the encrypted entry.
        prefs.getString(KEY_PASSWORD, null)?.let { setPassword(it) }
        return prefs.getString(KEY_PASSWORD_ENCRYPTED, null)?.let { decrypt(it) }?.takeIf { it.isNotEmpty() }
    }

    /**
     * Dropping the plain-text key in the same edit stops getPassword from migrating it again. A
     * null or empty value clears the password, which is not trimmed.
     */
    fun setPassword(value: String?) {
        prefs.edit().apply {
            remove(KEY_PASSWORD)
            if (value.isNullOrEmpty()) remove(KEY_PASSWORD_ENCRYPTED) else putString(KEY_PASSWORD_ENCRYPTED, encrypt(value))
        }.apply()
    }

    /**
     * An entry that no longer decrypts counts as missing here.
     */
    fun hasCredentials(): Boolean =
        !getMemberId().isNullOrBlank() && !getPassword().isNullOrBlank()

    fun save(memberId: String, password: String) {
        setMemberId(memberId)
        setPassword(password)
        // Every save also resets the auto-login flag to false.
        prefs.edit().putBoolean(KEY_AUTO_LOGIN, false).apply()
    }

    /**
     * Returns the existing key under KEY_ALIAS, or generates one on first use with GCM and no
     * padding to match TRANSFORMATION.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply { init(spec) }.generateKey()
    }

    /** The cipher's IV and the encrypted text, each in Base64, joined by ':'. */
    private fun encrypt(value: String): String {
        // No IV is given, so the cipher picks a fresh one for each call, and encrypt reads it back
        // through cipher.iv.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        val sealed = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /** Null when the entry can't be opened, e.g. restored onto a device that lacks the key. */
    private fun decrypt(stored: String): String? = runCatching {
        // Input without ':' makes the destructuring throw, and runCatching turns that into null,
        // as it does for bad Base64 or a failed tag check.
        val (iv, sealed) = stored.split(':').map { Base64.decode(it, Base64.NO_WRAP) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        String(cipher.doFinal(sealed), Charsets.UTF_8)
    }.getOrNull()

    companion object {
        private const val PREFS = "story09_broadcast_login_credentials"
        private const val KEY_MEMBER_ID = "member_id"
        private const val KEY_PASSWORD = "member_password"
        private const val KEY_PASSWORD_ENCRYPTED = "member_password_encrypted"
        private const val KEY_AUTO_LOGIN = "auto_login_enabled"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "story09_broadcast_login_password"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
