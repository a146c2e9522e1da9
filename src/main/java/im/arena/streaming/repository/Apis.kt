package im.arena.streaming.repository

import androidx.annotation.Keep

import com.google.gson.JsonElement

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

@Keep
interface Apis {

    /**
     * A document of the cached API, by its path relative to the base URL, e.g. v1/match.json.
     */
    @GET("{path}")
    fun get(@Path("path", encoded = true) path: String): Call<JsonElement>
}
