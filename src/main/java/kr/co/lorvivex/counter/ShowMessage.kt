package kr.co.lorvivex.counter

import android.content.Intent

/**
 * Shows the message directly only while the screen is shown; otherwise it queues it and launches
 * the activity.
 */
suspend fun showMessage(c: RemoteCommand, text: String, app: CounterApp) = RemoteCommands.counterRef?.get()?.takeIf { it.isShownNow }?.showMessage(c.id, text) ?: run {
    // A newer message overwrites any earlier pending one.
    RemoteCommands.pendingMessage = c.id to text
    // 액티비티 실행 실패는 결과로만 남기고 처리를 계속한다.
    runCatching { app.startActivity(Intent(app, CounterActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
