package json

import com.google.gson.Gson

/** The SDK's one Gson instance. */
object GsonProvider {
    private val instance: Gson by lazy { Gson() }

    @JvmStatic
    fun getGson(): Gson = instance
}
