package kr.co.lorvivex.counter

import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CounterActivityTest : KioskTest() {

    private fun CounterActivity.rows() = findViewById<ViewGroup>(R.id.recentList).let { list ->
        List(list.childCount) { (list.getChildAt(it) as TextView).text.toString().split("   ").drop(2).joinToString("   ") }
    }

    /** Scans the code while the server is down and waits until it is queued. */
    private fun CounterActivity.scanOffline(code: String, queued: Int) {
        server.down = true
        scan(code)
        waitFor("the queued scan") { text(R.id.statusPending) == "미전송 ${queued}건" }
    }

    @Test
    fun unconfiguredTheCounterSendsToSetup() {
        val counter = Robolectric.buildActivity(CounterActivity::class.java).setup().get()
        assertTrue(counter.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun configuredTheCounterShowsTheKioskAndSaysItStarted() {
        val counter = signIn()
        assertEquals("0", counter.text(R.id.todayCount))
        assertEquals("● 서버 연결됨", counter.text(R.id.statusServer))
        assertEquals("v1.2.0", counter.text(R.id.statusVersion))
        waitFor("the START beat") { server.beatsOf("START").isNotEmpty() }
        assertEquals(Prefs(app).deviceKey, server.beatsOf("START").single().getString("deviceKey"))
    }

    @Test
    fun scannedTicketsAreCountedOnceADayByTheServer() {
        val counter = signIn()
        counter.scan("MT-1001")
        waitFor("the worker") { counter.text(R.id.resultTitle) == "김*수님" }
        assertEquals("1", counter.text(R.id.todayCount))
        counter.scan("MT-1002")
        waitFor("the second worker") { counter.text(R.id.todayCount) == "2" }
        counter.scan("MT-1001")
        waitFor("the duplicate") { counter.text(R.id.resultTitle) == "이미 카운팅됨" }
        assertEquals("김*수님 · MT-1001", counter.text(R.id.resultSub))
        counter.scan("ZZ-0000")
        waitFor("the refusal") { counter.text(R.id.resultTitle) == "등록되지 않은 식권입니다" }
        assertEquals(listOf("ZZ-0000   등록되지 않은 식권입니다", "MT-1001   이미 카운팅됨", "MT-1002   이*연", "MT-1001   김*수"), counter.rows())
    }

    @Test
    fun scannerKeysMakeACodeOnEnterOrAfterAPauseAndShortOnesAreDropped() {
        val counter = signIn()
        counter.scan("123")
        later(1)
        assertEquals(emptyList<String>(), server.scans)
        counter.scan("MT-1003", enter = false)
        assertEquals(emptyList<String>(), server.scans)
        later(1)
        waitFor("the scan") { counter.text(R.id.resultTitle) == "박*훈님" }
    }

    @Test
    fun offlineOnlyCodesInThePackAreQueuedAndCounted() {
        val counter = signIn()
        counter.scanOffline("MT-1001", 1)
        assertEquals("저장됨", counter.text(R.id.resultTitle))
        assertEquals("1", counter.text(R.id.todayCount))
        assertEquals("● 인터넷 끊김 — 저장 후 자동 전송", counter.text(R.id.statusServer))
        counter.scan("ZZ-0000")
        assertEquals("등록되지 않은 코드입니다", counter.text(R.id.resultTitle))
        assertEquals(listOf("ZZ-0000   미등록 (오프라인)", "MT-1001   전송 대기"), counter.rows())
        assertEquals("1", counter.text(R.id.todayCount))
    }

    @Test
    fun backOnlineQueuedScansGoInOrderAndRefusedOnesLeaveTheQueue() {
        val counter = signIn()
        for ((n, code) in listOf("MT-1003", "MT-1002", "MT-1001").withIndex()) counter.scanOffline(code, n + 1)
        server.retireTicket("MT-1002")
        server.down = false
        later(15)
        waitFor("the queue sent") { !counter.findViewById<View>(R.id.statusPending).isShown }
        assertEquals(listOf("MT-1003", "MT-1002", "MT-1001"), server.scans.takeLast(3))
        assertEquals(listOf("MT-1002   전송 거절: 등록되지 않은 식권입니다", "MT-1001   전송 완료", "MT-1002   전송 대기", "MT-1003   전송 완료"), counter.rows())
        assertEquals("미전송 2건 전송 완료", ShadowToast.getTextOfLatestToast())
        assertEquals("2", counter.text(R.id.todayCount))
        assertEquals("● 서버 연결됨", counter.text(R.id.statusServer))
    }

    /** Queues a scan, revokes the kiosk token, brings the server back and lets [retry] reach it. */
    private fun checkARefusedTokenKeepsTheQueue(retry: CounterActivity.() -> Unit) {
        val counter = signIn()
        counter.scanOffline("MT-1001", 1)
        server.revokeKioskTokens()
        server.down = false
        counter.retry()
        waitFor("the account problem") { counter.text(R.id.statusServer).startsWith("● 계정 확인 필요") }
        assertEquals("미전송 1건", counter.text(R.id.statusPending))
        assertEquals(1, OfflineQueue(app).size())
    }

    @Test
    fun aRefusedTokenKeepsTheQueueAndAsksForTheAccount() = checkARefusedTokenKeepsTheQueue { later(15) }

    // The heartbeat's reply makes the server reachable, so the upload goes without a probe.
    @Test
    fun aTokenRefusedOnTheFirstUploadWhileReachableShowsTheAccountProblem() =
        checkARefusedTokenKeepsTheQueue { beatNow() }

    @Test
    fun aHeartbeatReplyMarksTheServerReachableAndItsFlagPullsCommands() {
        val counter = signIn()
        server.down = true
        later(15)
        waitFor("offline") { counter.text(R.id.statusServer).startsWith("● 인터넷 끊김") }
        server.down = false
        val id = server.queueCommand(Prefs(app).deviceKey, "PING")
        counter.beatNow()
        waitFor("the command's result") { server.results[id] != null }
        assertEquals("● 서버 연결됨", counter.text(R.id.statusServer))
        assertEquals("알 수 없는 명령: PING", server.results[id]!!.getString("message"))
    }

    @Test
    fun aVolumeChangeSendsOneVolumeBeatAfterTheSignalsSettle() {
        signIn()
        waitFor("the START beat") { server.beatsOf("START").isNotEmpty() }
        val before = server.beatsOf("VOLUME").size
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 5, 0)
        repeat(3) { app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")) }
        later(2)
        waitFor("the VOLUME beat") { server.beatsOf("VOLUME").size > before }
        later(2)
        Thread.sleep(200)
        assertEquals(before + 1, server.beatsOf("VOLUME").size)
    }

    @Test
    fun logoutWarnsOfUnsentScansThenClearsTheAccountAndQueue() {
        val counter = signIn()
        counter.scanOffline("MT-1001", 1)
        counter.findViewById<View>(R.id.logout).performClick()
        waitFor("the dialog") { dialog.message().contains("로그아웃하시겠습니까") }
        assertTrue(dialog.message().endsWith("⚠ 아직 보내지 못한 스캔 1건이 삭제됩니다."))
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(Prefs(app).isConfigured)
        assertEquals(0, OfflineQueue(app).size())
        assertEquals(SetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(counter.isFinishing)
    }

    @Test
    fun backAsksThenClosesTheTask() {
        val counter = signIn()
        counter.onBackPressedDispatcher.onBackPressed()
        assertEquals("종료하시겠습니까?", dialog.message())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(counter.isFinishing)
    }
}
