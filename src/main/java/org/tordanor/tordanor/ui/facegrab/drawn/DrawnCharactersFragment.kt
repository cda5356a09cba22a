/*
 * Shows twelve image buttons for picking a drawn face, fills them with the faces it is given, and
 * lets one be selected and confirmed. Dependencies are injected only after the nearest parent
 * fragment or activity implementing DrawnCharactersInteraction is found, because the injection
 * module needs it. The selection state, the button list and the confirm button all go through the
 * binding, which exists only from onCreateView to onDestroyView. showFaces tags each button with a
 * face id. A tap stores that tag, and confirm passes it to the presenter.
 */
package org.tordanor.tordanor.ui.facegrab.drawn

import databinding.DrawnCharactersBinding
import facegrab.FaceGrabResourcesProvider
import facegrab.PhotoComponentProvider
import drawncharacters.DrawnCharactersInteraction
import drawncharacters.DrawnCharactersModule
import drawncharacters.DrawnCharactersPresenter
import drawncharacters.DrawnCharactersView
import coil.Coil
import coil.request.ImageRequest
import injection.Injector
import content.ContentComponentProvider
import faces.Face
import touch.TouchTarget
import extensions.expandTouchTargets
import data.DataComponentProvider
import base.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import javax.inject.Inject

class DrawnCharactersFragment : BaseFragment(), DrawnCharactersView {

    @Inject
    lateinit var presenter: DrawnCharactersPresenter
    @Inject
    lateinit var faceGrabResourcesProvider: FaceGrabResourcesProvider
    private lateinit var interaction: DrawnCharactersInteraction

    private var bindingInternal: DrawnCharactersBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val binding: DrawnCharactersBinding
        get() = bindingInternal!!

    /**
     * Holds the tapped button's tag, which showFaces sets to the face id, and null means nothing
     * is selected. The setter touches the binding, so assign it only while the view exists. The
     * initial null does not run the setter, so the confirm button starts with the layout's enabled
     * state.
     */
    private var selectedIndex: Int? = null
        set(value) {
            field = value
            binding.confirm.isEnabled = field != null
        }

    /**
     * Built anew from the current binding on every read, in this fixed order, so face i of a list
     * lands on button i.
     */
    private val faceButtons: List<ImageButton>
        get() = listOf(
            binding.face1, binding.face2, binding.face3, binding.face4,
            binding.face5, binding.face6, binding.face7, binding.face8,
            binding.face9, binding.face10, binding.face11, binding.face12
        )

    override fun injectDependencies() {
        // walk up the parent fragments, then fall back to the activity
        var parent: Fragment? = parentFragment
        // Stops at the nearest ancestor fragment that implements the interaction. If none does,
        // parent ends up null and the activity is tried next.
        while (parent != null && parent !is DrawnCharactersInteraction) {
            parent = parent.parentFragment
        }
        interaction = parent as? DrawnCharactersInteraction
            ?: requireActivity() as? DrawnCharactersInteraction
            ?: throw IllegalStateException(
                "No interaction " + DrawnCharactersInteraction::class.simpleName + " found in parent fragments or parent activity"
            )

        DaggerDrawnCharactersComponent.builder()
            .dataComponent(Injector.getComponentProvider<DataComponentProvider>(this).dataComponent)
            .contentComponent(Injector.getComponentProvider<ContentComponentProvider>(this).contentComponent)
            .photoComponent(Injector.getComponentProvider<PhotoComponentProvider>(this).photoComponent)
            .drawnCharactersModule(DrawnCharactersModule(this, interaction))
            .build().inject(this)
    }

    override fun showFaces(faces: List<Face>) {
        // Expects at most twelve faces, because a thirteenth would index past faceButtons and
        // throw. Buttons past the list's size keep no tag.
        faces.forEachIndexed { index, face ->
            val button = faceButtons[index]

            button.tag = face.id

            val imageView = button as ImageView
            val request = ImageRequest.Builder(imageView.context)
                .data(face.drawableId)
                .target(imageView)
                .build()

            // The load is asynchronous, so the image may appear after showFaces returns.
            Coil.imageLoader(imageView.context).enqueue(request)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        bindingInternal = DrawnCharactersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // After this, any binding access, including setting selectedIndex, throws until the next
        // onCreateView.
        bindingInternal = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.root.expandTouchTargets(TouchTarget(binding.btnBack), TouchTarget(binding.title))

        binding.title.text = faceGrabResourcesProvider.title()
        binding.caption.text = faceGrabResourcesProvider.caption()
        binding.subtitle.text = faceGrabResourcesProvider.subtitle()
        binding.confirm.text = faceGrabResourcesProvider.confirmLabel()

        binding.confirm.setOnClickListener {
            // Does nothing while no face is selected.
            selectedIndex?.let(presenter::confirmSelection)
        }

        binding.btnBack.setOnClickListener {
            interaction.onBack()
        }

        faceButtons.forEach { button ->
            button.setOnClickListener { clicked ->
                // A button that got no face has no tag, and its tap is ignored.
                val index = clicked.tag as? Int ?: return@setOnClickListener
                clicked.isActivated = true
                selectedIndex = index

                // Clearing every other button keeps exactly one activated at a time.
                faceButtons.filter { it != clicked }.forEach { it.isActivated = false }
            }
        }

        // Called last, so the buttons already have listeners before any faces are shown.
        presenter.loadFaces()

    }

}
