package kr.co.velveza.broadcast

import kr.co.velveza.broadcast.api.ApiResult
import org.json.JSONObject

/**
 * Despite the name, this only fetches the live app config.
 */
internal suspend fun BroadcastActivity.loadRemoteConfigThenPrepareResult(): ApiResult<JSONObject> {
    return apiClient.fetchLiveAppConfig()
}
