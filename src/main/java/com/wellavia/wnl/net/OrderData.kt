package com.wellavia.wnl.net

import com.google.gson.annotations.SerializedName

/**
 * The fields of a WeChat pay request for the created order.
 */
data class OrderData(
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    @SerializedName("package") val packageValue: String?,
    val noncestr: String?,
    val timestamp: String?,
    val sign: String?
)
