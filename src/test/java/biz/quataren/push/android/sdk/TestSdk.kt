package biz.quataren.push.android.sdk

import biz.quataren.push.android.sdk.http.createNetworkClient
import biz.quataren.push.android.stubs.QuatarenApiServer
import jp.co.calsazo.quataren_sample_kotlin.MainActivity
import jp.co.calsazo.quataren_sample_kotlin.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress

internal const val APP_KEY = "YOUR_QUATAREN_APP_CODE"

/** The stand-in API server of all tests; the first createNetworkClient call points the SDK at it. */
internal val api: QuatarenApiServer by lazy {
    QuatarenApiServer(
        """{"$APP_KEY": {"forcedUpdate": {"appVersion": "1.1", "storeUrl": "https://store.example/app",
          "updateOptionalFlg": false}, "config": {"theme": "dark"}, "notices": [
          {"message_id": 1, "push_title": "t1", "push_body": "b1", "timestamp": 1700000001, "url": ""},
          {"message_id": 2, "push_title": "t2", "push_body": "b2", "timestamp": 1700000002, "url": ""},
          {"message_id": 3, "push_title": "t3", "push_body": "b3", "timestamp": 1700000003, "url": ""}]},
          "OLD_APP": {"forcedUpdate": {"appVersion": "1.0", "storeUrl": "s", "updateOptionalFlg": true}},
          "OPTIONAL_APP": {"forcedUpdate": {"appVersion": "9", "storeUrl": "https://store.example/opt", "updateOptionalFlg": true}},
          "KL_APP": {"serverStatus": "KL"}}""",
        noticePageSize = 2,
    ).start().also { createNetworkClient(it.baseUrl) }
}

internal val app get() = RuntimeEnvironment.getApplication()

internal val store get() = QuatarenDataStore.getInstance(app)

/** A new SDK on this test's application, as QuataRenPush.init makes it, pointed at [api]. */
internal fun newSdk(): QuataRenPush {
    api
    QuataRenPush.Companion::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    QuatarenDataStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return QuataRenPush.init(app)
}

/** A new SDK, set up and registered at [api] as the sample app does it. */
internal fun registered(): QuataRenPush = newSdk().apply {
    setAppInfo(APP_KEY)
    startPush("sender", R.mipmap.ic_launcher, R.mipmap.ic_launcher, MainActivity::class.java, "App title")
    await { api.device(APP_KEY, getDeviceID()) != null }
    await { true }
}

/** Runs the loopers (main and the SDK's thread) until [condition] holds. */
internal fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.getAllLoopers().forEach { org.robolectric.Shadows.shadowOf(it).idle() }
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** A local URL that serves the sample app's logo PNG. */
internal val imageUrl: String by lazy {
    val png = File("src/main/res/drawable/logo.png").readBytes()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/logo.png") { exchange ->
        exchange.sendResponseHeaders(200, png.size.toLong())
        exchange.responseBody.use { it.write(png) }
    }
    server.start()
    "http://127.0.0.1:${server.address.port}/logo.png"
}
