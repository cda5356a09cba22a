/*
 * Shows the outro screen of a repeat exercise. The fragment inflates its binding, then builds a
 * Dagger component from the arguments bundle and the nearest OutroInteraction to inject the
 * presenter and the animation delegate. After that the presenter drives the screen through the
 * OutroView callbacks: initViews fills in the faces and the photo moment, wires the buttons and
 * starts the animation, and the interaction learns the outro finished only after the photo load
 * and the animation both end. Pause and resume go to both the delegate and the presenter. The
 * add-child-photo flow runs FaceGrabActivity and either notifies the presenter or closes.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.outro

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import base.BaseExerciseFragment
import coil.load
import content.ContentComponentProvider
import core.CoreComponentProvider
import data.DataComponentProvider
import databinding.FragmentOutroBinding
import exercise.PhotoMomentHolder
import extensions.animateVisibility
import extensions.expandTouchTargets
import facegrab.FaceGrabImage
import feature.ExerciseComponentProvider
import idle.IdlingViewManager
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.tordanor.tordanor.commonui.manager.personalisedVideo.FaceImageCropper
import org.tordanor.tordanor.ui.facegrab.FaceGrabActivity
import outro.OutroAnimationDelegate
import outro.OutroInteraction
import outro.OutroModel
import outro.OutroModule
import outro.OutroPresenter
import outro.OutroView
import photomoment.PhotoMoment
import resource.RepeatExerciseResourcesProvider
import screen.ScreenMode
import style.ScreenStyle
import style.applyButtonStyle
import theme.AppTheme
import theme.NotificationMessage
import touch.TouchTarget
import util.componentProvider
import util.isResultOk

class OutroFragment : BaseExerciseFragment(), OutroView {

    companion object {

        /**
         * Builds the arguments bundle holding the outro model and the tag.
         */
        fun createArguments(model: OutroModel, tag: String): Bundle {
            // inject reads these two keys back and dereferences both with !!, so a bundle missing
            // either value makes injection throw.
            return bundleOf(
                "model" to model,
                "tag" to tag
            )
        }
    }

    @Inject
    lateinit var presenter: OutroPresenter

    @Inject
    lateinit var repeatExerciseResourcesProvider: RepeatExerciseResourcesProvider

    @Inject
    lateinit var animationDelegate: OutroAnimationDelegate

    @Inject
    override lateinit var idlingViewManager: IdlingViewManager

    private var _binding: FragmentOutroBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in inject from the ancestor lookup and used later by the outro-finished callback in
     * initViews.
     */
    private lateinit var interaction: OutroInteraction

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * the Activity Result API requires.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onFaceGrabResult(result) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOutroBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The idling views and the animation are torn down while the binding is still set, so none of
     * them keeps using views after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        idlingViewManager.clear()
        animationDelegate.release()
        _binding = null
    }

    /**
     * Leaving the screen pauses the animation and the presenter through the same path as the pause
     * controls.
     */
    override fun onPause() {
        super.onPause()

        pauseExercise()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        expandTouchTargets(
            binding.root,
            TouchTarget(binding.pauseButton),
            TouchTarget(binding.addChildPhotoButton),
            TouchTarget(binding.composeNotificationHolder)
        )

        // Listeners and interactivity are set before presenter.start, so the screen already
        // accepts input when the presenter begins.
        setInteractive(true)
        binding.addChildPhotoButton.setOnClickListener { view -> onAddChildPhotoClicked(view) }
        presenter.start()
    }

    /**
     * The first ancestor fragment that implements OutroInteraction wins, so if only the outermost
     * of two nested parents implements it, that one is used. Otherwise the activity is tried, and
     * if neither matches the method throws. Each componentProvider cast fails with
     * ClassCastException when the provider lacks that component type.
     */
    override fun inject() {
        // Looks for the interaction in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        while (parent != null && parent !is OutroInteraction) {
            parent = parent.parentFragment
        }
        interaction = parent as? OutroInteraction
            ?: requireActivity() as? OutroInteraction
            ?: throw IllegalStateException("No interaction ${OutroInteraction::class.simpleName} found in parent fragments or parent activity")

        DaggerOutroComponent.builder()
            .exerciseComponent((componentProvider() as ExerciseComponentProvider).component)
            .dataComponent((componentProvider() as DataComponentProvider).component)
            .contentComponent((componentProvider() as ContentComponentProvider).component)
            .coreComponent((componentProvider() as CoreComponentProvider).component)
            .outroModule(
                OutroModule(
                    this,
                    requireArguments().getString("tag")!!,
                    requireArguments().getParcelable<OutroModel>("model")!!,
                    interaction,
                    requireActivity()
                )
            )
            .build()
            .inject(this)
    }

    /**
     * The base pause runs first, then the animation, then the presenter; resumeExercise uses the
     * same order.
     */
    override fun pauseExercise() {
        super.pauseExercise()

        animationDelegate.pause()
        presenter.pause()
    }

    override fun hideControls() {
        binding.pauseButton.animateVisibility(false)

        super.hideControls()
    }

    /**
     * Only full-screen mode hosts the fullscreen container in the root view; any other mode
     * returns null.
     */
    override fun fullscreenContainerId(): Int? {
        return if (currentScreenMode() == ScreenMode.Fullscreen) {
            binding.root.id
        } else {
            null
        }
    }

    override fun initViews(
        faceGrabImage: FaceGrabImage,
        teachersFaceBitmap: Bitmap,
        backgroundColor: Int,
        useNarration: Boolean,
        shortOutro: Boolean,
        showSavePhoto: Boolean,
        screenStyle: ScreenStyle,
        idlingButtons: Boolean
    ) {
        applyScreenMode(screenStyle.screenMode)
        setIdlingButtonsEnabled(idlingButtons)

        // Cropping needs the view's measured size, so it is deferred until layout; doOnLayout runs
        // at once if the view is already laid out.
        binding.childFaceIv.doOnLayout {
            FaceImageCropper.crop(binding.childFaceIv, faceGrabImage.faceBounds)
        }
        binding.childFaceIv.setImageBitmap(faceGrabImage.bitmap)
        binding.teacherFaceIv.setImageBitmap(teachersFaceBitmap)
        binding.root.setBackgroundColor(backgroundColor)

        // Looks for the photo moment holder in the parent fragments first, then in the activity
        var parent: Fragment? = parentFragment
        while (parent != null && parent !is PhotoMomentHolder) {
            parent = parent.parentFragment
        }
        val photoMomentHolder = parent as? PhotoMomentHolder
            ?: requireActivity() as? PhotoMomentHolder
            ?: throw IllegalStateException(
                "No interaction ${PhotoMomentHolder::class.simpleName} found in parent fragments or parent activity"
            )

        val currentPhotoMoment = photoMomentHolder.currentPhotoMoment()

        // A real photo is preferred over the placeholder; when both are missing, or there is no
        // current moment, null is passed to load.
        val photoMomentDrawable = currentPhotoMoment?.photo ?: currentPhotoMoment?.placeholder

        val momentCroppableRequest = binding.photoMomentIv.load(photoMomentDrawable) {
            a(false)
        }

        // The save option appears only for a real photo, never for a placeholder alone, and only
        // when the presenter allows it.
        if (showSavePhoto && currentPhotoMoment?.photo != null) {
            binding.tvSavePhoto.text = repeatExerciseResourcesProvider.savePhotoText
            binding.bSavePhoto.isVisible = true
            binding.llSavePhoto.isVisible = true
            binding.bSavePhoto.setOnClickListener { view -> onSavePhotoClicked(currentPhotoMoment, view) }
        }

        binding.pauseButton.applyButtonStyle(screenStyle.pauseButtonStyle)
        binding.pauseButton.setOnClickListener { view -> onCloseClicked(view) }

        // Only registered views are touched by the idling manager, which is cleared again in
        // onDestroyView.
        if (idlingButtons) {
            idlingViewManager.register(binding.pauseButton)
        }

        animationDelegate.startAnimation(
            root = binding.root,
            backgroundClouds = binding.backgroundClouds,
            childSceneContainer = binding.childSceneContainer,
            childrenContainer = binding.childrenContainer,
            childBodyIv = binding.childBody,
            teacherBodyIv = binding.teacherBody,
            childTeacherClapIv = binding.childTeacherClap,
            photoMomentIv = binding.photoMomentIv,
            finnyIv = binding.finnyIv,
            showPhotoMoment = currentPhotoMoment?.photo != null || currentPhotoMoment?.placeholder != null,
            useNarration = useNarration,
            shortOutro = shortOutro
        )

        // Waits for the photo moment image before the outro is marked as finished
        viewLifecycleOwner.lifecycleScope.launch {
            // Awaiting a cancelled job would throw CancellationException and skip the finish
            // callback, so the await is guarded. The coroutine is scoped to the view lifecycle, so
            // it stops when the view is destroyed.
            if (!momentCroppableRequest.job.isCancelled) {
                momentCroppableRequest.job.await()
            }
            animationDelegate.doOnAnimationEnd { interaction.setOutroFinished(true) }
        }
    }

    override fun showNotification() {
        binding.composeNotificationHolder.apply {
            // The composition is disposed together with the fragment's view tree rather than when
            // the ComposeView detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme.Content { NotificationMessage(repeatExerciseResourcesProvider.notificationText) }
            }
        }
    }

    override fun showControls() {
        binding.pauseButton.animateVisibility(true)

        super.showControls()
    }

    override fun onBackClicked() {
        presenter.onBackClicked()
    }

    override fun resumeExercise() {
        super.resumeExercise()

        animationDelegate.resume()

        presenter.resume()
    }

    /**
     * The label is refreshed on every call, whether the button is being shown or hidden.
     */
    override fun showAddChildPhotoButton(shouldShow: Boolean) {
        binding.addChildPhotoButton.isVisible = shouldShow
        binding.addChildPhotoButton.text = repeatExerciseResourcesProvider.addChildPhotoText
    }

    override fun reset() {
        animationDelegate.reset()
    }

    private fun onAddChildPhotoClicked(view: View) {
        // Input stays disabled while FaceGrabActivity is open; onFaceGrabResult turns it back on.
        setInteractive(false)
        resultLauncher.launch(FaceGrabActivity.createIntent(requireContext()))
    }

    private fun onSavePhotoClicked(photoMoment: PhotoMoment, view: View) {
        // Disabling the button and hiding the save row keeps the same photo from being saved twice
        // while this screen is shown.
        view.isClickable = false
        binding.bSavePhoto.animateVisibility(false)
        binding.llSavePhoto.animateVisibility(false)

        presenter.savePhoto(photoMoment.photo)
    }

    private fun onCloseClicked(view: View) {
        // The presenter is notified before the screen closes.
        presenter.onCloseClicked()

        close()
    }

    private fun onFaceGrabResult(result: ActivityResult) {
        // Interactivity is restored for every outcome. An OK result tells the presenter a photo
        // was added, and any other result, such as a cancel, closes the outro.
        setInteractive(true)

        if (result.isResultOk()) {
            presenter.onChildPhotoAdded()
        } else {
            close()
        }
    }

}
