package kr.co.lorvivex.counter

import kotlinx.coroutines.sync.withLock

// 보류 명령 처리는 mutex로 한 번에 하나씩만 실행한다.
suspend fun checkLocked(app: CounterApp, reason: String) {
    // withLock releases the mutex even if runPending throws.
    RemoteCommands.mutex.withLock { RemoteCommands.runPending(app, reason) }
}
