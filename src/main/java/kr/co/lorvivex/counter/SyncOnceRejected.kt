package kr.co.lorvivex.counter

import kotlin.jvm.internal.Lambda

internal class SyncOnceRejected(
    private val activity: CounterActivity,
    private val scan: PendingScan,
    private val result: ApiResult<ScanOk>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Casts result to Rejected; any other ApiResult throws ClassCastException here.
        activity.addRecent(CounterActivity.Kind.ERROR, scan.barcode, "전송 거절: " + (result as ApiResult.Rejected).message)
    }
}
