/*
 * Builds a Retrofit client for the login and bind endpoints, which post a BindPhoneByGetuiRequest
 * as JSON through Gson and read back a LoginResponse or a BindResponse.
 */
package com.wellavia.getui

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

object Net {
    /**
     * The login server's API root.
     */
    var baseUrl = "https://calendar.example/api/"

    /**
     * A new client is built on every call from the current baseUrl, so a change reaches only later
     * calls; Retrofit rejects a baseUrl that doesn't end in a slash.
     */
    fun apiService(): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    interface ApiService {
        @POST("getui/login")
        fun loginByGetui(@Body request: BindPhoneByGetuiRequest): Call<LoginResponse>

        @POST("getui/bind")
        fun bindPhoneByGetui(@Body request: BindPhoneByGetuiRequest): Call<BindResponse>
    }
}
