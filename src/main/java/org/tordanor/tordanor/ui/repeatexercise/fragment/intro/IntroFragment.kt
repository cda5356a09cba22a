/*
 * Runs the intro screen of a repeat exercise: it shows the child's grabbed face, the teacher's
 * face and a sticker, then plays an intro animation before interaction is switched on. The
 * presenter, resources provider and animation delegate are lateinit and are filled only by the
 * injection in attachInteraction, so that call must come before any lifecycle method uses them.
 * Pause, resume and destroy callbacks are passed on to both the presenter and the animation
 * delegate. The add-child button opens FaceGrabActivity, and its result either goes to the
 * presenter or sends the user back.
 */
package org.tordanor.tordanor.ui.repeatexercise.fragment.intro

import photo.PhotoView
import extensions.isOk
import extensions.provide
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import facegrab.FaceGrabImage
import bindings.IntroBinding
import touchtarget.TouchTargetExpander
import content.ContentComponentProvider
import exercise.ExerciseProvider
import touch.TouchTarget
import intro.AnimationDelegate
import intro.IntroInteraction
import intro.IntroModel
import intro.IntroPresenter
import intro.IntroView
import intro.IntroModule
import base.RedeemPresenter
import org.tordanor.tordanor.commonui.manager.personalisedVideo.PersonalisedVideoManager
import org.tordanor.tordanor.ui.facegrab.FaceGrabActivity
import resources.RepeatExerciseResourcesProvider
import data.DataComponentProvider

