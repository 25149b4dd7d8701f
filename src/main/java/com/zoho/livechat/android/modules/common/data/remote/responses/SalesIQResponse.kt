package com.zoho.livechat.android.modules.common.data.remote.responses

import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * The parsed reply of one backend request: the data on success, the backend's error otherwise.
 */
data class SalesIQResponse<out T>(
    val isSuccess: Boolean,
    val data: T?,
    val error: Error? = null
) {
    /**
     * A refused or failed request. [throwable] is the transport failure when there was one, else
     * the backend's message.
     */
    data class Error(
        val error: ErrorResponse,
        val throwable: Throwable? = Throwable(error.error.message)
    ) {
        val code: Int?
            get() = error.error.code

        data class ErrorResponse(val error: Error) {
            data class Error(val code: Int, val message: String)
        }
    }
}

/**
 * The data on success; on failure the error's throwable.
 */
fun <T : Any> SalesIQResponse<T?>.toSalesIQResult(): SalesIQResult<T> =
    if (isSuccess) SalesIQResult.success(data)
    else SalesIQResult.failure(error?.throwable ?: Throwable("Request failed without an error"))
