/*
 * Saves a chosen beauty look to the store first, then applies it to the live controller only when
 * the activity currently has one.
 */
package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.beauty.BeautyLook
import kr.co.velveza.broadcast.beauty.BeautyLookStore

internal class BeautyLookSaver(
    private val beautyStore: BeautyLookStore,
    private val activity: BroadcastActivity,
) : (BeautyLook) -> Unit {
    override operator fun invoke(look: BeautyLook) {
        beautyStore.save(look)
        activity.broadcastController?.setBeautyLook(look)
    }
}