class IntroFragment : RedeemPresenter(), IntroView {
  lateinit var presenter: IntroPresenter
  lateinit var repeatExerciseResourcesProvider: RepeatExerciseResourcesProvider
  lateinit var animationDelegate: AnimationDelegate
  private var _binding: IntroBinding? = null
  /**
   * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
   * that window.
   */
  private val binding: IntroBinding
    get() = _binding!!
  private lateinit var interaction: IntroInteraction
  /**
   * Registered as a field so the launcher exists before the fragment is created, which AndroidX
   * requires for registerForActivityResult.
   */
  private val faceGrabLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()) { result ->
    onFaceGrabResult(this, result)
  }

  companion object {
    /**
     * The keys must match what attachInteraction reads: "tag" becomes the declension id and
     * "model" the preset animation model.
     */
    fun createArguments(model: IntroModel, tag: String) = bundleOf(
        "model" to model,
        "tag" to tag
    )

    @JvmStatic
    private fun onAddChildClicked(fragment: IntroFragment, view: View) {
      // Navigation stays off while the face-grab activity is open, and onFaceGrabResult turns it
      // back on.
      fragment.setNavigationEnabled(false)
      fragment.faceGrabLauncher.launch(FaceGrabActivity.createIntent(fragment.requireContext()))
    }

    @JvmStatic
    private fun onPauseClicked(fragment: IntroFragment, view: View) {
      fragment.navigateBack()
    }

    @JvmStatic
    private fun onFaceGrabResult(fragment: IntroFragment, result: ActivityResult) {
      // Navigation is turned back on for every result, whether it succeeded or not.
      fragment.setNavigationEnabled(true)
      if (result.isOk) {
        fragment.presenter.onFaceGrabSucceeded()
      } else {
        // A cancelled or failed face grab leaves this screen instead of staying without a face.
        fragment.navigateBack()
      }
    }

    @JvmStatic
    private fun enableInteraction(fragment: IntroFragment) {
      // Used as the completion callback of the intro animation, so the host cannot be used until
      // the animation ends.
      fragment.interaction.setInteractionEnabled(true)
    }
  }

  override fun attachInteraction() {
    // Walks up the parent fragments first, then falls back to the activity
    var parent: Fragment? = parentFragment
    // Stops at the nearest ancestor that implements IntroInteraction, so an inner host takes
    // priority over outer ones.
    while (parent != null && parent !is IntroInteraction) {
      parent = parent.parentFragment
    }
    // The parent fragment chain is checked before the activity, and the call fails at once if
    // neither one implements the interface.
    interaction = parent as? IntroInteraction
        ?: requireActivity() as? IntroInteraction
        ?: throw IllegalStateException(
            "No interaction " + IntroInteraction::class.simpleName + " found in parent fragments or parent activity")
    val exerciseProvider = provide<ExerciseProvider>()
    val dataProvider = provide<DataComponentProvider>()
    val contentProvider = provide<ContentComponentProvider>()
    val photoView = provide<PhotoView>()
    val declensionId = requireArguments().getString("tag")
    val presetAnimationModel = requireArguments().getParcelable<IntroModel>("model")
    // Missing arguments make the !! operators throw, so the fragment must be built with
    // createArguments.
    val module = IntroModule(this, declensionId!!, presetAnimationModel!!, interaction)
    val component = IntroComponent.builder()
        .exerciseProvider(exerciseProvider.provide())
        .dataProvider(dataProvider.provide())
        .contentProvider(contentProvider.provide())
        .photoView(photoView.provide())
        .module(module)
        .build()
    // Fills the lateinit fields. They are unusable until this line runs.
    component.inject(this)
  }

  override fun pauseAnimations() {
    super.pauseAnimations()
    animationDelegate.stop()
    presenter.onPause()
  }

  override fun provideViewId(): Int? {
    return binding.root.id
  }

  override fun releasePresenter() {
    presenter.onDestroy()
  }

  override fun resumeAnimations() {
    super.resumeAnimations()
    animationDelegate.start()
    presenter.onResume()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    _binding = IntroBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    presenter.onDestroyView()
    // The presenter is torn down before the binding is cleared, so it can still reach the views
    // during onDestroyView.
    _binding = null
    animationDelegate.release()
  }

  override fun onPause() {
    super.onPause()
    // Goes through pauseAnimations, so the presenter also receives onPause here.
    pauseAnimations()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Enlarges the tap areas of both buttons within the root so small buttons are easier to hit.
    TouchTargetExpander.expand(
        binding.root,
        TouchTarget(binding.pauseButton),
        TouchTarget(binding.addChildPhotoButton))
    setNavigationEnabled(true)
    binding.addChildPhotoButton.setOnClickListener { onAddChildClicked(this, it) }
    binding.pauseButton.setOnClickListener { onPauseClicked(this, it) }
    // Called last, after the listeners are attached, so whatever the presenter triggers finds a
    // ready view.
    presenter.onViewCreated()
  }

  override fun setAddChildVisible(shouldShow: Boolean) {
    binding.addChildPhotoButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
    // The text is set on every call, even when the button is hidden.
    binding.addChildPhotoButton.text = repeatExerciseResourcesProvider.provideAddChildText()
  }

  override fun showFaceGrab(faceGrabImage: FaceGrabImage, teachersFaceBitmap: Bitmap,
      stickerBitmap: Bitmap, backgroundColor: Int, useNarration: Boolean) {
    // The video is shown at once only when the view has a settled layout. Otherwise it waits for
    // the next layout pass.
    if (binding.childFaceIv.isLaidOut && !binding.childFaceIv.isLayoutRequested) {
      PersonalisedVideoManager.show(binding.childFaceIv, faceGrabImage.video())
    } else {
      binding.childFaceIv.addOnLayoutChangeListener(
          object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
              // Removing the listener first makes the video start only once, even if later layout
              // passes happen.
              view.removeOnLayoutChangeListener(this)
              PersonalisedVideoManager.show(binding.childFaceIv, faceGrabImage.video())
            }
          })
    }
    binding.childFaceIv.setImageBitmap(faceGrabImage.bitmap())
    binding.teacherFaceIv.setImageBitmap(teachersFaceBitmap)
    binding.stickerIv.setImageBitmap(stickerBitmap)
    binding.root.setBackgroundColor(backgroundColor)
    animationDelegate.applyLayout(binding.root, binding.childContainer, binding.childFaceIv,
        binding.teacherContainer, binding.teacherFaceIv, binding.teacherIv, binding.teacherPointingIv,
        binding.stickerIv, useNarration)
    // Interaction stays off until the animation reports that it has finished.
    animationDelegate.startAnimation { enableInteraction(this) }
  }

  override fun reset() {
    animationDelegate.finish()
  }
}
