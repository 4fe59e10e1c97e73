/*
 * Reads a snapshot of the media stream's volume, mute flag, ringer mode, Do Not Disturb state and
 * output route, and sets media volume by percentage. read turns the raw stream index into a 0–100
 * percent and calls output to pick one route label, while setVolume maps a percent back to an
 * index.
 */
package kr.co.lorvivex.counter

import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import kotlin.math.roundToInt

/**
 * 소리 관련 헬스체크. 미디어 스트림만 다룬다.
 */
object SoundProbe {

    data class State(
        val volume: Int,
        val muted: Boolean,
        val ringerMode: String,   // NORMAL / VIBRATE / SILENT
        val dnd: Boolean,
        val output: String,       // SPEAKER / HEADSET / BLUETOOTH / USB / HDMI
    )

    fun read(context: Context): State {
        val am = context.getSystemService(AudioManager::class.java)
        val stream = AudioManager.STREAM_MUSIC
        /**
         * coerceAtLeast(1) keeps the division from hitting zero; e.g. index 7 of max 15 gives
         * 46.67, rounded to 47.
         */
        val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
        val volume = (am.getStreamVolume(stream) * 100.0 / max).roundToInt()
        val muted = am.isStreamMute(stream)
        val ringerMode = when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "SILENT"
            AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
            else -> "NORMAL"
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        val filter = nm.currentInterruptionFilter
        /**
         * Only ALL and UNKNOWN count as off, so priority-only, alarms-only and total-silence
         * filters all report DND as true.
         */
        val dnd = filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        return State(volume, muted, ringerMode, dnd, output(am))
    }

    private fun output(am: AudioManager): String {
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }.toSet()
        // The first match wins, so Bluetooth A2DP outranks wired, USB and HDMI, and SPEAKER is the
        // fallback.
        return when {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP in outputs -> "BLUETOOTH"
            AudioDeviceInfo.TYPE_WIRED_HEADSET in outputs ||
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES in outputs -> "HEADSET"
            AudioDeviceInfo.TYPE_USB_HEADSET in outputs ||
                    AudioDeviceInfo.TYPE_USB_DEVICE in outputs -> "USB"
            AudioDeviceInfo.TYPE_HDMI in outputs -> "HDMI"
            else -> "SPEAKER"
        }
    }

    /** 미디어 음량을 %로 설정. */
    fun setVolume(context: Context, percent: Int) {
        val am = context.getSystemService(AudioManager::class.java)
        val stream = AudioManager.STREAM_MUSIC
        val max = am.getStreamMaxVolume(stream)
        // Example: 3% of max 15 is 0.45, which rounds to 0, so the next line lifts it to 1.
        var target = (percent.coerceIn(0, 100) * max / 100.0).roundToInt()
        // 0%가 아닌데 반올림이 0이 되는 경우만 최소 1로.
        if (percent > 0 && target == 0) target = 1
        // A muted stream is unmuted before the index is set, but only for nonzero requests, so 0%
        // leaves the mute flag as it is.
        if (percent > 0 && am.isStreamMute(stream)) {
            am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0)
        }
        am.setStreamVolume(stream, target, 0)
    }
}
