/*
 * Runs a reminder setup screen where the user picks a notification time and weekdays. Each tap
 * goes to the injected ReminderPresenter, which updates the screen again through the ReminderView
 * callbacks (showTime, showTimePicker, showNotificationDays). Arguments built by createArguments
 * decide whether the skip and back buttons are shown. inject builds a Dagger component from
 * providers found through Injector and from the nearest ReminderHost. The binding and dayButtons
 * exist only between onCreateView and onDestroyView, and setupViews fills them before
 * presenter.onViewCreated runs.
 */
package org.tordanor.tordanor.commonuidata.ui.reminder

import io.noties.markwon.Markwon
import strings.ReminderStrings
import strings.StringsModule
import injection.Injector
import network.NetworkComponentProvider
import content.ContentComponentProvider
import bindings.ReminderFragmentBinding
import viewutils.TouchTargetExpander
import alarms.AlarmOptions
import reminders.ReminderHost
import reminders.ReminderPresenter
import reminders.ReminderView
import reminders.ReminderViewModule
import touch.TouchTarget
import fragmentbase.BaseFragment
import timeformat.TimeFormats
import resources.R

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import java.time.LocalTime

import javax.inject.Inject

class ReminderFragment : BaseFragment(), ReminderView {

    companion object Factory {

        private const val ARG_ALLOW_SKIP = "arg_allow_skip"
        private const val ARG_SHOW_BACK = "arg_show_back"

        private const val VISIBILITY_GONE = View.GONE

        fun newInstance(
            allowSkip: Boolean,
            showBack: Boolean
        ) = ReminderFragment().apply { arguments = createArguments(allowSkip, showBack) }

        /**
         * showBack defaults to false, so a caller passing only allowSkip gets a fragment without a
         * back button.
         */
        fun createArguments(
            allowSkip: Boolean,
            showBack: Boolean = false
        ) = Bundle().apply {
            putBoolean(ARG_ALLOW_SKIP, allowSkip)
            putBoolean(ARG_SHOW_BACK, showBack)
        }
    }

    @Inject lateinit var presenter: ReminderPresenter
    @Inject lateinit var stringsProvider: ReminderStrings
    @Inject lateinit var alarmOptions: AlarmOptions

    /**
     * Holds the seven day buttons in order 0..6, so position i matches notificationDays[i] and the
     * index sent to onDayToggled.
     */
    private val dayButtons = mutableListOf<View>()

    private lateinit var markwon: Markwon

    private var _binding: ReminderFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    private val binding get() = _binding!!

    override fun showNotificationDays(notificationDays: BooleanArray) {
        // The loop stops at the shorter length: an array of 5 updates buttons 0..4, and an array
        // of 10 ignores entries 7..9. If the list is still empty, nothing changes.
        for (i in 0 until notificationDays.size.coerceAtMost(dayButtons.size)) {
            dayButtons[i].isActivated = notificationDays[i]
        }
    }

    override fun showTimePicker(localTime: LocalTime) {
        // Opens at the given time, follows the device's 12/24-hour setting, and hands the chosen
        // hour and minute back to the presenter.
        TimePickerDialog(
            context,
            R.style.TimePickerDialogTheme,
            { _, hour: Int, minute: Int -> presenter.onTimeSelected(hour, minute) },
            localTime.hour,
            localTime.minute,
            DateFormat.is24HourFormat(context)
        ).show()
    }

    override fun showTime(localTime: LocalTime) {
        binding.buttonTime.text = localTime.format(TimeFormats.timeFormatter())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before any view exists because setupViews uses it to render the description text
        // as Markdown.
        markwon = Markwon.builder(requireContext())
            .usePlugin(F9.s_2.l())
            .build()
        presenter.onCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ReminderFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()

        // Runs after setupViews, so the text, listeners and dayButtons are ready when the
        // presenter pushes its state.
        presenter.onViewCreated()
    }

    override fun onDestroyView() {
        // Clearing drops references to the destroyed views; without it, the next setupViews would
        // append a second set and shift nothing back to index 0.
        dayButtons.clear()
        _binding = null
        super.onDestroyView()
    }

