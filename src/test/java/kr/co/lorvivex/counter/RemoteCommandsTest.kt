package kr.co.lorvivex.counter

import android.content.Intent
import android.media.AudioManager
import android.util.Base64
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RemoteCommandsTest : KioskTest() {
    private val device get() = Prefs(app).deviceKey

    private fun result(id: Long) = server.results[id]!!.let { it.getBoolean("success") to it.optString("message") }

    @Test
    fun flaggedCommandsRunInOrderAndReportTheirResults() {
        val counter = signIn()
        val first = server.queueCommand(device, "MESSAGE", text = "첫 안내")
        val volume = server.queueCommand(device, "VOLUME", value = 40)
        val sync = server.queueCommand(device, "SYNC")
        val unknown = server.queueCommand(device, "REBOOT_OS")
        val second = server.queueCommand(device, "MESSAGE", text = "점심 배식은 1시까지입니다")
        counter.beatNow()
        waitFor("the results") { server.results.keys.containsAll(listOf(first, volume, sync, unknown)) }

        assertEquals(true to "새 안내로 바뀜", result(first))
        assertEquals(true to "음량 40%", result(volume))
        assertEquals(6, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(true to "미전송 0건 중 0건 전송 · 오프라인 목록 4명", result(sync))
        assertEquals(false to "알 수 없는 명령: REBOOT_OS", result(unknown))
        assertFalse(second in server.results)
        waitFor("the banner") { counter.findViewById<View>(R.id.messageBanner).isShown }
        assertEquals("점심 배식은 1시까지입니다", counter.text(R.id.messageText))
    }

    @Test
    fun aStaffMessageIsReportedClosedWhenConfirmed() {
        val counter = signIn()
        val id = server.queueCommand(device, "MESSAGE", text = "냉장고 점검 중")
        counter.beatNow()
        waitFor("the banner") { counter.findViewById<View>(R.id.messageBanner).isShown }
        assertEquals("냉장고 점검 중", counter.text(R.id.messageText))
        assertFalse(id in server.results)
        counter.findViewById<View>(R.id.messageOk).performClick()
        assertFalse(counter.findViewById<View>(R.id.messageBanner).isShown)
        waitFor("the report") { id in server.results }
        assertTrue(result(id).first)
        assertTrue(result(id).second.startsWith("직원 확인 "))
    }

    @Test
    fun restartIsReportedByTheRelaunchedCounter() {
        val counter = signIn()
        val id = server.queueCommand(device, "RESTART")
        counter.beatNow()
        waitFor("the relaunch") { counter.isFinishing && shadowOf(app).peekNextStartedActivity() != null }
        assertNull(server.results[id])
        assertEquals(id, Prefs(app).pendingRestartCommandId)
        opened(CounterActivity::class.java)
        waitFor("the report") { id in server.results && Prefs(app).pendingRestartCommandId == 0L }
        assertEquals(true to "앱을 다시 실행했습니다", result(id))
    }

    @Test
    fun deviceCommandsDoTheirWorkOrSayWhyNot() {
        val counter = signIn()
        val brightness = server.queueCommand(device, "BRIGHTNESS", value = 70)
        val sound = server.queueCommand(device, "TEST_SOUND")
        val shot = server.queueCommand(device, "SCREENSHOT")
        val log = server.queueCommand(device, "LOGCAT")
        val update = server.queueCommand(device, "UPDATE_APP")
        counter.beatNow()
        waitFor("the results") { server.results.keys.containsAll(listOf(brightness, sound, shot, log, update)) }

        assertEquals(true to "밝기 70%", result(brightness))
        assertEquals(0.7f, counter.window.attributes.screenBrightness)
        assertTrue(result(sound).first)
        server.results[shot]!!.let {
            assertTrue(it.getBoolean("success"))
            val jpeg = Base64.decode(it.getString("screenshotBase64"), Base64.DEFAULT)
            assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
            assertEquals(counter.window.decorView.width, it.getInt("width"))
        }
        assertTrue(server.results[log]!!.getString("logText").contains("명령 $log LOGCAT"))
        assertEquals(true to "41바이트 받음 · 설치 화면을 열었습니다", result(update))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://kr.co.lorvivex.counter.fileprovider/updates/counter.apk", install.dataString)
        assertEquals("stand-in update package for counter 1.2.1", app.cacheDir.resolve("updates/counter.apk").readText())

        val logout = server.queueCommand(device, "LOGOUT")
        counter.beatNow()
        waitFor("the logout") { counter.isFinishing }
        assertEquals(true to "로그아웃", result(logout))
        assertFalse(Prefs(app).isConfigured)
    }

    @Test
    fun aCommandPushStartsOneCheck() {
        signIn()
        val pulls = server.pulls
        val id = server.queueCommand(device, "BRIGHTNESS", value = 0)
        val push = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("kind", "COMMAND").putExtra("google.message_id", "1")
        // The Firebase SDK hands each message's intent to the service's handleIntent.
        Robolectric.buildService(PushService::class.java).create().get().handleIntent(push)
        waitFor("the pull") { id in server.results }
        assertEquals(pulls + 1, server.pulls)
        assertEquals(true to "시스템 밝기", result(id))
    }
}
