package kr.co.lorvivex.counter

suspend fun reportMessageClosed(prefs: Prefs, commandId: Long, message: String) {
    // A missing kiosk token is sent as an empty string rather than skipping the report.
    ApiClient(prefs.serverUrl).reportCommand(prefs.kioskToken ?: "", prefs.deviceKey, commandId, true, message)
}
