package kr.co.lorvivex.counter

internal suspend fun readLogcat(): Result<String> = try {
    // -d dumps and exits, and -t caps output at 5000 lines, so readText finishes.
    val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime", "-t", "5000"))
    val output = process.inputStream.bufferedReader().use { it.readText() }
    process.waitFor()
    Result.success(output)
} catch (error: Throwable) {
    Result.failure<String>(error)
}
