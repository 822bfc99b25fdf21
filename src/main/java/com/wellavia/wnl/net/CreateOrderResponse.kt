/*
 * Answer of order creation: a code, a message and the order's payment fields.
 */
package com.wellavia.wnl.net

data class CreateOrderResponse(var code: Int, var message: String?, var data: OrderData?)
