package com.zoho.livechat.android.modules.common.result

/**
 * The result of a repository call: the data on success, the error on failure.
 */
class SalesIQResult<out T> private constructor(val data: T?, val error: Throwable?) {

    val isSuccess: Boolean
        get() = error == null

    @Suppress("UNCHECKED_CAST")
    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) success(transform(data as T)) else failure(error!!)

    companion object {
        fun <T> success(value: T?): SalesIQResult<T> = SalesIQResult(value, null)

        fun success(): SalesIQResult<Unit> = SalesIQResult(Unit, null)

        fun <T> failure(error: Throwable): SalesIQResult<T> = SalesIQResult(null, error)
    }
}
