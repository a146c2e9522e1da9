/*
 * Builds one process-wide HTTP stack and exposes repositories that use it. setup creates an OkHttp
 * client with header, offline and cache interceptors, a disk cache and timeouts, wraps it in
 * Retrofit and stores the generated Apis. cache is built lazily from that Apis instance, so setup
 * must run before cache is first read, or the lateinit access throws. playByPlay does not use apis
 * and can be read without setup.
 */
package im.arena.streaming

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.Keep

import com.google.gson.GsonBuilder

import im.arena.streaming.repository.Apis
import im.arena.streaming.repository.CachedRepository
import im.arena.streaming.repository.PlayByPlayRepository

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
object Streaming {

    /** KEYS */
    private const val HEADER_KEY_PLATFORM = "x-platform-id"
    private const val HEADER_KEY_LIBRARY_VERSION = "x-sdk-version"
    private const val HEADER_KEY_APP_IDENTIFIER = "x-app-identifier"
    private const val HEADER_KEY_CLIENT_VERSION = "x-client-version"

    /** VALUE */
    private const val HEADER_VALUE_PLATFORM = "Android"

    /** CONSTS */
    private const val CACHE_SIZE = 25 * 1024 * 1024L
    /**
     * Value in seconds, applied separately to the connect, read and write timeouts.
     */
    private const val TIME_OUT = 10L
    /**
     * Subdirectory of application.cacheDir that holds the 25 MiB response cache.
     */
    private const val CACHE_ARENA = "arena_streaming_cache"

    /**
     * Assigned only by setup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var apis: Apis

    /**
     * Built on first access from whatever apis holds at that moment, so a later setup call does
     * not reach an already created repository.
     */
    val cache by lazy { CachedRepository(apis) }
    val playByPlay by lazy { PlayByPlayRepository() }

    /**
     * Can be called more than once; each call replaces apis with a fresh client, but repositories
     * already built keep the earlier one.
     */
    fun setup(
        application: Application,
        applicationId: String,
        version: String,
        environment: Environment
    ) {
        val okHttpClient = buildOkHttp(application, applicationId, version)
        val retrofit = buildRetrofit(environment, okHttpClient)
        apis = retrofit.create(Apis::class.java)
    }

    /**
     * A non-null system property named im.arena.streaming.url takes precedence over the
     * environment's URL.
     */
    private fun buildRetrofit(
        environment: Environment,
        okHttpClient: OkHttpClient,
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty("im.arena.streaming.url") ?: environment.value)
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder().create(),
                ),
            )
            .client(okHttpClient)
            .build()

    /**
     * Application interceptors run in the order they are added: logging, then headers, then
     * offline. The network interceptor runs only when a request actually goes to the network, so
     * cache hits skip it.
     */
    private fun buildOkHttp(
        application: Application,
        applicationId: String,
        version: String,
    ): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(providerInterceptorLogging())
            .addInterceptor(providerHeaderInterceptor(applicationId, version))
            .addInterceptor(providerInterceptorOffline(application))
            .addNetworkInterceptor(providerInterceptorCache())
            .cache(Cache(File(application.cacheDir, CACHE_ARENA), CACHE_SIZE))
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .build()

    private fun providerInterceptorLogging(): HttpLoggingInterceptor = HttpLoggingInterceptor()
        .setLevel(HttpLoggingInterceptor.Level.NONE)

    /**
     * When offline, FORCE_CACHE makes OkHttp answer only from the disk cache; on a cache miss it
     * returns an unsatisfiable 504 response instead of trying the network.
     */
    private fun providerInterceptorOffline(context: Context) = Interceptor { chain ->
        val builder = chain.request().newBuilder()
        if (!isOnline(context)) {
            builder.cacheControl(CacheControl.FORCE_CACHE)
        }
        chain.proceed(builder.build())
    }

    private fun providerInterceptorCache() = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        val cacheControl = response.cacheControl
        if (cacheControl.isPublic) {
            response
        } else {
            response.newBuilder()
                .headers(response.headers)
                .build()
        }
    }

    /**
     * header() replaces any existing value under the same name rather than adding a second one.
     */
    private fun providerHeaderInterceptor(applicationId: String, version: String) =
        Interceptor { chain ->
            chain.request().newBuilder()
                .apply {
                    header(HEADER_KEY_APP_IDENTIFIER, applicationId)
                    header(HEADER_KEY_CLIENT_VERSION, version)
                    header(HEADER_KEY_LIBRARY_VERSION, "1.0.1")
                    header(HEADER_KEY_PLATFORM, HEADER_VALUE_PLATFORM)
                }
                .let { chain.proceed(it.build()) }
        }

    /**
     * Counts only Wi-Fi, cellular and ethernet transports as online. Returns false when there is
     * no active network or its capabilities are null.
     */
    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.let {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkCapabilities = it.getNetworkCapabilities(it.activeNetwork)
                networkCapabilities?.run {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                } ?: false
            } else {
                // On API levels below 23 a network that is still connecting already counts as
                // online.
                cm.activeNetworkInfo?.isConnectedOrConnecting ?: false
            }
        }
        // Reached only when the connectivity service is missing or is not a ConnectivityManager.
        return false
    }
}
