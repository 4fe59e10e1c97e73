/*
 * Collects a staff username and password, exchanges them with the configured server for a kiosk
 * token and vendor name, saves those in Prefs, and then hands off to CounterActivity. onCreate
 * routes both the connect button and the Done key on the password and server fields to connect().
 * connect() runs register() on the IO dispatcher and updates the UI only before and after that
 * call. register() chains three ApiClient calls and stops at the first result that is not Ok. On a
 * first creation, if DeviceProbe reports the app cannot relaunch itself, a dialog offers the
 * overlay-permission settings screen.
 */
package kr.co.lorvivex.counter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.lorvivex.counter.databinding.ActivitySetupBinding

/**
 * 최소 셋업 — 직원 아이디/비밀번호로 로그인해 kioskToken과 매장명을 받아
 * 저장한 뒤 카운터로 넘어간다.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetupBinding
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Prefs(this)

        binding.username.setText(prefs.username.orEmpty())
        binding.server.setText(prefs.serverUrl)
        binding.version.text = "v${BuildConfig.VERSION_NAME}"
        // 서버 URL 입력란을 여는 토글은 숨겨 둔다.
        binding.toggleServer.visibility = View.GONE

        binding.toggleServer.setOnClickListener {
            val visible = binding.serverGroup.visibility == View.VISIBLE
            binding.serverGroup.visibility = if (visible) View.GONE else View.VISIBLE
        }

        binding.connect.setOnClickListener { connect() }
        // Only the Done action starts a connection and returns true, which consumes the key. Any
        // other action returns false, so the keyboard handles it normally.
        val onEnter = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                connect()
                true
            } else {
                false
            }
        }
        binding.password.setOnEditorActionListener(onEnter)
        binding.server.setOnEditorActionListener(onEnter)

        // Checking that savedInstanceState is null limits the prompt to a fresh start, so rotation
        // or recreation does not show the dialog again.
        if (savedInstanceState == null && !DeviceProbe.canRelaunch(this)) {
            askOverlayPermission()
        }
    }

    private fun connect() {
        val username = binding.username.text.toString().trim()
        val password = binding.password.text.toString()
        // Only the username is trimmed, so a password made of spaces still passes this check and
        // is sent exactly as typed.
        if (username.isEmpty() || password.isEmpty()) {
            showError("아이디와 비밀번호를 입력해주세요.")
            return
        }
        // 서버는 설정값(기본은 BuildConfig.DEFAULT_SERVER) — 온보딩의 유일한 입력은 아이디/비밀번호.
        val server = prefs.serverUrl
        // setBusy disables the button and hides any earlier error. The Done key calls connect()
        // directly, so it is not blocked by the disabled button.
        setBusy(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { register(ApiClient(server), username, password) }
            // After withContext the coroutine is back on the main thread, so the UI and Prefs
            // updates below run there. lifecycleScope cancels the coroutine if the activity is
            // destroyed.
            setBusy(false)
            // 성공했을 때만 접속 정보를 저장한다.
            result.onSuccess { (token, vendor) ->
                prefs.serverUrl = server
                prefs.kioskToken = token
                prefs.vendorName = vendor
                prefs.username = username
                openCounter()
            }.onFailure { showError(it.message ?: "연결하지 못했습니다.") }
        }
    }

    /** 로그인 → kioskToken 발급 → 매장 정보 조회 순으로 진행해 (토큰, 매장명)을 돌려준다. */
    private fun register(
        api: ApiClient, username: String, password: String,
    ): Result<Pair<String, String>> {
        // A Rejected login passes the server's message through unchanged. A NetworkError wraps its
        // reason in a generic "cannot connect" message.
        val login = when (val r = api.login(username, password)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Rejected -> return Result.failure(Exception(r.message))
            is ApiResult.NetworkError -> return Result.failure(
                Exception("서버에 연결할 수 없습니다. (${r.reason})"),
            )
        }
        // A rejection at this step is reported as the account not being a restaurant account.
        val token = when (val r = api.kioskToken(login)) {
            is ApiResult.Ok -> r.value
            is ApiResult.Rejected -> return Result.failure(
                Exception("식당 계정이 아닙니다: ${r.message}"),
            )
            is ApiResult.NetworkError -> return Result.failure(
                Exception("서버에 연결할 수 없습니다. (${r.reason})"),
            )
        }
        // On success this yields Pair(token, vendorName), which connect() destructures as (token,
        // vendor).
        return when (val r = api.kioskInfo(token)) {
            is ApiResult.Ok -> Result.success(token to r.value.vendorName)
            is ApiResult.Rejected -> Result.failure(Exception(r.message))
            is ApiResult.NetworkError -> Result.failure(
                Exception("서버에 연결할 수 없습니다. (${r.reason})"),
            )
        }
    }

    private fun askOverlayPermission() {
        AlertDialog.Builder(this)
            .setTitle("권한 하나만 켜주세요")
            .setMessage(
                "앱이 꺼졌을 때 누리 운영팀이 원격으로 다시 켜고, 태블릿을 재부팅하면 자동으로 켜지게 하려면 " +
                    "'다른 앱 위에 표시' 권한이 필요합니다.\n\n" +
                    "다음 화면에서 '누리 카운터'를 켠 뒤 뒤로 돌아와 로그인하세요.",
            )
            .setCancelable(false)
            .setPositiveButton("설정 열기") { _, _ ->
                runCatching {
                    // runCatching swallows any exception from launch. In that case the dialog
                    // closes and no error is shown.
                    overlaySettings.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName"),
                        ),
                    )
                }
            }
            .setNegativeButton("나중에", null)
            .show()
    }

    /**
     * The launcher is registered in a property initializer, so registration happens during
     * construction, before the activity starts, as registerForActivityResult requires.
     */
    private val overlaySettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // 돌아오면 특별히 할 것 없음.
        }

    private fun openCounter() {
        // CLEAR_TASK together with NEW_TASK clears the existing task, so Back from the counter
        // does not return to setup.
        startActivity(
            Intent(this, CounterActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    private fun setBusy(busy: Boolean) {
        binding.connect.isEnabled = !busy
        binding.progress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.connect.text = if (busy) "연결 중…" else "연결"
        // The error is hidden only when entering the busy state, so a message shown after
        // setBusy(false) stays visible.
        if (busy) binding.error.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.error.text = message
        binding.error.visibility = View.VISIBLE
    }
}
