/*
 * Turns keystrokes from a hardware scanner into text and passes each finished scan to the callback
 * on the main looper. Printable key-downs add to the buffer and restart an idle timer. Enter,
 * numpad Enter or Tab submits at once; otherwise the timer submits after IDLE_MS of silence. A gap
 * over RESET_MS drops partial text, and results shorter than MIN_LEN are discarded.
 */
package kr.co.lorvivex.counter

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

class ScanInputBuffer(private val onScan: (text: String, deviceDescriptor: String?) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val buf = StringBuilder()
    private var lastAt = 0L
    private var lastDevice: String? = null
    private val flush = Runnable { submit() }

    /** Returns true if the event was consumed as scanner input (both ACTION_DOWN and ACTION_UP). */
    fun onKey(event: KeyEvent): Boolean {
        val isEnter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_TAB
        val uc = event.unicodeChar
        val printable = uc != 0 && !Character.isISOControl(uc)
        if (!isEnter && !printable) return false
        // Key-ups of accepted keys are consumed too, but only key-downs change state.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        if (isEnter) {
            handler.removeCallbacks(flush)
            submit()
            return true
        }
        val now = SystemClock.uptimeMillis()
        if (now - lastAt > RESET_MS) buf.setLength(0)
        lastAt = now
        buf.appendCodePoint(uc)
        // Virtual devices such as soft keyboards get a null descriptor.
        lastDevice = event.device?.takeIf { !it.isVirtual }?.descriptor
        handler.removeCallbacks(flush)
        handler.postDelayed(flush, IDLE_MS)
        return true
    }

    private fun submit() {
        val v = buf.toString().trim()
        buf.setLength(0)
        // For example, "AB1" (three characters) is dropped, while "AB12" is passed on with the
        // last key's device.
        if (v.length >= MIN_LEN) onScan(v, lastDevice)
    }

    companion object {
        const val IDLE_MS = 140L
        const val RESET_MS = 1000L
        const val MIN_LEN = 4
    }
}
