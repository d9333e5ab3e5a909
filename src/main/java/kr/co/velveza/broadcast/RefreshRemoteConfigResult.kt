package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.ApiResult
import org.json.JSONObject

/**
 * Makes the same fetchLiveAppConfig call as loadRemoteConfigResult.
 */
internal suspend fun BroadcastActivity.refreshRemoteConfigResult(): ApiResult<JSONObject> {
    return apiClient.fetchLiveAppConfig()
}
