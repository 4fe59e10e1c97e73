/*
 * Wraps the kiosk's HTTP calls to the backend and turns each response into an ApiResult (Ok,
 * Rejected or NetworkError). Requests are built against the trimmed base URL, either as JSON POSTs
 * or as GETs that carry the kiosk token as the query parameter t. They run synchronously on two
 * shared OkHttp clients, and call or callArray classify the results. login returns a JWT,
 * kioskToken exchanges that JWT for the kiosk token, and the remaining kiosk calls pass that
 * token. heartbeat and downloadApk read their responses themselves instead of going through call.
 */
package kr.co.lorvivex.counter

import android.os.Build
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient(baseUrl: String) {
    private val base = baseUrl.trim().trimEnd('/')

    fun login(username: String, password: String): ApiResult<String> {
        val body = JSONObject().put("username", username).put("password", password)
        // getString throws if "token" is missing from a success body, and call reports that
        // JSONException as NetworkError.
        return call(post("/api/auth/vendor/login", body)) { it.getString("token") }
    }

    // 공업사 로그인 JWT로 키오스크 토큰을 받는다.
    fun kioskToken(jwt: String): ApiResult<String> {
        val req = Request.Builder()
            .url("$base/api/vendor/me/kiosk-token")
            .header("Authorization", "Bearer $jwt")
            .get()
            .build()
        return call(req) { it.getString("token") }
    }

    fun kioskInfo(token: String): ApiResult<KioskInfo> {
        // The token travels in the query string, so it is encoded with enc first.
        val req = Request.Builder().url("$base/api/kiosk/info?t=${enc(token)}").get().build()
        return call(req) {
            // vendorId, vendorName and todayCount are required. billingBlocked uses optBoolean, so
            // an absent key reads as false.
            KioskInfo(
                it.getLong("vendorId"),
                it.getString("vendorName"),
                it.getLong("todayCount"),
                it.optBoolean("billingBlocked"),
            )
        }
    }

    fun scan(token: String, barcode: String, clientScanId: String, scannedAt: Long): ApiResult<ScanOk> {
        val body = JSONObject()
            .put("token", token)
            .put("barcode", barcode)
            .put("clientScanId", clientScanId)
            .put("scannedAt", scannedAt)
        return call(post("/api/kiosk/scan", body)) {
            // The filter drops blank names and the literal text "null", so an absent "usage"
            // object or a JSON null name both end up as a null workerNameMasked.
            ScanOk(
                it.getLong("todayCount"),
                it.optJSONObject("usage")?.optString("workerNameMasked")?.takeIf { s -> s.isNotBlank() && s != "null" },
                it.optBoolean("duplicate"),
            )
        }
    }

    fun offlinePack(token: String): ApiResult<OfflinePackData> {
        val req = Request.Builder().url("$base/api/kiosk/offline-pack?t=${enc(token)}").get().build()
        return call(req) {
            val arr = it.getJSONArray("hashes")
            // The salt and every hash are read as strings. A missing "salt" or "hashes" key throws
            // and becomes NetworkError.
            OfflinePackData(it.getString("salt"), List(arr.length()) { i -> arr.getString(i) })
        }
    }

    // 통신 실패 시 예외 대신 결과 상태만 돌려준다. 응답의
    // X-Lorvivex-Commands 헤더가 "1"인지도 함께 돌려준다.
    fun heartbeat(body: JSONObject): Heartbeat {
        return try {
            client.newCall(post("/api/kiosk/heartbeat", body)).execute().use {
                // Any status below 500 counts as reachable, so a 401 gives Heartbeat(true, ...).
                // The commands flag is true only when the header is exactly "1".
                Heartbeat(it.code < 500, it.header("X-Lorvivex-Commands") == "1")
            }
        } catch (_: IOException) {
            // Only IOException is caught here, for example a connect attempt that exceeds the 3 s
            // timeout.
            Heartbeat(false, false)
        }
    }

    fun pullCommands(token: String, deviceKey: String): ApiResult<List<RemoteCommand>> {
        val body = JSONObject().put("token", token).put("deviceKey", deviceKey)
        return callArray(post("/api/kiosk/commands/pull", body)) { arr ->
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                RemoteCommand(
                    id = o.getLong("id"),
                    type = o.getString("type"),
                    value = if (o.isNull("value")) null else o.optInt("value"),
                    text = if (o.isNull("text")) null else o.optString("text"),
                )
            }
        }
    }

    // 스크린샷 업로드가 있을 수 있으므로 타임아웃이 긴 uploadClient를 쓴다.
    fun reportCommand(
        token: String,
        deviceKey: String,
        commandId: Long,
        success: Boolean,
        message: String?,
        jpegBase64: String? = null,
        width: Int? = null,
        height: Int? = null,
        logText: String? = null,
    ): ApiResult<Unit> {
        // putOpt leaves out null arguments, so the optional screenshot, size, message and log
        // fields are simply absent from the JSON.
        val body = JSONObject()
            .put("token", token).put("deviceKey", deviceKey)
            .put("success", success).putOpt("message", message)
            .putOpt("screenshotBase64", jpegBase64)
            .putOpt("width", width).putOpt("height", height)
            .putOpt("logText", logText)
        // 응답 본문은 쓰지 않는다.
        return call(post("/api/kiosk/commands/$commandId/result", body), uploadClient) {}
    }

    // 앱 APK를 dest에 내려받고, 받은 바이트 수를 돌려준다.
    fun downloadApk(token: String, dest: File): ApiResult<Long> {
        return try {
            val req = Request.Builder().url("$base/api/kiosk/app/apk?t=${enc(token)}").get().build()
            uploadClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The error body is read only so that messageOf can pull a server message from
                    // it.
                    val text = resp.body?.string().orEmpty()
                    return ApiResult.Rejected(resp.code, messageOf(text) ?: "앱 파일을 받지 못했습니다 (${resp.code})")
                }
                // The parent directories are created if missing. mkdirs' return value is not
                // checked, and a failed open surfaces as an IOException.
                dest.parentFile?.mkdirs()
                // copyTo returns the number of bytes copied, and that count becomes the Ok value.
                val bytes = dest.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
                ApiResult.Ok(bytes)
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e.message ?: "통신 실패")
        }
    }

    // 명령 당기기가 JSON 배열을 돌려주므로 call(객체 전용)과 별도
    private fun <T> callArray(req: Request, parse: (JSONArray) -> T): ApiResult<T> {
        return try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // A blank success body is parsed as "[]", which produces an empty command
                    // list.
                    ApiResult.Ok(parse(JSONArray(text.ifBlank { "[]" })))
                } else if (resp.code >= 500) {
                    // As in call, a 5xx status is reported like an I/O failure rather than as
                    // Rejected.
                    ApiResult.NetworkError("서버 오류 ${resp.code}")
                } else {
                    ApiResult.Rejected(resp.code, messageOf(text) ?: "요청이 거절되었습니다 (${resp.code})")
                }
            }
        } catch (_: JSONException) {
            ApiResult.NetworkError("서버 응답을 해석할 수 없습니다")
        } catch (e: IOException) {
            ApiResult.NetworkError(e.message ?: "통신 실패")
        }
    }

    /**
     * http defaults to the short-timeout client. A blank success body becomes an empty JSONObject,
     * so getX lookups in parse throw, and that JSONException is caught below as NetworkError.
     */
    private fun <T> call(req: Request, http: OkHttpClient = client, parse: (JSONObject) -> T): ApiResult<T> {
        return try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    ApiResult.Ok(parse(if (text.isBlank()) JSONObject() else JSONObject(text)))
                } else if (resp.code >= 500) {
                    ApiResult.NetworkError("서버 오류 ${resp.code}")
                } else {
                    // 5xx 미만의 실패는 서버가 준 message를 사용자 문구로 쓴다
                    ApiResult.Rejected(resp.code, messageOf(text) ?: "요청이 거절되었습니다 (${resp.code})")
                }
            }
        } catch (_: JSONException) {
            ApiResult.NetworkError("서버 응답을 해석할 수 없습니다")
        } catch (e: IOException) {
            ApiResult.NetworkError(e.message ?: "통신 실패")
        }
    }

    private fun post(path: String, body: JSONObject) =
        Request.Builder().url(base + path).post(body.toString().toRequestBody(JSON)).build()

    /**
     * This returns null when the text is not a JSON object or its "message" is missing or blank,
     * so callers fall back to a message built from the status code.
     */
    private fun messageOf(text: String): String? = try {
        JSONObject(text).optString("message").takeIf { it.isNotBlank() }
    } catch (_: JSONException) {
        null
    }

    /**
     * This is form encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // 기본 클라이언트는 짧은 타임아웃을 쓰고, uploadClient는 그 파생
        // 클론으로 타임아웃만 더 길다. User-Agent의 비ASCII/제어문자는
        // '?'로 바꾼다 — OkHttp는 헤더 값의 비ASCII 문자를 거부한다.
        val USER_AGENT = "LorvivexCounter/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            .map { if (it.code in 0x20..0x7E) it else '?' }
            .joinToString("")

        // Connects time out after 3 s, and reads and writes after 8 s each. The interceptor
        // overwrites User-Agent on every request sent through this client.
        private val client =
            OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build())
                }
                .build()
        // newBuilder shares the connection pool and the User-Agent interceptor. Only the read and
        // write timeouts are raised to 30 s, and the connect timeout stays at 3 s.
        private val uploadClient =
            client.newBuilder().writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
