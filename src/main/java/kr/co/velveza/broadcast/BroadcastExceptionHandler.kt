/*
 * Coroutine exception handler that logs every uncaught failure and also shows a formatted error
 * message, but only while the activity still has a UI.
 */
package kr.co.velveza.broadcast

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class BroadcastExceptionHandler(
    private val activity: BroadcastActivity,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        Log.e("BroadcastActivity", "coroutine failed", exception)
        // When ui is null, no message is shown, though the failure was already logged above.
        if (activity.ui != null) {
            // A null exception message is replaced by fixed fallback text before formatting.
            activity.showMessage(activity.formatError(exception.message ?: "알 수 없음"))
        }
    }
}
