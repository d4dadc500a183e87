package com.nortazo.wowvideoapp.download.backendapi

import android.content.Context
import com.nortazo.wowvideoapp.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services for the backend. The base URL is the setting R.string.backend_base_url,
 * which the system property wow.backend.url overrides (tests and runs point it at their backend).
 */
object WOWApiServiceInstance {
    /**
     * AppHost sets this property to its stub backend's URL.
     */
    const val BASE_URL_PROPERTY = "wow.backend.url"

    // One client shares its connection pool with the authorised clients built from it
    private val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    fun getBaseUrl(context: Context): String {
        // The property is read on each call, so it must be set before a service is built. Services
        // built earlier keep their URL.
        val url = System.getProperty(BASE_URL_PROPERTY) ?: context.getString(R.string.backend_base_url)
        // Retrofit needs the base URL to end with a slash
        return if (url.endsWith("/")) url else "$url/"
    }

    /** For the login calls, which carry no token. */
    fun getWOWApiServiceUnauth(context: Context): WOWApiService =
        buildService(context, httpClient)

    /** Every request carries the login token as "Authorization: Bearer <token>". */
    fun getWOWApiServiceAuth(context: Context, token: String?): WOWApiService {
        // newBuilder shares the base client's connection pool. A null token still sends the
        // header, with nothing after "Bearer".
        val client = httpClient.newBuilder()
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer ${token.orEmpty()}")
                    .build())
            })
            .build()
        return buildService(context, client)
    }

    /**
     * Every call builds a new Retrofit instance, so callers should keep the service they get.
     */
    private fun buildService(context: Context, client: OkHttpClient): WOWApiService =
        Retrofit.Builder()
            .baseUrl(getBaseUrl(context))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(WOWApiService::class.java)
}
