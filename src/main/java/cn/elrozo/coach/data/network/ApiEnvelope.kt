/*
 * Holds a reply's status code, payload and message; requireData yields the payload only for code
 * 200 with non-null data, else throws ApiException.
 */
package cn.elrozo.coach.data.network

data class ApiEnvelope<T>(
    val code: Int,
    val data: T?,
    val message: String? = null,
    val msg: String? = null
) {
    fun requireSuccess() {
        if (code != 200) {
            throw ApiException(code, message ?: msg ?: "request failed")
        }
    }

    fun requireData(): T {
        requireSuccess()
        return data ?: throw ApiException(code, "empty response data")
    }
}
