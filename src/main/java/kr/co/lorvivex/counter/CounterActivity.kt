/*
 * Runs a full-screen kiosk that turns barcode scanner key input into counted scans, sending each
 * to the server or, while the connection is down, checking it against a downloaded offline list
 * and queueing it. Keys go through dispatchKeyEvent to scanBuffer, then onScan. onScan either
 * calls the scan API or hands off to saveOffline, and syncOnce later drains the queue in order
 * under app.serial, alongside refreshInfo, refreshPack and heartbeats. The shared reachable flag,
 * changed only by markReachable and markUnreachable, picks the scan path, the sync loop's pace and
 * the status line. Heartbeats built by sendBeat report lifecycle, scanner, sound and network
 * events. onCreate may finish before binding, so every later entry point checks ready first.
 */
package kr.co.lorvivex.counter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.hardware.input.InputManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.lorvivex.counter.databinding.ActivityCounterBinding
import org.json.JSONObject

class CounterActivity : AppCompatActivity() {

    private companion object {
        /**
         * Heartbeat loop period; each tick reports VOLUME instead of TICK when the sound state
         * changed.
         */
        const val TICK_MS = 60_000L
        /**
         * Sync loop delay while the server is reachable; PROBE_MS replaces it while offline so
         * recovery is noticed sooner.
         */
        const val SYNC_MS = 15_000L
        const val PROBE_MS = 10_000L
        /**
         * Window in which a repeat of the last accepted code is ignored.
         */
        const val DUP_MS = 3_000L
        /**
         * Time a final OK, ERROR or OFFLINE result stays on the panel before showIdle runs.
         */
        const val RESULT_SHOW_MS = 4_000L
        const val RECENT_MAX = 6
        const val SOUND_DEBOUNCE_MS = 1_500L
        /**
         * 1,800,000 ms is 30 minutes; a non-forced refreshPack skips the download while the pack
         * is younger than this.
         */
        const val PACK_MAX_AGE_MS = 1_800_000L
    }

    /**
     * Cast on every access; app.serial and app.scope come from here.
     */
    private val app: CounterApp get() = application as CounterApp
    private lateinit var prefs: Prefs
    private lateinit var queue: OfflineQueue
    private lateinit var pack: OfflinePack

    /** 화면 바인딩이 끝났는지 — 설정 전이면 onCreate 에서 끝나므로 false */
    private val ready get() = ::b.isInitialized

    /** 화면이 준비됐고 RESUMED 이상인지 */
    val isShownNow: Boolean get() =
        ready && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * One row of the recent list; kind picks its mark and color in renderRecent.
     */
    private data class Recent(
        val at: Long,
        val kind: Kind,
        val code: String,
        val text: String,
        /** 큐에 넣은 스캔의 id — 전송이 끝나면 같은 항목을 갱신한다 */
        val scanId: String?,
    )

