package kr.co.lorvivex.counter

import kotlin.jvm.internal.Lambda

internal class SyncOnceStatusUpdate(private val activity: CounterActivity) :
    Lambda<Unit>(0), Function0<Unit> {
    /**
     * Holds only the activity; redraws status without touching any scan.
     */
    override fun invoke() { activity.renderStatus() }
}
