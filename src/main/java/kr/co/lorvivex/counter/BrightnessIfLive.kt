package kr.co.lorvivex.counter

suspend fun brightnessIfLive() {
    // Does nothing when no live counter screen exists.
    val it = RemoteCommands.liveCounter() ?: return
    it.applyBrightness()
    it.beatNow()
}
