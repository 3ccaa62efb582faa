/*
 * Sends JSON POST and query-string GET requests over HttpURLConnection and turns the outcome into
 * a QuatarenApiResponse. post and get each build a URL from baseUrl plus path, open and configure
 * a connection, log it, then hand it to executeRequest. That method writes any payload, checks the
 * status, reads the body as one JSON object and disconnects in every case. The listed I/O, JSON
 * and status exceptions come back as Failure, while any other exception propagates.
 */
package biz.quataren.push.android.sdk.http

import biz.quataren.push.android.sdk.utils.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownServiceException
import java.nio.charset.StandardCharsets

/**
 * 基本的なHTTPリクエストを処理するクライアントクラス。
 * HTTPリクエストの構築、実行、レスポンス処理を担当します。
 */
internal class DefaultHttpClient(override val baseUrl: String) : HttpClient {

    override fun post(path: String, payload: JSONObject): QuatarenApiResponse {
        val url = buildUrl(path)
        val connection = buildConnection(url, RequestMethod.POST).apply {
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        }
        logConnectionDetails(url, RequestMethod.POST, payload)
        return executeRequest(connection, payload)
    }

    override fun get(path: String, params: List<URLParam>): QuatarenApiResponse {
        // An empty list gives an empty string, so the URL still ends in "?"; for example, key "a"
        // and value "x y" encode to "a=x+y".
        val encodedParams = encodeParams(params)
        val url = buildUrl(path, encodedParams)
        val connection = buildConnection(url, RequestMethod.GET)
        // The query is already in url, and logConnectionDetails prints its last argument only for
        // POST.
        logConnectionDetails(path = url, RequestMethod.GET, queryParams = encodedParams)
        return executeRequest(connection)
    }

    /**
     * URLパラメータをエンコードして文字列に変換する
     */
    private fun encodeParams(params: List<URLParam>): String = params.joinToString("&") {
        "${
            URLEncoder.encode(
                it.key,
                "UTF-8"
            )
        }=${URLEncoder.encode(it.value, "UTF-8")}"
    }

    /**
     * リクエストを実行して結果を返す
     */
    private fun executeRequest(connection: HttpURLConnection, payload: JSONObject? = null): QuatarenApiResponse {
        return try {
            // Only POST passes a payload, so GET writes nothing and reads straight away.
            payload?.let { sendPayload(connection, it) }
            // Status is checked before reading, so a 4xx or 5xx reply becomes ApiFailureException
            // instead of a failed inputStream read.
            checkStatus(connection)
            val result = getResponse(connection)
            Logger.debug("Response: $result")
            Logger.debug("Communication with server completed.")
            QuatarenApiResponse.Success(result)
        } catch (exception: Exception) {
            logFailure(exception)
            // IOException also covers the timeout, encoding and unknown-service types listed above
            // it.
            when (exception) {
                is ApiFailureException,
                is SocketTimeoutException,
                is UnsupportedEncodingException,
                is UnknownServiceException,
                is IOException,
                is JSONException -> QuatarenApiResponse.Failure(exception)

                else -> throw exception
            }
        } finally {
            // Runs after success, Failure and rethrow alike, releasing the connection.
            connection.disconnect()
        }
    }

    private fun buildUrl(path: String, params: String? = null): String {
        return (baseUrl + path).run {
            // With baseUrl "B", path "/p" and params "a=1" this gives "B/p?a=1"; null params give
            // "B/p".
            params?.let { "$this?$it" } ?: this
        }
    }

    /**
     * HTTP接続の設定を構築する
     */
    private fun buildConnection(url: String, method: RequestMethod): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method.name
            // A 3xx reply is not followed and reaches checkStatus as is.
            instanceFollowRedirects = false
            doInput = true
            // Output must be enabled for sendPayload to obtain outputStream.
            doOutput = method != RequestMethod.GET
            // Both timeouts are in milliseconds, so 100 seconds each.
            connectTimeout = 100000
            readTimeout = 100000
        }
    }

    private fun logConnectionDetails(path: String, method: RequestMethod, queryParams: Any?) {
        // For GET the third line is blank.
        val logMessage = """
                    URL: $path
                    METHOD: $method
                    ${if (method == RequestMethod.POST) "Payload: $queryParams" else ""}
                """.trimIndent()
        Logger.debug(logMessage)
    }

    private fun logFailure(exception: Exception) {
        // Index 5 assumes a fixed call depth above this frame, so adding or removing a call layer
        // changes which method is named.
        val caller = Thread.currentThread().stackTrace[5].methodName
        Logger.warn("Request failed. [$caller]", exception)
    }

    private fun sendPayload(connection: HttpURLConnection, payload: Any?) {
        connection.connect()
        connection.outputStream.use { output ->
            val printStream = PrintStream(output)
            // Prints the payload's string form, which for a JSONObject is its JSON text; use
            // closes the stream afterwards.
            printStream.print(payload)
            printStream.flush()
        }
    }

    private fun getResponse(connection: HttpURLConnection): JSONObject {
        val sb = StringBuilder()
        return try {
            BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { reader ->
                var str: String?
                while (reader.readLine().also { str = it } != null) {
                    sb.append(str)
                }
            }
            // The body must be one JSON object, so an array or an empty body throws JSONException.
            JSONObject(sb.toString())
        } catch (e: Exception) {
            Logger.warn("Failed to convert the response to JSONObject", e)
            // Rethrown so that executeRequest can map it to Failure.
            throw e
        }
    }

    private fun checkStatus(connection: HttpURLConnection) {
        val status = connection.responseCode
        Logger.debug("STATUS: $status")
        // The range is inclusive, so 1xx, 2xx and 3xx codes all pass.
        if (status in 400..599) {
            throw ApiFailureException("Request failed with: ${connection.responseCode}")
        } else {
            Logger.debug("Communication with server succeeded.")
        }
    }
}
