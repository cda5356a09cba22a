/*
 * Shows a CameraX preview for taking a face photo, or lets the user pick one from the gallery, and
 * passes the result to the injected presenter. onCreate finds the host that implements
 * GrabCameraInteraction and injects dependencies. onViewCreated then routes every button to the
 * presenter, which calls back through the GrabCameraView methods such as initCamera, takePhoto,
 * showPreview, openGallery and openAppSettings. initCamera fetches the ProcessCameraProvider once,
 * caches it, and lets bindCameraUseCases choose a lens and bind preview and capture to the view
 * lifecycle. onPause releases the camera, and view access is valid only between onCreateView and
 * onDestroyView.
 */
package org.tordanor.tordanor.ui.facegrab.camera

import grabcamera.GrabCameraInteraction
import grabcamera.GrabCameraModule
import grabcamera.GrabCameraPresenter
import grabcamera.GrabCameraView

import databinding.FragmentGrabCameraBinding

import facegrab.FaceGrabComponentProvider
import facegrab.FaceGrabResourcesProvider

import injection.component

import viewutils.TouchTargetExpander

import touch.TouchTarget

import base.BaseFragment

import data.DataComponentProvider

import content.ContentComponentProvider

import network.NetworkComponentProvider

import logging.Logger

import disposable.Disposable

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.common.util.concurrent.ListenableFuture

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch

class GrabCameraFragment : BaseFragment(), GrabCameraView {

    companion object

    /**
     * Non-null only between onCreateView and onDestroyView; code reads it through the binding
     * getter at the bottom, which throws outside that window.
     */
    private var _binding: FragmentGrabCameraBinding? = null

    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Cached after the first await in initCamera, so later initCamera calls rebind on it at once
     * instead of fetching it again.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by bindCameraUseCases and cleared after a capture succeeds or fails, so takePhoto does
     * nothing until the camera is bound again.
     */
    private var imageCapture: ImageCapture? = null

