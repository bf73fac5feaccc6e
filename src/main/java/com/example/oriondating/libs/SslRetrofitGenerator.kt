package com.example.oriondating.libs

import android.content.Context
import com.example.oriondating.AppConfig
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the clients that reach the app's server. The server is AppConfig.BASE_API_URL unless the
 * system property oriondating.server points the app at another one (e.g. a server on this machine).
 */
object SslRetrofitGenerator {
    val serverUrl: String get() = System.getProperty("oriondating.server") ?: AppConfig.BASE_API_URL

    fun generateService(context: Context): Retrofit = Retrofit.Builder()
        .baseUrl(serverUrl.trimEnd('/') + "/")
        .client(generateSecureOkHttpClient(context))
        // The data classes are kotlinx-serializable; answers are read as the app's socket events are.
        // A request carries every field, so a value set back to its default (an emptied bio) is sent.
        .addConverterFactory(Json { ignoreUnknownKeys = true; encodeDefaults = true }.asConverterFactory("application/json".toMediaType()))
        .build()

    fun generateSecureOkHttpClient(context: Context, retryOnConnectionFailure: Boolean = true): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(retryOnConnectionFailure)
            .build()
}
