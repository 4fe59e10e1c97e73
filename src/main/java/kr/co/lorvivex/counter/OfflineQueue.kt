/*
 * Keeps scans waiting to be sent in an in-memory list that is mirrored to a JSON array file in the
 * app's files directory. The constructor loads that file once. Every add, remove or clear then
 * rewrites the whole file through writeAtomically. All public calls lock on the queue instance, so
 * peek returns the oldest entry still queued. remove drops every entry with a matching id.
 */
package kr.co.lorvivex.counter

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 스캔 지연 전송을 위한 FIFO 큐.
 * JSON 배열 파일 하나로 단순 구현.
 */
class OfflineQueue(context: Context) {
    private val file = File(context.filesDir, "pending_scans.json")
    private val items = ArrayList<PendingScan>()

    init { load() }

    @Synchronized
    fun add(scan: PendingScan) { items.add(scan); save() }

    @Synchronized
    fun peek(): PendingScan? = items.firstOrNull()

    @Synchronized
    fun remove(id: String) { items.removeAll { it.id == id }; save() }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun clear() { items.clear(); save() }

    private fun load() {
        if (!file.exists()) return
        // Any read or parse error ends loading silently, and entries parsed before the error stay
        // in the list.
        runCatching {
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(PendingScan(o.getString("id"), o.getString("barcode"), o.getLong("scannedAt")))
            }
        }
    }

    private fun save() {
        val arr = JSONArray()
        // These keys must match the ones load reads back.
        for (s in items) arr.put(JSONObject().put("id", s.id).put("barcode", s.barcode).put("scannedAt", s.scannedAt))
        writeAtomically(file, arr.toString())
    }
}