    private lateinit var interaction: GrabCameraInteraction
    /**
     * onPause removes all its pending callbacks and messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is started; a picked image goes to onGalleryResult.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onGalleryResult(uri)
    }

    /**
     * False when there are no arguments or the "skip" key is absent.
     */
    private val shouldSkip: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getBoolean("skip") == true
    }

    @Inject
    lateinit var presenter: GrabCameraPresenter
    @Inject
    lateinit var faceGrabResourcesProvider: FaceGrabResourcesProvider

    private var cameraJob: Job? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parent fragments are searched first, the host activity last
        var parent: Fragment? = parentFragment
        // Walks up the fragment chain and stops at the first ancestor that implements
        // GrabCameraInteraction.
        while (parent != null && parent !is GrabCameraInteraction) {
            parent = parent.parentFragment
        }
        // If no ancestor fragment matches, the activity is tried; if that fails too, error throws
        // IllegalStateException and creation stops.
        val hostInteraction = parent as? GrabCameraInteraction ?: requireActivity() as? GrabCameraInteraction
        interaction = hostInteraction
            ?: error("No interaction ${GrabCameraInteraction::class.simpleName} found in parent fragments or parent activity")

        // Injection fills presenter and faceGrabResourcesProvider here, and it must finish before
        // onViewCreated reads them.
        GrabCameraComponent.builder()
            .dataComponent(component<DataComponentProvider>().component())
            .contentComponent(component<ContentComponentProvider>().component())
            .resourcesComponent(component<FaceGrabComponentProvider>().component())
            .networkComponent(component<NetworkComponentProvider>().component())
            .module(GrabCameraModule(this, this, interaction))
            .build()
            .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGrabCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        disposable?.dispose()

        cameraProviderFuture?.cancel(true)
        cameraProviderFuture = null

        _binding = null

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        // Cancelling the job stops a pending provider fetch from binding after the pause, and
        // unbindAll releases the camera for other apps.
        cameraJob?.cancel()
        cameraProvider?.unbindAll()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TouchTargetExpander.expand(
            binding.root,
            TouchTarget(binding.header.btnBack),
            TouchTarget(binding.header.btnSkip)
        )

        // Parent fragments are searched first, the host activity last
        var parent: Fragment? = parentFragment
        while (parent != null && parent !is GrabCameraInteraction) {
            parent = parent.parentFragment
        }
        val hostInteraction: GrabCameraInteraction = parent as? GrabCameraInteraction
            ?: requireActivity() as? GrabCameraInteraction
            ?: error("No interaction ${GrabCameraInteraction::class.simpleName} found in parent fragments or parent activity")

        binding.header.titleView.text = faceGrabResourcesProvider.title()
        binding.header.subtitleView.text = faceGrabResourcesProvider.subtitle()

        binding.header.btnBack.setOnClickListener { hostInteraction.onBackPressed() }

        binding.header.progressIndicator.progress = 1

        binding.hintView.text = faceGrabResourcesProvider.hint()
        binding.flashButton.text = faceGrabResourcesProvider.flashLabel()

        // Both stay disabled until bindCameraUseCases confirms that a camera exists and enables
        // the controls.
        binding.switchButton.isEnabled = false
        binding.galleryButton.isEnabled = false

        binding.switchButton.setOnClickListener {
            presenter.switchCamera()
        }

        binding.captureButton.setOnClickListener {
            presenter.requestCapture()
        }

        binding.galleryButton.setOnClickListener {
            presenter.requestGallery()
        }

        binding.flashButton.setOnClickListener {
            presenter.toggleFlash()
        }

        // The skip button is shown only when the fragment was opened with the "skip" argument set
        // to true.
        if (shouldSkip) {
            binding.header.btnSkip.visibility = View.VISIBLE
            binding.header.btnSkip.text = faceGrabResourcesProvider.skipLabel()
            binding.header.btnSkip.setOnClickListener { hostInteraction.onSkipPressed() }
        }
    }

    override fun onPermissionsResult(permissionResult: Map<String, Boolean>) {
        presenter.onPermissionsResult(permissionResult)
    }

    /**
     * The first call suspends in the view lifecycle scope until the provider is ready. Later
     * calls, such as a camera switch, unbind the current use cases and bind them again with the
     * new lens.
     */
    override fun initCamera(lensFacing: Int) {
        if (cameraProvider == null) {
            cameraJob?.cancel()
            cameraJob = viewLifecycleOwner.lifecycleScope.launch {
                // await suspends on the ListenableFuture; the coroutine is cancelled with the view
                // lifecycle or by onPause.
                cameraProvider = ProcessCameraProvider.getInstance(requireContext()).await()
                bindCameraUseCases(cameraProvider!!, lensFacing)
            }
        } else {
            cameraProvider?.unbindAll()
            bindCameraUseCases(cameraProvider!!, lensFacing)
        }
    }

    /**
     * The loading overlay fades in from transparent while capture and switch are disabled;
     * bindCameraUseCases hides it again.
     */
    override fun showPreview() {
        binding.loadingOverlay.visibility = View.VISIBLE
        binding.loadingOverlay.alpha = 0.0f
        binding.loadingOverlay.animate().alpha(1.0f)
        disableCameraControls()
    }

    override fun takePhoto() {
        // Disabling these first keeps a second tap from starting another capture while this one
        // runs.
        binding.switchButton.isEnabled = false
        binding.galleryButton.isEnabled = false
        binding.captureButton.isEnabled = false

        imageCapture?.let { imageCapture ->
            imageCapture.takePicture(
                ContextCompat.getMainExecutor(requireContext()),
                object : ImageCapture.OnImageCapturedCallback() {
                    // The preview's on-screen size is passed along with the image so the presenter
                    // can relate the frame to what the user saw.
                    override fun onCaptureSuccess(imageProxy: ImageProxy) {
                        presenter.onImageCaptured(
                            imageProxy,
                            Size(
                                binding.previewView.width,
                                binding.previewView.height
                            )
                        )
                        // Clearing the reference and unbinding freezes the preview after a
                        // successful shot.
                        this@GrabCameraFragment.imageCapture = null
                        cameraProvider?.unbindAll()
                    }

                    override fun onError(exception: ImageCaptureException) {
                        // The exception's own message is shown when it has one; otherwise the
                        // provider's generic error text is used.
                        showError(exception.localizedMessage ?: faceGrabResourcesProvider.errorMessage())
                        this@GrabCameraFragment.imageCapture = null
                    }
                }
            )
        }
    }

    override fun openGallery() {
        // The MIME filter limits the picker to images.
        galleryLauncher.launch("image/*")
    }

    override fun openAppSettings() {
        // Opens this app's system details page, where the user can grant a denied camera
        // permission.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", requireContext().packageName, null)
        }
        startActivity(intent)
    }

    private fun bindCameraUseCases(cameraProvider: ProcessCameraProvider, initialLens: Int) {
        val front = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        val back = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)

        // Controls are enabled first and then disabled again where needed. For example, with only
        // a back camera, the switch button is dimmed and the lens is forced to LENS_FACING_BACK,
        // whatever initialLens was.
        enableCameraControls()
        val lensFacing = when {
            !front && !back -> {
                Logger.log("No cameras detected.")
                disableCameraControls()
                // Returning here skips binding entirely, so the loading overlay stays in its
                // current state and capture stays disabled.
                return
            }

            !front -> {
                Logger.log("No front camera. Camera switching disabled. Facing locked to back camera.")
                disableSwitchButton()
                CameraSelector.LENS_FACING_BACK
            }

            !back -> {
                Logger.log("No back camera. Camera switching disabled. Facing locked to front camera.")
                disableSwitchButton()
                CameraSelector.LENS_FACING_FRONT
            }

            else -> initialLens
        }

        binding.loadingOverlay.visibility = View.GONE
        // enableCameraControls restores only the capture button's alpha, so capture is re-enabled
        // here once a lens is chosen.
        binding.captureButton.isEnabled = true

        val preview = Preview.Builder().build()
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        imageCapture = ImageCapture.Builder()
            .build()

        // Binding to viewLifecycleOwner makes CameraX stop the camera when the view lifecycle
        // stops.
        cameraProvider.bindToLifecycle(viewLifecycleOwner, cameraSelector, imageCapture, preview)

        // The preview stays invisible until frames actually stream, which hides the blank or stale
        // surface shown while the camera starts.
        binding.previewView.previewStreamState.observe(viewLifecycleOwner) { state ->
            if (state == PreviewView.StreamState.STREAMING) {
                binding.previewView.alpha = 1.0f
            } else {
                binding.previewView.alpha = 0.0f
            }
        }
    }

    private fun disableCameraControls() {
        disableCaptureButton()
        disableSwitchButton()
    }

    private fun disableSwitchButton() {
        binding.switchButton.alpha = 0.5f
        binding.switchButton.isEnabled = false
    }

    private fun disableCaptureButton() {
        binding.captureButton.alpha = 0.5f
        binding.captureButton.isEnabled = false
    }

    /**
     * The capture button's isEnabled is left alone here; bindCameraUseCases sets it only after a
     * usable lens is found.
     */
    private fun enableCameraControls() {
        binding.captureButton.alpha = 1.0f
        binding.switchButton.alpha = 1.0f
        binding.switchButton.isEnabled = true
        binding.galleryButton.alpha = 1.0f
        binding.galleryButton.isEnabled = true
    }

    private fun onGalleryResult(uri: Uri?) {
        // GetContent returns null when the user cancels the picker, and that case is ignored.
        uri?.let {
            presenter.onGalleryImageSelected(requireContext().contentResolver, it)
        }
    }

    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val binding: FragmentGrabCameraBinding
        get() = _binding!!
}
