/*
 * Keeps process-wide update results in volatile flags written by the checker, the process guard
 * and the package receiver. Broadcast may open only after a finished check that demanded no
 * update, or after a skip cleared the block.
 */
package kr.co.velveza.broadcast.update

object AppUpdateCoordinator {
    @Volatile var updateCheckCompleted: Boolean = false
        private set
    @Volatile var blockingBroadcast: Boolean = false
        private set
    @Volatile var forceUpdate: Boolean = false
        private set

    fun markChecking() {
        updateCheckCompleted = false
    }

    fun markNoUpdateNeeded() {
        blockingBroadcast = false
        forceUpdate = false
        updateCheckCompleted = true
    }

    fun markUpdateRequired(force: Boolean) {
        blockingBroadcast = true
        forceUpdate = force
        updateCheckCompleted = true
    }

    /** Lifts the broadcast block after an update was skipped. */
    fun clearBlockingAfterSkip() {
        blockingBroadcast = false
    }

    fun canOpenBroadcast(): Boolean =
        updateCheckCompleted && !blockingBroadcast
}
