/*
 * Builds Retrofit services against the configured mail API endpoint, with Gson for bodies and
 * RxJava call adapters. Each build derives its client from the shared OkHttpClient and adds an
 * interceptor that sets a Bearer Authorization header from the user's token.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.util.AppConf
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the mail API's services for one signed-in user: each request carries the user's token. */
class ServiceBuilder(private val client: OkHttpClient, private val appConf: AppConf, private val user: UserAuthentication) {
    /**
     * A fun interface, so a lambda can hand out one builder per user.
     */
    fun interface Factory {
        fun create(user: UserAuthentication): ServiceBuilder
    }

    fun <T> build(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(appConf.mapiEndpoint)
        .client(client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + user.authToken).build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        .build()
        .create(service)
}
