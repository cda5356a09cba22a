/*
 * Runs the face grab screens as a navigation graph hosted in a child NavHostFragment and delegates
 * the logic to an injected FaceGrabPresenter. Injection builds the component from provider
 * components plus a module holding the nearest FaceGrabInteraction and the source and flow config
 * arguments. The presenter drives navigation through the FaceGrabView methods. setupNavGraph must
 * run before any navigation call, and setupScreen must run before setBackPressedEnabled. The back
 * callback and a destination listener keep the presenter informed of the current screen and decide
 * which screen arrivals get tracked.
 */
package org.tordanor.tordanor.ui.facegrab

import source.EntrySource
import facecapture.FaceGrabFragmentModule
import facecapture.FaceGrabInteraction
import facecapture.FaceGrabPresenter
import facecapture.FaceGrabScreen
import facecapture.FaceGrabView
import facecapture.NavOptionsProvider
import facecapture.R
import databinding.FaceGrabFragmentBinding
import injection.Injector
import analytics.AnalyticsComponentProvider
import content.ContentComponentProvider
import data.DataComponentProvider
import data.ImageComponentProvider
import network.NetworkComponentProvider
import extensions.TouchTargetExpander
import basefragment.BaseFragment2
import outroconfig.OutroConfig
import drawing.DrawnStep
import video.VideoCaption
import video.VideoResource
import guidance.InstructionsType
import org.tordanor.tordanor.ui.facegrab.instructions.popup.InstructionsPopUpDialog
import org.tordanor.tordanor.ui.facegrab.outro.GrabOutroFragment
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavArgument
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import javax.inject.Inject

class FaceGrabFragment : BaseFragment2(), FaceGrabView {

    companion object {
        fun createArguments(
            source: EntrySource,
            flowConfig: FlowConfig = FlowConfig.defaultConfig(),
        ): Bundle {
            return Bundle().apply {
                // These keys must match the ones read in injectDependencies, which fails on either
                // being absent.
                putParcelable("source", source)
                putParcelable("flowConfig", flowConfig)
            }
        }

        fun newInstance(
            arguments: Bundle?
        ): FaceGrabFragment {
            return FaceGrabFragment().apply {
                this.arguments = arguments
            }
        }
    }

    @Inject
    lateinit var presenter: FaceGrabPresenter

    /**
     * Assigned in setupScreen. Calling setBackPressedEnabled earlier throws for an uninitialized
     * lateinit.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    private var _binding: FaceGrabFragmentBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!

    private var _navController: NavController? = null
    /**
     * Null until the first setupNavGraph call, so every navigation method depends on that call
     * having happened.
     */
    private val navController get() = _navController!!

    override fun injectDependencies() {
        val builder = DaggerFaceGrabFragmentComponent.builder()
            .dataComponent((Injector.find(this) as DataComponentProvider).component())
            .contentComponent((Injector.find(this) as ContentComponentProvider).component())
            .networkComponent((Injector.find(this) as NetworkComponentProvider).component())
            .analyticsComponent((Injector.find(this) as AnalyticsComponentProvider).component())
            .imageComponent((Injector.find(this) as ImageComponentProvider).component())

        // Walks up the parent fragments and stops at the first one that implements
        // FaceGrabInteraction. The hosting activity is only considered when no parent matches.
        var parent: Fragment? = parentFragment
        var interaction: Any? = parent
        while (interaction != null) {
            if (interaction is FaceGrabInteraction) {
                break
            }

            parent = parent?.parentFragment
            interaction = parent
        }

        if (interaction == null) {
            val activity = requireActivity()
            interaction = if (activity is FaceGrabInteraction)
                activity
            else
                null
        }

        if (interaction == null) {
            throw IllegalStateException("No interaction ${FaceGrabInteraction::class.simpleName} found in parent fragments or parent activity")
        }

        // Both arguments are required. A fragment made without the createArguments bundle throws
        // here.
        val sourceArg = requireArguments().getParcelable<EntrySource>("source")!!

        val flowConfigArg = requireArguments().getParcelable<FlowConfig>("flowConfig")!!

        builder.module(FaceGrabFragmentModule(this, interaction as FaceGrabInteraction, sourceArg, flowConfigArg))
            .build()
            .inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FaceGrabFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        presenter.destroy()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        presenter.start()
    }

