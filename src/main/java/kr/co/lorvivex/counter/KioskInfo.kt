/*
 * Immutable value holding a vendor id and name, a Long count and a billing flag.
 */
package kr.co.lorvivex.counter

data class KioskInfo(
    val vendorId: Long,
    val vendorName: String,
    val todayCount: Long,
    val billingBlocked: Boolean,
)
