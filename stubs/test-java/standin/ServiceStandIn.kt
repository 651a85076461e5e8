// Stand-in for the AI image service and the pay service (servers); see the class comment.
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
        const val ERROR_NO_ACCESS = 70001
        const val ERROR_NO_RIGHT = 70005
        const val ERROR_NO_TIMES = 70010
        const val ERROR_BAD_REQUEST = 400

        private var instance: ServiceStandIn? = null

        /**
         * Starts a fresh server (stopping the one before, with its state) and points the cloud SDK
         * stand-in at it.
         */
        @JvmStatic
        @Synchronized
        fun start(): ServiceStandIn {
            instance?.server?.stop(0)
            // the SDK stand-in sends an upload block (base64, up to ~14 MB) in a header
            System.setProperty("sun.net.httpserver.maxReqHeaderSize", (64 shl 20).toString())
            val s = ServiceStandIn(File(System.getProperty("service.data", "stubs/test-data/service-data.json")))
            s.server.start()
            instance = s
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
    private class Order(val json: JSONObject, val userId: String, var paid: Boolean = false, var paidAt: Long = 0)
    private class Right(val couponId: String, val rightId: String, val userId: String, val order: Order)

    private val orders = LinkedHashMap<String, Order>()
    private val rights = ArrayList<Right>()

    // AI state
    /** A trained (or training) AI image: its upload, its photos and its place in the queue. */
    private class Model(
        val trainId: String, val userId: String, val name: String, val peopleId: String,
        val right: Right?, val blockCount: Int, val key: ByteArray, val iv: ByteArray
    ) {
        var oldTrainId: String? = null
        val blocks = TreeMap<Int, ByteArray>()
        val photos = ArrayList<ByteArray>()
        var polls = 0
        var status = 0
        var preWorkTaken = false
    }

    /** One creation request: polled until its images are ready. */
    private class Creation(val model: Model, val tint: String?, var count: Int) {
        var polls = 0
        var outcome = "ready"
    }

    private val models = LinkedHashMap<String, Model>()
    private val creations = HashMap<String, Creation>()
    private val usedToday = HashMap<Int, Int>()
    private var day = LocalDate.now()

    init {
        server.createContext("/") { handle(it) }
        server.createContext("/files/") { serveFile(it) }
        payRoutes()
        aiRoutes()
    }

    /** Test code only: the user has paid for the product [skuId]; the order is paid and its right exists. */
    @Synchronized
    fun markRightPaid(userId: String, skuId: String) {
        val product = product(skuId)!!
        val order = orders.values.lastOrNull { it.userId == userId && !it.paid && it.json.optString("skuId") == skuId }
            ?: newOrder(userId, product, System.currentTimeMillis())
        order.paid = true
        order.paidAt = System.currentTimeMillis()
        rights += Right("coupon-" + order.json.optString("orderId"), product.optString("rightId"), userId, order)
    }

    /**
     * Test code only: the creation [creationId] ends as [outcome] ("content review failed", "img failed",
     * "create failed", or "ready" with only [made] of its pictures).
     */
    @Synchronized
    fun endCreation(creationId: String, outcome: String, made: Int = 0) {
        creations.getValue(creationId).let { it.outcome = outcome; it.count = made }
    }

    /** Test code only: while set, uploaded blocks are refused (a failed upload). */
    @Volatile var refuseBlocks = false

    // ------------------------------------------------------------------------------------ HTTP

    private fun handle(exchange: HttpExchange) {
        // the cloud SDK stand-in sends the request's pairs (data, miId, ...) as headers, its own
        // params in the query or form; header names arrive re-cased, so names match in any case;
        // values carry UTF-8 bytes, read here as ISO-8859-1
        val params = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (k, v) ->
            if (v.isNotEmpty()) params[k] = String(v[0].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        parseForm(exchange.requestURI.rawQuery, params)
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body), params)
            type.startsWith("application/json") && body.isNotEmpty() -> JSONObject(String(body)).let { json ->
                json.keys().forEach { params[it] = json.get(it).toString() }
            }
        }
        val signed = exchange.requestHeaders.getFirst("Cookie").orEmpty().contains("serviceToken=")
        val route = routes[exchange.requestURI.path]
        val status = if (route == null) 404 else if (!signed) 401 else 200
        val out = if (status != 200) ByteArray(0) else synchronized(this) {
            try {
                route!!(params)
            } catch (e: Exception) {
                e.printStackTrace()
                JSONObject().put("code", 500).put("errCode", 500)
            }
        }.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun parseForm(form: String?, into: MutableMap<String, String>) {
        if (form.isNullOrEmpty()) return
        for (pair in form.split("&")) {
            val k = pair.substringBefore("=")
            into[URLDecoder.decode(k, Charsets.UTF_8)] = URLDecoder.decode(pair.substringAfter("=", ""), Charsets.UTF_8)
        }
    }

    private fun answer(errCode: Int, payload: Any?) = JSONObject().apply {
        put("errCode", errCode)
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
                .put("payTime", order.paidAt))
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

    /** Uses up one right of the user's: the right goes, its order turns "used". */
    private fun useRight(userId: String, rightId: String): Right? {
        val right = rights.firstOrNull { it.userId == userId && it.rightId == rightId } ?: return null
        rights.remove(right)
        right.order.json.put("rightStatus", 3)
        return right
    }

    // ------------------------------------------------------------------------------------ AI service

    private fun ai(code: Int, payload: Any? = null) = JSONObject().apply {
        put("code", code)
        put("description", when (code) {
            0 -> "ok"
            ERROR_NO_ACCESS -> "no access"
            ERROR_NO_RIGHT -> "no right"
            ERROR_INVALID_IMAGE -> "no such image"
            ERROR_NO_TIMES -> "no times left today"
            else -> "bad request"
        })
        if (payload != null) put("data", payload)
    }

    /** The model named by the request's trainId or modelId, if it is the caller's. */
    private fun modelOf(p: Map<String, String>): Model? {
        val d = dataOf(p)
        val m = models[d.optString("trainId").ifEmpty { d.optString("modelId") }]
        return if (m != null && m.userId == p["miId"].orEmpty()) m else null
    }

    private fun themeTint(themeId: String?, prompt: String?): String {
        val sets = data.getJSONArray("themes")
        for (i in 0 until sets.length()) {
            val items = sets.getJSONObject(i).getJSONArray("themes")
            for (j in 0 until items.length()) {
                if (items.getJSONObject(j).optString("themeId") == themeId) return items.getJSONObject(j).optString("tint")
            }
        }
        // a free prompt: a colour of its own
        return "#%06x".format((prompt.orEmpty().hashCode() and 0xffffff))
    }

    private fun pictures(model: Model, tint: String?, count: Int) =
        JSONArray((0 until count).map { JSONObject().put("imageData", base64(render(model.photos[it % model.photos.size], tint, 256))) })

    private fun aiRoutes() {
        routes["/api/ai/access/check"] = { ai(ERROR_NO_ACCESS) }
        routes["/api/ai/model/list"] = { p ->
            val limit = dataOf(p).optInt("limit", Int.MAX_VALUE)
            ai(0, JSONArray(models.values.filter { it.userId == p["miId"].orEmpty() }.takeLast(limit).map {
                JSONObject().put("modelId", it.trainId).put("status", it.status).put("modelName", it.name)
                    .put("image", if (it.photos.isEmpty()) "" else "$url/files/cover/${it.trainId}.jpg")
                    .put("personId", it.peopleId).put("oldTrainId", it.oldTrainId ?: "")
            }))
        }
        routes["/api/ai/model/state"] = { p ->
            val m = modelOf(p)
            if (m == null) ai(ERROR_INVALID_IMAGE) else {
                // once uploaded: queued on the first poll, training on the second, done on the third
                if (m.status in 2..4) {
                    m.status = when (++m.polls) { 1 -> 2; 2 -> 3; else -> 5 }
                    // an updated image replaces the one it updates
                    if (m.status == 5) m.oldTrainId?.let { models.remove(it) }
                }
                ai(0, JSONObject().put("status", m.status).put("queueCount", if (m.status <= 2) 1 else 0)
                    .put("progress", if (m.status == 3) 50 else if (m.status == 5) 100 else 0).put("retry", 0)
                    .put("remainedTime", if (m.status == 3) 60 else 0).put("modelId", m.trainId))
            }
        }
        routes["/api/ai/model/images"] = { p ->
            val m = modelOf(p)
            if (m == null) ai(ERROR_INVALID_IMAGE) else ai(0, JSONObject().put("status", m.status.toString())
                .put("images", JSONArray(m.photos.map { JSONObject().put("hash", sha256(it)) })))
        }
        routes["/api/ai/model/image"] = { p ->
            val photo = modelOf(p)?.photos?.firstOrNull { sha256(it) == dataOf(p).optString("hash") }
            if (photo == null) ai(ERROR_INVALID_IMAGE) else ai(0, JSONObject().put("imageData", base64(photo)))
        }
        routes["/api/ai/model/meta"] = { p ->
            val d = dataOf(p)
            val user = p["miId"].orEmpty()
            val blocks = d.optJSONArray("blocks")
            when {
                blocks == null || blocks.length() == 0 -> ai(ERROR_BAD_REQUEST)
                timesLeft(0) <= 0 -> ai(ERROR_NO_TIMES)
                rights.none { it.userId == user && it.rightId == d.optString("rightId") } -> ai(ERROR_NO_RIGHT)
                else -> {
                    val right = useRight(user, d.optString("rightId"))
                    countTime(0)
                    val key = ByteArray(16).also { random.nextBytes(it) }
                    val iv = ByteArray(12).also { random.nextBytes(it) }
                    val m = Model("train-" + ++ids, user, d.optString("name"), d.optString("peopleId"),
                        right, blocks.length(), key, iv)
                    m.oldTrainId = runCatching { JSONObject(d.optString("extraInfo")).optString("oldTrainId") }
                        .getOrNull()?.takeIf { models.containsKey(it) }
                    models[m.trainId] = m
                    ai(0, JSONObject().put("algorithm", "AES/GCM/NoPadding").put("key", base64(key))
                        .put("trainId", m.trainId).put("options", JSONObject().put("iv", base64(iv))))
                }
            }
        }
        routes["/api/ai/model/block"] = { p ->
            val m = modelOf(p)
            val d = dataOf(p)
            val plain = m?.let { runCatching { decrypt(Base64.getDecoder().decode(d.optString("content")), it.key, it.iv) }.getOrNull() }
            if (m == null) ai(ERROR_INVALID_IMAGE) else if (refuseBlocks || plain == null || m.status != 0) ai(ERROR_BAD_REQUEST) else {
                m.blocks[d.optInt("fileIndex")] = plain
                if (m.blocks.size == m.blockCount) {
                    val zip = ByteArrayOutputStream().also { out -> m.blocks.values.forEach { out.write(it) } }.toByteArray()
                    m.photos += runCatching { unzipPhotos(zip) }.getOrDefault(emptyList())
                    m.blocks.clear()
                    // no photo in the upload: refused as illegal photos
                    m.status = if (m.photos.isEmpty()) 12 else 2
                }
                ai(0)
            }
        }
        routes["/api/ai/model/cancel"] = { p ->
            val m = modelOf(p)
            if (m == null) ai(ERROR_INVALID_IMAGE) else {
                if (m.status != 5) {
                    models.remove(m.trainId)
                    // an image never trained gives its right back
                    m.right?.let { rights += it; it.order.json.put("rightStatus", 1) }
                }
                ai(0)
            }
        }
        routes["/api/ai/model/delete"] = { p ->
            val m = modelOf(p)
            val code = if (m == null) ERROR_INVALID_IMAGE else 0
            if (m != null) {
                models.remove(m.trainId)
                creations.values.removeIf { it.model === m }
            }
            JSONObject().put("result", if (code == 0) "ok" else "error").put("retriable", false).put("code", code)
                .put("description", if (code == 0) "deleted" else "no such image").put("ts", System.currentTimeMillis())
        }
        routes["/api/ai/create/times"] = { p ->
            val kind = dataOf(p).optInt("type")
            val left = maxOf(0, timesLeft(kind))
            ai(0, JSONObject().put("maxTimes", maxTimes(kind)).put("availableTimes", left)
                .put("content", "$left of ${maxTimes(kind)} left today"))
        }
        routes["/api/ai/create"] = { p ->
            val d = dataOf(p)
            val m = modelOf(p)
            when {
                m == null || m.status != 5 -> ai(ERROR_INVALID_IMAGE)
                timesLeft(2) <= 0 -> ai(ERROR_NO_TIMES)
                else -> {
                    countTime(2)
                    val id = "creation-" + ++ids
                    creations[id] = Creation(m, themeTint(d.optString("themeId"), d.optString("prompt")), 4)
                    ai(0, JSONObject().put("creationId", id))
                }
            }
        }
        routes["/api/ai/create/query"] = { p ->
            val c = creations[dataOf(p).optString("creationId")]
            if (c == null) ai(ERROR_INVALID_IMAGE) else if (++c.polls < 2) {
                ai(0, JSONObject().put("status", "creating").put("result", JSONArray())
                    .put("message", JSONObject().put("queueCount", 0).put("waitTime", 3).put("process", 50)))
            } else {
                ai(0, JSONObject().put("status", c.outcome).put("result", pictures(c.model, c.tint, c.count)))
            }
        }
        routes["/api/ai/theme/list"] = { p ->
            if (modelOf(p)?.status != 5) ai(ERROR_INVALID_IMAGE) else ai(0, JSONObject().put("themes", data.getJSONArray("themes")))
        }
        routes["/api/ai/prompt/random"] = { p ->
            if (modelOf(p) == null) ai(ERROR_INVALID_IMAGE) else ai(0, data.getJSONArray("prompts"))
        }
        routes["/api/ai/enhance"] = { p ->
            val src = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(dataOf(p).optString("imageData")))) }.getOrNull()
            if (src == null) ai(ERROR_BAD_REQUEST) else {
                // enhancing keeps the picture at twice its size
                val big = BufferedImage(src.width * 2, src.height * 2, BufferedImage.TYPE_INT_RGB)
                big.createGraphics().apply { drawImage(src, 0, 0, big.width, big.height, null); dispose() }
                ai(0, JSONObject().put("imageData", base64(ByteArrayOutputStream().also { ImageIO.write(big, "jpg", it) }.toByteArray())))
            }
        }
        routes["/api/ai/prework"] = { p ->
            val m = modelOf(p)
            when {
                m == null -> ai(ERROR_INVALID_IMAGE)
                m.status != 5 -> ai(0, JSONObject().put("status", "creating").put("result", JSONArray()))
                m.preWorkTaken -> ai(0, JSONObject().put("status", "finished").put("result", JSONArray()))
                else -> {
                    m.preWorkTaken = true
                    val set = data.getJSONArray("themes").getJSONObject(0)
                    val theme = set.getJSONArray("themes").getJSONObject(0)
                    ai(0, JSONObject().put("status", "ready").put("result", JSONArray().put(JSONObject()
                        .put("requestId", "prework-" + ++ids).put("themeType", set.optInt("type"))
                        .put("title", theme.optString("content")).put("themeContent", set.optString("subTheme"))
                        .put("imageData", JSONArray(pictures(m, theme.optString("tint"), 4).let { a ->
                            (0 until a.length()).map { a.getJSONObject(it).getString("imageData") } })))))
                }
            }
        }
        routes["/api/ai/privacy/revoke"] = { p ->
            val user = p["miId"].orEmpty()
            creations.values.removeIf { it.model.userId == user }
            models.values.removeIf { it.userId == user }
            ai(0)
        }
        routes["/api/ai/create/image"] = { p ->
            val d = dataOf(p)
            val photo = runCatching { Base64.getDecoder().decode(d.optString("imageData")) }.getOrNull()
            if (photo == null || ImageIO.read(ByteArrayInputStream(photo)) == null) ai(ERROR_BAD_REQUEST)
            else ai(0, JSONObject().put("imageData", base64(render(photo, themeTint(d.optString("themeId"), d.optString("sceneName")), 256))))
        }
    }

    private fun serveFile(exchange: HttpExchange) {
        val trainId = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".jpg")
        val photo = synchronized(this) { models[trainId]?.photos?.firstOrNull() }
        val out = photo?.let { render(it, "#ffffff", 128) }
        exchange.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (out != null) it.write(out) }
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
