/*
 * Hosts a full-screen minigame: onCreate reads a voucher identifier and a GameType from the
 * launching Intent, picks a theme, starts the injected presenter and the game view, and wires the
 * retry, close and skip buttons. The presenter drives the screen back through the MinigameView
 * callbacks, some of which hop onto the UI thread before touching views. A dialog fragment is
 * shown on demand and dismissed on pause, and dialogWasShown carries that fact to onResume so the
 * dialog is rebuilt instead of the game restarting. The result stays RESULT_CANCELED unless
 * onSuccess runs, and finish also notifies the presenter.
 */
package org.tordanor.tordanor.ui.minigame.activity

import android.app.Activity
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.addCallback
import androidx.activity.OnBackPressedCallback
import base.BaseActivity
import content.ContentComponentProvider
import data.DataComponentProvider
import databinding.MinigameBinding
import di.Injector
import dialog.MinigameDialogFragment
import events.EventComponentProvider
import fullscreen.FullscreenManager
import gameplay.Stage
import insets.InsetsListener
import insets.TouchTarget
import javax.inject.Inject
import minigame.GameType
import minigame.MinigameComponent
import minigame.MinigameModule
import minigame.MinigameView
import minigame.RedeemSource
import network.NetworkComponentProvider
import texts.CloseGameText
import texts.StringsProvider
import theme.StyleIds
import views.TouchTargetExpander

class MinigameActivity : BaseActivity<MinigameComponent>(), MinigameView {

    /**
     * Forwards display-cutout height changes to the presenter; onCreate hands one to
     * TouchTargetExpander along with the close button's touch target.
     */
    private class CutoutListener(private val presenter: RedeemSource) : InsetsListener() {
        override fun onCutoutChanged(cutoutHeight: Int) {
            presenter.onCutoutHeight(cutoutHeight)
        }
    }

    companion object {

        /**
         * The keys must match those read in onCreate, and the type is stored as a Parcelable so
         * getParcelableExtra can read it back. No close_game_text extra is set here, so such
         * launches put the close label on the skip button.
         */
        fun createIntent(context: Context, identifier: String, type: GameType): Intent {
            return Intent(context, MinigameActivity::class.java)
                .putExtra("extra_data", identifier)
                .putExtra("minigame_type", type as Parcelable)
        }

        /**
         * A null Intent or a missing extra both give null.
         */
        fun getExtraData(intent: Intent?): String? {
            return intent?.getStringExtra("extra_data")
        }

    }

    /**
     * Filled in by minigameComponent.inject in createComponent; onCreate uses these only after
     * super.onCreate.
     */
    @Inject
    lateinit var presenter: RedeemSource
    @Inject
    lateinit var stringsProvider: StringsProvider

    @Inject
    lateinit var fullscreenManager: FullscreenManager

    /**
     * Non-null only while a dialog built by showDialog is live; cleared by the dialog's dismiss
     * callback or by dismissDialog.
     */
    private var dialog: MinigameDialogFragment? = null
    private lateinit var binding: MinigameBinding
    // Set when the activity is paused with the dialog open, so onResume can show it again.
    private var dialogWasShown: Boolean = false

