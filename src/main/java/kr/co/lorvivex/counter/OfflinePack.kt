package kr.co.lorvivex.counter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 오프라인 팩(salt + 해시 목록) 로컬 캐시 + 조회.
 *
 *  - 파일(filesDir/offline_pack.json)에 원자적 저장({salt, hashes[], fetchedAt}) → 재부팅 후에도 유지.
 *  - 메모리에 set 적재 → contains() 조회.
 *  - update()는 팩 전체를 '교체'.
 *  - contains()는 팩 미적재 시 null. 스레드 안전.
 */
class OfflinePack(context: Context) {
    /**
     * Stored in filesDir, so it persists across restarts.
     */
    private val file = File(context.filesDir, "offline_pack.json")

    private var salt: String? = null
    private var hashes: Set<String> = emptySet()
    var fetchedAt: Long = 0L
        private set

    init {
        try {
            if (file.exists()) {
                val o = JSONObject(file.readText())
                val arr = o.getJSONArray("hashes")
                salt = o.getString("salt")
                hashes = (0 until arr.length()).map { arr.getString(it) }.toSet()
                fetchedAt = o.getLong("fetchedAt")
            }
        } catch (_: Throwable) {
            // 손상 파일은 무시.
        }
    }

    val size: Int
        @Synchronized get() = hashes.size

    /** 팩 전체 교체. 메모리 반영 + 원자적 파일 저장. */
    @Synchronized
    fun update(data: OfflinePackData, at: Long) {
        salt = data.salt
        // Duplicates collapse here, but the file keeps the list as given, so its length may exceed
        // size.
        hashes = data.hashes.toSet()
        fetchedAt = at
        val arr = JSONArray()
        data.hashes.forEach { arr.put(it) }
        val json = JSONObject().put("salt", data.salt).put("hashes", arr).put("fetchedAt", at)
        // Memory is updated first. If the write throws, memory holds the new pack while the file
        // keeps the old one.
        writeAtomically(file, json.toString())
    }

    /**
     * 바코드의 salt 해시가 팩에 포함되는지. 적재된 팩이 없으면 null(= 팩 미적재).
     */
    @Synchronized
    fun contains(barcode: String): Boolean? {
        val s = salt ?: return null
        // Hash input is salt, colon, barcode, e.g. "s:8801234".
        return hashes.contains(sha256("$s:$barcode"))
    }
}
