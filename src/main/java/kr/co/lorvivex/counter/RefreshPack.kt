package kr.co.lorvivex.counter

internal suspend fun CounterActivity.refreshPack(force: Boolean) {
    // force 가 아니면 30분 안에 받은 팩은 그대로 사용
    if (!force && System.currentTimeMillis() - pack.fetchedAt < 1_800_000L) return
    // A failed fetch leaves fetchedAt unchanged, so the next call retries.
    when (val r = api().offlinePack(token)) {
        is ApiResult.Ok -> pack.update(r.value, System.currentTimeMillis())
        else -> Unit // 실패하면 기존 팩 유지
    }
}
