/*
 * Stand-in for the QuataRen API server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, on 127.0.0.1 with a free port, in memory. It answers the 9 paths that
 * QuatarenClientImpl calls with the fields that the SDK reads. Per app key it holds the server
 * status, forced-update data, config and notices given in the JSON of its caller:
 *   {"APP_KEY": {"serverStatus": "OK", "forcedUpdate": {"appVersion": "2.0", "storeUrl": "...",
 *    "updateOptionalFlg": true}, "config": {...}, "notices": [{"message_id": 1, "push_title": "...",
 *    "push_body": "...", "timestamp": 1700000000, "url": "..."}]}}
 * Devices, push status, user properties (ids assigned here), push callbacks and read marks are kept
 * per device. An unknown app key or device answers 404.
 */
package biz.quataren.push.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

class QuatarenApiServer(appsJson: String, private val noticePageSize: Int = 20) {

    class Device(var deviceToken: String) {
        var pushStatus = true
        /** client_application_parameter_id to (id, value). */
        val properties = sortedMapOf<Int, Pair<Int, String>>()
        /** pushID to arrivedTime. */
        val callbacks = mutableMapOf<String, String>()
        val readNotices = mutableSetOf<Int>()
    }

    private class NotFound(message: String) : Exception(message)

    private val apps = JSONObject(appsJson)
    private val devices = mutableMapOf<String, MutableMap<String, Device>>()
    private var lastPropertyId = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/sdk/") { exchange -> handle(exchange) }
    }

    /** The base URL that createNetworkClient takes. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): QuatarenApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun device(appKey: String, deviceUUID: String): Device? = devices[appKey]?.get(deviceUUID)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val request = if (exchange.requestMethod == "GET") query(exchange) else
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            200 to answer(exchange.requestURI.path.removePrefix("/v1/sdk/"), request)
        } catch (e: NotFound) {
            404 to JSONObject().put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.toString())
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange) = JSONObject().apply {
        exchange.requestURI.rawQuery?.split("&")?.forEach {
            val (key, value) = it.split("=", limit = 2)
            put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"))
        }
    }

    private fun answer(path: String, request: JSONObject): JSONObject {
        val appKey = request.getString("appKey")
        val app = apps.optJSONObject(appKey) ?: throw NotFound("Unknown app key: $appKey")
        val appDevices = devices.getOrPut(appKey) { mutableMapOf() }
        if (path == "regist") {
            val device = appDevices.getOrPut(request.getString("deviceUUID")) { Device(request.getString("deviceToken")) }
            device.deviceToken = request.getString("deviceToken")
            return JSONObject().put("serverStatus", app.optString("serverStatus", "OK"))
                .put("pushStatus", device.pushStatus).put("property", properties(device))
        }
        if (path == "forcedUpdate") return app.optJSONObject("forcedUpdate") ?: JSONObject()
        if (path == "getConfig") return app.optJSONObject("config") ?: JSONObject()
        val deviceUUID = request.getString("deviceUUID")
        val device = appDevices[deviceUUID] ?: throw NotFound("Unknown device: $deviceUUID")
        return when (path) {
            "changeDeviceToken" -> ok().also { device.deviceToken = request.getString("deviceToken") }
            "callback" -> ok().also { device.callbacks[request.getString("pushID")] = request.getString("arrivedTime") }
            "changePushStatus" -> ok().also { device.pushStatus = request.getInt("pushStatus") == 1 }
            "setParameter" -> {
                val sent = request.getJSONArray("data")
                val kept = (0 until sent.length()).associate { i ->
                    val item = sent.getJSONObject(i)
                    val parameterId = item.getInt("client_application_parameter_id")
                    val id = device.properties[parameterId]?.first ?: ++lastPropertyId
                    parameterId to (id to item.getString("parameter"))
                }
                device.properties.clear()
                device.properties.putAll(kept)
                ok().put("property", properties(device))
            }
            "getNotices" -> notices(app, deviceUUID, device, request.optJSONObject("lastKey"))
            "setNoticeRead" -> {
                val messageId = request.getInt("messageID")
                if (noticesOf(app).none { it.getInt("message_id") == messageId }) throw NotFound("Unknown notice: $messageId")
                device.readNotices += messageId
                ok()
            }
            else -> throw NotFound("Unknown path: $path")
        }
    }

    private fun ok() = JSONObject().put("message", "OK")

    private fun properties(device: Device) = JSONArray().apply {
        device.properties.forEach { (parameterId, property) ->
            put(JSONObject().put("id", property.first).put("client_application_parameter_id", parameterId)
                .put("value", property.second))
        }
    }

    private fun noticesOf(app: JSONObject): List<JSONObject> {
        val notices = app.optJSONArray("notices") ?: JSONArray()
        return (0 until notices.length()).map { notices.getJSONObject(it) }.sortedBy { it.getInt("message_id") }
    }

    /**
     * In message_id order, a page at a time: a page after lastKey starts past its message_id, and
     * lastKey is sent back while more notices remain.
     */
    private fun notices(app: JSONObject, deviceUUID: String, device: Device, lastKey: JSONObject?): JSONObject {
        val after = lastKey?.getJSONObject("message_id")?.getString("N")?.toInt() ?: Int.MIN_VALUE
        val rest = noticesOf(app).filter { it.getInt("message_id") > after }
        val page = rest.take(noticePageSize)
        val data = JSONArray()
        page.forEach {
            data.put(JSONObject(it.toString()).put("user_uuid", deviceUUID)
                .put("read_status", it.getInt("message_id") in device.readNotices))
        }
        val answer = ok().put("data", data)
        if (rest.size > page.size) {
            answer.put("lastKey", JSONObject()
                .put("message_id", JSONObject().put("N", page.last().getInt("message_id").toString()))
                .put("user_uuid", JSONObject().put("S", deviceUUID)))
        }
        return answer
    }
}
