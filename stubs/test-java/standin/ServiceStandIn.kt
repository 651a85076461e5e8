package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.TreeMap
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Stand-in for the two servers behind *.service.example: the AI image service and the pay
 * service. A plain HTTP server on 127.0.0.1 at a free port with its state in memory; the cloud
 * SDK stand-in is pointed at it through the system property [URL_PROPERTY]. Products, themes and
 * prompts come from stubs/test-data/service-data.json. The pay service answers unpaid (no rights,
 * orders not paid); only test code marks a right paid ([markRightPaid]). The access check
 * (requestVersionAndCheck) always refuses. The image generator is a plain renderer: a centre crop
 * of an uploaded photo, tinted per theme.
 */
class ServiceStandIn private constructor(dataFile: File) {

    companion object {
        /** Setting of the cloud SDK stand-in that maps the *.service.example hosts to this server. */
        const val URL_PROPERTY = "aiphoto.service.url"
        const val OK = 200
        const val ERROR_INVALID_IMAGE = 10402
        const val ERROR_NO_ACCESS = 10403
        const val ERROR_NO_RIGHT = 70005
        const val ERROR_NO_TIMES = 10429

        private var instance: ServiceStandIn? = null

        /** Starts the server once per process (or returns the running one) and points the SDK stand-in at it. */
        @JvmStatic
        @Synchronized
        fun start(): ServiceStandIn {
            val s = instance ?: ServiceStandIn(
                File(System.getProperty("service.data", "stubs/test-data/service-data.json"))
            ).also { it.server.start(); instance = it }
            System.setProperty(URL_PROPERTY, s.url)
            return s
        }

        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

        fun base64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

        /** The renderer: a centre square of the photo, [size] pixels wide, tinted with the theme's colour. */
        fun render(photo: ByteArray, tint: String?, size: Int): ByteArray {
            val src = ImageIO.read(ByteArrayInputStream(photo))
            val side = minOf(src.width, src.height)
            val out = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.drawImage(
                src, 0, 0, size, size, (src.width - side) / 2, (src.height - side) / 2,
                (src.width + side) / 2, (src.height + side) / 2, null
            )
            val c = Color.decode(if (tint.isNullOrEmpty()) "#808080" else tint)
            g.color = Color(c.red, c.green, c.blue, 90)
            g.fillRect(0, 0, size, size)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
        }
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val data = JSONObject(dataFile.readText())
    private val routes = HashMap<String, (Map<String, String>) -> JSONObject>()
    private val random = SecureRandom()
    private var ids = 1000

    val url: String get() = "http://127.0.0.1:" + server.address.port

    // pay state
    private class Order(val json: JSONObject, val userId: String, var paid: Boolean = false)
    private class Right(val couponId: String, val rightId: String, val userId: String, val order: Order)

    private val orders = LinkedHashMap<String, Order>()
    private val rights = ArrayList<Right>()

    // AI state
    /** A trained (or training) AI image: its upload, its photos and its place in the queue. */
    private class Model(val trainId: String, val name: String, val peopleId: String, val key: ByteArray, val iv: ByteArray) {
        var oldTrainId: String? = null
        var fileSize = 0L
        var blockCount = 0
        val blocks = TreeMap<Int, ByteArray>()
        val photos = ArrayList<ByteArray>()
        var uploaded = false
        var polls = 0
        var status = -1
    }

    /** One creation request: polled until its images are ready. */
    private class Creation(val model: Model, val tint: String?, val count: Int) {
        var polls = 0
    }

    private val models = LinkedHashMap<String, Model>()
    private val creations = HashMap<String, Creation>()
    private val usedToday = HashMap<Int, Int>()
    private var day = LocalDate.now()

    init {
        server.createContext("/") { handle(it) }
        payRoutes()
    }

    /** Test code only: the user has paid for the product [skuId]; the order is paid and its right exists. */
    @Synchronized
    fun markRightPaid(userId: String, skuId: String) {
        val product = product(skuId)!!
        val order = orders.values.lastOrNull { it.userId == userId && !it.paid && it.json.optString("skuId") == skuId }
            ?: newOrder(userId, product, System.currentTimeMillis())
        order.paid = true
        rights += Right("coupon-" + order.json.optString("orderId"), product.optString("rightId"), userId, order)
    }

    // ------------------------------------------------------------------------------------ HTTP

    private fun handle(exchange: HttpExchange) {
        val params = HashMap<String, String>()
        parseForm(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body), params)
            type.startsWith("application/json") && body.isNotEmpty() -> JSONObject(String(body)).let { json ->
                json.keys().forEach { params[it] = json.get(it).toString() }
            }
            type.startsWith("multipart/form-data") -> parseMultipart(body, type, params)
        }
        val route = routes[exchange.requestURI.path]
        val out = if (route == null) ByteArray(0) else synchronized(this) {
            try {
                route(params)
            } catch (e: Exception) {
                e.printStackTrace()
                answer(500, null)
            }
        }.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (route == null) 404 else 200, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun parseForm(form: String?, into: MutableMap<String, String>) {
        if (form.isNullOrEmpty()) return
        for (pair in form.split("&")) {
            val k = pair.substringBefore("=")
            into[URLDecoder.decode(k, Charsets.UTF_8)] = URLDecoder.decode(pair.substringAfter("=", ""), Charsets.UTF_8)
        }
    }

