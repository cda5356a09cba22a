/*
 * Renders a transparent particle stage for the repeat exercise: a recognition bubble rises from
 * the bottom centre, and when it reports a pop the optional callback is notified and 100 drop
 * bitmaps are spawned at the pop point. Fixed bitmaps come from a BitmapCache filled in init, but
 * the sticker bitmap must be supplied through setSticker before dropRecognitionParticle or
 * dropSoundParticles add anything. Sound particles reuse the sticker as bounded DropParticles with
 * randomized offset, rotation and speed. resetStage and release empty and stop the stage, while
 * clearBitmaps empties the cache.
 */
package org.tordanor.tordanor.ui.repeatexercise.view.recognitionParticleView

import scene.BitmapCache
import scene.DelayedAction
import scene.ParticleTransform
import scene.StageItem
import scene.StickerTransform
import logging.Logger
import recognition.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import org.tordanor.tordanor.commonui.views.canvas.StageView
import particles.DropParticle
import org.tordanor.tordanor.ui.repeatexercise.view.recognitionParticleView.BubblePopListener
import bubbles.RecognitionParticle
import kotlin.random.Random

class RecognitionParticleView(context: Context, attributeSet: AttributeSet) : StageView(context, attributeSet) {
    private val stickerSpreadX = resources.getDimensionPixelSize(R.dimen.recognition_sticker_spread_x)
    private val stickerMinY = resources.getDimensionPixelSize(R.dimen.recognition_sticker_min_y)
    private val stickerMaxY = resources.getDimensionPixelSize(R.dimen.recognition_sticker_max_y)
    private val stickerInitialScale = 0.25f
    private val dropBaseSpeed = 0.1f
    private val dropSpeedVariance = 0.25f
    private val stickerMaxAngle = 90
    private val stickerBaseFallSpeed = 0.25f
    private val stickerFallVariance = 0.5f
    private val dropCount = 100
    private val bubbleSize = resources.getDimensionPixelSize(R.dimen.repeat_exercise_bubble_size)
    private val dropSpreadX = resources.getDimensionPixelSize(R.dimen.recognition_drop_bottom_spread_x)
    private val dropMinOffsetY = resources.getDimensionPixelSize(R.dimen.recognition_drop_min_y)
    private val dropMaxOffsetY = resources.getDimensionPixelSize(R.dimen.recognition_drop_max_y)
    private val dropInitialOffset = resources.getDimensionPixelSize(R.dimen.repeat_exercise_bubble_initial_offset)
    private val bitmapCache = BitmapCache(resources)
    /**
     * Handed to every RecognitionParticle; on a pop the external callback runs first, then drops
     * burst from the pop coordinates, so with no callback set only the drops appear.
     */
    private val popListener = object : BubblePopListener {
        override fun onBubblePopped(x: Float, y: Float) {
            onRecognitionBubblePopped?.invoke()
            spawnDrops(x, y)
        }
    }
    var onRecognitionBubblePopped: (() -> Unit)? = null
    /**
     * Read each time a recognition particle or sticker is created, so a change only moves items
     * created afterwards; the start y is measuredHeight minus this value.
     */
    var containerBottomPadding = resources.getDimensionPixelSize(R.dimen.repeat_exercise_bottom_offset)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // These three keys are loaded only here, so after clearBitmaps they stay missing and the
        // drop methods stop at their null checks.
        bitmapCache.load("recognition_blur", R.mipmap.puzzle_blur)
        bitmapCache.load("recognition_background", R.mipmap.puzzle_bg)
        bitmapCache.load("recognition_drop", R.mipmap.drop_rounded)
    }

    /**
     * Starts at bottom centre with offsets of -6 and +4 bubble sizes; with bubbleSize 40 px that
     * is (-240, 160) until the delayed action replaces it.
     */
    private fun createRecognitionParticle(background: Bitmap, blur: Bitmap, sticker: Bitmap): StageItem {
        val item = RecognitionParticle(background, blur, sticker, popListener)
        item.x = measuredWidth / 2f
        item.y = measuredHeight.toFloat() - containerBottomPadding

        val transformer = ParticleTransform()
        transformer.offsetX = -bubbleSize * 6f
        transformer.offsetY = bubbleSize * 4f
        item.transform = transformer

        // After 500 ms the transform is reset to a single bubble-size vertical offset
        stage.addItemWithAction(item, DelayedAction(500, {
            restoreTransform(transformer)
        }))

        return item
    }

    private fun restoreTransform(transformer: ParticleTransform) {
        // offsetY is assigned after reset() so that whatever reset() restores cannot override the
        // single bubble-size offset.
        transformer.reset()
        transformer.offsetY = bubbleSize.toFloat()
    }

    private fun createDrop(bitmap: Bitmap, x: Float, y: Float): StageItem {
        val item = DropParticle()
        item.bitmap = bitmap
        item.x = x
        item.y = y
        item.isBounded = true

        val transformer = ParticleTransform()
        transformer.offsetX = dropInitialOffset.toFloat()
        item.transform = transformer

        // nextInt excludes its upper bound, so with dropSpreadX 20 the spread is -20..19; each
        // range needs its upper bound above its lower bound or nextInt throws.
        transformer.randomOffsetX = Random.nextInt(-dropSpreadX, dropSpreadX)
        // The lower bound is the negated minimum, so for min 10 and max 30 the offset falls in
        // -10..29.
        transformer.offsetY = Random.nextInt(-dropMinOffsetY, dropMaxOffsetY).toFloat()

        transformer.rotation = -0.35f

        return item
    }

    private fun createSticker(stickerBitmap: Bitmap): StageItem {
        val item = DropParticle()
        item.bitmap = stickerBitmap
        item.isBounded = true
        item.x = measuredWidth / 2f
        item.y = measuredHeight.toFloat() - containerBottomPadding

        val transform = StickerTransform()
        transform.scale = stickerInitialScale
        item.transform = transform

        transform.randomOffsetX = Random.nextInt(-stickerSpreadX, stickerSpreadX)
        // Negated after drawing, so for min 50 and max 150 the offset lies between -149 and -50.
        transform.offsetY = -Random.nextInt(stickerMinY, stickerMaxY).toFloat()

        transform.randomRotation = Random.nextInt(-stickerMaxAngle, stickerMaxAngle)
        // Always negative: nextFloat is in [0, 1), so the value lies in (-0.75, -0.25].
        transform.verticalSpeed = -(stickerBaseFallSpeed + Random.nextFloat() * stickerFallVariance)

        // One random speed in [0.1, 0.35) feeds both axes, so each sticker gets equal x and y
        // velocity.
        val dropSpeed = dropBaseSpeed + Random.nextFloat() * dropSpeedVariance

        transform.velocityX = dropSpeed
        transform.velocityY = dropSpeed

        return item
    }


    private fun spawnDrops(x: Float, y: Float) {
        // Returns without spawning if the drop bitmap is missing; otherwise all 100 drops share
        // one bitmap and each is inserted at index 0 instead of appended.
        val drop = bitmapCache.get("recognition_drop") ?: return
        for (i in 0 until dropCount) {
            stage.addItemAt(0, createDrop(drop, x, y))
        }
    }

    override fun release() {
        super.release()

        resetStage()
    }

    fun resetStage() {
        // Items are cleared before the stage is reset and the view stopped; release calls this
        // after the base release.
        stage.clearItems()
        stage.reset()
        stop()
    }

    fun clearBitmaps() {
        bitmapCache.clear()
    }

    fun dropRecognitionParticle() {
        val background = bitmapCache.get("recognition_background")
        val blur = bitmapCache.get("recognition_blur")
        val sticker = bitmapCache.get("sticker")

        if (background == null || blur == null || sticker == null) {
            Logger.d("Unable to drop a recognition particle.")
            return
        }

        stage.addItem(createRecognitionParticle(background, blur, sticker))
    }

    fun dropSoundParticles(numParticles: Int) {
        val sticker = bitmapCache.get("sticker")

        if (sticker == null) {
            Logger.d("Unable to drop a sound particle.")
            return
        }

        for (i in 0 until numParticles) {
            stage.addItemAt(0, createSticker(sticker))
        }
    }

    fun setSticker(bitmap: Bitmap) {
        bitmapCache.add("sticker", Bitmap.createBitmap(bitmap))
    }

    companion object {

    }
}
