package org.tordanor.tordanor.ui.repeatexercise.fragment

import images.PhotoView
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View

class BackgroundClouds(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val cloudBitmap = BitmapFactory.decodeResource(this.resources, PhotoView.clouds)
    private val tiledDrawable: BitmapDrawable = BitmapDrawable(this.resources, cloudBitmap).apply {
        // The bitmap stretches its edge pixels across the width and repeats down the height.
        tileModeX = Shader.TileMode.CLAMP
        tileModeY = Shader.TileMode.REPEAT
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Scale the tiles so the bitmap spans the full view width
        val scale = measuredWidth.toFloat() / cloudBitmap.width
        // Restoring keeps the scale from applying to later drawing on this canvas.
        canvas.save()
        canvas.scale(scale, scale)
        // The bounds are in the scaled canvas, so they are scaled back to cover the whole view.
        tiledDrawable.setBounds(0, 0, (measuredWidth / scale).toInt(), (measuredHeight / scale).toInt())
        tiledDrawable.draw(canvas)
        canvas.restore()
    }
}