    override fun setupScreen(fullScreen: Boolean) {
        if(fullScreen) {
            TouchTargetExpander.expand(this)
        }

        // The callback is bound to the view lifecycle, so it is removed when the view is
        // destroyed.
        backPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            navController.currentDestination?.let {
                when (it.id) {
                    R.id.grabScratch, R.id.drawnCharacter -> {
                            presenter.resetScratch()
                        }
                }

                // Screen change
                presenter.setScreen(screenForDestination(it.id))
            }

            // At the graph's root nothing can be popped. The callback disables itself before
            // redispatching so the event reaches the next handler, such as the activity, instead
            // of returning here endlessly.
            if (!navController.popBackStack()) {
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }

        // Some destinations have a 'oneTimeSkippedAnalytics' argument that we need to remove once we navigate away from the
        // destination. We do it by checking the back stack entries whenever the destination changes and removing the argument
        // in the graph all together if the destination is not shown on the back stack anymore.
        val oneTimeSkippedAnalyticsIds = listOf(R.id.grabAlign, R.id.grabScratch)
        navController.addOnDestinationChangedListener { navController, destination, _ ->
            // The first arrival only marks the destination; later arrivals are tracked.
            if (destination.id in oneTimeSkippedAnalyticsIds) {
                val existingOneTimeArgument = destination.arguments["oneTimeSkippedAnalytics"]
                if (existingOneTimeArgument?.defaultValue != true) {
                    destination.addArgument("oneTimeSkippedAnalytics", NavArgument.Builder().setDefaultValue(true).build())
                } else {
                    presenter.trackScreen(screenForDestination(destination.id))
                }
            } else {
                presenter.trackScreen(screenForDestination(destination.id))
            }

            // Example: with grabAlign on the back stack, opening its instructions popup and
            // returning keeps the flag, so that return is tracked. Once grabAlign leaves the
            // stack, the flag is removed and its next first arrival is skipped again.
            for (destinationId in oneTimeSkippedAnalyticsIds) {
                val backStackEntry = navController.currentBackStack.value.find { it.destination.id == destinationId }
                if (backStackEntry == null) {
                    navController.graph.findNode(destinationId)?.removeArgument("oneTimeSkippedAnalytics")
                }
            }

            // Runs on every destination change, whether or not the change was tracked.
            presenter.onScreenChanged(screenForDestination(destination.id))
        }
    }

    /**
     * Maps navigation destination ids to presenter screens. Unknown ids, and the 0 used when there
     * is no current destination, map to NONE.
     */
    private fun screenForDestination(destinationId: Int) =
        when (destinationId) {
            R.id.grabIntro -> FaceGrabScreen.SCREEN_GRAB_INTRO
            R.id.grabCamera -> FaceGrabScreen.SCREEN_GRAB_CAMERA
            R.id.grabOutro -> FaceGrabScreen.SCREEN_GRAB_OUTRO
            R.id.drawnCharacter -> FaceGrabScreen.SCREEN_DRAWN_CHARACTER
            R.id.grabScratch -> FaceGrabScreen.SCREEN_GRAB_SCRATCH
            R.id.grabAlign -> FaceGrabScreen.SCREEN_GRAB_ALIGN
            R.id.grabInstructionsAlign -> FaceGrabScreen.SCREEN_GRAB_INSTRUCTIONS_ALIGN
            R.id.grabInstructionsScratch -> FaceGrabScreen.SCREEN_GRAB_INSTRUCTIONS_SCRATCH
            else -> FaceGrabScreen.NONE
        }

