package kr.co.lorvivex.counter

/**
 * Lets remote command handling call beatNow on the given activity.
 */
internal suspend fun syncBeat(activity: CounterActivity) = activity.beatNow()
