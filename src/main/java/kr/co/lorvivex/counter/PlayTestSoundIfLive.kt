package kr.co.lorvivex.counter

/**
 * Returns null when no live counter exists, unlike a false result.
 */
suspend fun playTestSoundIfLive(): Boolean? {
    val it = RemoteCommands.liveCounter() ?: return null
    return it.playTestSound()
}
