package kr.co.lorvivex.counter

/** 전송 대기 스캔 1건. */
data class PendingScan(val id: String, val barcode: String, val scannedAt: Long)
