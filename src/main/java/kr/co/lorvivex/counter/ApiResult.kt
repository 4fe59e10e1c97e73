/*
 * Sealed result type for server calls: a successful value, a server rejection with status and
 * message, or a network failure with a reason.
 */
package kr.co.lorvivex.counter

// ============================================================================
// ApiResult — 서버 호출 결과 구분.
// ============================================================================
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Typed as ApiResult<Nothing>, so through the covariant out T it can stand in for any
     * ApiResult<T>.
     */
    data class Rejected(val status: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val reason: String) : ApiResult<Nothing>()
}
