package kr.co.lorvivex.counter

suspend fun logoutIfLive(prefs: Prefs, app: CounterApp) {
    val it = RemoteCommands.liveCounter()
    if (it != null) it.logoutNow()
    else {
        prefs.clearAccount()
        OfflineQueue(app).clear()
    }
}