    /**
     * onCreate stores RESULT_CANCELED first, so the caller sees OK only if this runs before
     * finish; the launching Intent, extras included, is returned as the data.
     */
    override fun onSuccess() {
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise,
     * so the presenter may call these from any thread.
     */
    override fun hideControlsOnUi() {
        runOnUiThread { hideControls() }
    }

    override fun onStageCleared() {
    }

    override fun setStage(stage: Stage) {
        binding.gameView.setStage(stage)
    }

    override fun showContentOnUi() {
        runOnUiThread { showContent() }
    }

    override fun showDialogOnUiThread() {
        runOnUiThread { showDialogOnUi() }
    }

    override fun resumeGame() {
        binding.gameView.start()
    }

    override fun pauseGame() {
        binding.gameView.pause()
    }

    override fun setBackground(backgroundResId: Int) {
        binding.root.setBackgroundResource(backgroundResId)
    }

    /**
     * Back press, close, skip and the dialog's close all end here, so the presenter hears of each
     * finish call.
     */
    override fun finish() {
        super.finish()
        presenter.onFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! makes a launch without this extra fail at once; createIntent always supplies it
        // and extra_data.
        val gameType = intent.getParcelableExtra<GameType>("minigame_type")!!

        val theme = when (gameType) {
            GameType.BALLOONS -> StyleIds.balloonsTheme
            else -> StyleIds.defaultTheme
        }
        // The theme is set before super.onCreate, the point by which Android expects an activity
        // theme to be in place.
        setTheme(theme)
        super.onCreate(savedInstanceState)

        val voucherIdentifier = intent.getStringExtra("extra_data")!!

        presenter.start(voucherIdentifier, gameType)

        // Finishing here goes through the overridden finish, so the presenter is notified on back
        // press too.
        onBackPressedDispatcher.addCallback(this) {
            onBackPressedCallback(this)
        }

        fullscreenManager.setFullscreen(this, true)
        fullscreenManager.bindToLifecycle(this.lifecycle)
        
        TouchTargetExpander.attach(
            binding.root,
            TouchTarget(binding.closeButton),
            CutoutListener(presenter))

        binding.titleText.text = stringsProvider.title()
        binding.subtitleText.text = stringsProvider.subtitle()

        binding.retryButton.text = stringsProvider.retryText()

        // Example: an Intent carrying CLOSE_SKIP shows the skip string; any other value, or no
        // extra at all, shows the close string.
        val skipButtonText =
            when (intent.getParcelableExtra<CloseGameText>("close_game_text")) {
                CloseGameText.CLOSE_SKIP -> stringsProvider.skipText()
                else -> stringsProvider.closeText()
            }

        binding.skipButton.text = skipButtonText

        binding.gameView.start()

        binding.retryButton.setOnClickListener(this::onRetryClicked)
        binding.closeButton.setOnClickListener(this::onCloseClicked)
        binding.skipButton.setOnClickListener(this::onSkipClicked)
        // Default result, replaced only by onSuccess.
        setResult(Activity.RESULT_CANCELED, intent)

        dialogWasShown = false
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.animationView.release()
        binding.gameView.release()
    }


    override fun onPause() {
        super.onPause()

        binding.gameView.pause()
        binding.animationView.pause()
        // Read before dismissDialog runs, because afterwards dialog is always null.
        dialogWasShown = dialog != null
        dismissDialog()
    }

    override fun onResume() {
        super.onResume()
        if (dialogWasShown) {
            showDialog()
        } else {
            // Nothing else restarts what onPause paused.
            binding.gameView.start()
            binding.animationView.start()
        }
    }

    /**
     * Looks up each parent component from the same Injector, builds the minigame component with a
     * module constructed with this activity, then injects the fields above.
     */
    override fun createComponent(): MinigameComponent {
        val dataComponent = (Injector[this] as DataComponentProvider).dataComponent()
        val contentComponent = (Injector[this] as ContentComponentProvider).contentComponent()
        val networkComponent = (Injector[this] as NetworkComponentProvider).networkComponent()
        val eventComponent = (Injector[this] as EventComponentProvider).eventComponent()

        val minigameComponent = MinigameComponentBuilder.builder()
            .data(dataComponent)
            .content(contentComponent)
            .network(networkComponent)
            .events(eventComponent)
            .module(MinigameModule(this))
            .build()
        minigameComponent.inject(this)

        return minigameComponent
    }

    override fun createContentView(): View {

        // binding is assigned only here, and onCreate, the lifecycle methods and the view
        // callbacks all read it.
        binding = MinigameBinding.inflate(layoutInflater)

        return binding.root
    }

    private fun showContent() {
        binding.animationView.start()

        binding.closeButton.visibility = View.VISIBLE
        val retryButtonText = commonStrings.retryLabel()

        binding.retryButton.text = retryButtonText

        animateIn()
    }

    private fun showDialogOnUi() {
        showDialog()
    }

    /**
     * Skip becomes INVISIBLE rather than GONE, so it keeps its layout space while retry and close
     * collapse.
     */
    private fun hideControls() {
        binding.retryButton.visibility = View.GONE
        binding.closeButton.visibility = View.GONE
        binding.skipButton.visibility = View.INVISIBLE
    }

    /**
     * The fragment gets the game view's id in its arguments and is shown into the root view's id;
     * its three callbacks clear the reference, restart the game or finish the activity.
     */
    private fun showDialog() {
        dialog = MinigameDialogFragment().also {
            val args = Bundle().also {
                it.putInt("parentId", binding.gameView.id)
            }
            it.arguments = args
            it.setOnDismiss(this@MinigameActivity::clearDialogRef)
            it.setOnRestart(this@MinigameActivity::restartGame)
            it.setOnClose(this@MinigameActivity::closeActivity)

            it.show(binding.root.id, supportFragmentManager, MinigameDialogFragment::class.java.simpleName)
        }
        // Cleared once the flag has been acted on; onPause sets it again from the dialog
        // reference.
        dialogWasShown = false
    }

    private fun clearDialogRef() {
        dialog = null
    }

    private fun dismissDialog() {
        // With no open dialog this only clears an already-null field.
        dialog?.dismiss()
        dialog = null
    }

    private fun restartGame() {
        binding.gameView.start()
    }

    private fun closeActivity() {
        finish()
    }

    private fun onSkipClicked(v: View) {
        finish()
    }

    private fun onCloseClicked(v: View) {
        finish()
    }

    private fun onRetryClicked(v: View) {
        presenter.retry()
    }

    private fun onBackPressedCallback(callback: OnBackPressedCallback) {
        finish()
    }

    /**
     * The three animators share the same holders and start together, so retry, title and subtitle
     * grow from zero to full size in step over 500 ms.
     */
    private fun animateIn() {
        val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f, 1.0f)
        val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f, 1.0f)

        val animator1 = ObjectAnimator.ofPropertyValuesHolder(binding.retryButton, scaleX, scaleY)
        animator1.duration = 500

        val animator2 = ObjectAnimator.ofPropertyValuesHolder(binding.titleText, scaleX, scaleY)
        animator2.duration = 500

        val animator3 = ObjectAnimator.ofPropertyValuesHolder(binding.subtitleText, scaleX, scaleY)
        animator3.duration = 500

        animator1.start()
        animator2.start()
        animator3.start()

        // Visibility is switched on after the animators start at scale 0, so the views grow from
        // nothing instead of appearing at full size first.
        binding.retryButton.visibility = View.VISIBLE
        binding.titleText.visibility = View.VISIBLE
        binding.subtitleText.visibility = View.VISIBLE
    }
}
