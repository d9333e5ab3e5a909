/*
 * Suspends while the activity's API client fetches stream status for the given reseller code.
 */
package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.ApiResult
import kr.co.velveza.broadcast.api.StreamStatus

internal suspend fun BroadcastActivity.loadStreamStatusResult(resellerCode: String): ApiResult<StreamStatus> {
    return apiClient.fetchStreamStatus(resellerCode)
}
