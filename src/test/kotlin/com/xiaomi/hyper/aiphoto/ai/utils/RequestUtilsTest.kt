/*
 * Runs RequestUtils calls against an in-process HTTP server on a free local port and checks both
 * sides: what each call sends and how it turns each reply into its result. The handler answers by
 * path from replies and records each request's data header in requests; the test and the handler
 * share both maps. setUp must run before any call: it starts the server, points the service
 * address at it, allows network use and adds an account with an auth token. tearDown stops the
 * server and clears the address so it does not reach later tests.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.accounts.Account
import android.accounts.AccountManager
import org.robolectric.RuntimeEnvironment
import com.miui.gallery.preference.PreferenceHelper
import com.sun.net.httpserver.HttpServer
import com.xiaomi.hyper.aiphoto.ai.bean.AiUploadFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/**
 * RequestUtils against a local AI service: the service host is mapped to 127.0.0.1 by the
 * aiphoto.service.url setting; each path answers with the reply of docs/ai-service.md.
 */
@RunWith(RobolectricTestRunner::class)
class RequestUtilsTest {
    /**
     * Reply body by path; a path with no entry gets {"code":404} as its body.
     */
    private val replies = HashMap<String, String>()
    /**
     * Last data header seen per path, parsed as JSON. A later call to the same path replaces it,
     * and a request without the header records nothing.
     */
    private val requests = HashMap<String, JSONObject>()
    private lateinit var server: HttpServer

    @Before fun setUp() {
        // Port 0 lets the system pick a free port, read back from server.address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            exchange.requestHeaders.getFirst("data")?.let { requests[path] = JSONObject(it) }
            val body = (replies[path] ?: """{"code":404}""").toByteArray()
            // Every reply is HTTP 200, so errors reach RequestUtils only through the code in the
            // body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("aiphoto.service.url", "http://127.0.0.1:${server.address.port}")
        // With this flag false the calls return -11 before sending anything, as the last test
        // shows.
        PreferenceHelper.putBoolean("can_connect_network", true)
        val accountManager = AccountManager.get(RuntimeEnvironment.getApplication())
        val account = Account("user", "com.xiaomi")
        shadowOf(accountManager).addAccount(account)
        // Without an account the calls return -4 instead.
        accountManager.setAuthToken(account, RequestUtils.getAI_SID(), "token,security")
    }

    @After fun tearDown() {
        server.stop(0)
        System.clearProperty("aiphoto.service.url")
    }

    /**
     * Wraps data in a code, description and data envelope, with data inserted as raw JSON text:
     * reply("/p", null, 500) stores {"code":500,"description":"","data":null}.
     */
    private fun reply(path: String, data: String?, code: Int = 0) {
        replies[path] = """{"code":$code,"description":"","data":$data}"""
    }

