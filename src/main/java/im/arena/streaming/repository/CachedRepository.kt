package im.arena.streaming.repository

import androidx.annotation.Keep

import com.google.gson.JsonElement

import retrofit2.Response

@Keep
class CachedRepository(private val apis: Apis) {

    /**
     * Blocks, so an app calls it off the main thread. Offline it answers from the disk cache; with
     * no stored entry OkHttp answers 504.
     */
    fun get(path: String): Response<JsonElement> = apis.get(path).execute()
}
