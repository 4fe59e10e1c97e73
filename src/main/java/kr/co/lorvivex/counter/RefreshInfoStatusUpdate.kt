package kr.co.lorvivex.counter

import kotlin.jvm.internal.Lambda

internal class RefreshInfoStatusUpdate(private val activity: CounterActivity) :
    Lambda<Unit>(0), Function0<Unit> {
    /**
     * Holds no result, so it can run whatever the refresh returned.
     */
    override fun invoke() { activity.renderStatus() }
}
