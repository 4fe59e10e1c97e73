package kr.co.lorvivex.counter

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CounterAppTest {
    @Test
    fun aCrashSchedulesTheCounterTwoSecondsLaterAndReachesTheEarlierHandler() {
        val app = RuntimeEnvironment.getApplication() as CounterApp
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            app.onCreate()
            val crash = IllegalStateException("boom")
            val before = System.currentTimeMillis()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertSame(crash, passedOn)
            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC, alarm.type)
            assertEquals(2000.0, (alarm.triggerAtTime - before).toDouble(), 100.0)
            val relaunch = shadowOf(alarm.operation).savedIntent
            assertEquals(CounterActivity::class.java.name, relaunch.component?.className)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
