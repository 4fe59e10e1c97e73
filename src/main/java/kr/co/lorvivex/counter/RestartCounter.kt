package kr.co.lorvivex.counter

import android.content.Intent

/**
 * NEW_TASK is required because this starts an activity from the application context.
 */
suspend fun restartCounter(app: CounterApp) {
    // 메인 액티비티를 다시 실행한다.
    // 기존 태스크를 비우고 새 태스크로 띄운다.
    app.startActivity(Intent(app, CounterActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}