    override fun setupNavGraph(
        startDestination: Int,
        args: Bundle?
    ) {
        // Only the first call inflates and sets the graph. Later calls keep the existing graph and
        // ignore the new start destination and args.
        if(_navController == null) {
            val fragment = childFragmentManager.findFragmentById(R.id.navHostFragment)
            _navController = (fragment as NavHostFragment).navController
            val graph = navController.navInflater.inflate(R.navigation.face_grab_navigation)
            graph.setStartDestination(startDestination)
            // The args become the start destination's arguments.
            navController.setGraph(graph, args)
        }
    }

    override fun onInstructionsVideoProgress(type: InstructionsType, videoPlayed: Float) {
        // The progress is recorded against the current destination, which is normally the
        // instructions popup. After that, intro instructions open the camera, while scratch and
        // align instructions go back.
        presenter.setVideoProgress(screenForDestination(navController.currentDestination?.id ?: 0), videoPlayed)
        when(type) {
            InstructionsType.INTRO -> showCamera()
            InstructionsType.SCRATCH -> navigateBack()
            InstructionsType.ALIGN -> navigateBack()
        }
    }

    override fun onInstructionsDone(type: InstructionsType) {
        when(type) {
            // Finishing the intro instructions goes back. Scratch and align instead pop the stack
            // through showScratch and showAlign.
            InstructionsType.INTRO -> navigateBack()
            InstructionsType.SCRATCH -> showScratch()
            InstructionsType.ALIGN -> showAlign()
        }
    }

    override fun showAlignInstructions(
        videoResource: VideoResource,
        videoCaptions: List<VideoCaption>,
        buttonText: String
    ) {
        val args = InstructionsPopUpDialog.createArguments(
            type = InstructionsType.ALIGN,
            videoResource = videoResource,
            captionsResource = videoCaptions,
            buttonText = buttonText
        )
        // Standard options here, unlike the scratch instructions, which slide in.
        navController.navigate(R.id.grabInstructionsAlign, args, NavOptionsProvider.standard())

    }

    override fun showScratchInstructions(videoResource: VideoResource, videoCaptions: List<VideoCaption>, buttonText: String) {
        val args = InstructionsPopUpDialog.createArguments(
            type = InstructionsType.SCRATCH,
            videoResource = videoResource,
            captionsResource = videoCaptions,
            buttonText = buttonText
        )
        navController.navigate(R.id.grabInstructionsScratch, args, NavOptionsProvider.slide())
    }

    fun showCamera() {
        navController.navigate(R.id.grabCamera, null, NavOptionsProvider.standard())
    }

    override fun showAlign() {
        presenter.setScreen(screenForDestination(navController.currentDestination?.id ?: 0))
        // Inclusive pop: grabAlign and every entry above it leave the back stack. The screen is
        // set from the destination shown before the pop.
        navController.popBackStack(R.id.grabAlign, true)
    }

    override fun showAlignFromScratch() {
        navController.navigate(R.id.grabAlign, null, NavOptionsProvider.slide())
    }

    override fun showScratch() {
        presenter.setScreen(screenForDestination(navController.currentDestination?.id ?: 0))
        // Same inclusive pop as showAlign but for grabScratch, followed by a scratch reset once
        // the stack has changed.
        navController.popBackStack(R.id.grabScratch, true)
        presenter.resetScratch()
    }

    override fun showScratchFromCapture() {
        navController.navigate(R.id.grabScratch, null, NavOptionsProvider.slide())
    }

    override fun showDrawnCharacter() {
        navController.navigate(R.id.drawnCharacter, null, NavOptionsProvider.standard())
    }

    override fun showDrawnCharacterWithIntro() {
        // Pops back to grabIntro without removing it. The stack ends with grabIntro followed by
        // drawnCharacter.
        navController.navigate(R.id.drawnCharacter, null, NavOptionsProvider.builder().setPopUpTo(R.id.grabIntro, false).build())
    }

