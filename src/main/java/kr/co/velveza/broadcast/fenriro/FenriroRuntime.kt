package kr.co.velveza.broadcast.fenriro

import android.content.Context
import com.fenriro.sdk.FenriroSdk
import kr.co.velveza.broadcast.remote.LiveAppConfigStore

/**
 * Fenriro SDK를 원격 앱 설정의 토큰으로 프로세스당 한 번 초기화한다.
 */
object FenriroRuntime {
    private var initialized = false

    /** Returns false while the live app config holds no token, so the caller uses the GPU camera. */
    fun ensure(appContext: Context): Boolean {
        if (initialized) return true
        LiveAppConfigStore.load(appContext)
        val token = LiveAppConfigStore.fenriroToken
        if (token.isBlank()) return false
        FenriroSdk.initialize(appContext, token)
        initialized = true
        return true
    }
}
