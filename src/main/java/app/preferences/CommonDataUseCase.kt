/*
 * Forwards an optional payload to the common repository's suspending fetch and returns its
 * SalesIQResult unchanged; null is passed through.
 */
package app.preferences

import commonrepository.CommonRepository
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import app.payload.DataPayload

class CommonDataUseCase constructor(private val commonRepository: CommonRepository) {
     suspend fun fetch(dataPayload: DataPayload?): SalesIQResult<Unit> = commonRepository.fetchData(dataPayload)
}
