/*
 * Suspending extension that returns the channel bundle result from the activity's API client
 * unchanged.
 */
package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.api.ChannelBundle

internal suspend fun BroadcastActivity.loadChannelResult(): ApiResult<ChannelBundle> {
    return apiClient.fetchChannelBundle()
}
