/*
 * Runs the photo step of a repeat exercise: a camera preview with a face overlay, a shutter button
 * and a pause button, with user actions forwarded to the injected presenter. Injection builds a
 * component from the fragment arguments and from interaction interfaces found on parent fragments
 * or the activity, so the arguments from newArguments must be present before injection runs. The
 * presenter calls back through PhotoView to show the taken photo, animate it away, capture
 * screenshots and toggle controls. View access goes through a binding that exists only between
 * onCreateView and onDestroyView, and the display listener is registered only while the fragment
 * is resumed.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.photo

import Yj.ResourceIds

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton

import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope

import cg.PermissionWarningBuilder
import cg.PermissionWarningManager

import el.captureBitmap
import el.cropToWearableSize
import el.expandClickArea
import el.setVisible

import nk.ExerciseModel
import nk.PhotoInteraction
import nk.PhotoModule
import nk.RedeemSource

import of.BaseExerciseFragment

import ok.FaceAssetKey

import org.tordanor.tordanor.commonui.views.pointingHand.PointingHandConfig

import rf.ScreenMode

import sf.IdlingViewManager

import sk.RepeatExerciseResourcesProvider

import yf.ButtonStyle
import yf.ScreenStyle
import yf.applyButtonStyle

import Ye.addBitmap
import Ye.componentProvider
import Ye.dpToPx
import Ye.toPx

import ek.PhotoBinding

import dg.ConstraintWarning
import dg.OverlayWarning

import fk.PhotoDependencyProvider

import tg.DataComponentProvider

import ff.ContentComponentProvider

import xe.NetworkComponentProvider

import Gf.CurtainViewHost

import jl.TouchTarget

import javax.inject.Inject

class PhotoFragment : BaseExerciseFragment(), PhotoView {

    companion object {
        /**
         * Builds the bundle that injectDependencies reads back; both keys are required there,
         * because a missing one fails the non-null assertion.
         */
        fun newArguments(model: ExerciseModel, tag: String) = bundleOf(
            "model" to model,
            "tag" to tag
        )
    }

    @Inject lateinit var presenter: RedeemSource
    @Inject lateinit var displayManager: DisplayManager
    @Inject lateinit var repeatExerciseResourcesProvider: RepeatExerciseResourcesProvider
    @Inject lateinit var permissionWarningBuilder: PermissionWarningBuilder
    @Inject lateinit var permissionWarningManager: PermissionWarningManager
    @Inject override lateinit var idlingViewManager: IdlingViewManager

    private var _binding: PhotoBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so every binding access must stay
     * inside the view lifecycle.
     */
    private val binding get() = _binding!!
    /**
     * Keeps the last preview animation so it can be cancelled before a new one starts or when
     * cancelAnimations runs.
     */
    private var currentAnimator: Animator? = null
    /**
     * Assigned by setup to either the next button or the colored button, depending on the button
     * style; while it is null, startUI and stopUI skip it.
     */
    private var actionButton: ImageButton? = null

    /**
     * Camera frame merged with an overlay by saveScreenshot; getScreenshot prefers it over a fresh
     * preview frame until clearScreenshot resets it.
     */
    private var screenshot: Bitmap? = null
    /**
     * Runs on the main thread; stopAllPointing drops everything pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun injectDependencies() {
        // Needs both arguments, plus a PhotoInteraction and a CurtainViewHost somewhere up the
        // hierarchy, or building fails with an exception.
        val photoComponent = PhotoComponent.builder()
            .photoDependencies(componentProvider<PhotoDependencyProvider>().get())
            .dataComponent(componentProvider<DataComponentProvider>().get())
            .contentComponent(componentProvider<ContentComponentProvider>().get())
            .networkComponent(componentProvider<NetworkComponentProvider>().get())
            .module(PhotoModule(
                view = this,
                tag = requireArguments().getString("tag")!!,
                exerciseModel = requireArguments().getParcelable<ExerciseModel>("model")!!,
                photoInteraction = findInteraction<PhotoInteraction>(),
                activity = requireActivity(),
                curtainViewHost = findInteraction<CurtainViewHost>(),
                scrollingCardContainerHost = this
            ))
            .build()

        photoComponent.inject(this)
    }

    // Walks up the parent fragments, then falls back to the activity
    private inline fun <reified T : Any> findInteraction(): T {
        // The nearest enclosing fragment wins: if both a parent fragment and the activity
        // implement T, the fragment is returned.
        var parent = parentFragment
        while (parent != null) {
            if (parent is T) return parent as T
            parent = parent.parentFragment
        }
        // Reached only when no ancestor fragment matches; then the activity must implement T, or
        // the exception names the missing type.
        return requireActivity() as? T ?: throw IllegalStateException(
            "No interaction ${T::class.simpleName} found in parent fragments or parent activity"
        )
    }

    override fun requestCameraPermission() {
        presenter.requestCameraPermission()
    }

    override fun openAppSettings() {
        presenter.openAppSettings()
    }

    override fun onPermissionResult(permissionResult: Map<String, Boolean>) {
        presenter.onPermissionResult(permissionResult)
    }

    override fun onCameraLaunchFailed() {
        // After rebinding, the preview stays transparent until the stream reports STREAMING, so no
        // blank frame is shown; the observer ends with the view lifecycle.
        presenter.bindCamera(binding.cameraPreview, binding.faceOverlay)
        binding.cameraPreview.previewStreamState.observe(viewLifecycleOwner) { streamState ->
            if (streamState == PreviewView.StreamState.STREAMING) {
                binding.cameraPreview.alpha = 1f
            } else {
                binding.cameraPreview.alpha = 0f
            }
        }
    }

    override fun saveScreenshot() {
        // The preview bitmap can be null, for example before streaming; then screenshot stays null
        // and the overlay merge below is skipped by the safe call.
        screenshot = binding.cameraPreview.bitmap?.cropToWearableSize()
        // Only one overlay is captured: the face view when it is visible, otherwise the face
        // overlay.
        val overlayView: View = if (binding.faceView.visibility == View.VISIBLE) {
            binding.faceView
        } else {
            binding.faceOverlay
        }
        overlayView.captureBitmap()?.let { overlay ->
            // Draw the face overlay on top of the camera frame
            screenshot = screenshot?.addBitmap(overlay)
        }
    }

    override fun clearScreenshot() {
        screenshot = null
    }

    override fun getScreenshotResourceName(): Int? {
        // Only fullscreen mode offers a screenshot; in other modes this and the two getters below
        // return null.
        return if (screenMode == ScreenMode.Fullscreen) {
            if (binding.faceView.visibility == View.VISIBLE) {
                ResourceIds.screenshotWithFaceName
            } else {
                ResourceIds.screenshotWithOverlayName
            }
        } else null
    }

    override fun getScreenshot(): Bitmap? =
        if (screenMode == ScreenMode.Fullscreen) {
            // Without a stored screenshot, falls back to a fresh cropped preview frame that has no
            // overlay drawn on it.
            screenshot ?: binding.cameraPreview.bitmap?.cropToWearableSize()
        } else null

    override fun getShareScreenRes(): Int? =
        if (screenMode == ScreenMode.Fullscreen) {
            ResourceIds.shareScreenTitle
        } else null

    override fun getSubmitFeedbackBottomMargin(): Int  =
        if (screenMode == ScreenMode.Fullscreen) {
            700
        } else {
            0
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached to the container here; the fragment manager adds the returned root.
        _binding = PhotoBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is cleared only after these calls, so the views are still reachable while
        // they run.
        presenter.onDestroyView()

        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so display changes reach the presenter only
        // while the fragment is resumed.
        displayManager.unregisterDisplayListener(displayChangeListener)
    }

    override fun onResume() {
        super.onResume()
        // A null handler delivers callbacks on the calling thread's looper, here the main thread.
        displayManager.registerDisplayListener(displayChangeListener, null)
        // Permission is rechecked on every resume, so a grant made in system settings takes effect
        // on return.
        setupCamera(hasPermission = hasPermission("android.permission.CAMERA"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Widens the pause button's touch area; overlay warnings repeat this below with the
        // warning container included.
        expandClickArea(binding.root, TouchTarget(binding.pauseButton))

        binding.faceOverlay.setSoundEffectsEnabled(false)
        // A manual tap cancels the pointing hint and pending handler callbacks before taking the
        // photo.
        binding.btnPhoto.setOnClickListener {
            stopAllPointing()
            presenter.takePhoto()
        }
        binding.tvTitle.text = repeatExerciseResourcesProvider.getPhotoTitle()

        // Add the permission warning, if any, and position it for its kind
        permissionWarningBuilder.build(requireContext())?.let {
            permissionWarningManager.attach(it)

            if (it is ConstraintWarning) {
                // Place the warning below the pause button with a fixed size
                binding.warningContainer.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    i = -1
                    j = binding.pauseButton.id
                    setMargins(leftMargin, requireContext().dpToPx(16f), rightMargin, bottomMargin)
                    T = requireContext().dpToPx(616f)
                }
            } else if (it is OverlayWarning) {
                expandClickArea(binding.root, TouchTarget(binding.pauseButton), TouchTarget(binding.warningContainer))
            }

            // Every built warning is added, whichever branch ran above; the cast requires it to be
            // a View.
            binding.warningContainer.addView(it as View)
        }

        // Coroutines the presenter starts in this scope are cancelled when the view is destroyed.
        presenter.attachScope(viewLifecycleOwner.lifecycleScope)
    }

    override fun startUI() {
        actionButton?.visibility = View.VISIBLE
        binding.pauseButton.visibility = View.VISIBLE
        // Without camera permission the shutter stays hidden and no hint is shown; the hint's own
        // callback also takes the photo.
        if (hasPermission("android.permission.CAMERA")) {
            binding.btnPhoto.visibility = View.VISIBLE
            binding.btnPhoto.startPointing(ResourceIds.photoButtonHint, childFragmentManager, PointingHandConfig.standard()) {
                presenter.takePhoto()
            }
        }
    }

    override fun setup(screenStyle: ScreenStyle, idlingButtons: Boolean) {
        setScreenMode(screenStyle.screenMode)
        setUseExercisesButton(idlingButtons)
        when (val buttonStyle = screenStyle.buttonStyle) {
            is ButtonStyle.Next -> actionButton = binding.ibNext
            is ButtonStyle.Colored -> {
                binding.btnColor.setButtonColor(buttonStyle.color)
                actionButton = binding.btnColor
            }
        }

        actionButton?.setOnClickListener {
            // Turning off clickability before submitting means a second tap on the same button
            // cannot submit again.
            it.isClickable = false
            presenter.submit(false)
        }

        binding.pauseButton.applyButtonStyle(screenStyle.pauseButtonStyle)

        binding.pauseButton.setOnClickListener {
            presenter.pause()
        }

        // Registration happens only when idling buttons are enabled; the next button is registered
        // even when the colored style was chosen.
        if (idlingButtons) {
            idlingViewManager.register(binding.pauseButton)
            idlingViewManager.register(binding.ibNext)
        }
    }

    override fun startExercise() {
        presenter.startExercise()
    }

    override fun retry() {
        presenter.retry()
        // Rebinds the camera by the same path used after a launch failure, including the
        // streaming-state observer.
        onCameraLaunchFailed()
    }

    override fun stopButtonPointing() {
        binding.btnPhoto.stopPointing()
    }

    override fun stopUI() {
        stopButtonPointing()
        binding.btnPhoto.visibility = View.GONE
        binding.pauseButton.visibility = View.GONE
        actionButton?.visibility = View.GONE
    }

    override fun setupCamera(init: Boolean, hasPermission: Boolean) {
        // An initial setup resets the warning manager before it is told the current permission
        // state.
        if (init) {
            permissionWarningManager.reset()
        }

        permissionWarningManager.onPermissionChanged(hasPermission)

        // Without permission the face animation stops and the no-camera overlay covers the
        // preview.
        if (!hasPermission) {
            stopIdlingViews()
        }

        binding.noCameraOverlay.setVisible(!hasPermission)
    }

    private fun stopAllPointing() {
        binding.btnPhoto.stopPointing()
        // A null token removes all callbacks and messages queued on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    private val displayChangeListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // Any display change hands the current preview to the presenter; added and removed
        // displays are ignored.
        override fun onDisplayChanged(displayId: Int) = presenter.onDisplayChanged(binding.cameraPreview)
    }

    /**
     * Shows the taken photo in place of the camera preview.
     */
    override fun showTakenPhoto(bitmap: Bitmap) {
        binding.previewImage.setImageBitmap(bitmap)
        binding.previewImage.visibility = View.VISIBLE
        binding.cameraPreview.visibility = View.GONE
        binding.faceOverlay.visibility = View.GONE

        // stopUI also hides the shutter, pause and action buttons and stops the shutter hint.
        stopUI()
    }

    override fun hidePreviewImage() {
        binding.previewImage.visibility = View.GONE
    }

    override fun animateToTitle() {
        animatePreviewOut {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvSubtitle.visibility = View.VISIBLE
        }
    }

    override fun animateToPlaceholder() {
        animatePreviewOut {
            binding.ivPlaceholder.visibility = View.VISIBLE
        }
    }

    private fun animatePreviewOut(onComplete: (() -> Unit)?) {
        // With a root height of 1200 px and rotation 0, the image slides from (0, 0) to
        // (150.toPx(), 1200) while turning to -90 degrees.
        val pvhTransX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, 150.toPx())
        val pvhTransY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, binding.root.height.toFloat())
        val pvhRot = PropertyValuesHolder.ofFloat(View.ROTATION, binding.previewImage.rotation, binding.previewImage.rotation - 90f)

        // Listeners are removed before cancelling, so an interrupted animation never runs its
        // onComplete.
        cancelCurrentAnimator()
        val previewAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.previewImage, pvhTransX, pvhTransY, pvhRot)
        previewAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Only a finished run reaches here, because cancelCurrentAnimator strips listeners
                // before cancelling.
                onComplete?.invoke()
            }
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        previewAnimator.interpolator = AccelerateDecelerateInterpolator()
        // Starts after 1000 ms and runs for 2000 ms, so onComplete fires about 3 s after the call.
        previewAnimator.startDelay = 1000
        previewAnimator.duration = 2000

        previewAnimator.start()
        currentAnimator = previewAnimator
    }

    private fun cancelCurrentAnimator() {
        currentAnimator?.apply {
            removeAllListeners()
            cancel()
        }
    }

    private fun captureScreenBitmap(): Bitmap? {
        // A missing view or a zero width or height makes this return null.
        val width = view?.width ?: 0
        val height = view?.height ?: 0
        if (width != 0 && height != 0) {
            // The whole activity content is drawn into a bitmap sized to this fragment's view,
            // starting at its top-left corner, so content beyond that size is cut off.
            val contentView = requireActivity().findViewById<View>(android.R.id.content)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            contentView.draw(Canvas(bitmap))
            return bitmap
        }
        return null
    }

    override fun onShareRequested() {
        // The presenter receives null when the view is not laid out.
        presenter.shareScreenshot(captureScreenBitmap())
    }

    override fun shareScreen() {
        presenter.shareScreenshot(captureScreenBitmap())
    }

    override fun launchIntent(intent: Intent) = requireContext().startActivity(intent)

    override fun cancelAnimations() {
        // Stops the shutter hint, pending handler work and the preview animation together.
        stopAllPointing()
        cancelCurrentAnimator()
    }

    override fun hideControls() {
        // The pause button is hidden before the base class hides the other controls, and
        // showControls restores it after them.
        binding.pauseButton.setVisible(false)
        super.hideControls()
    }

    override fun showControls() {
        super.showControls()
        binding.pauseButton.setVisible(true)
    }

    override fun setGiftyOverlay(overlays: Map<FaceAssetKey, Drawable>) {
        // Face assets are keyed by FaceAssetKey; the face view receives the whole map at once.
        binding.faceView.setFaceAssets(overlays)
    }

    /**
     * Can be null when the face view has no bitmap to return.
     */
    override fun getFaceGestureBitmap(): Bitmap? = binding.faceView.bitmap

    override fun cleanup() = binding.faceView.cleanup()

    override fun stopIdlingViews() {
        binding.faceView.stopAnimation()
    }

}
