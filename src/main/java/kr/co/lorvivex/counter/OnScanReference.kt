package kr.co.lorvivex.counter

import kotlin.jvm.internal.FunctionReferenceImpl

/** Barcode callback — bound to [CounterActivity.onScan]. */
internal class OnScanReference(receiver: Any?) :
    FunctionReferenceImpl(2, receiver, CounterActivity::class.java, "onScan", "onScan(Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String?, Unit> {
    /**
     * Casts receiver to CounterActivity, so any other receiver throws ClassCastException here.
     */
    override fun invoke(code: String, id: String?) { (receiver as CounterActivity).onScan(code, id) }
}
