package kr.co.lorvivex.counter

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM 푸시 수신은 "즉시 폴링" 트리거일 뿐이다.
 *   {kind:"COMMAND"} 푸시 → RemoteCommands.check() 1회 즉시 호출
 *   (페이로드의 명령은 직접 실행하지 않음)
 */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("PushService", "푸시 수신 ${message.data}")
        // A missing or different kind is only logged. The payload itself never runs a command; it
        // only triggers one check.
        if (message.data["kind"] == "COMMAND") {
            RemoteCommands.check(this, "push")
        }
    }

    override fun onNewToken(token: String) {
        // 토큰 회전 시 저장
        Prefs(this).pushToken = token
    }
}
