package kr.co.lorvivex.counter

import org.json.JSONObject

internal suspend fun CounterActivity.sendBeat(server: String, body: JSONObject, event: String) {
    val hb = ApiClient(server).heartbeat(body)
    // EXIT beats never mark reachable or check commands, even when reached.
    if (hb.reached && event != "EXIT") markReachable()
    // EXIT 이벤트가 아니면 서버에 대기 중인 명령 확인.
    if (hb.hasCommands && event != "EXIT") RemoteCommands.check(this, "heartbeat")
}