    @Test fun parsesEachReplyIntoItsBean() {
        reply("/api/ai/model/state", """{"status":3,"queueCount":2,"progress":40,"retry":0,"remainedTime":600,"modelId":"m1"}""")
        val state = RequestUtils.queryTrainState("t1")
        assertEquals(0, state.mError)
        assertEquals(3, state.mData.status)
        assertEquals(600, state.mData.remainedTime)
        // Checks the request side: the train id went out in the data header.
        assertEquals("t1", requests["/api/ai/model/state"]!!.getString("trainId"))

        reply("/api/ai/model/list", """[{"modelId":"m1","status":5,"modelName":"Ann","image":"u","personId":"p","oldTrainId":"m0"}]""")
        // oldTrainId in the reply comes back as preModelId.
        assertEquals("m0", RequestUtils.queryModels(2).mData.single().preModelId)

        reply("/api/ai/model/images", """{"status":"ok","images":[{"hash":"h1"},{"hash":"h2"}]}""")
        assertEquals(listOf("h1", "h2"), RequestUtils.getModelImages("t1").mData.images.map { it.hash })

        reply("/api/ai/create/times", """{"maxTimes":10,"availableTimes":0,"content":"limit"}""")
        assertEquals(0, RequestUtils.queryCreateImageTimes(2).mData.availableTimes)

        reply("/api/ai/create", """{"creationId":"c1"}""")
        assertEquals("c1", RequestUtils.create("m1", null, "a cat", 4).mData)
        // A null theme id leaves themeId out of the request rather than sending null.
        assertFalse(requests["/api/ai/create"]!!.has("themeId"))

        reply("/api/ai/create/query", """{"status":"creating","message":{"queueCount":1,"waitTime":30,"process":5}}""")
        // queryCreate returns data as a JSON string, parsed here to read status.
        assertEquals("creating", JSONObject(RequestUtils.queryCreate("c1").mData).getString("status"))

        reply("/api/ai/theme/list", """{"themes":[{"mainTheme":"A","subTheme":"B","type":1,"imageUrl":["x"],"priority":1,
            "themes":[{"content":"c","imageUrl":"y","priority":"1","themeId":"th1"}]}]}""")
        assertEquals("th1", RequestUtils.requestThemesInfos("m1").mData.themes[0].themes[0].themeId)

        reply("/api/ai/prompt/random", """["one","two"]""")
        assertEquals(listOf("one", "two"), RequestUtils.requestRandomPrompt("m1").mData)

        reply("/api/ai/prework", """{"status":"ready","result":[{"requestId":"r","themeType":1,"title":"t","themeContent":"c","imageData":[]}]}""")
        assertEquals("r", RequestUtils.obtainPreWork("m1").mData.result[0].requestId)

        reply("/api/ai/model/meta", """{"algorithm":"AES/GCM","key":"a2V5","trainId":"t2","options":{"iv":"aXY="}}""")
        val upload = AiUploadFile("/x.zip", 10, "sha", arrayListOf(), listOf())
        val meta = RequestUtils.uploadMeta(upload, "Ann", null, "p", "r1")
        assertEquals("t2", meta.mData.trainId)
        assertEquals("aXY=", meta.mData.options.iv)

        reply("/api/ai/model/block", null)
        val block = File.createTempFile("block", ".temp").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertTrue(RequestUtils.uploadFile(block, "t2", 1))
        // The three bytes written to the temp file must arrive in the content field as the text
        // checked here.
        assertEquals("AQID", requests["/api/ai/model/block"]!!.getString("content"))

        // This path carries its code at the top level with no data field, so the body is set as it
        // stands instead of through reply.
        replies["/api/ai/model/delete"] = """{"result":"ok","retriable":false,"code":0,"description":"","ts":1}"""
        assertEquals(0, RequestUtils.deleteImage("t1").code)

        reply("/api/ai/privacy/revoke", null)
        // With code 0 and null data revokePrivacy reports true; with code 500 below it reports
        // false.
        assertTrue(RequestUtils.revokePrivacy().mData)
        reply("/api/ai/access/check", null)
        assertEquals(0, RequestUtils.requestVersionAndCheck().mError)
    }

    @Test fun serviceErrorsComeBackInMError() {
        reply("/api/ai/model/state", null, 10402)
        val state = RequestUtils.queryTrainState("gone")
        // The service code comes through unchanged as mError, and no data is parsed.
        assertEquals(10402, state.mError)
        assertNull(state.mData)

        reply("/api/ai/model/meta", null, 70005)
        assertEquals(70005, RequestUtils.uploadMeta(AiUploadFile("/x.zip", 1, "s", arrayListOf(), listOf()), "n", null, "p", "r").mError)

        replies["/api/ai/model/delete"] = """{"result":"error","retriable":false,"code":10402,"description":"invalid","ts":1}"""
        assertEquals(10402, RequestUtils.deleteImage("gone").code)

        reply("/api/ai/access/check", null, 70001)
        assertEquals(70001, RequestUtils.requestVersionAndCheck().mError)
        reply("/api/ai/privacy/revoke", null, 500)
        assertFalse(RequestUtils.revokePrivacy().mData)

        replies["/api/ai/model/images"] = "not json"
        // A body that is not JSON yields -104 rather than an exception.
        assertEquals(-104, RequestUtils.getModelImages("t1").mError)
    }

    @Test fun noRequestWithoutConsentOrAccount() {
        PreferenceHelper.putBoolean("can_connect_network", false)
        assertEquals(-11, RequestUtils.queryTrainState("t1").mError)
        PreferenceHelper.putBoolean("can_connect_network", true)
        val accountManager = AccountManager.get(RuntimeEnvironment.getApplication())
        shadowOf(accountManager).removeAllAccounts()
        assertEquals(-4, RequestUtils.queryTrainState("t1").mError)
        // No request carrying a data header reached the server in either case.
        assertTrue(requests.isEmpty())
    }
}
