/*
 * Profile screen using view binding, with this fragment acting as the ProfileView that the
 * presenter drives through showTitle, showItems and showStats. inject builds a component around
 * ProfileModule(this) and attaches it. Each fragment lifecycle step then forwards to the matching
 * presenter call. Views and the adapter exist only between onCreateView and onDestroyView, so
 * presenter callbacks must arrive inside that window.
 */
package org.tordanor.tordanor.commonuidata.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import basefragment.BaseFragment2
import data.DataDependenciesProvider
import databinding.ProfileBinding
import features.FeatureComponentProvider
import injection.Injector
import java.time.LocalDate
import java.util.Locale
import network.NetworkComponentProvider
import org.tordanor.tordanor.commonuidata.ui.reminder.RemindersActivity
import profiledomain.ProfileModule
import profiledomain.ProfilePresenter
import profiledomain.ProfileView
import profilelist.Listener
import profilelist.ProfileAdapter
import profilelist.ProfileItem
import profilelist.ProfileResourcesProvider
import strings.StringsModule
import touch.TouchTarget
import views.TouchTargetExpander

class ProfileFragment : BaseFragment2(), ProfileView {

    private var _binding: ProfileBinding? = null
    /**
     * Throws NullPointerException outside the onCreateView to onDestroyView window, because
     * _binding is null there.
     */
    private val binding get() = _binding!!

    /**
     * onCreate reads presenter, so both lateinit fields must be set before presenter.onCreate()
     * runs.
     */
    lateinit var presenter: ProfilePresenter
    lateinit var resourcesProvider: ProfileResourcesProvider

    private lateinit var adapter: ProfileAdapter

    override fun inject() {
        ProfileComponent.builder()
            .network((Injector.get(this) as NetworkComponentProvider).component())
            .features((Injector.get(this) as FeatureComponentProvider).component())
            .strings((Injector.get(this) as StringsModule).component())
            .data((Injector.get(this) as DataDependenciesProvider).component())
            .profileModule(ProfileModule(this))
            .build()
            .attach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.onCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ProfileBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupViews runs before presenter.onViewCreated because a showItems call from the
        // presenter needs the lateinit adapter to exist.
        setupViews()
        presenter.onViewCreated()
        binding.toolbar.setNavigationOnClickListener(::onNavigationClick)
        binding.remindersButton.setOnClickListener(::onRemindersClick)
    }

    private fun setupViews() {
        TouchTargetExpander.expand(
            binding.root,
            TouchTarget(binding.toolbar)
        )

        adapter = ProfileAdapter(
            context = requireContext(),
            listener = object : Listener {
                override fun onItemClick(model: ProfileItem) {
                    presenter.onItemClick(model)
                }
            }
        )

        // With a horizontal layout and reverseLayout set to true, the first item is laid out at
        // the right end and the list grows leftward.
        val layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            true
        )

        binding.recyclerView.layoutManager = layoutManager
        // This tells RecyclerView that item changes never resize the RecyclerView itself, which
        // lets it skip relayout of its own bounds.
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.adapter = adapter
        binding.remindersButton.text = resourcesProvider.remindersText()
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun showStats(model: ProfileItem) {
        // The total seconds are split into hours, minutes and seconds. For example, 3725 gives 1,
        // 2 and 5, shown as "01:02:05". For 125, hours are 0, so "02:05" is passed through
        // timeText instead.
        val t = model.seconds()
        val hours = t / 3600
        val minutes = t % 3600 / 60
        val seconds = t % 60

        if (hours > 0) {
            binding.timeText.text = String.format(
                Locale.getDefault(),
                "%02d:%02d:%02d",
                hours,
                minutes,
                seconds
            )
        } else {
            binding.timeText.text = resourcesProvider.timeText(String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutes,
                seconds
            ))
        }

        // The checks are in priority order. A count of 5 or more wins even when seconds is 0;
        // otherwise a positive seconds value gives the active state; otherwise a date of today
        // gives the today state; anything else falls to the default.
        if (model.count() >= 5) {
            binding.statusText.text = resourcesProvider.highCountText()
            binding.statusImage.setImageResource(resourcesProvider.highCountImage())
        } else if (model.seconds() > 0) {
            binding.statusText.text = resourcesProvider.activeText()
            binding.statusImage.setImageResource(resourcesProvider.activeImage())
        } else if (model.date() == LocalDate.now()) {
            binding.statusText.text = resourcesProvider.todayText()
            binding.statusImage.setImageResource(resourcesProvider.todayImage())
        } else {
            binding.statusText.text = resourcesProvider.defaultText()
            binding.statusImage.setImageResource(resourcesProvider.defaultImage())
        }

        binding.descriptionText.text = resourcesProvider.descriptionText()
    }

    override fun showTitle(text: String) {
        binding.titleText.text = text
    }

    override fun showItems(data: List<ProfileItem>) {
        adapter.setItems(data)
    }

    override fun onDestroyView() {
        // The presenter is told before super.onDestroyView and before the binding is cleared, so
        // it can still reach the views during teardown.
        presenter.onDestroyView()
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's final teardown runs after the fragment's own onDestroy.
        presenter.onDestroy()
    }

    private fun onNavigationClick(view: View) {
        // Navigation goes through the activity's back dispatcher, so any registered back callbacks
        // still run.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onRemindersClick(view: View) {
        val context = requireContext()
        startActivity(RemindersActivity.createIntent(context, false, true))
    }

    companion object
}
