/*
 * Posts one error report per call, tagged with the screen it came from, to the backend's error-log
 * endpoint.
 */
package errorlogs

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import errorreports.ErrorReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClient
import network.ApiEndpoints

/**
 * Sends the SDK's error reports to the backend.
 */
class ErrorReportApi {

    suspend fun reportError(screenName: String, report: ErrorReport): SalesIQResponse<Unit?> = withContext(Dispatchers.IO) {
        // The endpoint is given as a lambda, the body carries only type and message, and the call
        // runs on the IO dispatcher.
        ApiClient.post({ ApiEndpoints.errorLogs(screenName) }, mapOf("type" to report.type, "message" to report.message))
            .toResponse(Unit::class.java)
    }
}
