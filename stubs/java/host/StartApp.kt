package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kioskserver.KioskServer
import kr.co.lorvivex.counter.Prefs
import kr.co.lorvivex.counter.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start, playing the host's part (Android, here Robolectric): starts the kiosk-server
 * stand-in, points the app at it through its server_url setting, launches the launcher activity
 * that the manifest names, with the real CounterApp, follows each screen that the app opens and
 * prints what each holds. With -Dstart.user and -Dstart.password it signs in on the setup screen;
 * -Dstart.scan=CODE,CODE types codes into the counter as the USB scanner would.
 * Run by `mvn test -Pstart`, never by the test command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() = KioskServer().use { server ->
        Prefs(app).serverUrl = server.url
        println("kiosk-server stand-in at ${server.url}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = open(launch.component!!.className, launch)
        val user = System.getProperty("start.user")
        if (user != null && screen.findViewById<View>(R.id.connect) != null) {
            screen.findViewById<EditText>(R.id.username).setText(user)
            screen.findViewById<EditText>(R.id.password).setText(System.getProperty("start.password").orEmpty())
            ShadowDialog.getLatestDialog()?.dismiss()
            screen.findViewById<View>(R.id.connect).performClick()
            settle { shadowOf(app).peekNextStartedActivity() != null || screen.findViewById<View>(R.id.error).isShown }
            print(screen)
            screen = shadowOf(app).nextStartedActivity?.let { open(it.component!!.className, it) } ?: screen
        }
        for (code in System.getProperty("start.scan").orEmpty().split(',').filter { it.isNotBlank() }) {
            for (e in android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("$code\n".toCharArray())) {
                screen.dispatchKeyEvent(e)
            }
            settle { false }
            print(screen)
        }
    }

    /** Starts the activity as Android would and follows the screens that it opens in turn. */
    private fun open(className: String, intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
        settle { false }
        print(activity)
        val next = shadowOf(app).nextStartedActivity
        return if (activity.isFinishing && next?.component != null) open(next.component!!.className, next) else activity
    }

    /** Lets the app's background calls finish, running the main thread's work meanwhile. */
    private fun settle(done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun print(activity: Activity) {
        println("\n── ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""} ──")
        if (!activity.isFinishing) printTexts(activity.window.decorView)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
            println("  [dialog] ${d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            println("    " + d.findViewById<TextView>(android.R.id.message)?.text.toString().replace("\n", "\n    "))
            listOf(-1, -2).mapNotNull { d.getButton(it)?.text?.takeIf { t -> t.isNotEmpty() } }.forEach { println("    [$it]") }
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val shown = view.text.ifEmpty { view.hint ?: "" }
            if (shown.isNotEmpty()) println("  ${if (view is EditText) "[field] " else if (view.isClickable) "[button] " else ""}$shown")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
