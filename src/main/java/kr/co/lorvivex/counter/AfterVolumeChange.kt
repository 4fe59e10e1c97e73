package kr.co.lorvivex.counter

suspend fun afterVolumeChange(): Boolean {
    // Returns false when the activity is missing, finishing or destroyed.
    val activity = RemoteCommands.counterRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed } ?: return false
    activity.afterRemoteVolume()
    return true
}
