/*
 * Creates a payment order on the server and passes the returned order to the WeChat SDK as a
 * PayReq. pay launches a coroutine that enqueues the order request. createOrder answers through
 * its callback with the order data on success and null on every failure path. tipResult shows
 * failure reasons as toasts on the main dispatcher.
 */
package com.wellavia.wnl.utils

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.wellavia.wnl.GApplication
import com.wellavia.wnl.event.EventManager
import com.wellavia.wnl.event.Events
import com.wellavia.wnl.net.CreateOrderRequest
import com.wellavia.wnl.net.CreateOrderResponse
import com.wellavia.wnl.net.Net
import com.wellavia.wnl.net.OrderData
import com.tencent.mm.opensdk.modelpay.PayReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayUtils {
    companion object {
        /**
         * The coroutine ends once the request is enqueued; the PayReq is built only later, inside
         * the callback.
         */
        fun pay(mCtx: Context, payType: Int = 1, vipId: Int) {
            GlobalScope.launch {
                // A null order means creation failed and any toast was already shown, so nothing
                // is sent to the SDK.
                createOrder(payType, vipId) { order ->
                    order ?: return@createOrder
                    val req = PayReq().apply {
                        appId = order.appid
                        partnerId = order.partnerid
                        prepayId = order.prepayid
                        packageValue = order.packageValue
                        nonceStr = order.noncestr
                        timeStamp = order.timestamp
                        sign = order.sign
                    }
                    // Once WeChat has taken the request, the page asks the user whether the payment went through.
                    if (Utils.wxApi(mCtx).sendReq(req)) EventManager.notify(Events.PAY_SUCCESS)
                }
            }
        }


        private fun createOrder(
            payType: Int =1,vipId: Int,
            callback: (orderResult: OrderData?) -> Unit
        ) {
            Net.apiService.createOrder(CreateOrderRequest(vipId,payType))
                .enqueue(object :
                    Callback<CreateOrderResponse> {
                    override fun onResponse(
                        call: Call<CreateOrderResponse>,
                        response: Response<CreateOrderResponse>
                    ) {
                        // A 2xx body with code 0 passes its data, which may be null, with no
                        // toast. Any other 2xx passes null and toasts the server message or the
                        // [1] text: code 1 with message "x" gives callback(null), then the toast
                        // "x". A non-2xx status gives [2], and a transport failure gives [3].
                        if (response.isSuccessful) {
                            if (response.body() != null && response.body()?.code==0) {
                                callback(response.body()?.data)
                                return
                            }
                            callback(null)

                            tipResult(
                                if (!TextUtils.isEmpty(response.body()?.message) )   response.body()!!.message else  "订单创建失败[1]"
                            )
                        } else {
                            tipResult("订单创建失败[2]")
                            callback(null)
                        }
                    }

                    override fun onFailure(call: Call<CreateOrderResponse>, t: Throwable) {
                        tipResult("订单创建失败[3]")
                        callback(null)
                    }
                })
        }


        /**
         * Posting to Dispatchers.Main lets the toast be shown from whatever thread the network
         * callback runs on.
         */
        private fun tipResult(msg:String?) {
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(GApplication.mApplication, msg, Toast.LENGTH_LONG).show()
            }
        }
    }


}
