/*
 * Builds a batch of confetti sprites and drops them onto the inherited stage when launch is
 * called. onStageInitialized builds the batch and runs after the first sizing, and again whenever
 * config is replaced. Each sprite gets a random shape from the config, mapped to one of four
 * bitmaps. It also gets a random x position, scale, colour, sideways velocity, fall velocity and
 * spin, and it starts just above the top edge. release runs the base stop-and-clear first and then
 * recycles the bitmaps.
 */
package org.tordanor.tordanor.commonui.views.confetti

import confetti.ConfettiConfig
import confetti.ConfettiShape
import res.R
import scene.DisplayObject
import scene.Movement
import scene.Sprite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet

import java.util.ArrayList

import kotlin.random.Random

import org.tordanor.tordanor.commonui.views.canvas.StageView

class ConfettiView(
    context: Context,
    attrs: AttributeSet
) : StageView(context, attrs) {

    /**
     * The sprites are built once per build pass and kept here until launch adds them.
     */
    private val particles = ArrayList<DisplayObject>()

    var config: ConfettiConfig = ConfettiConfig(
        resources.getIntArray(R.array.colors).toList(),
        listOf(ConfettiShape.RECTANGLE, ConfettiShape.STAR, ConfettiShape.HEART)
    )
        set(value) {
            field = value

            // Rebuilds the batch with the new settings. Before measurement the call returns
            // without building anything.
            onStageInitialized()
        }

    init {
        stage.setTouchEnabled(false)
        setBackgroundColor(Color.TRANSPARENT)

        resources
    }

    private var heartBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.heart)
    private var starBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.star)
    private var squareBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.square)
    private var diamondBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.diamond)

    override fun release() {
        super.release()

        heartBitmap?.recycle()
        heartBitmap = null

        starBitmap?.recycle()
        starBitmap = null

        squareBitmap?.recycle()
        squareBitmap = null

        diamondBitmap?.recycle()
        diamondBitmap = null
    }

    override fun onStageInitialized() {
        if (measuredWidth == 0 || measuredHeight == 0) return

        val deviationXPixels = resources.getDimensionPixelSize(R.dimen.confetti_deviation_x)
        val deviationYPixels = resources.getDimensionPixelSize(R.dimen.confetti_deviation_y)
        val accelerationPixels = resources.getDimensionPixelSize(R.dimen.confetti_acceleration)

        // Clearing first means a rebuild replaces the batch instead of appending to it.
        particles.clear()

        for (i in 0 until config.getCount()) {
            particles.add(Sprite().apply {
                // Picks a shape uniformly at random. An empty shapes list makes nextInt(0, 0)
                // throw.
                val shape = Random.nextInt(0, config.getShapes().size).let(config.getShapes()::get)

                setBitmap(when (shape) {
                    ConfettiShape.SQUARE, ConfettiShape.RECTANGLE -> squareBitmap
                    ConfettiShape.STAR -> starBitmap
                    ConfettiShape.HEART -> heartBitmap
                    ConfettiShape.DIAMOND -> diamondBitmap
                })

                // With a width of 1080, x falls in 0 until 1030.
                setX(Random.nextInt(0, measuredWidth - 50).toFloat())
                // Scale is the minimum plus a random fraction of the range. For example, a minimum
                // of 0.5, a range of 0.5 and a draw of 0.4 give 0.7.
                setScaleX(config.getMinScale() + (Random.nextFloat() * config.getScaleRange()))
                setScaleY(config.getMinScale() + (Random.nextFloat() * config.getScaleRange()))

                // Only rectangles and diamonds keep a separate vertical scale
                if (shape != ConfettiShape.RECTANGLE && shape != ConfettiShape.DIAMOND) {
                    setScaleY(getScaleX())
                }

                // A negative y equal to the sprite's height places it just above the visible top
                // edge.
                setY(-getHeight())
                setColor(config.getColors()[Random.nextInt(0, config.getColors().size)])

                setMovement(Movement().apply {
                    setGravity(0.5f)
                })

                getMovement().apply {
                    // Sideways speed falls between minus and plus the deviation, with the upper
                    // end excluded.
                    setVelocityX(Random.nextInt(-deviationXPixels, deviationXPixels))
                    // nextInt requires confetti_acceleration to exceed confetti_deviation_y, or it
                    // throws.
                    setVelocityY(Random.nextInt(deviationYPixels, accelerationPixels))
                    setRotationSpeed(Random.nextInt(-180, 180))
                }
            })
        }
    }

    fun launch() {
        // If the view is measured but the stage is not yet initialized, start runs setup, and that
        // triggers the build. particles is therefore filled before it is added below.
        start()

        // Adds the sprites that were already built. This method neither rebuilds nor repositions
        // them.
        particles.forEach(stage::addChild)
    }

    companion object
}
