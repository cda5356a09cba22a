/*
 * Runs an AR camera screen that tracks faces, takes a photo and animates the result away, passing
 * user actions to an injected ARPhotoPresenter. inject builds a Dagger component from the "tag"
 * and "model" arguments and hands this fragment to ARPhotoModule. The ARPhotoView overrides, such
 * as startFaceTracking, showPhoto and animateOutAndShowCompletion, are the calls that drive the
 * screen. Once startFaceTracking registers faceUpdateListener, each scene frame creates or removes
 * one FaceNode per AugmentedFace, and gestures from those nodes go to the presenter. The paused
 * flag links onPause to onResume, so after a pause the presenter, not the fragment, decides when
 * the scene resumes.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.arPhoto

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import appdi.AppDependenciesProvider
import arface.ARPhotoModule
import arface.ARPhotoPresenter
import arface.FaceNode
import arface.RepeatExerciseModel
import coil.load
import com.google.ar.core.AugmentedFace
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Renderable
import commonres.Ids
import coredi.CoreDependenciesProvider
import curtain.CurtainViewHost
import databinding.FragmentArPhotoBinding
import exercisedi.ExerciseDependenciesProvider
import face.FaceResource
import faceasset.FaceAsset
import gesture.Gesture
import idling.IdlingViewManager
import idlingdi.IdlingDependenciesProvider
import interaction.RepeatExerciseInteraction
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import org.tordanor.tordanor.commonui.views.pointingHand.PointingHandFragment
import pause.PauseDialogFragment
import pause.PauseDialogType
import permission.PermissionWarningBuilder
import permission.PermissionWarningManager
import permissionwarning.BannerPermissionWarning
import permissionwarning.OverlayPermissionWarning
import resources.RepeatExerciseResourcesProvider
import style.ButtonStyle
import style.ScreenStyle
import style.applyStyle
import touch.TouchTarget
import util.dpToPx
import util.findDependencies
import util.toPx
import views.expandTouchTargets
import views.setVisibleAnimated
import warningdi.PermissionWarningDependenciesProvider

class ARPhotoFragment : BaseARFragment(), ARPhotoView {
    @Inject
    lateinit var presenter: ARPhotoPresenter

    @Inject
    lateinit var repeatExerciseResourcesProvider: RepeatExerciseResourcesProvider

    @Inject
    lateinit var permissionWarningBuilder: PermissionWarningBuilder

    @Inject
    lateinit var permissionWarningManager: PermissionWarningManager

    @Inject
    override lateinit var idlingViewManager: IdlingViewManager

    /**
     * The running photo animation, kept so cancelAnimator can stop it before a new one starts and
     * in onPause.
     */
    private var animator: Animator? = null
    private var _binding: FragmentArPhotoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * through the !! check.
     */
    private val binding: FragmentArPhotoBinding
        get() = _binding!!

    private var pauseDialog: PauseDialogFragment? = null
    /**
     * Set in onPause and cleared by showPauseDialog; while it is true, onResume leaves resuming to
     * presenter.onResumedAfterPause instead of resuming the scene.
     */
    private var paused: Boolean = false
    /**
     * False until setupScreen runs, so face nodes created before then get zero scale and stay
     * invisible.
     */
    private var faceScaleVisible: Boolean = false

    private var activeButton: ImageButton? = null
    private var idlingButtons: Boolean = false
    /**
     * Passed to every FaceNode created in onSceneUpdate; it stays empty until startFaceTracking
     * sets it.
     */
    private var faceResources: List<FaceResource> = mutableListOf()
    /**
     * Chooses the pause behaviour: only Fullscreen pauses the scene on a pause click and gives the
     * dialog a bitmap and a resume delay.
     */
    private var extraPauseDialogType: PauseDialogType = PauseDialogType.Fullscreen

    /**
     * Holds one FaceNode per tracked AugmentedFace; when it is empty, onSceneUpdate hides the face
     * mask.
     */
    private val faceNodes: HashMap<AugmentedFace, FaceNode> = HashMap()

    /**
     * Kept in a field so capturePhoto can remove the same listener instance that startFaceTracking
     * added.
     */
    private val faceUpdateListener: Scene.OnUpdateListener = Scene.OnUpdateListener { frameTime ->
        onSceneUpdate(frameTime)
    }

    companion object {
        /**
         * The keys "model" and "tag" must match the ones read back in inject and onViewCreated.
         */
        fun createArguments(
            model: RepeatExerciseModel,
            tag: String
        ) = bundleOf(
            "model" to model,
            "tag" to tag
        )

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val wrappedInflater = LayoutInflater.from(requireContext())

        // Inflates the layout into the base fragment's view with attachToRoot set, so the returned
        // view is the base one; the cast requires it to be a ViewGroup.
        _binding = FragmentArPhotoBinding.inflate(wrappedInflater, view as ViewGroup, true)
        return view
    }

    override fun onResume() {
        super.onResume()
        // After a pause, the presenter is told to resume and may later call resumeScene; otherwise
        // the scene resumes directly.
        if (paused) {
            presenter.onResumedAfterPause()
        } else {
            arSceneView.resume()
        }

        // The camera permission is checked again on every resume, so the overlay and mask follow
        // the current grant.
        updatePermissionState(hasPermission = isPermissionGranted("android.permission.CAMERA"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTargets(TouchTarget(binding.pauseButton))

        binding.tvWarning.text = repeatExerciseResourcesProvider.warningText()

        val warning = permissionWarningBuilder.build(requireContext())
        if (warning != null) {
            permissionWarningManager.setWarning(warning)

            when (warning) {
                is BannerPermissionWarning -> {
                    // A banner is moved below the pause button: topToTop is set to -1 (unset) so
                    // that topToBottom takes effect, with a 16 dp top margin and a 616 dp maximum
                    // width.
                    val warningLayoutParams = binding.warningContainer.layoutParams as ConstraintLayout.LayoutParams
                    warningLayoutParams.topToTop = -1
                    warningLayoutParams.topToBottom = binding.pauseButton.id

                    warningLayoutParams.setMargins(warningLayoutParams.leftMargin, requireContext().dpToPx(16f),
                        warningLayoutParams.rightMargin, warningLayoutParams.bottomMargin)
                    warningLayoutParams.matchConstraintMaxWidth = requireContext().dpToPx(616f)
                    binding.warningContainer.layoutParams = warningLayoutParams

                }

                is OverlayPermissionWarning -> {
                    // An overlay warning gets its own expanded touch target alongside the pause
                    // button.
                    binding.root.expandTouchTargets(
                        TouchTarget(binding.pauseButton),
                        TouchTarget(binding.warningContainer)
                    )
                }
            }

            // This cast assumes every warning the builder returns is a View.
            binding.warningContainer.addView(warning as View)
        }

        val backgroundResource: RepeatExerciseModel = requireArguments().getParcelable("model")!!
        binding.ivBackground.setBackgroundColor(backgroundResource.colors.background)

        // Wait up to five seconds for a camera image, then hide the background.
        viewLifecycleOwner.lifecycleScope.launch {
            // A null frame turns into a NullPointerException through !!, and acquireCameraImage
            // can also throw; both are logged and retried every 200 ms, about 25 tries within 5000
            // ms. On success or on timeout, the code goes on to hide the background.
            withTimeoutOrNull(5000L) {
                while (isActive) {
                    try {
                        val frame = arSceneView.arFrame
                        val image = frame?.acquireCameraImage()!!

                        Logger.debug("Acquired camera image.")
                        // Only its arrival is awaited, so the image goes back to the camera at once.
                        image.close()
                        // The value is discarded; only leaving the timeout block matters.
                        return@withTimeoutOrNull image
                    } catch (err: Exception) {
                        Logger.error(err)
                        delay(200L)
                    }
                }
            }

            binding.ivBackground.visibility = View.GONE
        }

        presenter.start(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Moves ivPhoto 150 units (converted with toPx) to the right and down by the root's height
     * while turning it 90° counterclockwise, starting after 1000 ms and lasting 2000 ms. For
     * example, with a 1920 px root the photo ends 1920 px lower, off screen. onComplete runs only
     * through AnimatorEndListener.
     */
    private fun animateOut(onComplete: (() -> Unit)?) {

        val translateXHolder =
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, 150.toPx())
        val translateYHolder =
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, binding.root.height.toFloat())
        val rotationZHolder = PropertyValuesHolder.ofFloat(
            View.ROTATION,
            binding.ivPhoto.rotation,
            binding.ivPhoto.rotation - 90f
        )

        // Stops any earlier animation first, so two animators never drive ivPhoto together and the
        // old completion callback cannot fire.
        cancelAnimator()

        val backgroundAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.ivPhoto,
            translateXHolder,
            translateYHolder,
            rotationZHolder
        )
        backgroundAnimator.addListener(AnimatorEndListener(onComplete))
        backgroundAnimator.interpolator = AccelerateDecelerateInterpolator()
        backgroundAnimator.startDelay = 1000
        backgroundAnimator.duration = 2000
        backgroundAnimator.start()

        animator = backgroundAnimator
    }

    private fun cancelAnimator() {
        // Listeners are removed before cancel, because Animator.cancel also calls onAnimationEnd,
        // which would otherwise run the pending onComplete. The field itself is not cleared.
        val animator = animator

        animator?.let {
            animator.removeAllListeners()
            animator.cancel()
        }
    }

    /**
     * Resumes the scene, then tells the presenter, for the path where onResume deferred to it.
     */
    override fun resumeScene() {
        arSceneView.resume()
        presenter.onSceneResumed()
    }

    override fun hidePhotoPreview() {
        binding.ivPhoto.visibility = View.GONE
    }

    override fun startFaceTracking(faceResources: List<FaceResource>) {
        this.faceResources = faceResources

        // Draws the camera stream first so the face nodes render over it; from now on,
        // onSceneUpdate runs every frame.
        arSceneView.setCameraStreamRenderPriority(Renderable.RENDER_PRIORITY_FIRST)
        arSceneView.scene.addOnUpdateListener(faceUpdateListener)
    }

    override fun updatePermissionState(init: Boolean, hasPermission: Boolean) {
        // When the permission is missing, the mask is hidden and the no-camera overlay is shown; a
        // granted permission only makes the photo button visible and never hides it again.
        if (init) {
            permissionWarningManager.onInit()
        }

        permissionWarningManager.onPermissionChanged(hasPermission)

        if (!hasPermission) {
            hideFaceMask()
        } else {
            binding.photoButton.visibility = View.VISIBLE
        }

        binding.noCameraOverlay.setVisibleAnimated(!hasPermission)
    }

    override fun onNextRequested() {
        presenter.onNextRequested()
    }

    override fun onCloseRequested() {
        presenter.onCloseRequested()
    }

    override fun pauseScene() {
        arSceneView.pause()
    }

    override fun hideControls() {
        hidePointingHand()

        hidePhotoButton()

        binding.pauseButton.visibility = View.GONE
        activeButton?.visibility = View.GONE
    }

    override fun hidePointingHand() {
        binding.photoButton.hidePointingHand()
    }

    override fun showPauseDialog(pauseBitmap: Bitmap?) {
        hidePointingHand()

        binding.pauseButton.setVisibleAnimated(false)

        // At most one dialog is tracked: a new one is built only when none exists or the previous
        // one is no longer added.
        if (pauseDialog == null || !pauseDialog!!.isAdded) {
            val dialog = PauseDialogFragment()
            val arguments = Bundle()

            // A Fullscreen dialog also gets the pause bitmap and a 700 ms resume delay; other
            // types get only the type and the idling flag.
            if (extraPauseDialogType == PauseDialogType.Fullscreen) {
                arguments.putInt("delayResume", 700)
                arguments.putParcelable("bitmap", pauseBitmap)
            }

            arguments.putParcelable("extraPauseDialogType", extraPauseDialogType)
            arguments.putBoolean("extraIdlingButtons", idlingButtons)

            dialog.arguments = arguments

            dialog.setOnResumeListener {
                onPauseDialogResume()
            }

            dialog.setOnSaveListener {
                onPauseDialogSave()
            }

            dialog.setOnDiscardListener {
                onPauseDialogDiscard()
            }

            dialog.showIn(Ids.overlayContainer,
                childFragmentManager,
                "pauseDialog"
            )
            pauseDialog = dialog
        }

        // Clearing the flag means the next onResume resumes the scene directly instead of calling
        // onResumedAfterPause.
        paused = false
    }

    private fun onPauseDialogResume() {
        showPauseButton()

        // Dropping the reference makes the next showPauseDialog build a fresh dialog.
        pauseDialog = null
    }

    private fun onPauseDialogSave() {
        presenter.onSaveSelected()
    }

    private fun onPauseDialogDiscard() {
        presenter.onDiscardSelected()
    }

    override fun onPause() {
        super.onPause()

        // onResume reads this flag to choose its path.
        paused = true

        pauseDialog?.dismiss()

        // The presenter receives the scene, overlay and foreground while the scene is still
        // running; the scene is paused only afterwards.
        presenter.onPause(arSceneView, binding.photoOverlay, binding.ivForeground)
        arSceneView.pause()

        cancelAnimator()
        hidePointingHand()
    }

    override fun animateOutAndShowCompletion() {
        animateOut {
            showCompletionView()
        }
    }

    override fun animateOutAndShowWarning() {
        animateOut {
            showWarningControls()
        }
    }

    override fun showPhoto(bitmap: Bitmap?) {
        binding.ivPhoto.setImageBitmap(bitmap)
        binding.ivPhoto.visibility = View.VISIBLE

        // The scene and foreground become transparent but stay laid out, while the photo takes
        // their place and all controls are hidden.
        arSceneView.alpha = 0f
        binding.ivForeground.alpha = 0f
        binding.warningContainer.visibility = View.GONE

        hideControls()
    }

    override fun showFaceMask() {
        binding.faceMaskView.show()
    }

    private fun showPauseButton() {
        binding.pauseButton.setVisibleAnimated(true)
    }

    override fun setupScreen(showPhotoButton: Boolean, screenStyle: ScreenStyle, idlingButtons: Boolean) {
        extraPauseDialogType = screenStyle.pauseDialogType
        this.idlingButtons = idlingButtons

        binding.ivForeground.visibility = View.VISIBLE
        faceScaleVisible = true

        // Faces that are already tracked become visible here; new ones get the same scale through
        // faceScaleVisible.
        faceNodes.forEach {
            it.value.localScale = Vector3.one()
        }

        // The style decides which action button becomes active; the other one is never shown.
        when (val buttonStyle = screenStyle.buttonStyle) {
            is ButtonStyle.Colored -> {
                binding.coloredActionButton.setButtonColor(buttonStyle.color)
                activeButton = binding.coloredActionButton
            }
            is ButtonStyle.Default -> {
                activeButton = binding.actionButton
            }
        }

        activeButton?.visibility = View.VISIBLE
        activeButton?.setOnClickListener { onRetakeClick(it) }

        binding.pauseButton.applyStyle(screenStyle.pauseButtonStyle)
        binding.pauseButton.setOnClickListener { onPauseButtonClick(it) }

        // The pause button is registered for idling only when requested; onDestroyView clears the
        // manager.
        if (idlingButtons) {
            idlingViewManager.register(binding.pauseButton)
        }

        binding.photoButton.setOnClickListener {
            onCaptureClick(it)
        }

        if (showPhotoButton) {
            showPhotoButton()
        } else {
            hidePhotoButton()
        }
    }

    private fun onCaptureClick(v: View) {
        capturePhoto()
    }

    private fun onRetakeClick(v: View) {
        // Disabled at once so that repeated taps cannot send a second action before the presenter
        // reacts.
        v.isClickable = false
        presenter.onActionButtonClick(false)
    }

    private fun onPauseButtonClick(v: View) {
        // The presenter is notified first; only Fullscreen pauses the scene, so other dialog types
        // keep the camera running behind them.
        presenter.onPauseClick(arSceneView, binding.photoOverlay, binding.ivForeground)

        if (extraPauseDialogType == PauseDialogType.Fullscreen) {
            arSceneView.pause()
        }
    }

    fun hideFaceMask() {
        binding.faceMaskView.hide()
    }

    private fun showWarningControls() {
        binding.tvWarning.visibility = View.VISIBLE
        binding.warningIcon.visibility = View.VISIBLE
    }

    private fun showCompletionView() {
        binding.completionView.visibility = View.VISIBLE
    }

    private fun capturePhoto() {
        // Pausing and detaching the listener freezes the face nodes, so none are added or removed
        // while the photo is taken. The mask is passed only when it is on screen.
        arSceneView.pause()
        arSceneView.scene.removeOnUpdateListener(faceUpdateListener)

        presenter.takePhoto(
            arSceneView,
            if (binding.faceMaskView.isShown) binding.faceMaskView else null,
            binding.ivForeground
        )
    }

    override fun hidePhotoButton() {
        binding.photoButton.visibility = View.GONE
    }

    private fun onSceneUpdate(frameTime: FrameTime) {
        // On an empty map the mask is hidden at the start of the frame; a face found later in the
        // same frame shows it again.
        if (faceNodes.isEmpty()) {
            hideFaceMask()
        }

        // With no session there is nothing to track, and the frame is skipped.
        val faceList = arSceneView.session?.getAllTrackables(
            AugmentedFace::class.java
        ) ?: return


        for (face in faceList) {
            // Only unseen faces get a node; a face already in the map keeps its existing node.
            if (!faceNodes.containsKey(face)) {
                val node: Node = FaceNode(face, requireContext(),
                    { success, gesture -> onGestureDetected(success, gesture) }, faceResources)
                    .apply {
                    arSceneView.scene.addChild(this)
                }
                (node as FaceNode).let {
                    faceNodes[face] = it
                    // The node stays invisible at zero scale until setupScreen has set
                    // faceScaleVisible.
                    it.localScale = if (faceScaleVisible) Vector3.one() else Vector3.zero()

                    showFaceMask()
                }
            }
        }


        // Remove the nodes of faces that stopped tracking.
        val iter = faceNodes.iterator()
        while (iter.hasNext()) {
            val entry = iter.next()
            val face = entry.key
            // PAUSED and STOPPED faces lose their node, which is detached from the scene before
            // its entry is dropped.
            if (face.trackingState == TrackingState.PAUSED || face.trackingState == TrackingState.STOPPED) {
                val faceNode = entry.value
                arSceneView.scene.removeChild(faceNode)
                iter.remove()
            }
        }
    }

    private fun onGestureDetected(success: Boolean, gesture: Gesture) {
        presenter.onGesture(success, gesture)
    }

    override fun showForeground(foreground: Any) {
        // Crossfade is off, so the new foreground replaces the old one at once.
        binding.ivForeground.load(foreground) {
            crossfade(false)
        }
    }

    override fun openIntent(intent: Intent) {
        requireContext().startActivity(intent)
    }

    override fun setFaceAssets(faceAssets: Map<FaceAsset, Drawable>) {
        binding.faceMaskView.setFaceAssets(faceAssets)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cleanup runs while the binding still exists; it is set to null last because every
        // earlier step uses it.
        binding.photoButton.hidePointingHand()
        binding.photoButton.setOnClickListener(null)

        presenter.onDestroyView()

        val session = arSceneView.session
        // The AR session is closed before the scene view is destroyed.
        session?.close()
        arSceneView.destroy()
        idlingViewManager.clear()

        _binding = null
    }

    override fun inject() {
        val builder = DaggerARPhotoComponent.builder()
            .exerciseDependencies(findDependencies<ExerciseDependenciesProvider>().dependencies())
            .permissionWarningDependencies(findDependencies<PermissionWarningDependenciesProvider>().dependencies())
            .idlingDependencies(findDependencies<IdlingDependenciesProvider>().dependencies())
            .coreDependencies(findDependencies<CoreDependenciesProvider>().dependencies())
            .appDependencies(findDependencies<AppDependenciesProvider>().dependencies())

        // Both arguments must be present, or !! throws while injecting.
        val tag = requireArguments().getString("tag")!!
        val model: RepeatExerciseModel = requireArguments().getParcelable("model")!!
        val interaction = findInteraction<RepeatExerciseInteraction>()
        val activity = requireActivity()
        val curtainViewHost = findInteraction<CurtainViewHost>()

        // The fragment is passed twice to the module, presumably once for each of two roles the
        // module expects.
        val component = builder
            .arPhotoModule(ARPhotoModule(this, tag, model, interaction, activity, curtainViewHost, this))
            .build()

        component.inject(this)
    }

    // Looks up the interaction in the parent fragments first, then in the activity.
    private inline fun <reified T : Any> findInteraction(): T {
        var parent: Fragment? = parentFragment
        while (parent != null) {
            if (parent is T) {
                return parent
            }
            parent = parent.parentFragment
        }
        // Throws IllegalStateException when neither a parent fragment nor the activity is a T.
        return requireActivity() as? T
            ?: throw IllegalStateException(
                "No interaction " + T::class.simpleName + " found in parent fragments or parent activity"
            )
    }

    override fun onPermissionResult(permissionResult: Map<String, Boolean>) {
        presenter.onPermissionResult(permissionResult)
    }

    override fun showPhotoButton() {
        // The pointing hand's callback takes the photo, the same action as tapping the photo
        // button.
        binding.photoButton.showPointingHand(Ids.overlayContainer,
            childFragmentManager,
            PointingHandFragment.defaultConfig()
        ) {
            capturePhoto()
        }
    }
}
