package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.ApiResult
import org.json.JSONObject

/**
 * Fetches the live app config; applying it is up to the caller.
 */
internal suspend fun BroadcastActivity.loadRemoteConfigResult(): ApiResult<JSONObject> {
    return apiClient.fetchLiveAppConfig()
}
