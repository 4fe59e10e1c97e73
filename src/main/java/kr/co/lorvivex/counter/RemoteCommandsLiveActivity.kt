package kr.co.lorvivex.counter

/**
 * Forwards to RemoteCommands.liveCounter so callers need no direct reference.
 */
internal suspend fun liveActivity() = RemoteCommands.liveCounter()
