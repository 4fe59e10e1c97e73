package kr.co.lorvivex.counter

internal suspend fun CounterActivity.onAvailableSync() {
    // Each call runs syncOnce once; nothing here limits repeated calls.
    syncOnce()
}
