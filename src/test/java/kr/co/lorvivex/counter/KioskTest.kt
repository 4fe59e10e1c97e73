package kr.co.lorvivex.counter

import android.app.Activity
import android.os.Looper
import android.view.KeyCharacterMap
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import kioskserver.KioskServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * What the tests share: the kiosk-server stand-in on loopback with the app pointed at it through
 * its server_url setting, the main thread run while the app's calls finish, and the screens that
 * the app opens, built as Android would build them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class KioskTest {
    val app get() = RuntimeEnvironment.getApplication() as CounterApp
    lateinit var server: KioskServer

    @Before
    fun startServer() {
        // RemoteCommands is process-wide and outlives one test's application.
        RemoteCommands.counterRef = null
        RemoteCommands.pendingMessage = null
        server = KioskServer()
        Prefs(app).serverUrl = server.url
    }

    @After
    fun stopServer() = server.close()

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Lets the app's clock run on, with what falls due meanwhile. */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Builds the screen that the app started last. */
    fun <T : Activity> opened(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun SetupActivity.connect(user: String, password: String) {
        findViewById<TextView>(R.id.username).text = user
        findViewById<TextView>(R.id.password).text = password
        findViewById<TextView>(R.id.connect).performClick()
    }

    /** Signs in on the setup screen, then waits on the counter until its kiosk info and offline pack are in. */
    fun signIn(): CounterActivity {
        Robolectric.buildActivity(SetupActivity::class.java).setup().get().connect("hanbit", "hanbit-1234")
        waitFor("the counter") { shadowOf(app).peekNextStartedActivity() != null }
        val counter = opened(CounterActivity::class.java)
        waitFor("the kiosk info and pack") {
            counter.text(R.id.vendorName) == "한빛식당" && app.filesDir.resolve("offline_pack.json").exists() && server.pulls > 0
        }
        return counter
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types the code and Enter as the USB scanner does. */
    fun Activity.scan(code: String, enter: Boolean = true) {
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((if (enter) "$code\n" else code).toCharArray())
        for (e in keys) dispatchKeyEvent(e)
        shadowOf(Looper.getMainLooper()).idle()
    }

    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
}
