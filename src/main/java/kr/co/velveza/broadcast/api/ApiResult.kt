/*
 * Models an API call outcome: a data payload, or an error message with a login flag.
 */
package kr.co.velveza.broadcast.api

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String, val loginRequired: Boolean = false) : ApiResult<Nothing>()
}
