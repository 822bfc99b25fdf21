/*
 * Callers set vipid and paytype; the other four fields are fixed constants.
 */
package com.wellavia.wnl.net

import com.wellavia.wnl.utils.Constants

data class CreateOrderRequest(
    val vipid: Int,
    val paytype: Int
) {
    val channel: String = "official"
    val appid: String = Constants.APP_ID
    val payenv: Int = 1
    val payto: Int = 5
}
