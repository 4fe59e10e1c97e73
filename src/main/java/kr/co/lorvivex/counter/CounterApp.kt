package kr.co.lorvivex.counter

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.Executors

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

// ============================================================================
// CounterApp — 앱 전역 스코프 + 크래시 시 자동 재시작 + FCM 토큰 선취.
// ============================================================================
class CounterApp : Application() {
    /** 앱 전역 코루틴 스코프 (IO). */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 단일 스레드 디스패처 — 여기로 보낸 작업은 순서대로 직렬 실행된다. */
    val serial = Executors.newSingleThreadExecutor()
        .asCoroutineDispatcher()

    override fun onCreate() {
        super.onCreate()
        // Installed first so a crash during the token fetch still schedules a restart.
        installCrashRestart()
        fetchPushToken() // FCM 토큰 선취
    }

    /**
     * FCM 토큰을 미리 받아 캐시. FirebaseApp 미초기화 상태면 조용히 건너뜀.
     */
    private fun fetchPushToken() {
        // FirebaseMessaging.getInstance throws when no FirebaseApp exists, so return early.
        if (FirebaseApp.getApps(this).isEmpty()) return
        // runCatching only catches synchronous errors; async failures reach the failure listener.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { Prefs(this).pushToken = it }
                .addOnFailureListener { Log.w("CounterApp", "FCM 토큰 받기 실패", it) }
        }
    }

    /**
     * 미처리 예외를 잡아 2초 뒤 카운터 화면을 다시 띄우도록 예약한 뒤,
     * 이전 핸들러에 넘긴다(없으면 프로세스 종료).
     */
    private fun installCrashRestart() {
        // Captured before replacing so the crash still reaches the prior handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Log.e("CounterApp", "앱 오류 — 재시작 예약", error)
            try {
                // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch intent with this one.
                val relaunch = PendingIntent.getActivity(
                    this, 0,
                    Intent(this, CounterActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                // RTC alarm fires about 2000 ms after the crash and does not wake the device.
                getSystemService(AlarmManager::class.java)
                    .set(AlarmManager.RTC, System.currentTimeMillis() + 2000, relaunch)
            } catch (e: Exception) {
                // Scheduling failure is only logged; the crash is still passed on below.
                Log.e("CounterApp", "재시작 예약 실패", e)
            }
            // Exit code 2 is used only when no earlier handler exists.
            if (previous != null) previous.uncaughtException(thread, error)
            else exitProcess(2)
        }
    }
}
