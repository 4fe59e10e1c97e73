/*
 * Keeps kiosk settings in a private SharedPreferences file named lorvivex_counter, using typed
 * properties, and adds helpers for lowercase hex and SHA-256 hex. Most setters use apply, which
 * updates the in-memory values at once and writes to disk in the background. The restart command
 * id uses commit instead, so it is on disk before its setter returns. Whether the kiosk counts as
 * configured depends only on the kiosk token.
 */
package kr.co.lorvivex.counter

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

class Prefs(context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val sp = context.getSharedPreferences("lorvivex_counter", Context.MODE_PRIVATE)

    // 저장한 서버 주소, 없으면 기본 서버
    var serverUrl: String
        get() = sp.getString(K_SERVER, null) ?: BuildConfig.DEFAULT_SERVER
        set(v) { sp.edit().putString(K_SERVER, v.trim().trimEnd('/')).apply() }
    var kioskToken: String?
        get() = sp.getString(K_TOKEN, null)
        set(v) { sp.edit().putString(K_TOKEN, v).apply() }
    var vendorName: String?
        get() = sp.getString(K_VENDOR, null)
        set(v) { sp.edit().putString(K_VENDOR, v).apply() }
    var username: String?
        get() = sp.getString(K_USER, null)
        set(v) { sp.edit().putString(K_USER, v).apply() }
    /** 단말의 FCM 등록 토큰 */
    var pushToken: String?
        get() = sp.getString(K_PUSH, null)
        set(v) { sp.edit().putString(K_PUSH, v).apply() }
    /** 재시작을 보류한 RESTART 명령 id(0=없음).
     *  commit 으로 즉시 기록해 재부팅에도 보존한다. */
    var pendingRestartCommandId: Long
        get() = sp.getLong(K_RESTART, 0L)
        set(v) { sp.edit().putLong(K_RESTART, v).commit() }
    /** 장치키 — 처음 읽을 때 1회 생성해 저장하고 이후 같은 값을 쓴다 */
    val deviceKey: String
        get() = sp.getString(K_DEVICE, null) ?: UUID.randomUUID().toString().also {
            // apply puts the new key in memory immediately, so later reads return this same UUID
            // instead of generating another.
            sp.edit().putString(K_DEVICE, it).apply()
        }
    /** 0–100. 0 = 미설정. */
    var brightness: Int
        get() = sp.getInt(K_BRIGHTNESS, 0)
        set(v) { sp.edit().putInt(K_BRIGHTNESS, v).apply() }
    /** 사용한 스캐너 디바이스 descriptor 집합 */
    var scannerDescriptors: Set<String>
        get() = sp.getStringSet(K_SCANNERS, emptySet())?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet(K_SCANNERS, v.toSet()).apply() }
    /**
     * A null token, an empty token or a whitespace-only token such as "  " all count as not
     * configured.
     */
    val isConfigured: Boolean get() = !kioskToken.isNullOrBlank()
    /**
     * Removes only the token, vendor, user and admin PIN keys. The server address, push token,
     * device key, brightness, scanner set and pending restart id are kept.
     */
    fun clearAccount() = sp.edit().remove(K_TOKEN).remove(K_VENDOR).remove(K_USER).remove(K_PIN).apply()

    private companion object {
        const val K_SERVER = "server_url"
        const val K_TOKEN = "kiosk_token"
        const val K_VENDOR = "vendor_name"
        const val K_USER = "username"
        const val K_PUSH = "push_token"
        const val K_RESTART = "pending_restart_command"
        const val K_DEVICE = "device_key"
        // No property reads or writes this key; only clearAccount removes it.
        const val K_PIN = "admin_pin"  // clearAccount 와 동일 키
        const val K_BRIGHTNESS = "brightness"
        const val K_SCANNERS = "scanner_descriptors"
    }
}

/** 바이트 배열을 소문자 hex 문자열로 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** 문자열의 SHA-256 hex */
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).toHex()
