package kr.co.lorvivex.counter

import android.widget.Toast

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class SyncOnceReport(
    private val activity: CounterActivity,
    private val sent: Ref.IntRef,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.renderToday(); activity.renderStatus()
        // Reads sent when this runs, not when built; zero sends skip the toast.
        if (sent.element > 0) Toast.makeText(
            activity, "미전송 ${sent.element}건 전송 완료", Toast.LENGTH_SHORT,
        ).show()
    }
}
