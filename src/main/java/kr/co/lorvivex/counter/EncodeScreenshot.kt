package kr.co.lorvivex.counter

import android.graphics.Bitmap

suspend fun encodeScreenshot(bitmap: Bitmap) = RemoteCommands.encode(bitmap)
