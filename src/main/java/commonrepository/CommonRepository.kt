package commonrepository

import android.content.SharedPreferences
import app.payload.DataPayload
import com.google.gson.Gson
import com.zoho.livechat.android.modules.common.result.SalesIQResult

/**
 * Keeps the common data that a payload carries: its data (or its kind alone) under the payload's kind.
 */
class CommonRepository(private val preferences: SharedPreferences) {

    suspend fun fetchData(payload: DataPayload?): SalesIQResult<Unit> {
        payload ?: return SalesIQResult.failure(IllegalArgumentException("No payload to fetch"))
        val kind = payload.kind ?: payload.javaClass.simpleName
        val stored = preferences.edit().putString(kind, Gson().toJson(payload.data ?: payload.kind)).commit()
        return if (stored) SalesIQResult.success() else SalesIQResult.failure(IllegalStateException("$kind was not stored"))
    }
}
