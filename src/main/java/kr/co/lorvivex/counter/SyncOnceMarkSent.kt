package kr.co.lorvivex.counter

import kotlin.jvm.internal.Lambda

internal class SyncOnceMarkSent(
    private val activity: CounterActivity,
    private val scan: PendingScan,
    private val dup: Boolean,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * dup is passed through unchanged; the scan is identified only by its id.
     */
    override fun invoke() { activity.markSent(scan.id, dup) }
}
