/*
 * Draws a progress ring, handled by a ProgressRenderer that lives as a node in a sprite world, and
 * sends bubbles out of it while active. activate animates the renderer's fill level and colour to
 * their active values over 300 ms and starts a timer that spawns a bubble every 50 ms. deactivate
 * animates back to centerOffset and the inactive colour and stops that timer. onSizeChanged sizes
 * the world, pushes the styled attributes into the renderer and adds the renderer once; onDraw
 * advances the world to the wall-clock time and draws it. The state field and the current
 * AnimatorSet together decide whether activate or deactivate restarts anything.
 */
package org.tordanor.tordanor.ui.repeatexercise.view.animatedProgressBar

import sprites.BitmapSprite
import sprites.DelayedAction
import sprites.Node
import sprites.SpriteWorld
import shapes.Bubble
import res.Styleable
import extensions.dp
import renderers.ProgressRenderer
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

class SpeechRecognitionProgressBar(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    /**
     * Added to bubbleWorld as a node once the view has a size; its layer paint also backs the
     * software layer set in init.
     */
    private val renderer = ProgressRenderer()

    private var activeLevel = 0.0f
    private var progress = 0.0f

    private var bubbleTimer : Timer? = null
    private var drawTimer : Timer? = null
    private var rendererAdded = false

    private var pulseAnimator: ValueAnimator? = null
    private var fillAnimator: ValueAnimator? = null
    private var colorAnimator: ValueAnimator? = null
    private var animationSet: AnimatorSet? = null

    /**
     * Only startPulse sets this, and only to true; applyRenderState passes it to the renderer
     * again on every size change.
     */
    private var pulsing = false

    private val bubbleWorld = SpriteWorld(context).apply {
        setAutoClear(false)
        setDebug(false)
    }

    /**
     * Sizes are drawn with nextInt(min, max), which excludes its upper bound, so a bubble is at
     * least 15 dp wide and just under 35 dp.
     */
    private val minBubbleSize = 15.dp
    private val maxBubbleSize = 35.dp

    private val minBubbleTravel = 100.dp
    private val maxBubbleTravel = 300.dp

    private val bubbleDrift = 300.dp

    /**
     * Set to ACTIVATING or DEACTIVATING when a set starts, and back to NONE by that set's end or
     * cancel listener; activate reads it.
     */
    private var state = AnimationState.NONE

    private enum class AnimationState {
        ACTIVATING, DEACTIVATING, NONE
    }

    /**
     * Resting fill level. With the default sizes, outer 20 dp and inner 48 dp, it is (20 - 48) / 2
     * = -14 dp.
     */
    private val centerOffset: Float

    // Attributes
    private var idleColor: Int
    private var doneColor: Int
    private var pulseColor: Int
    private var bubbleColors: IntArray
    private var innerSize: Float
    private var outerSize: Float
    private var ringWidth: Float
    private var bubbleSize: Float
    private var ringColor: Int
    private var iconSize: Float
    private var successIcon: Bitmap?

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, renderer.layerPaint())

        // No default style is applied. Colours missing from the layout fall back to 0, which is
        // fully transparent, and dimensions fall back to the dp values given here.
        val a = context.theme.obtainStyledAttributes(
            attributeSet,
            Styleable.SpeechRecognitionProgressBar,
            0, 0
        )

        // finally recycles the TypedArray even if a read throws. centerOffset is a val assigned
        // here, after the sizes it depends on.
        try {
           idleColor = a.getColor(Styleable.SpeechRecognitionProgressBar_idleColor, 0)
           doneColor = a.getColor(Styleable.SpeechRecognitionProgressBar_doneColor, 0)
           pulseColor = a.getColor(Styleable.SpeechRecognitionProgressBar_pulseColor, 0)
            bubbleColors = intArrayOf(
                a.getColor(Styleable.SpeechRecognitionProgressBar_bubbleColor1, 0),
                a.getColor(Styleable.SpeechRecognitionProgressBar_bubbleColor2, 0),
                a.getColor(Styleable.SpeechRecognitionProgressBar_bubbleColor3, 0),
                a.getColor(Styleable.SpeechRecognitionProgressBar_bubbleColor4, 0),
                a.getColor(Styleable.SpeechRecognitionProgressBar_bubbleColor5, 0)
            )

           innerSize = a.getDimension(Styleable.SpeechRecognitionProgressBar_innerSize, 48.dp)
           outerSize = a.getDimension(Styleable.SpeechRecognitionProgressBar_outerSize, 20.dp)
           ringWidth = a.getDimension(Styleable.SpeechRecognitionProgressBar_ringWidth, 20.dp)
           bubbleSize = a.getDimension(Styleable.SpeechRecognitionProgressBar_bubbleSize, 48.dp)
           ringColor = a.getColor(Styleable.SpeechRecognitionProgressBar_ringColor, 0)
           iconSize = a.getDimension(Styleable.SpeechRecognitionProgressBar_iconSize, 16.dp)
            successIcon = BitmapFactory.decodeResource(
                a.resources,
                a.getResourceId(Styleable.SpeechRecognitionProgressBar_successIcon, 0)
            )

            centerOffset = (outerSize - innerSize) / 2

        } finally {
            a.recycle()
        }


    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is cleared and startBubbleTimer always
     * creates a fresh timer.
     */
    private fun cancelBubbleTimer() {
        bubbleTimer?.cancel()
        bubbleTimer?.purge()
        bubbleTimer = null
    }

    /**
     * Removing the update listeners stops further renderer writes and redraws. Cancelling the
     * AnimatorSet runs its listeners, which set state to NONE.
     */
    private fun cancelAnimators() {
        pulseAnimator?.cancel()
        pulseAnimator?.removeAllUpdateListeners()

        colorAnimator?.cancel()
        colorAnimator?.removeAllUpdateListeners()

        fillAnimator?.cancel()
        fillAnimator?.removeAllUpdateListeners()

        animationSet?.cancel()
    }

    /**
     * Runs on the dropBubbles timer thread, not on the UI thread.
     */
    private fun spawnBubble() {
        val random = Random
        val bubbleSize = random.nextInt(minBubbleSize.toInt(), maxBubbleSize.toInt()).toFloat()
        val bubbleColor = bubbleColors[random.nextInt(bubbleColors.size)]

        val bubble = Bubble()
        bubble.setWidth(bubbleSize)
        bubble.setHeight(bubbleSize)
        bubble.setColor(bubbleColor)

        var travel = random.nextInt(minBubbleTravel.toInt(), maxBubbleTravel.toInt()).toFloat()

        // Bias the direction
        if (random.nextInt(0, 5) < 4) {
            travel = -travel
        }

        val drift = bubble.velocity()
        drift.setDx(random.nextInt((-bubbleDrift).toInt(), bubbleDrift.toInt()).toFloat())
        bubble.velocity().setDy(travel)

        bubble.setY(renderer.y() + (renderer.height() / 2) - (bubble.height() / 2))
        bubble.setX(renderer.centerX() - bubble.width() / 2)

        bubbleWorld.add(bubble)
        bubbleWorld.schedule(bubble, DelayedAction(1000, {
            bubbleWorld.remove(bubble)
        }))
    }

    /**
     * Scales the renderer from 0.5 to 1.0 over 1000 ms; the overshoot tension of 4 carries the
     * scale past 1.0 before it settles. cancelAnimators first stops any activation or deactivation
     * in progress, which leaves state at NONE.
     */
    private fun startPulse() {
        cancelAnimators()

        // Pulse into existence
        val p = Node
        val propX: PropertyValuesHolder = PropertyValuesHolder.ofFloat(p.scaleXProperty(), 0.5f, 1.0f)
        val propY: PropertyValuesHolder = PropertyValuesHolder.ofFloat(p.scaleYProperty(), 0.5f, 1.0f)

        val pulseAnim = ObjectAnimator.ofPropertyValuesHolder(renderer, propX, propY)
        pulseAnim.duration = 1000
        pulseAnim.interpolator = OvershootInterpolator(4.0f)
        pulseAnim.addUpdateListener {
            invalidate()
        }
        pulseAnim.start()

        pulsing = true
        renderer.setScaleX(0.5f)
        renderer.setScaleY(0.5f)
        renderer.setPulsing(pulsing)

        pulseAnimator = pulseAnim
    }

    /**
     * Animates from wherever the renderer is now, so an interrupted deactivation turns around
     * without a jump. activeLevel is never reassigned, so the fill target is 0f.
     */
    private fun startActivation() {
        cancelAnimators()

        fillAnimator = ValueAnimator.ofFloat(renderer.fillLevel(), activeLevel).apply {
            addUpdateListener {
                renderer.setFillLevel(it.animatedValue as? Float ?: activeLevel)
                // The renderer is not a View; fill and colour run together, so this redraws both.
                invalidate()
            }
        }

        colorAnimator = ValueAnimator.ofArgb(renderer.currentColor(), renderer.activeColor()).apply {
            addUpdateListener {
                renderer.setCurrentColor(it.animatedValue as? Int ?: renderer.activeColor())
            }
        }

        // Assigned after cancelAnimators because cancelling the previous set runs its listeners,
        // which would otherwise overwrite this with NONE.
        state = AnimationState.ACTIVATING

        val animSet = AnimatorSet()
        animSet.interpolator = AccelerateDecelerateInterpolator()
        animSet.duration = 300
        animSet.playTogether(fillAnimator, colorAnimator)
        // AnimatorSet.cancel calls onAnimationCancel and then onAnimationEnd, so state is reset
        // whether the set finishes or is cut short.
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
                state = AnimationState.NONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                state = AnimationState.NONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animSet.start()

        animationSet = animSet

    }

    private fun startDeactivation() {
        cancelAnimators()

        fillAnimator = ValueAnimator.ofFloat(renderer.fillLevel(), centerOffset).apply {
            addUpdateListener {
                renderer.setFillLevel(it.animatedValue as? Float ?: centerOffset)
                invalidate()
            }
        }

        colorAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            renderer.currentColor(),
            renderer.inactiveColor()
        ).apply {
            addUpdateListener {
                renderer.setCurrentColor(it.animatedValue as? Int ?: renderer.inactiveColor())
            }
        }

        state = AnimationState.DEACTIVATING

        val animSet = AnimatorSet()
        animSet.interpolator = AccelerateDecelerateInterpolator()
        animSet.duration = 300
        animSet.playTogether(fillAnimator, colorAnimator)
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
                state = AnimationState.NONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                state = AnimationState.NONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        animSet.start()

        animationSet = animSet
    }

    /**
     * Called on every size change; it also sets the fill level back to centerOffset.
     */
    private fun applyRenderState() {
        renderer.setHeight(outerSize)
        renderer.setWidth(bubbleWorld.width())
        renderer.setFillLevel(centerOffset)
        renderer.setInactiveLevel(centerOffset)
        renderer.setActiveLevel(activeLevel)
        renderer.setRingWidth(ringWidth)

        // Places the ring so that its bottom sits bubbleSize above the world's bottom, shifted by
        // centerOffset. With the defaults and a 200 dp tall world: 200 - 20 - 48 - 14 = 118 dp.
        renderer.setY((bubbleWorld.height() - renderer.height() - bubbleSize) + centerOffset)

        renderer.setIdleColor(idleColor)
        renderer.setDoneColor(doneColor)
        renderer.setPulseColor(pulseColor)
        renderer.setRingColor(ringColor)
        renderer.setIconSize(iconSize)
        renderer.setPulsing(pulsing)
    }

    /**
     * Returns the view to its done colour at the resting fill, stops the redraw timer, empties the
     * world, and stops the bubbles and animators.
     */
    fun reset() {
        drawTimer?.cancel()
        drawTimer?.purge()
        drawTimer = null

        renderer.setFillLevel(centerOffset)
        renderer.setCurrentColor(doneColor)

        bubbleWorld.clear()

        cancelBubbleTimer()
        cancelAnimators()
    }

    /**
     * The timers are cancelled but kept; later cancel calls on them have no effect, and
     * startBubbleTimer replaces the bubble timer.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        bubbleTimer?.cancel()
        drawTimer?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The world is advanced using the wall-clock time in milliseconds. Frames come from
        // invalidations by the pulse and fill animators, setProgress and the draw timer.
        bubbleWorld.update(System.currentTimeMillis())
        bubbleWorld.draw(canvas)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)

        bubbleWorld.setHeight(height.toFloat())
        bubbleWorld.setWidth(width.toFloat())
        applyRenderState()

        // The renderer is added once, on the first non-zero size, even when setProgress already
        // started the world.
        if (width != 0 && height != 0 && !rendererAdded) {
            bubbleWorld.start()
            bubbleWorld.add(renderer)
            rendererAdded = true
        }
    }

    fun setProgress(progress: Float) {
        bubbleWorld.start()

        this.progress = progress
        renderer.setProgress(progress)
        invalidate()

        // This is an exact float comparison, so 99.9 does not start the timer. The old timer is
        // cancelled first, so repeated calls with 100 keep a single timer.
        if (progress == 100.0f) {
            drawTimer?.cancel()
            drawTimer?.purge()

            // Start worker to keep drawing.
            val timer = Timer("drawTimer", false)
            // postInvalidate is used because TimerTask runs off the UI thread. A 15 ms period
            // gives about 66 redraws a second until reset or detach.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    postInvalidate()
                }
            }, 0, 15)

            drawTimer = timer
        }
    }

    fun pulse() {
        startPulse()
    }

    /**
     * Places the icon centred above the renderer's top edge with a 20 dp gap, and schedules its
     * removal with a DelayedAction of 1000 before adding it.
     */
    fun spawnSuccessSprite() {
        val spaceShip = BitmapSprite()

        spaceShip.setBitmap(this.successIcon)
        spaceShip.setX(renderer.centerX() - spaceShip.width() / 2)
        spaceShip.setY(renderer.y() - spaceShip.height() - 20.dp)

        spaceShip.velocity().setDirection(-1f)
        bubbleWorld.schedule(spaceShip, DelayedAction(1000, {
            bubbleWorld.remove(spaceShip)
        }))
        bubbleWorld.add(spaceShip)
    }

    private fun startBubbleTimer() {

        cancelBubbleTimer()

        val timer = Timer("dropBubbles", false)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                spawnBubble()
            }
        }, 0, 50)

        bubbleTimer = timer
    }

    /**
     * Returns early, unless deactivating, while a set is running or the fill already equals
     * activeLevel. Repeated calls during an activation therefore restart neither the animation nor
     * the bubble timer, but a call during a deactivation always turns it around.
     */
    fun activate() {
        if (state != AnimationState.DEACTIVATING && (animationSet?.isRunning == true || renderer.fillLevel() == activeLevel)) {
            return
        }

        startActivation()
        startBubbleTimer()
    }

    /**
     * animationSet stays null until the first activate, so deactivate does nothing before then.
     * After that, each call restarts the deactivation from the current fill, even if the ring is
     * already at rest.
     */
    fun deactivate() {
        if (animationSet == null) {
            return
        }

        startDeactivation()
        cancelBubbleTimer()
    }

}
