package im.arena.streaming

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app's part, with Robolectric as its host: run it with the README's commands.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        Streaming.setup(application, "im.arena.example", "1.0", Environment.PRODUCTION)
        for (path in System.getProperty("paths", "").split(",").filter { it.isNotBlank() }) {
            val response = Streaming.cache.get(path)
            println("$path ${response.code()} ${response.body()}")
        }
    }
}