    /**
     * Newest first, trimmed to RECENT_MAX by addRecent; changed only on the main thread, directly
     * or through ui.
     */
    private val recent = ArrayDeque<Recent>()
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.KOREA)

    /** 마지막 스캔 수신 시각 — 하트비트에 실린다 */
    @Volatile private var lastScanAt: Long? = null

    /** 오늘 누적 카운트 */
    @Volatile private var todayCount = 0L

    private lateinit var b: ActivityCounterBinding
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts true, so the first scan after launch tries the server before any probe has run.
     */
    @Volatile private var reachable = true

    /** 이용료 미납으로 서버가 이용을 막았는지 — 바뀔 때만 상태 표시를 다시 그린다 */
    private var billingBlocked = false
        set(value) {
            // An unchanged value returns early, so repeated server replies don't redraw the status
            // line.
            if (field == value) return
            field = value
            ui { renderStatus() }
        }

    /** 통신과 무관하게 계정이 바뀌어야 쓸 수 있는 상태 (토큰 폐기 등) */
    private var tokenProblem: String? = null

    /**
     * Created in loadSounds and released in onDestroy; beep does nothing while it is null.
     */
    private var sounds: SoundPool? = null
    /**
     * Sample ids whose load finished with status 0, filled by the load listener.
     */
    private val soundsLoaded = mutableSetOf<Int>()
    /**
     * Sample ids returned by SoundPool.load; soundReady needs both ids in soundsLoaded.
     */
    private var soundOk = 0
    private var soundError = 0

    /** 직전 재생이 실패했는지 */
    @Volatile private var lastPlayFailed = false

    @Volatile private var lastSound: SoundProbe.State? = null
    /**
     * Any volume, ringer-mode or interruption-filter broadcast only schedules a check.
     */
    private val soundReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = scheduleSoundCheck()
    }
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = scheduleSoundCheck()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = scheduleSoundCheck()
    }

    /** 음향 변화 신호가 몰려 와도 디바운스 후 한 번만 확인한다 */
    private val checkSoundRunnable = Runnable { checkSound() }

    /**
     * Removing the pending run before posting restarts the 1.5 s window, so a burst of signals
     * leads to one checkSound.
     */
    private fun scheduleSoundCheck() {
        handler.removeCallbacks(checkSoundRunnable)
        handler.postDelayed(checkSoundRunnable, SOUND_DEBOUNCE_MS)
    }

    /** 음향 상태가 바뀌었을 때만 보낸다 */
    fun checkSound() {
        // Does nothing before binding, and sends a heartbeat only when soundChanged reports a
        // difference.
        if (ready && soundChanged()) sendBeat("VOLUME")
    }

    /** 마지막 확인 이후 음향 상태가 바뀌었는지 */
    private fun soundChanged(): Boolean {
        // Compares the fresh reading with lastSound using ==; the baseline moves only when they
        // differ, so each change is reported once, by whichever caller sees it first.
        val s = SoundProbe.read(this)
        if (s == lastSound) return false
        lastSound = s
        return true
    }

    /** 효과음 두 개가 모두 로드됐고 마지막 재생이 실패하지 않았는지 */
    private val soundReady: Boolean
        get() = sounds != null && soundOk in soundsLoaded && soundError in soundsLoaded && !lastPlayFailed

    /**
     * Last accepted code and its time, used for the DUP_MS repeat filter in onScan.
     */
    private var lastCode: String? = null
    private var lastCodeAt = 0L

    /**
     * Command id of the banner now on screen; null when no banner is showing.
     */
    private var messageCommandId: Long? = null

    /** UI 스레드에서 실행하되, 화면이 준비돼 있고 파괴되지 않았을 때만 */
    private fun ui(block: () -> Unit) {
        // The ready and isDestroyed check runs when the block actually runs, so work posted from
        // background threads is dropped after destruction.
        runOnUiThread { if (ready && !isDestroyed) block() }
    }

    fun showMessage(commandId: Long, text: String) {
        // A banner still on screen is reported closed before the new one replaces it.
        messageCommandId?.let { RemoteCommands.reportMessageClosed(this, it, "새 안내로 바뀜") }
        messageCommandId = commandId
        b.messageText.text = text
        b.messageBanner.visibility = View.VISIBLE
        // The error sound is played to draw staff attention to the banner.
        beep(Kind.ERROR)
    }

    private fun confirmMessage() {
        // No banner showing means nothing to report; the id is cleared before the report so it
        // can't be reported twice.
        val id = messageCommandId ?: return
        messageCommandId = null
        b.messageBanner.visibility = View.GONE
        RemoteCommands.reportMessageClosed(this, id, "직원 확인 ${timeFmt.format(Date())}")
    }

    /** 알림음을 한 번 울리고 재생 성공 여부를 돌려준다 */
    fun playTestSound(): Boolean {
        // beep updates lastPlayFailed synchronously, so the returned value reflects this very
        // play.
        beep(Kind.OK)
        return !lastPlayFailed
    }

    fun beatNow() = sendBeat("TICK")

    /** 지금 동기화 — 전송 결과를 요약 문자열로 돌려준다 */
    suspend fun syncNow(): String {
        // Queue size before and after a sync plus a forced pack refresh; for example 5 before and
        // 2 after gives "5건 중 3건 전송 · 2건 남음", with the reason chosen from reachable.
        val before = queue.size()
        syncOnce()
        refreshPack(force = true)
        val after = queue.size()
        return buildString {
            append("미전송 ${before}건 중 ${before - after}건 전송")
            if (after > 0) append(" · ${after}건 남음 ${if (reachable) "(서버 거절·토큰 문제)" else "(인터넷 끊김)"}")
            append(" · 오프라인 목록 ${pack.size}명")
        }
    }

    fun logoutNow() = logout()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Without configuration the activity finishes before b is set, so ready stays false for
        // every later callback.
        if (!prefs.isConfigured) {
            // 설정 전에는 설정 화면으로 보낸다
            startActivity(Intent(this, SetupActivity::class.java))
            finish(); return
        }

        b = ActivityCounterBinding.inflate(layoutInflater)
        setContentView(b.root)

        queue = OfflineQueue(this)
        pack = OfflinePack(this)
        scanBuffer = ScanInputBuffer(::onScan)
        loadSounds()

        // 카운터는 항상 켜진 화면이어야 한다
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        b.vendorName.text = prefs.vendorName
        b.statusVersion.text = "v${BuildConfig.VERSION_NAME}"
        b.messageOk.setOnClickListener { confirmMessage() }
        b.statusPermission.setOnClickListener {
            // Starting the overlay-permission settings screen can throw when no activity handles
            // it, so failure is ignored.
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"),
                    ),
                )
            }
        }
        applyBrightness()
        b.logout.setOnClickListener { confirmLogout() }

        // Back press opens the exit dialog instead of closing the kiosk.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmExit()
        })

        // Passing handler delivers device events on the main thread.
        getSystemService(InputManager::class.java)
            .registerInputDeviceListener(inputListener, handler)
        // The initial call draws the status and idle panel without sending a scanner heartbeat.
        updateScanner(initial = true)
        watchNetwork()
        watchSound()
        renderStatus()
        // Attaching before the check calls lets RemoteCommands deliver to this activity.
        RemoteCommands.attach(this)
        RemoteCommands.reportRestarted(this)
        sendBeat("START")
        RemoteCommands.check(this, "start")

        // 1분마다 하트비트 — 음향 상태가 바뀌었으면 VOLUME 으로 보낸다
        lifecycleScope.launch {
            // soundChanged also moves the baseline, so a change caught here is not sent again by
            // checkSound.
            while (isActive) {
                delay(TICK_MS)
                sendBeat(if (soundChanged()) "VOLUME" else "TICK")
            }
        }

        // Info is fetched first; the pack download is forced only when no offline list exists yet.
        lifecycleScope.launch {
            refreshInfo()
            refreshPack(force = pack.size == 0)
            // 인터넷이 끊긴 동안은 더 자주 타진해 복구를 빨리 감지한다.
            while (isActive) {
                // reachable is read again on every pass, so the pace changes as soon as the state
                // flips.
                delay(if (reachable) SYNC_MS else PROBE_MS)
                syncOnce()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!ready) return
        // Set before the beat so the heartbeat body carries the new visibility.
        visibleNow = true
        sendBeat("VISIBLE")
    }

    /** 포그라운드 복귀 시 시스템 바가 다시 나타날 수 있어 재숨김 */
    override fun onResume() {
        super.onResume()
        if (!ready) return
        hideSystemBars()
        renderStatus()
        // 대기 중이던 안내가 있으면 꺼내 표시한다
        RemoteCommands.takePendingMessage()?.let { (id, text) -> showMessage(id, text) }
    }

    override fun onStop() {
        super.onStop()
        if (!ready) return
        visibleNow = false
        sendBeat("HIDDEN")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!ready) return
        if (hasFocus) hideSystemBars()
        sendBeat(if (hasFocus) "FOCUS" else "BLUR")
    }

    /**
     * Fixed when the activity object is constructed, and sent with every heartbeat.
     */
    private val sessionStartedAt = System.currentTimeMillis()
    @Volatile private var visibleNow = false

    private val token: String get() = prefs.kioskToken ?: ""

    /**
     * A new client per call, so a changed server URL in prefs takes effect on the next request.
     */
    private fun api(): ApiClient = ApiClient(prefs.serverUrl)

    /** 등록된 스캐너 장치가 연결돼 있는지 */
    private var scannerConnected = false

    /**
     * Any add, remove or change of an input device re-evaluates the scanner state.
     */
    private val inputListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = updateScanner(false)
        override fun onInputDeviceRemoved(deviceId: Int) = updateScanner(false)
        override fun onInputDeviceChanged(deviceId: Int) = updateScanner(false)
    }

    // 스캐너 키 입력을 모아 한 건의 스캔으로 넘긴다
    private lateinit var scanBuffer: ScanInputBuffer

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When scanBuffer takes the key it is consumed and never reaches the views.
        if (ready && scanBuffer.onKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    private fun onScan(raw: String, device: String?) {
        // A scan from an unregistered device adds its descriptor, so that device counts as a
        // connected scanner from then on.
        if (device != null && device !in prefs.scannerDescriptors) {
            // 처음 보는 입력 장치에서 스캔이 오면 스캐너로 등록한다
            prefs.scannerDescriptors = prefs.scannerDescriptors + device
            updateScanner(false)
        }

        // The raw text is trimmed and passed through HangulRestore before any comparison.
        val code = HangulRestore.restore(raw.trim())
        val now = System.currentTimeMillis()
        // 같은 코드 연속 인식 차단 (손으로 들고 오래 비춤)
        if (code == lastCode && now - lastCodeAt < DUP_MS) return
        // Dropped repeats don't move lastCodeAt, so the window runs from the accepted scan; the
        // same code at 1,000 ms and then 3,500 ms is dropped, and accepted again at 4,000 ms.
        lastCode = code; lastCodeAt = now

        // The id stays with this scan through an offline fallback and every later retry from the
        // queue.
        val scanId = UUID.randomUUID().toString()
        // While offline, the scan is checked and queued locally without trying the network.
        if (!reachable) return saveOffline(code, scanId, now)

        // A null kind shows a neutral panel with no idle timer, so it stays until the server
        // result replaces it.
        showResult(null, "확인 중…", code)
        lifecycleScope.launch {
            // The request runs on the IO dispatcher, while the result branches run back on the
            // main thread in lifecycleScope.
            when (val r = withContext(Dispatchers.IO) { api().scan(token, code, scanId, now) }) {
                is ApiResult.Ok -> {
                    markReachable()
                    // The server total replaces the local count, plus queued scans not sent yet.
                    todayCount = r.value.todayCount + queue.size()
                    lastScanAt = now; renderToday()
                    val worker = r.value.workerName?.let { "${it}님" }
                    if (r.value.duplicate) {
                        // 서버가 정상 처리했으나 이미 카운팅된 코드
                        showResult(Kind.OK, "이미 카운팅됨", listOfNotNull(worker, code).joinToString(" · "))
                        addRecent(Kind.OK, code, "이미 카운팅됨")
                    } else {
                        showResult(Kind.OK, worker ?: "식권 사용", code)
                        addRecent(Kind.OK, code, r.value.workerName ?: "사용")
                    }
                    beep(Kind.OK)
                }
                is ApiResult.Rejected -> {
                    markReachable()  // 응답을 받았다 = 통신은 됨. 거절은 업무 신호지 인터넷 신호가 아니다
                    showResult(Kind.ERROR, r.message, code)
                    addRecent(Kind.ERROR, code, r.message)
                    beep(Kind.ERROR)
                }
                is ApiResult.NetworkError -> {
                    markUnreachable()
                    saveOffline(code, scanId, now)  // 전송 중 끊김도 오프라인 저장으로 처리
                }
            }
        }
    }

    // ─── 오프라인 ───

    private fun saveOffline(code: String, scanId: String, at: Long) {
        // Only an explicit false rejects the code; any other result of pack.contains lets the scan
        // be queued.
        if (pack.contains(code) == false) {
            showResult(Kind.ERROR, "등록되지 않은 코드입니다", "$code · 인터넷 끊김 중 확인")
            addRecent(Kind.ERROR, code, "미등록 (오프라인)")
            beep(Kind.ERROR); return
        }
        // Queued with its original time, so the server later receives when it was actually
        // scanned.
        queue.add(PendingScan(scanId, code, at))
        lastScanAt = at
        // 서버 확인 전이지만 화면의 오늘 누적은 먼저 올린다
        todayCount++; renderToday()
        showResult(Kind.OFFLINE, "저장됨", "$code · 인터넷이 연결되면 자동으로 전송됩니다")
        // The scanId lets markSent turn this row into a sent row once the queue delivers it.
        addRecent(Kind.OFFLINE, code, "전송 대기", scanId)
        beep(Kind.OFFLINE)
        // Redrawn so the pending-count chip includes the new entry.
        renderStatus()
    }

    /** 대기 중인 스캔을 순서대로 보낸다. 큐가 비었거나 끊겨 있으면 먼저 키오스크 정보로 통신을 확인한다 */
    private suspend fun syncOnce() {
        // Runs on app.serial, the same context as refreshInfo, refreshPack and heartbeats, so
        // these server calls are serialized.
        withContext(app.serial) {
            val client = api()
            // A kiosk-info call doubles as a connectivity probe when offline or when there is
            // nothing to send.
            if (!reachable || queue.size() == 0) {
                when (val info = client.kioskInfo(token)) {
                    is ApiResult.Ok -> {
                        tokenProblem = null
                        markReachable()
                        billingBlocked = info.value.billingBlocked
                        // The server total is taken as-is only with an empty queue; otherwise the
                        // local count already includes queued scans.
                        if (queue.size() == 0) todayCount = info.value.todayCount
                        ui { renderToday(); renderStatus() }
                    }
                    is ApiResult.Rejected -> {
                        tokenProblem = info.message
                        ui { renderStatus() }
                        // A rejected info call stops the whole sync, leaving the queue untouched.
                        return@withContext
                    }
                    is ApiResult.NetworkError -> {
                        markUnreachable()
                        return@withContext
                    }
                }
            }
            var sent = 0
            var rejected = 0
            // Sends the oldest scan first and removes each only after a definite answer, so a
            // break leaves the rest in order for the next pass.
            while (true) {
                val scan = queue.peek() ?: break
                when (val r = client.scan(token, scan.barcode, scan.id, scan.scannedAt)) {
                    is ApiResult.Ok -> {
                        queue.remove(scan.id)
                        // Scans still queued were counted locally and are not in the server total yet.
                        todayCount = r.value.todayCount + queue.size()
                        sent++
                        ui { markSent(scan.id, r.value.duplicate) }
                    }
                    is ApiResult.Rejected -> {
                        if (isTokenError(r)) {
                            // A token error keeps the scan queued and stops the loop, since every
                            // later scan would fail the same way.
                            tokenProblem = r.message
                            ui { renderStatus() }
                            break
                        }
                        // 토큰 문제가 아닌 거절은 다시 보내도 같으므로 큐에서 뺀다
                        queue.remove(scan.id)
                        // Rejected scans are counted only so the redraw below runs; they are shown
                        // in the recent list, not in the toast.
                        rejected++
                        ui { addRecent(Kind.ERROR, scan.barcode, "전송 거절: " + r.message) }
                    }
                    is ApiResult.NetworkError -> {
                        markUnreachable()
                        break
                    }
                }
            }
            if (sent + rejected > 0) {
                ui {
                    renderToday(); renderStatus()
                    // Zero sends skip the toast.
                    if (sent > 0) Toast.makeText(
                        this@CounterActivity, "미전송 ${sent}건 전송 완료", Toast.LENGTH_SHORT,
                    ).show()
                }
                // Sends a fresh heartbeat so the server sees the new pendingScans value.
                sendBeat("TICK")
            }
            // Reached only when the probe above didn't return early; refreshes the pack only if it
            // is stale.
            refreshPack(false)
        }
    }

    /**
     * Startup fetch that also stores the vendor name, besides the count and billing state.
     */
    private suspend fun refreshInfo() {
        withContext(app.serial) {
            when (val r = api().kioskInfo(token)) {
                is ApiResult.Ok -> {
                    markReachable()
                    billingBlocked = r.value.billingBlocked
                    // Same rule as in syncOnce: queued scans keep the local count.
                    if (queue.size() == 0) todayCount = r.value.todayCount
                    prefs.vendorName = r.value.vendorName
                    ui {
                        b.vendorName.text = r.value.vendorName
                        renderToday()
                    }
                }
                is ApiResult.Rejected -> {
                    tokenProblem = r.message
                    ui { renderStatus() }
                }
                is ApiResult.NetworkError -> markUnreachable()
            }
        }
    }

    /** 오프라인 목록을 받아 둔다 — force 가 아니면 오래된 경우에만 */
    private suspend fun refreshPack(force: Boolean) {
        withContext(app.serial) {
            // For example, a pack fetched 10 minutes ago is skipped unless forced; after 30
            // minutes it is downloaded again.
            if (!force && System.currentTimeMillis() - pack.fetchedAt < PACK_MAX_AGE_MS) return@withContext
            val r = api().offlinePack(token)
            // Any failed fetch keeps the previous pack for offline checks, and leaves fetchedAt
            // unchanged, so the next call retries.
            if (r is ApiResult.Ok) pack.update(r.value, System.currentTimeMillis())
        }
    }

    /**
     * Treats 401, 403 or any message containing "토큰" as a token problem; syncOnce keeps the scan
     * queued only in this case.
     */
    private fun isTokenError(rejected: ApiResult.Rejected): Boolean =
        rejected.status == 401 || rejected.status == 403 || rejected.message.contains("토큰")

    /**
     * Acts only on the change from offline to online: redraws the status, reports ONLINE and
     * starts a sync to drain the queue.
     */
    private fun markReachable() {
        if (reachable) return
        reachable = true
        ui { renderStatus() }
        sendBeat("ONLINE")
        lifecycleScope.launch { syncOnce() }
    }

    /**
     * Only the change to offline redraws; no heartbeat is sent here.
     */
    private fun markUnreachable() {
        if (!reachable) return
        reachable = false
        ui { renderStatus() }
    }

    /**
     * Stays null when registration failed, so onDestroy only unregisters a callback that was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A new network starts a sync, which probes the server first when reachable is
                // false.
                lifecycleScope.launch { syncOnce() }
            }

            override fun onLost(network: Network) {
                // Losing one network marks offline only when no active network remains.
                if (cm.activeNetwork == null) markUnreachable()
            }
        }
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { networkCallback = cb }
    }

    private fun watchSound() {
        // Baseline reading, so the first change signal compares against the state at startup.
        lastSound = SoundProbe.read(this)
        val filter = IntentFilter().apply {
            addAction("android.media.VOLUME_CHANGED_ACTION")
            addAction("android.media.RINGER_MODE_CHANGED")
            addAction("android.app.action.INTERRUPTION_FILTER_CHANGED")
        }
        // Not exported, so the receiver is registered only for broadcasts delivered by the system.
        ContextCompat.registerReceiver(this, soundReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        getSystemService(AudioManager::class.java).registerAudioDeviceCallback(audioDeviceCallback, handler)
    }

    // ─── 관제 신호 ───

    /** 관제 서버로 하트비트를 보낸다 */
    private fun sendBeat(event: String) {
        // Before binding or after setup is cleared, no heartbeat is sent.
        if (!ready || !prefs.isConfigured) return
        // Body and URL are captured now, on the calling thread, so the heartbeat reports the state
        // at the moment of the event.
        val body = heartbeatBody(event)
        val url = prefs.serverUrl
        // Uses the application scope, so a heartbeat such as EXIT still runs after the activity is
        // destroyed.
        app.scope.launch(app.serial) {
            val hb = ApiClient(url).heartbeat(body)
            // EXIT neither marks reachable, which would start a sync, nor checks for commands,
            // since the screen is closing.
            if (hb.reached && event != "EXIT") markReachable()
            // EXIT 이벤트가 아니면 서버에 대기 중인 명령 확인.
            if (hb.hasCommands && event != "EXIT") RemoteCommands.check(this@CounterActivity, "heartbeat")
        }
    }

    /**
     * putOpt leaves out keys whose value is null, so missing battery, brightness or Wi-Fi data
     * don't appear in the body.
     */
    private fun heartbeatBody(event: String): JSONObject {
        val battery = DeviceProbe.battery(this)
        val device = DeviceProbe.info(this)
        val sound = SoundProbe.read(this)
        val net = DeviceProbe.network(this)
        return JSONObject()
            .put("token", token)
            .put("deviceKey", prefs.deviceKey)
            .put("screen", "APP")
            .put("event", event)
            .put("visible", visibleNow)
            .put("focused", hasWindowFocus())
            .putOpt("batteryLevel", battery.level)
            .putOpt("charging", battery.charging)
            .put("sessionStartedAt", sessionStartedAt)
            .putOpt("lastScanAt", lastScanAt)
            .put("appVersion", "app-${BuildConfig.VERSION_NAME}")
            .put("scannerConnected", scannerConnected)
            .put("pendingScans", queue.size())
            .put("manufacturer", device.manufacturer)
            .put("model", device.model)
            .put("osVersion", device.osVersion)
            .put("sdkInt", device.sdkInt)
            .putOpt("screenSize", device.screenSize)
            .putOpt("pushToken", prefs.pushToken)
            .put("canRelaunch", DeviceProbe.canRelaunch(this))
            .put("volume", sound.volume)
            .put("muted", sound.muted)
            .put("ringerMode", sound.ringerMode)
            .put("dnd", sound.dnd)
            .put("audioOutput", sound.output)
            .put("soundReady", soundReady)
            .putOpt("brightness", DeviceProbe.brightness(this, prefs))
            .put("networkType", net.type)
            .putOpt("wifiRssi", net.rssi)
    }

    /** 원격 재시작 시 화면을 닫는다 */
    fun finishForRestart() {
        // Skipped when already finishing, so a second restart command doesn't call finish again.
        if (!isFinishing) finish()
    }

    /**
     * Compares the new scanner state with the old one; a change after startup sends SCANNER_ON or
     * SCANNER_OFF and shows and sounds the result.
     */
    private fun updateScanner(initial: Boolean) {
        val was = scannerConnected
        scannerConnected = DeviceProbe.scannerConnected(prefs.scannerDescriptors)
        val changed = scannerConnected != was
        if (initial || changed) renderStatus()
        if (changed && !initial) {
            sendBeat(if (scannerConnected) "SCANNER_ON" else "SCANNER_OFF")
            if (scannerConnected) {
                showResult(Kind.OK, "스캐너 연결됨", "바코드를 찍으면 바로 카운팅됩니다")
                beep(Kind.OK)
            } else {
                showIdle()
                beep(Kind.ERROR)
            }
        } else if (initial) {
            // At startup with no change, only the idle panel is drawn.
            showIdle()
        }
    }

    // ─── 결과 패널 ───

    private enum class Kind { OK, ERROR, OFFLINE }

    private fun showIdle() {
        // 스캐너가 없으면 대기 화면 대신 연결 끊김 안내를 보인다
        if (!scannerConnected) return showScannerLost()
        paintPanel(ContextCompat.getColor(this, R.color.ink_soft))
        b.resultIcon.text = "▮▯▮▮▯▮"
        b.resultIcon.setTextColor(ContextCompat.getColor(this, R.color.gold))
        b.resultTitle.text = "바코드를 스캐너에 대주세요"
        b.resultSub.text = ""
    }

    private fun showScannerLost() {
        // Cancels a pending idle switch, so the warning stays until the scanner returns.
        handler.removeCallbacks(showIdleRunnable)
        paintPanel(ContextCompat.getColor(this, R.color.error))
        b.resultIcon.setTextColor(ContextCompat.getColor(this, R.color.paper))
        b.resultIcon.text = "⚠"
        b.resultTitle.text = "스캐너 연결이 끊겼습니다"
        b.resultSub.text = "바코드 스캐너 USB 선을 태블릿에 다시 꽂아주세요 · 꽂으면 자동으로 이어집니다"
    }

    private fun showResult(kind: Kind?, title: String, sub: String) {
        // Cancels the previous timer so each new result gets its full display time.
        handler.removeCallbacks(showIdleRunnable)
        paintPanel(ContextCompat.getColor(this, when (kind) {
            Kind.OK -> R.color.ok
            Kind.ERROR -> R.color.error
            Kind.OFFLINE -> R.color.offline
            null -> R.color.ink_soft
        }))
        b.resultIcon.setTextColor(ContextCompat.getColor(this, R.color.paper))
        b.resultIcon.text = when (kind) {
            Kind.OK -> "✓"; Kind.ERROR -> "✕"; Kind.OFFLINE -> "⏸"; null -> "…"
        }
        b.resultTitle.text = title
        b.resultSub.text = sub
        // Only final results schedule the return to idle; the pending state keeps showing until
        // replaced.
        if (kind != null) handler.postDelayed(showIdleRunnable, RESULT_SHOW_MS)
    }

    private val showIdleRunnable = Runnable { showIdle() }

    private fun paintPanel(color: Int) {
        (b.resultPanel.background.mutate() as? GradientDrawable)
            ?.setColor(color)
    }

    // ─── 표시 ───

    /** 오늘 누적 카운트 표시 */
    private fun renderToday() {
        // Grouped digits, for example 1234 shows as "1,234".
        b.todayCount.text = String.format("%,d", todayCount)
    }

    private fun renderStatus() {
        if (!ready) return
        val ok = ContextCompat.getColor(this, R.color.ok)
        val warn = ContextCompat.getColor(this, R.color.offline)
        val error = ContextCompat.getColor(this, R.color.error)
        // First match wins: a token problem outranks billing, then connectivity.
        when {
            tokenProblem != null -> b.statusServer.set("● 계정 확인 필요 — $tokenProblem", error)
            billingBlocked -> b.statusServer.set("● 이용료 미납으로 이용 정지 — 사장님은 매장정보에서 카드를 변경해주세요", error)
            reachable -> b.statusServer.set("● 서버 연결됨", ok)
            else -> b.statusServer.set("● 인터넷 끊김 — 저장 후 자동 전송", warn)
        }
        if (scannerConnected) b.statusScanner.set("● 스캐너 연결됨", ok)
        else b.statusScanner.set("● 스캐너 없음", error)
        // The permission chip shows only while the app can't relaunch itself.
        b.statusPermission.isVisible = !DeviceProbe.canRelaunch(this)

        val pending = queue.size()
        // The pending chip hides when the queue is empty.
        b.statusPending.isVisible = pending > 0
        b.statusPending.text = "미전송 ${pending}건"
    }

    private fun TextView.set(text: String, color: Int) {
        this.text = text; setTextColor(color)
    }

    private fun addRecent(kind: Kind, code: String, text: String, scanId: String? = null) {
        // Newest entries go on top, and the oldest are dropped past RECENT_MAX.
        recent.addFirst(Recent(System.currentTimeMillis(), kind, code, text, scanId))
        while (recent.size > RECENT_MAX) recent.removeLast()
        renderRecent()
    }

    /**
     * 큐 단계 기록을 결과로 갱신한다.
     */
    private fun markSent(scanId: String, duplicate: Boolean) {
        // When the row has already been pushed out of the list, nothing changes.
        val index = recent.indexOfFirst { it.scanId == scanId }
        if (index < 0) return
        recent[index] = recent[index].copy(
            kind = Kind.OK,
            text = if (duplicate) "이미 카운팅됨 (전송 완료)" else "전송 완료",
        )
        renderRecent()
    }

    private fun renderRecent() {
        // The whole list is rebuilt from recent on each change.
        b.recentList.removeAllViews()
        for (r in recent) {
            val mark = when (r.kind) { Kind.OK -> "✓"; Kind.ERROR -> "✕"; Kind.OFFLINE -> "⏸" }
            val color = when (r.kind) {
                Kind.OK -> R.color.paper; Kind.ERROR -> R.color.error; Kind.OFFLINE -> R.color.offline
            }
            b.recentList.addView(
                TextView(this).apply {
                    text = "${timeFmt.format(Date(r.at))}   $mark   ${r.code}   ${r.text}"
                    setTextColor(ContextCompat.getColor(this@CounterActivity, color))
                    textSize = 15f
                    setPadding(0, 4, 0, 4)
                    maxLines = 1
                },
            )
        }
    }

    private fun loadSounds() {
        // Two streams at most; beep pauses the active ones before each play anyway.
        sounds = SoundPool.Builder().setMaxStreams(2)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            ).build().apply {
                // status 0 이면 로드 성공
                setOnLoadCompleteListener { _, sampleId, status ->
                    if (status == 0) soundsLoaded.add(sampleId)
                }
            }
        // load returns the sample id at once, while loading finishes later through the listener.
        soundOk = sounds!!.load(this, R.raw.scan_ok, 1)
        soundError = sounds!!.load(this, R.raw.scan_error, 1)
    }

    private fun beep(kind: Kind) {
        val s = sounds ?: return
        val id = if (kind == Kind.ERROR) soundError else soundOk
        // 이전 소리가 재생 중이면 멈추고 현재 소리를 낸다.
        s.autoPause()
        val played = s.play(id, 1f, 1f, 1, 0, 1f)
        // 재생 실패 여부가 바뀔 때만 관제로 알린다
        val failed = played == 0
        if (failed != lastPlayFailed) {
            lastPlayFailed = failed
            sendBeat("VOLUME")
        }
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun applyBrightness() {
        val brightness = prefs.brightness
        window.attributes = window.attributes.apply {
            // 0 이하면 시스템 밝기를 따른다
            screenBrightness = if (brightness > 0) brightness.coerceIn(5, 100) / 100f else -1f
        }
    }

    fun afterRemoteVolume() {
        // Plays a sound after a remote volume change, then reports the new sound state if it
        // changed.
        beep(Kind.OK)
        checkSound()
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setTitle("앱 종료")
            .setMessage("종료하시겠습니까?")
            .setPositiveButton("예") { _, _ -> finishAndRemoveTask() }
            .setNegativeButton("아니오", null)
            .show()
    }

    private fun confirmLogout() {
        lifecycleScope.launch {
            // 지울 것을 보여주기 전에 보낼 수 있는 것부터 보낸다
            if (queue.size() > 0) syncOnce()
            val unsent = queue.size()
            val warning = if (unsent > 0)
                "\n\n⚠ 아직 보내지 못한 스캔 ${unsent}건이 삭제됩니다." else ""
            AlertDialog.Builder(this@CounterActivity)
                .setTitle("로그아웃")
                .setMessage(
                    "${prefs.vendorName ?: ""} 계정에서 로그아웃하시겠습니까?\n" +
                        "다시 쓰려면 식당 계정으로 로그인해야 합니다.$warning",
                )
                .setPositiveButton("예") { _, _ -> logout() }
                .setNegativeButton("아니오", null)
                .show()
        }
    }

    private fun logout() {
        // EXIT is sent before clearing the account, so the body still carries the token and device
        // key.
        sendBeat("EXIT")
        prefs.clearAccount()
        // Unsent scans are discarded here, as the logout dialog warns.
        queue.clear()
        // Clearing the task makes setup the only screen left.
        startActivity(
            Intent(this, SetupActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An instance that finished before binding registered nothing, so there is nothing to
        // undo.
        if (!ready) return
        RemoteCommands.detach(this)

        getSystemService(InputManager::class.java).unregisterInputDeviceListener(inputListener)
        networkCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        runCatching { unregisterReceiver(soundReceiver) }
        getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(audioDeviceCallback)
        // Drops pending sound checks and idle switches as well as every other message on this
        // handler.
        handler.removeCallbacksAndMessages(null)
        sounds?.release()
        // EXIT is sent only when the activity is really closing, not when it is recreated.
        if (isFinishing) sendBeat("EXIT")
    }
}