    /** Text parts go in as text; file parts as ISO-8859-1 text, so their bytes survive ([bytesOf]). */
    private fun parseMultipart(body: ByteArray, type: String, into: MutableMap<String, String>) {
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        for (part in String(body, Charsets.ISO_8859_1).split(boundary)) {
            val headEnd = part.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val head = part.substring(0, headEnd)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = part.substring(headEnd + 4, part.length - 2)
            into[name] = if (head.contains("filename=")) value
            else String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }

    private fun bytesOf(part: String) = part.toByteArray(Charsets.ISO_8859_1)

    private fun answer(errCode: Int, payload: Any?) = JSONObject().apply {
        put("errCode", errCode)
        put("code", if (errCode == OK) 0 else errCode)
        if (payload != null) put("data", payload)
    }

    private fun dataOf(params: Map<String, String>) =
        params["data"].let { if (it.isNullOrEmpty()) JSONObject() else JSONObject(it) }

    // ------------------------------------------------------------------------------------ pay

    private fun payRoutes() {
        routes["/api/cert/sku/queryList"] = { answer(OK, data.getJSONArray("products")) }
        routes["/api/cert/right/queryList"] = { p ->
            val d = dataOf(p)
            answer(OK, JSONArray().apply {
                rights.filter { it.userId == d.optString("userId") && (!d.has("rightId") || it.rightId == d.optString("rightId")) }
                    .forEach { put(JSONObject().put("couponId", it.couponId).put("rightId", it.rightId)) }
            })
        }
        routes["/api/cert/submit"] = { p ->
            val d = dataOf(p)
            val product = product(d.optString("skuId"))
            if (product == null) answer(404, null) else {
                val order = newOrder(d.optString("userId"), product, d.optLong("createTime")).json
                answer(OK, JSONObject().put("orderId", order.optString("orderId"))
                    .put("orderFee", order.optLong("orderFee")).put("createTime", order.optLong("createTime"))
                    .put("sender", "standin").put("isSplitOrder", false).put("senderSign", "")
                    .put("notifyUrl", "").put("orderDesc", order.optString("orderDesc"))
                    .put("msgId", "msg-" + order.optString("orderId")).put("xiaomiId", d.optString("userId"))
                    .put("rightId", product.optString("rightId")))
            }
        }
        routes["/api/cert/query/check"] = { p ->
            val order = orders[dataOf(p).optString("orderId")]
            if (order == null) answer(404, null) else answer(OK, JSONObject()
                .put("errCode", if (order.paid) "200" else "201")
                .put("orderFee", order.json.optLong("orderFee"))
                .put("payTime", if (order.paid) order.json.optLong("createTime") else 0))
        }
        routes["/api/cert/query/orderList"] = { p ->
            val d = dataOf(p)
            val paid = orders.values.filter { it.paid && it.userId == d.optString("userId") }.reversed()
            answer(OK, JSONObject().put("total", paid.size)
                .put("records", JSONArray(paid.drop(maxOf(0, d.optInt("startIndex"))).take(10).map { it.json })))
        }
    }

    private fun product(skuId: String): JSONObject? {
        val products = data.getJSONArray("products")
        return (0 until products.length()).map { products.getJSONObject(it) }.firstOrNull { it.optString("skuId") == skuId }
    }

    private fun newOrder(userId: String, product: JSONObject, createTime: Long): Order {
        val orderId = "order-" + ++ids
        // rightStatus 1: bought and not yet used; 3: used by a training
        val order = Order(JSONObject().put("orderId", orderId).put("channelId", product.optString("channelId"))
            .put("userId", userId).put("skuId", product.optString("skuId"))
            .put("orderFee", product.optLong("discountPrice")).put("createTime", createTime)
            .put("orderDesc", product.optString("skuName")).put("showPrice", product.optString("showPrice"))
            .put("rightStatus", 1), userId)
        orders[orderId] = order
        return order
    }

    /** Uses up one right of that id: the right goes, its order turns "used". False when there is none. */
    private fun useRight(rightId: String): Boolean {
        val right = rights.firstOrNull { it.rightId == rightId } ?: return false
        rights.remove(right)
        right.order.json.put("rightStatus", 3)
        return true
    }

    // ------------------------------------------------------------------------------------ AI helpers

    private fun decrypt(block: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            doFinal(block)
        }

    /** The photos of an uploaded zip: every entry that decodes as an image. */
    private fun unzipPhotos(zip: ByteArray): List<ByteArray> {
        val photos = ArrayList<ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val bytes = zin.readBytes()
                if (!e.isDirectory && ImageIO.read(ByteArrayInputStream(bytes)) != null) photos += bytes
            }
        }
        return photos
    }

    /** Times left today for the kind (0 = training an image, 2 = creating pictures). */
    private fun timesLeft(kind: Int): Int {
        if (LocalDate.now() != day) {
            day = LocalDate.now()
            usedToday.clear()
        }
        return maxTimes(kind) - usedToday.getOrDefault(kind, 0)
    }

    private fun maxTimes(kind: Int) = data.optInt(if (kind == 0) "dailyTrainTimes" else "dailyCreateTimes")

    private fun countTime(kind: Int) {
        usedToday.merge(kind, 1, Int::plus)
    }
}
