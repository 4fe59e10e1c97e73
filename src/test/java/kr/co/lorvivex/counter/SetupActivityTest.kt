package kr.co.lorvivex.counter

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SetupActivityTest : KioskTest() {

    @Test
    fun signInSavesTheAccountAndOpensTheCounterInACleanTask() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.connect("hanbit", "hanbit-1234")
        waitFor("the counter") { shadowOf(app).peekNextStartedActivity() != null }

        val next = shadowOf(app).nextStartedActivity
        assertEquals(CounterActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(setup.isFinishing)
        val prefs = Prefs(app)
        assertTrue(prefs.isConfigured)
        assertEquals("한빛식당", prefs.vendorName)
        assertEquals("hanbit", prefs.username)
        assertEquals(server.url, prefs.serverUrl)
    }

    @Test
    fun aFailedSignInShowsWhyAndSavesNothing() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        fun attempt(user: String, password: String): String {
            setup.connect(user, password)
            waitFor("the error") { setup.findViewById<View>(R.id.error).isShown && setup.findViewById<View>(R.id.connect).isEnabled }
            return setup.text(R.id.error)
        }
        assertEquals("아이디와 비밀번호를 입력해주세요.", attempt("hanbit", ""))
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다", attempt("hanbit", "wrong"))
        assertEquals("식당 계정이 아닙니다: 키오스크는 식당 회원만 쓸 수 있습니다", attempt("daesung", "daesung-1234"))
        server.down = true
        assertEquals("서버에 연결할 수 없습니다. (서버 오류 503)", attempt("hanbit", "hanbit-1234"))
        assertFalse(Prefs(app).isConfigured)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutOverlayPermissionTheFirstSetupAndTheCounterOpenItsSettings() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertEquals("권한 하나만 켜주세요", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(setup).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:kr.co.lorvivex.counter", settings.dataString)

        val counter = signIn()
        val permission = counter.findViewById<View>(R.id.statusPermission)
        assertTrue(permission.isShown)
        permission.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(CounterActivity::class.java).setup().get().let { assertFalse(it.findViewById<View>(R.id.statusPermission).isShown) }
    }
}
