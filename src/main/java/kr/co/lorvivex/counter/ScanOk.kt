/*
 * Holds a scan outcome: today count, optional worker name and duplicate flag.
 */
package kr.co.lorvivex.counter

data class ScanOk(val todayCount: Long, val workerName: String?, val duplicate: Boolean)
