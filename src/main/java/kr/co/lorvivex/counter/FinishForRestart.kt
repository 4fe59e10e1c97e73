package kr.co.lorvivex.counter

/**
 * Returns null without acting once the activity reference is gone or cleared.
 */
suspend fun finishForRestart() = RemoteCommands.counterRef?.get()?.finishForRestart()
