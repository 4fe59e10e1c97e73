package kr.co.lorvivex.counter

import java.io.File

/**
 * Writes the APK into the caller's file using the given token.
 */
internal suspend fun downloadApkFile(api: ApiClient, token: String, file: File) = api.downloadApk(token, file)
