package kr.co.lorvivex.counter

suspend fun reportRestarted(prefs: Prefs, id: Long) {
    // Uses a fixed restart message; a null kiosk token is sent as an empty string.
    ApiClient(prefs.serverUrl).reportCommand(prefs.kioskToken ?: "", prefs.deviceKey, id, true, "앱을 다시 실행했습니다")
}