    override fun showOutroVideo(videoResource: VideoResource) {
        // Only this outro passes a third OutroConfig flag. The two variants below leave it at its
        // default.
        navController.navigate(R.id.grabOutro, GrabOutroFragment.createArguments(OutroConfig(videoResource, false, true)), NavOptionsProvider.standard())
    }

    override fun showOutroVideoOptionalPop(videoResource: VideoResource, popBackStack: Boolean) {
        val navOptions = when {
            // Popping inclusively up to the graph's start clears the whole graph stack. The outro
            // is then the only entry, so a back press there finds nothing to pop and is handed on
            // past the fragment.
            popBackStack -> NavOptionsProvider.builder().setPopUpTo(navController.graph.startDestinationId, true).build()
            else -> NavOptionsProvider.standard()
        }
        navController.navigate(R.id.grabOutro, GrabOutroFragment.createArguments(OutroConfig(videoResource, false)), navOptions)
    }

    override fun showOutroWithPopOption(videoResource: VideoResource, popBackStack: Boolean) {
        val navOptions = when {
            popBackStack -> NavOptionsProvider.builder().setPopUpTo(navController.graph.startDestinationId, true).build()
            else -> NavOptionsProvider.standard()
        }
        navController.navigate(R.id.grabOutro, GrabOutroFragment.createArguments(OutroConfig(videoResource, false)), navOptions)
    }

    override fun showCameraScreen() {
        navController.navigate(R.id.grabCamera, null, NavOptionsProvider.standard())
    }

    override fun navigateBack() {
        // Goes through the dispatcher rather than popping directly, so the enabled back callback
        // above applies its scratch reset and screen update first.
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }

    override fun retry() {
        presenter.retry()
    }

    override fun setPhotoSource(photoDataSource: PhotoDataSource) {
        presenter.setPhotoSource(photoDataSource)
    }

    override fun setPhotoDataSource(photoDataSource: PhotoDataSource) {
        presenter.setPhotoDataSource(photoDataSource)
    }

    override fun getPhotoDataSource(): PhotoDataSource {
        return presenter.getPhotoDataSource()
    }

    override fun onCameraPermissionResult(isAllowed: Boolean) {
        presenter.onCameraPermissionResult(isAllowed)
    }

    override fun onCameraReady() {
        presenter.onCameraReady()
    }

    override fun onFaceLost() {
        presenter.onFaceLost()
    }

    override fun isFaceReady(): Boolean {
        return presenter.isFaceReady()
    }

    override fun pauseAnalysis() {
        presenter.pauseAnalysis()
    }

    override fun resumeCamera() {
        presenter.resumeCamera()
    }

    override fun stopCamera() {
        presenter.stopCamera()
    }

    override fun releaseCamera() {
        presenter.releaseCamera()
    }

    override fun cancelCapture() {
        presenter.cancelCapture()
    }

    override fun setFaceImage(bitmap: Bitmap, imageOffsets: RectF) {
        presenter.setFaceImage(bitmap, imageOffsets)
    }

    override fun getAlignedBitmap(): Bitmap {
        return presenter.getAlignedBitmap()
    }

    override fun getCapturedBitmap(): Bitmap {
        return presenter.getCapturedBitmap()
    }

    override fun setCapturedBitmap(bitmap: Bitmap) {
        presenter.setCapturedBitmap(bitmap)
    }

    override fun getDrawnSteps(): List<DrawnStep> {
        return presenter.getDrawnSteps()
    }

    override fun reset() {
        presenter.reset()
    }

    override fun showSteps(face: Bitmap, drawnSteps: List<DrawnStep>) {
        presenter.showSteps(face, drawnSteps)
    }

    override fun setBackPressedEnabled(value: Boolean) {
        // Disabling the callback lets back presses pass to the next handler without touching the
        // graph.
        backPressedCallback.isEnabled = value
    }

}
