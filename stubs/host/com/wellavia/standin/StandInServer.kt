// Stand-in for the app's own servers, which can't be had: one small HTTP server on a free loopback
// port, serving from stubs/host/data: the config file (wnl.json), the API behind com.wellavia.wnl.net.Net
// (app/version, order/create) and com.wellavia.getui.Net (getui/login, getui/bind), and the files it
// lists under files/, honouring Range. Orders are recorded, never marked paid.
package com.wellavia.standin

import com.g.gysdk.GYManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInServer private constructor(private val server: HttpServer) {
    val base = "http://127.0.0.1:${server.address.port}/"
    val orders = CopyOnWriteArrayList<JSONObject>()
    private val data = JSONObject(File(DATA, "api.json").readText())

    fun url(path: String) = base + path

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path == "wnl.json" -> send(exchange, 200, File(DATA, path).readText().replace("{base}", base))
            path.startsWith("files/") -> sendFile(exchange, File(DATA, path))
            path == "api/app/version" -> send(exchange, 200, version(JSONObject(body)))
            path == "api/order/create" -> send(exchange, 200, createOrder(JSONObject(body)))
            path == "api/getui/login" || path == "api/getui/bind" -> send(exchange, 200, getui(path.endsWith("login"), JSONObject(body)))
            else -> send(exchange, 404, "")
        }
    }

    private fun version(request: JSONObject): String {
        val app = data.getJSONObject("app")
        val file = File(DATA, "files/" + app.getString("file"))
        val update = if (request.optString("pkg") == app.getString("pkg") && request.optInt("code") < app.getInt("v"))
            JSONObject().put("url", url("files/" + file.name)).put("md5", md5(file.readBytes()))
                .put("size", (file.length() + (1 shl 20) - 1) / (1 shl 20)).put("v", app.getInt("v"))
                .put("desc", app.getString("desc")).put("isForce", app.getInt("isForce")).toString()
        else ""
        return JSONObject().put("code", 0).put("message", "").put("data", update).toString()
    }

    private fun createOrder(request: JSONObject): String {
        val vipid = request.optInt("vipid").toString()
        if (!data.getJSONObject("vips").has(vipid)) {
            return JSONObject().put("code", 1001).put("message", "会员套餐不存在").toString()
        }
        val mch = data.getJSONObject("mch")
        // The prepay id is a random one that WeChat Pay never issued, so the WeChat app cannot
        // complete a payment on it; a real prepay id comes from WeChat Pay's unified order call.
        val order = sortedMapOf("appid" to request.optString("appid"), "partnerid" to mch.getString("partnerid"),
            "prepayid" to "wx" + UUID.randomUUID().toString().replace("-", ""), "package" to "Sign=WXPay",
            "noncestr" to UUID.randomUUID().toString().substring(0, 16), "timestamp" to (System.currentTimeMillis() / 1000).toString())
        val toSign = order.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=" + mch.getString("key")
        val orderData = JSONObject(order as Map<*, *>).put("sign", md5(toSign.toByteArray()).uppercase())
        orders.add(JSONObject().put("vipid", vipid).put("paytype", request.optInt("paytype")).put("prepayid", order["prepayid"]).put("paid", false))
        return JSONObject().put("code", 0).put("message", "").put("data", orderData).toString()
    }

    private fun getui(login: Boolean, request: JSONObject): String {
        if (request.optString("appid") != data.getString("getuiAppid")) return JSONObject().put("code", 40001).toString()
        val number = GYManager.numberOfToken(request.optString("token"))
            ?: return JSONObject().put("code", 40101).put("data", JSONObject.NULL).toString()
        val result = if (login) JSONObject().put("pn", number).put("token", UUID.randomUUID().toString()).put("extras", request.optString("ext"))
        else JSONObject().put("tmPn", number)
        return JSONObject().put("code", 0).put("data", result).toString()
    }

    private fun sendFile(exchange: HttpExchange, file: File) {
        if (!file.isFile) return send(exchange, 404, "")
        val bytes = file.readBytes()
        val from = exchange.requestHeaders.getFirst("Range")?.substringAfter("bytes=")?.substringBefore("-")?.toLongOrNull() ?: 0
        if (from >= bytes.size && from > 0) return send(exchange, 416, "")
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, bytes.size - from)
        exchange.responseBody.use { it.write(bytes, from.toInt(), (bytes.size - from).toInt()) }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        val DATA = File("stubs/host/data")

        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            val server = StandInServer(http)
            http.createContext("/") { exchange ->
                try {
                    server.handle(exchange)
                } catch (e: Exception) {
                    e.printStackTrace()
                    exchange.close()
                }
            }
            http.start()
            return server
        }
    }
}
