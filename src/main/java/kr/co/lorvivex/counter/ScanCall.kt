package kr.co.lorvivex.counter

/** 스캔 한 건을 서버에 전송. */
internal suspend fun CounterActivity.scanCall(code: String, vendorId: String, ts: Long): ApiResult<ScanOk> =
    api().scan(token, code, vendorId, ts)
