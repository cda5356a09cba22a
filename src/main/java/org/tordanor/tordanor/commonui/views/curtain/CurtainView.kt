/*
 * Drives a curtain that covers content, counts down and then lifts away, and reports its state and
 * each countdown tick through Rx streams. Some public calls jump straight to a pose (showDown,
 * resetToDown, hideUp). Others animate one (animateDown, animateUp, and the optional slide-in of
 * showCurtain). All of them share the state field, the single animator slot and the main-thread
 * handler. TRANSITION acts as a lock: while it is set, every animated or resetting call returns at
 * once. When an animation needs the view's size before layout, it stores a retry in pendingAction,
 * which onSizeChanged runs.
 */
package org.tordanor.tordanor.commonui.views.curtain

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import coil.load
import curtain.CurtainState
import curtain.CurtainViewHost
import databinding.CurtainViewBinding
import image.ImageSource
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class CurtainView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet),
	CurtainViewHost {

    // Main-thread handler whose pending callbacks are cleared before every animation.
	private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Emits every state change made through setCurrentState. Being a PublishSubject it does not
     * replay, so a late subscriber reads currentState for the present value.
     */
    private val stateSubject = PublishSubject.create<CurtainState>()
    /**
     * Carries each countdown tick after negation: 3, 2, 1, 0, then -1 when the curtain starts
     * lifting.
     */
    private val countDownSubject = PublishSubject.create<Int>()

    /**
     * Overshoot factor: the image is stretched to 110% height and moved 1.1 view heights, e.g.
     * -1100 px for a 1000 px tall view.
     */
    private val transitionScale = 1.1f
    /**
     * Holds the one running animation so a new animation or clearAll can cancel it; animateDown
     * and animateUp leave it set after they finish.
     */
    private var animator: Animator? = null

	private val binding: CurtainViewBinding = CurtainViewBinding.inflate(LayoutInflater.from(context), this)

	private var countDownSubscription: Disposable? = null

	/**
	 * Deferred retry of slideIn or animateDown, set while the view has no size yet; only the
	 * latest request is kept.
	 */
	private var pendingAction: (() -> Unit)? = null
    /**
     * Starts as HIDDEN without emitting; the view stays GONE until a show or animate call makes it
     * visible.
     */
    private var state: CurtainState = CurtainState.HIDDEN

	override val curtainViewStateObservable: Observable<CurtainState>
        get() = stateSubject

	override val curtainViewCountDownObservable: Observable<Int>
        get() = countDownSubject

    val currentState: CurtainState
        get() = state

	var title: String = ""
		set(value) {
			field = value
			binding.titleText.text = value
		}

	var titleImage: ImageSource? = null
		set(value) {
			field = value
			binding.titleIv.load(field)
		}

	init {
		visibility = View.GONE
	}

    /**
     * Emits DOWN directly; unlike the other entry points it ignores TRANSITION and leaves
     * translations and scale as they are.
     */
    fun showDown() {
        visibility = View.VISIBLE
        binding.curtainImage.visibility = View.VISIBLE
        binding.content.visibility = View.VISIBLE
        setCurrentState(CurtainState.DOWN)
    }

	/**
	 * Starts the countdown either at once or after the slide-in ends; the countdown itself
	 * finishes by calling animateUp.
	 */
	fun showCurtain(startAnimation: Boolean) {
        // Reset the view to the down state before showing it.
        resetToDown()

		visibility = View.VISIBLE

		if (!startAnimation) {
			startCountDown()
		} else {
			slideIn { startCountDown() }
		}
	}

	private fun slideIn(onEnd: (() -> Unit)?) {

		if (state == CurtainState.TRANSITION) {
			return
		}

		visibility = View.VISIBLE

		// View is not laid out yet, so the slide is retried once the size is known.
		if (measuredWidth == 0) {
			pendingAction = {
				pendingAction = null
				slideIn(onEnd)
			}

			return
		}

        // TRANSITION is set first, so calls made during the 500 ms slide return early.
        setCurrentState(CurtainState.TRANSITION)

		handler.removeCallbacksAndMessages(null)

        cancelAnimation()

		// The image starts one full width to the right, e.g. 1080 px on a 1080 px wide view, and
		// slides to 0.
		binding.curtainImage.translationX = measuredWidth.toFloat()
		binding.curtainImage.translationY = 0f
		binding.curtainImage.scaleY = 1f

		binding.countDownText.visibility = View.GONE
		binding.titleText.visibility = View.GONE
		binding.titleIv.visibility = View.GONE

		val objectAnimator =
				ObjectAnimator.ofFloat(binding.curtainImage, TRANSLATION_X, measuredWidth.toFloat(), 0f)
		objectAnimator.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
                // The animator has already finished here, so this only drops its listeners and
                // clears the slot before DOWN is emitted and onEnd runs.
                cancelAnimation()
                setCurrentState(CurtainState.DOWN)
				onEnd?.invoke()
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})

		objectAnimator.duration = 500
		objectAnimator.interpolator = AccelerateDecelerateInterpolator()
		objectAnimator.start()

        this.animator = objectAnimator
    }

	/**
	 * Listeners are removed before cancel, so a cancelled animation never runs its end callback
	 * and never emits DOWN or UP.
	 */
	private fun cancelAnimation() {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
    }

    private fun setCurrentState(state: CurtainState) {
        this.state = state
        stateSubject.onNext(state)
    }

	private fun negate(value: Long) = value * -1

	private fun startCountDown() {
		// Disposing first keeps a restarted countdown from running alongside the old one.
		countDownSubscription?.dispose()
		// intervalRange emits -3, -2, -1, 0, 1 one second apart after a one-second delay. Negated,
		// these become 3, 2, 1, 0, -1, so the sequence lasts five seconds.
		countDownSubscription = Observable.intervalRange(-3, 5, 1, 1, TimeUnit.SECONDS)
				.map { value -> negate(value) }
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { value -> onCountDownTick(value) }
	}

	private fun onCountDownTick(value: Long) {
        // For 3, 2 and 1 the digit replaces the title and fades out over 300 ms after a 600 ms
        // delay, finishing before the next tick at 1000 ms.
        if (value == 3L || value == 2L || value == 1L) {
			binding.titleText.visibility = View.INVISIBLE
			binding.titleIv.visibility = View.INVISIBLE
			binding.countDownText.visibility = View.VISIBLE
			binding.countDownText.alpha = 1f
			binding.countDownText.text = value.toString()

			binding.countDownText.animate().alpha(0f)
					.setDuration(300)
					.setStartDelay(600)
					.start()
        } else if (value == 0L) {
			binding.countDownText.visibility = View.GONE
			binding.titleText.visibility = View.VISIBLE
			binding.titleIv.visibility = View.VISIBLE
        } else if (value == -1L) {
			// We're closing the curtain here.
            animateUp()
        }

        // Every tick, including -1, is forwarded only after the view has been updated for it.
        countDownSubject.onNext(value.toInt())
	}

	fun animateDown() {
		if (state == CurtainState.TRANSITION) {
			return
		}
		visibility = View.VISIBLE

		// View is not laid yet, so we're using pendingAction to animate action
		// as soon as animation is possible.
		if (measuredHeight == 0) {
			pendingAction = {
				pendingAction = null
				animateDown()
			}

			return
		}

        setCurrentState(CurtainState.TRANSITION)

		// Image, frame and content all start 1.1 heights above, e.g. -1100 px for height 1000, and
		// drop to 0 together over 1000 ms.
		binding.curtainImage.translationY = -(measuredHeight * transitionScale)

		handler.removeCallbacksAndMessages(null)

        cancelAnimation()

		binding.countDownText.visibility = View.GONE
		binding.titleIv.visibility = View.GONE
		binding.titleText.visibility = View.GONE

		// The stretch is undone only after the drop: the set plays the three moves first, then the
		// 300 ms scale from 1.1 back to 1.
		binding.curtainImage.scaleY = transitionScale

		val animationSet = AnimatorSet()

		val animationScale =
				ObjectAnimator.ofFloat(binding.curtainImage, SCALE_Y, transitionScale, 1f)

		animationScale.duration = 300

		val animationMove = ObjectAnimator.ofFloat(binding.curtainImage, TRANSLATION_Y,
				-(measuredHeight * transitionScale),
				0f)
		animationMove.duration = 1000
		animationMove.interpolator = AccelerateDecelerateInterpolator()

		val animationFrameMove = ObjectAnimator.ofFloat(binding.curtainFrame,
				TRANSLATION_Y, -(measuredHeight * transitionScale),
				0f)

		animationFrameMove.duration = 1000
		animationFrameMove.interpolator = AccelerateDecelerateInterpolator()

		val animationContentMove = ObjectAnimator.ofFloat(binding.content,
				TRANSLATION_Y, -(measuredHeight * transitionScale),
				0f)
		animationContentMove.duration = 1000
		animationContentMove.interpolator = AccelerateDecelerateInterpolator()

		animationSet.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
                // DOWN is emitted only once the scale has finished, about 1300 ms after start.
                setCurrentState(CurtainState.DOWN)
            }

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})

		animationSet.play(animationMove).with(animationFrameMove).with(animationContentMove).before(
				animationScale)
		animationSet.start()

        this.animator = animationSet
    }

	fun animateUp(delay: Long = 0) {
		if (state == CurtainState.TRANSITION) {
			return
		}

        // Any state other than DOWN (HIDDEN or UP) skips the animation and snaps the curtain up
        // instead.
        if (state != CurtainState.DOWN) {
            hideUp()
            return
        }

		handler.removeCallbacksAndMessages(null)

        cancelAnimation()

		pivotY = 0f

        setCurrentState(CurtainState.TRANSITION)

		val animationSet = AnimatorSet()
		// This is the reverse order of animateDown: the image first stretches to 1.1, then image,
		// frame and content rise by 1.1 heights. With delay 0, UP is emitted after about 1300 ms.
		val animationScale =
				ObjectAnimator.ofFloat(binding.curtainImage, SCALE_Y, 1f, transitionScale)
		animationScale.duration = 300

		val animationMove = ObjectAnimator.ofFloat(binding.curtainImage, TRANSLATION_Y,
				0f,
				-(measuredHeight * transitionScale))
		animationMove.duration = 1000
		animationMove.interpolator = AccelerateDecelerateInterpolator()

		val animationFrameMove =
				ObjectAnimator.ofFloat(binding.curtainFrame, TRANSLATION_Y, 0f,
						-(measuredHeight * transitionScale))

		animationFrameMove.duration = 1000
		animationFrameMove.interpolator = AccelerateDecelerateInterpolator()

		val animationContentMove =
				ObjectAnimator.ofFloat(binding.content, TRANSLATION_Y, 0f,
						-(measuredHeight * transitionScale))
		animationContentMove.duration = 1000
		animationContentMove.interpolator = AccelerateDecelerateInterpolator()

		animationSet.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(animation: Animator?) {
			}

			override fun onAnimationEnd(animation: Animator?) {
                setCurrentState(CurtainState.UP)
			}

			override fun onAnimationCancel(animation: Animator?) {
			}

			override fun onAnimationStart(animation: Animator?) {
			}
		})

		// The delay postpones the whole set while TRANSITION is already set, so other calls are
		// also blocked during the wait.
		animationSet.startDelay = delay
		animationSet.play(animationMove).with(animationFrameMove).with(
				animationContentMove).after(animationScale)

		animationSet.start()

        this.animator = animationSet
    }

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// Runs the stored retry once the view has a size; the retry clears pendingAction before
		// calling again, so it runs at most once.
		pendingAction?.invoke()
	}

	/**
	 * Stops animations, the digit fade, queued retries, handler callbacks and the countdown, but
	 * does not change state.
	 */
	fun clearAll() {
        cancelAnimation()
		binding.countDownText.animate().cancel()
		pendingAction = null

		handler.removeCallbacksAndMessages(null)

		countDownSubscription?.dispose()
	}

	fun reset() {
        resetToDown()
        clearAll()
	}

	fun setContent(view: View) {
		binding.content.addView(view)
	}

	/**
	 * Snaps every moved part back to its resting pose and hides the title and countdown; it is
	 * ignored while TRANSITION is set.
	 */
	fun resetToDown() {
		if (state == CurtainState.TRANSITION) {
			return
		}

		pivotY = measuredHeight / 2f
		binding.curtainImage.scaleY = 1f
		binding.curtainImage.translationY = 0f
		binding.curtainFrame.translationY = 0f
        binding.content.translationY = 0f
		binding.countDownText.visibility = View.GONE
		binding.titleIv.visibility = View.GONE
		binding.titleText.visibility = View.GONE

        setCurrentState(CurtainState.DOWN)
	}

    fun hideUp() {
        if (state == CurtainState.TRANSITION) {
            return
        }

        // Subscribers see DOWN from resetToDown and then UP. Only the image is moved up by one
        // height, while frame and content stay at 0.
        resetToDown()
        binding.curtainImage.translationY = -measuredHeight.toFloat()

        setCurrentState(CurtainState.UP)
    }

}
