/*
 * Reads device facts from Android system services on demand: build identity, screen size, network
 * transport, brightness, battery state and whether a keyboard-type scanner is attached. Every
 * probe is a separate stateless call, so they can run in any order. Several probes catch
 * system-call failures and return null fields instead of throwing, so callers must handle nulls.
 */
package kr.co.lorvivex.counter

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.InputDevice
import android.view.WindowManager

/** 디바이스 정보 수집. */
object DeviceProbe {

    data class Info(
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val sdkInt: Int,
        val screenSize: String?,
    )

    /**
     * Null build strings become empty, and long values are cut to 60, 80 and 20 characters.
     */
    fun info(context: Context): Info = Info(
        manufacturer = Build.MANUFACTURER.orEmpty().take(60),
        model = Build.MODEL.orEmpty().take(80),
        osVersion = Build.VERSION.RELEASE.orEmpty().take(20),
        sdkInt = Build.VERSION.SDK_INT,
        screenSize = screenSize(context),
    )

    /**
     * Gives a string such as "1080x2400". Any failure, including a missing window service, gives
     * null.
     */
    private fun screenSize(context: Context): String? = try {
        val wm = context.getSystemService(WindowManager::class.java)
        /**
         * The API 30+ branch reads the maximum window bounds; older versions read the display's
         * real metrics.
         */
        val px: Pair<Int, Int> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.maximumWindowMetrics.bounds
            b.width() to b.height()
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }
        "${px.first}x${px.second}"
    } catch (_: Throwable) {
        null
    }

    /** 다른 앱 위에 그리기(SYSTEM_ALERT_WINDOW) 허용 여부. */
    fun canRelaunch(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * rssi is set only for WIFI; every other type carries null.
     */
    data class Network(val type: String, val rssi: Int?)

    /** WIFI / ETHERNET / CELLULAR / NONE + WiFi RSSI(WIFI일 때만, -127~0 외는 null). */
    fun network(context: Context): Network {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val active = cm.activeNetwork
        // No active network, or no capabilities for it, falls to NONE below.
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        return when {
            caps == null -> Network("NONE", null)
            // Wi-Fi is tested first, so a network reporting several transports is reported as
            // WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                val rssi = try {
                    val wm = context.applicationContext.getSystemService(WifiManager::class.java)
                    @Suppress("DEPRECATION")
                    wm.connectionInfo?.rssi
                } catch (_: Throwable) {
                    null
                }
                // A reading outside -127..0, such as a positive value, is dropped to null.
                Network("WIFI", rssi?.takeIf { it in -127..0 })
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Network("ETHERNET", null)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Network("CELLULAR", null)
            else -> Network("NONE", null)
        }
    }

    /** 현재 유효 밝기 % — 설정값(>0)이 우선, 아니면 시스템 밝기(0~255→%)를 근사. */
    fun brightness(context: Context, prefs: Prefs): Int? {
        // A positive saved value wins; zero or a negative value falls through to the system
        // setting.
        if (prefs.brightness > 0) return prefs.brightness
        return try {
            // Integer scaling: raw 128 gives 128*100/255 = 50.
            val raw = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            (raw * 100 / 255).coerceIn(0, 100)
        } catch (_: Throwable) {
            null
        }
    }

    data class Battery(val level: Int?, val charging: Boolean?)

    /** 배터리 레벨(%)과 충전 여부. */
    fun battery(context: Context): Battery {
        /**
         * A null receiver returns the last sticky battery broadcast without registering anything;
         * null means there is none.
         */
        val i = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return Battery(null, null)
        val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        /**
         * Level 90 on scale 200 gives 45; a missing level or scale gives null. Charging is true
         * for any plug source.
         */
        return Battery(
            if (lvl >= 0 && scale > 0) lvl * 100 / scale else null,
            plugged != 0,
        )
    }

    /**
     * 외장 바코드 스캐너(키보드 입력) 연결 여부.
     * [known] 에 든 InputDevice descriptor 의 기기는 키보드 유형과 무관하게 스캐너로 본다.
     */
    fun scannerConnected(known: Set<String> = emptySet()): Boolean = InputDevice.getDeviceIds().any { id ->
        val dev = InputDevice.getDevice(id) ?: return@any false
        // Virtual devices never count, even if their descriptor is in known.
        if (dev.isVirtual) return@any false
        // A known descriptor matches outright. Otherwise the device must be an alphabetic
        // keyboard, and below API 29 it need not be external.
        known.contains(dev.descriptor) || (
            dev.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || dev.isExternal)
            )
    }
}
