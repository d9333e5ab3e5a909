/*
 * Persists a BeautyLook as ten float entries in a private preferences file and reads them back.
 * load and save use the same key for each field, so a look that is saved and then loaded comes
 * back equal.
 */
package kr.co.velveza.broadcast.beauty

import android.content.Context
import android.content.SharedPreferences

/**
 * 마지막 뷰티 보정 값을 SharedPreferences 에 저장해 앱을 다시 켜도 유지한다.
 */
class BeautyLookStore(context: Context) {

    /**
     * Only the application context is kept, not the context passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Missing keys fall back to the defaults of BeautyLook(). */
    fun load(): BeautyLook {
        // A key that was never saved takes the BeautyLook() default, e.g. skin 0.5. Stored values
        // are returned unclamped; the BeautyLook getters do the clamping.
        val defaults = BeautyLook()
        return BeautyLook(
            skin = prefs.getFloat(KEY_SKIN, defaults.skin),
            bright = prefs.getFloat(KEY_BRIGHT, defaults.bright),
            foundation = prefs.getFloat(KEY_FOUNDATION, defaults.foundation),
            eyes = prefs.getFloat(KEY_EYES, defaults.eyes),
            face = prefs.getFloat(KEY_FACE, defaults.face),
            chin = prefs.getFloat(KEY_CHIN, defaults.chin),
            vline = prefs.getFloat(KEY_VLINE, defaults.vline),
            cheeks = prefs.getFloat(KEY_CHEEKS, defaults.cheeks),
            eyeBright = prefs.getFloat(KEY_EYE_BRIGHT, defaults.eyeBright),
            teeth = prefs.getFloat(KEY_TEETH, defaults.teeth),
        )
    }

    fun save(look: BeautyLook) {
        // One editor writes all ten fields; apply() updates memory at once and writes to disk in
        // the background, so a load right after sees the new look.
        prefs.edit()
            .putFloat(KEY_SKIN, look.skin)
            .putFloat(KEY_BRIGHT, look.bright)
            .putFloat(KEY_FOUNDATION, look.foundation)
            .putFloat(KEY_EYES, look.eyes)
            .putFloat(KEY_FACE, look.face)
            .putFloat(KEY_CHIN, look.chin)
            .putFloat(KEY_VLINE, look.vline)
            .putFloat(KEY_CHEEKS, look.cheeks)
            .putFloat(KEY_EYE_BRIGHT, look.eyeBright)
            .putFloat(KEY_TEETH, look.teeth)
            .apply()
    }

    companion object {
        /**
         * Renaming the file or any key orphans the saved values, and load then returns the
         * defaults.
         */
        private const val PREFS = "story09_broadcast_beauty"
        private const val KEY_SKIN = "skin"
        private const val KEY_BRIGHT = "bright"
        private const val KEY_FOUNDATION = "foundation"
        private const val KEY_EYES = "eyes"
        private const val KEY_FACE = "face"
        private const val KEY_CHIN = "chin"
        private const val KEY_VLINE = "vline"
        private const val KEY_CHEEKS = "cheeks"
        /**
         * The stored key is eye_bright, not the field name eyeBright.
         */
        private const val KEY_EYE_BRIGHT = "eye_bright"
        private const val KEY_TEETH = "teeth"
    }
}
