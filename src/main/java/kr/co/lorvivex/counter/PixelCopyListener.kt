/*
 * Turns PixelCopy's finish callback into a coroutine result, resuming the waiting caller with the
 * filled bitmap or null.
 */
package kr.co.lorvivex.counter

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PixelCopyListener(private val cont: CancellableContinuation<Bitmap?>, private val bitmap: Bitmap) : PixelCopy.OnPixelCopyFinishedListener {
    /**
     * Every non-SUCCESS code resumes with null.
     */
    override fun onPixelCopyFinished(copyResult: Int) = cont.resume(if (copyResult == PixelCopy.SUCCESS) bitmap else null)
}