    private fun setupViews() {
        // Enlarges the tap areas of the back button, skip button and icon within the root view.
        TouchTargetExpander.expand(
            binding.root,
            TouchTarget(binding.backButton),
            TouchTarget(binding.buttonSkip),
            TouchTarget(binding.ivIcon),
        )

        binding.buttonSkip.text = stringsProvider.skipButton()
        binding.tvTitle.text = stringsProvider.title()
        markwon.setMarkdown(binding.tvDescription, stringsProvider.description())
        binding.tvDaysTitle.text = stringsProvider.daysTitle()

        binding.buttonDay0.text = stringsProvider.day0()
        binding.buttonDay1.text = stringsProvider.day1()
        binding.buttonDay2.text = stringsProvider.day2()
        binding.buttonDay3.text = stringsProvider.day3()
        binding.buttonDay4.text = stringsProvider.day4()
        binding.buttonDay5.text = stringsProvider.day5()
        binding.buttonDay6.text = stringsProvider.day6()

        binding.buttonConfirm.text = stringsProvider.confirmButton()

        // requireArguments throws if the fragment has no Bundle; a missing key reads as false,
        // hiding the button.
        val allowSkip = requireArguments().getBoolean(ARG_ALLOW_SKIP)
        binding.buttonSkip.visibility = if (allowSkip) View.VISIBLE else VISIBILITY_GONE

        val showBack = requireArguments().getBoolean(ARG_SHOW_BACK)
        binding.backButton.visibility = if (showBack) View.VISIBLE else VISIBILITY_GONE

        binding.buttonTime.setOnClickListener { presenter.onTimeClicked() }
        // Confirm passes through the exact-alarm check instead of calling the presenter directly.
        binding.buttonConfirm.setOnClickListener { requestExactAlarmPermission() }
        binding.buttonSkip.setOnClickListener { presenter.onSkipClicked() }
        binding.backButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

        dayButtons.add(binding.buttonDay0)
        dayButtons.add(binding.buttonDay1)
        dayButtons.add(binding.buttonDay2)
        dayButtons.add(binding.buttonDay3)
        dayButtons.add(binding.buttonDay4)
        dayButtons.add(binding.buttonDay5)
        dayButtons.add(binding.buttonDay6)

        dayButtons.forEachIndexed { index, view ->
            view.setOnClickListener { toggleDay(view, index) }
        }
    }

    private fun toggleDay(view: View, index: Int) {
        // The button's own activated state is what gets toggled, and the new value is reported,
        // e.g. tapping inactive button 2 sends (2, true).
        view.isActivated = !view.isActivated
        presenter.onDayToggled(index, view.isActivated)
    }

    private fun requestExactAlarmPermission() {
        // Only with exact-alarm permission does confirm reach the presenter. Otherwise the user is
        // sent to settings, and nothing here re-triggers confirm when they come back.
        if (alarmOptions.canScheduleExactAlarms()) presenter.onConfirmClicked()
        else {
            // Send the user to the system settings where exact alarms can be allowed
            val intent = alarmOptions.exactAlarmSettingsIntent(requireContext())
            // When no settings intent exists, only the message call below runs, and the screen
            // stays as it is.
            if (intent != null) startActivity(intent)
            else Hl.a_2.a.o("Exact alarm not allowed but no Intent available to enable it.")
        }
    }

    override fun inject() {
        // Each provider is looked up and cast; a provider that does not implement the expected
        // interface throws ClassCastException.
        val builder = DaggerReminderComponent.builder()
            .networkComponent((Injector.findProvider(this) as NetworkComponentProvider).networkComponent())
            .contentComponent((Injector.findProvider(this) as ContentComponentProvider).contentComponent())
            .stringsComponent((Injector.findProvider(this) as StringsModule).stringsComponent())

        // The host is the nearest parent fragment implementing it, else the activity
        var parent: Fragment? = parentFragment
        // Stops at the first ancestor fragment that is a ReminderHost, or ends at null if none is.
        while (parent != null && parent !is ReminderHost) {
            parent = parent.parentFragment
        }
        // A host fragment takes priority over the activity; if neither implements ReminderHost,
        // injection fails with IllegalStateException.
        val host = parent as? ReminderHost
            ?: requireActivity() as? ReminderHost
            ?: throw IllegalStateException(
                "No interaction " + ReminderHost::class.simpleName +
                    " found in parent fragments or parent activity"
            )

        // The view module receives this fragment as the view and the found host, giving the
        // presenter both ends.
        builder
            .reminderViewModule(ReminderViewModule(this, host))
            .build()
            .inject(this)
    }

}
