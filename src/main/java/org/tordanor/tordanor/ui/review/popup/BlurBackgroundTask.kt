/*
 * Renders the blur source view into a bitmap and has Coil load it asynchronously into the dialog's
 * ivBlur image, passing a transparent ColorDrawable and a transformation to the request builder.
 */
package org.tordanor.tordanor.ui.review.popup

import extensions.Injector
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.view.drawToBitmap
import coil.Coil
import coil.request.ImageRequest

// Loads a blurred snapshot of the blur source view into the dialog's blur image
class BlurBackgroundTask(private val view: View, private val dialog: ReviewPopUpDialog, private val blurView: View?) : Runnable {

    override fun run() {
        val blurImage = ReviewPopUpDialog.getBindingFrom(dialog).ivBlur

        // blurView must be non-null, and drawToBitmap requires the view to be laid out.
        val drawable = blurView!!.drawToBitmap()

        val imageLoader = Coil.imageLoader(blurImage.context)

        val request = ImageRequest.Builder(blurImage.context)
            .data(drawable)
            .target(blurImage)
            .apply {
                i(ColorDrawable(Color.TRANSPARENT))
                // The pixel value is clamped to 0..25: at density 3, 12 dp gives 36 px, which
                // becomes 25.
                transformations(
                    H4.a_2(
                    dialog.requireContext(),
                    Injector.dpToPx(12).coerceIn(0f, 25f),
                    8f))
                c(200)
            }
            .build()

        imageLoader.enqueue(request)
    }
}
