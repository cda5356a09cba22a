/*
 * Hosts the face grab flow. The activity builds its injection component, inflates its binding and
 * hands the lifecycle to the injected fullscreen manager. On a fresh start it places a
 * FaceGrabFragment for the exercise entry source into faceGrabContainer. The fragment reports back
 * through FaceGrabInteraction, and the activity turns that report into its result before
 * finishing.
 */
package org.tordanor.tordanor.ui.facegrab

import source.EntrySource
import facecapture.FaceGrabActivityModule
import facecapture.FaceGrabComponent
import facecapture.FaceGrabInteraction
import facecapture.R
import databinding.FaceGrabActivityBinding
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import fullscreen.FullscreenManager
import fullscreen.InteractionHost
import baseactivity.BaseActivity
import javax.inject.Inject

class FaceGrabActivity : BaseActivity<FaceGrabComponent>(), FaceGrabInteraction, InteractionHost {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, FaceGrabActivity::class.java)
        }
    }

    @Inject
    lateinit var fullscreenManager: FullscreenManager

    private lateinit var binding: FaceGrabActivityBinding

    override fun createComponent(): FaceGrabComponent {
        return DaggerFaceGrabActivityComponent.builder()
            .module(FaceGrabActivityModule())
            .build().also {
                // Injection fills fullscreenManager, which is lateinit. Reading it in onCreate or
                // bindLifecycle before this runs would throw.
                it.inject(this)
            }
    }

    override fun createRootView(): View {
        binding = FaceGrabActivityBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun bindLifecycle(lifecycle: Lifecycle) {
        fullscreenManager.observe(lifecycle)
    }

    override fun onFaceCaptureResult(faceCaptured: Boolean) {
        // A failed capture finishes without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        if(faceCaptured) {
            setResult(Activity.RESULT_OK)
        }

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fullscreenManager.attach(this)

        // A recreated activity keeps the fragment that the system restored.
        if (savedInstanceState == null) showFaceGrabFragment()
    }

    private fun showFaceGrabFragment() {
        val captureArguments = FaceGrabFragment.createArguments(EntrySource.EXERCISE)

        val fragment = FaceGrabFragment.newInstance(captureArguments)

        val transaction = supportFragmentManager.beginTransaction()
        // Replace rather than add, so the container holds one capture fragment, tagged with its
        // class name.
        transaction.replace(R.id.faceGrabContainer, fragment, fragment.javaClass.name)
        transaction.commit()
    }
}
