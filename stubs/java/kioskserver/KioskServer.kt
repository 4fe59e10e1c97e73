package kioskserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the kiosk server, which can't be had here: a small HTTP server on loopback, written
 * from the app's ApiClient calls alone. It does the real work on its own data file
 * (stubs/kiosk-server.json: accounts, a restaurant's workers and their meal-ticket barcodes, a
 * billing flag) and keeps its state in memory. Remote commands are queued by [queueCommand], a call
 * of its own, and their results are kept in [results].
 */
class KioskServer(dataFile: File = File("stubs/kiosk-server.json")) : AutoCloseable {
    private val data = JSONObject(dataFile.readText())
    private val accounts = data.getJSONArray("accounts").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val salt = UUID.randomUUID().toString()
    private val logins = mutableMapOf<String, JSONObject>()
    private val kioskTokens = mutableMapOf<String, JSONObject>()
    /** barcode → the day it was last counted, the clientScanIds seen, the tickets withdrawn */
    private val counted = mutableMapOf<String, LocalDate>()
    private val scanIds = mutableSetOf<String>()
    private val retired = mutableSetOf<String>()
    private val waiting = mutableMapOf<String, MutableList<JSONObject>>()
    private var nextCommandId = 100L

    /** Every heartbeat received, oldest first; the last of a device is its state. */
    val beats: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Command id → the result the device reported. */
    val results: MutableMap<Long, JSONObject> = ConcurrentHashMap()
    /** The barcodes of the scans received, in order. */
    val scans: MutableList<String> = CopyOnWriteArrayList()
    /** How many times a device pulled its commands. */
    @Volatile var pulls = 0
    /** While true every request gets 503, as from a server that is down. */
    @Volatile var down = false

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { ex ->
            try { handle(ex) } finally { ex.close() }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    @Synchronized
    fun queueCommand(deviceKey: String, type: String, value: Int? = null, text: String? = null): Long {
        val id = nextCommandId++
        waiting.getOrPut(deviceKey) { mutableListOf() }
            .add(JSONObject().put("id", id).put("type", type).put("value", value ?: JSONObject.NULL).put("text", text ?: JSONObject.NULL))
        return id
    }

    /** Withdraws every kiosk token, as when the account's kiosk is reset. */
    @Synchronized
    fun revokeKioskTokens() = kioskTokens.clear()

    /** Withdraws a meal ticket: scans of it are refused from now on. */
    @Synchronized
    fun retireTicket(barcode: String) = retired.add(barcode)

    fun beatsOf(event: String) = beats.filter { it.optString("event") == event }

    override fun close() = http.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        if (down) return ex.reply(503, JSONObject().put("message", "점검 중"))
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString()) else JSONObject()
        val kiosk = kioskTokens[query["t"] ?: body.optString("token")]
        val badToken = JSONObject().put("message", "키오스크 토큰이 유효하지 않습니다")
        when {
            path == "/api/auth/vendor/login" -> {
                val account = accounts.find {
                    it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
                } ?: return ex.reply(401, JSONObject().put("message", "아이디 또는 비밀번호가 올바르지 않습니다"))
                val jwt = UUID.randomUUID().toString()
                logins[jwt] = account
                ex.reply(200, JSONObject().put("token", jwt))
            }
            path == "/api/vendor/me/kiosk-token" -> {
                val account = logins[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
                    ?: return ex.reply(401, JSONObject().put("message", "로그인이 필요합니다"))
                if (!account.getBoolean("restaurant")) return ex.reply(403, JSONObject().put("message", "키오스크는 식당 회원만 쓸 수 있습니다"))
                val token = UUID.randomUUID().toString()
                kioskTokens[token] = account
                ex.reply(200, JSONObject().put("token", token))
            }
            kiosk == null -> ex.reply(401, badToken)
            path == "/api/kiosk/info" -> ex.reply(200, JSONObject()
                .put("vendorId", kiosk.getLong("vendorId")).put("vendorName", kiosk.getString("vendorName"))
                .put("todayCount", todayCount(kiosk)).put("billingBlocked", kiosk.getBoolean("billingBlocked")))
            path == "/api/kiosk/scan" -> {
                scans.add(body.getString("barcode"))
                val worker = workers(kiosk).find { it.getString("barcode") == body.getString("barcode") && it.getString("barcode") !in retired }
                    ?: return ex.reply(404, JSONObject().put("message", "등록되지 않은 식권입니다"))
                val barcode = worker.getString("barcode")
                // A ticket counts once a day; a retried clientScanId is the same scan again.
                val duplicate = !scanIds.add(body.getString("clientScanId")) || counted[barcode] == LocalDate.now()
                counted[barcode] = LocalDate.now()
                ex.reply(200, JSONObject().put("todayCount", todayCount(kiosk)).put("duplicate", duplicate)
                    .put("usage", JSONObject().put("workerNameMasked", mask(worker.getString("name")))))
            }
            path == "/api/kiosk/offline-pack" -> ex.reply(200, JSONObject().put("salt", salt)
                .put("hashes", JSONArray(workers(kiosk).map { sha256("$salt:${it.getString("barcode")}") })))
            path == "/api/kiosk/heartbeat" -> {
                beats.add(body)
                if (waiting[body.optString("deviceKey")].isNullOrEmpty()) ex.reply(200, JSONObject())
                else ex.reply(200, JSONObject(), "X-Lorvivex-Commands" to "1")
            }
            path == "/api/kiosk/commands/pull" -> {
                pulls++
                ex.reply(200, JSONArray(waiting.remove(body.getString("deviceKey")).orEmpty()))
            }
            path.startsWith("/api/kiosk/commands/") && path.endsWith("/result") -> {
                results[path.split('/')[4].toLong()] = body
                ex.reply(200, JSONObject())
            }
            path == "/api/kiosk/app/apk" -> ex.send(200, data.getString("apk").toByteArray(), "application/vnd.android.package-archive")
            else -> ex.reply(404, JSONObject().put("message", "없는 주소입니다"))
        }
    }

    private fun workers(account: JSONObject) =
        account.optJSONArray("workers")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    private fun todayCount(account: JSONObject) =
        workers(account).count { counted[it.getString("barcode")] == LocalDate.now() }

    /** 김민수 → 김*수 */
    private fun mask(name: String) = if (name.length < 3) name.take(1) + "*" else name.first() + "*".repeat(name.length - 2) + name.last()

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun HttpExchange.reply(status: Int, json: Any, header: Pair<String, String>? = null) {
        header?.let { responseHeaders.add(it.first, it.second) }
        send(status, json.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
