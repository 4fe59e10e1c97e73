package kr.co.lorvivex.counter

import kotlin.jvm.internal.Lambda

internal class RefreshInfoVendorUpdate(
    private val activity: CounterActivity,
    private val result: ApiResult<KioskInfo>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Casts result to Ok; any other ApiResult throws ClassCastException here.
        activity.b.vendorName.setText((result as ApiResult.Ok<KioskInfo>).value.vendorName)
        activity.renderToday()
    }
}
