/*
 * Holds the base URLs the Retrofit client can target, one per backend.
 */
package im.arena.streaming

import androidx.annotation.Keep

@Keep
enum class Environment(val value: String) {
    PRODUCTION(" https://cached-api.arena.im"),
    DEVELOPMENT(" https://cached-api-dev.arena.im/")
}
