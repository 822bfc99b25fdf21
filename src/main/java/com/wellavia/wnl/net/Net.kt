/*
 * Holds the Retrofit service for version checks and order creation, built with Gson against a
 * fixed root until updateDomain replaces it.
 */
package com.wellavia.wnl.net

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

object Net {
    /**
     * Rebuilt by updateDomain when the config names another API domain ("sbu").
     */
    var apiService: ApiService = create("https://calendar.example/api/")
        /**
         * Only updateDomain can replace the service, and any caller that kept the earlier instance
         * still reaches the old root.
         */
        private set

    fun updateDomain(domain: String) {
        // domain must be a full base url ending in a slash.
        apiService = create(domain)
    }

    private fun create(baseUrl: String): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    interface ApiService {
        @POST("app/version")
        fun fetchVersion(@Body request: AppVersionRequest): Call<AppVersionResponse>

        @POST("order/create")
        fun createOrder(@Body request: CreateOrderRequest): Call<CreateOrderResponse>
    }
}
