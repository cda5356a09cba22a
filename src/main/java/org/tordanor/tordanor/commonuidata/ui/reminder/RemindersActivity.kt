/*
 * Hosts ReminderFragment as a standalone screen. createIntent stores the skip and back flags as
 * extras, and onCreate copies them into the fragment's arguments. As the ReminderHost, the
 * activity closes itself when the reminder is dismissed or done.
 */
package org.tordanor.tordanor.commonuidata.ui.reminder

import android.content.Context
import android.content.Intent
import android.os.Bundle

import bindings.RemindersActivityBinding
import reminders.ReminderHost
import activitybase.BaseActivity
import model.ActivityModel
import resources.R

class RemindersActivity : BaseActivity<ActivityModel>(), ReminderHost {

    companion object Factory {
        private const val ARG_ALLOW_SKIP = "arg_allow_skip"
        private const val ARG_SHOW_BACK = "arg_show_back"

        fun createIntent(
            context: Context,
            allowSkip: Boolean = false,
            showBack: Boolean = false
        ) = Intent(context, RemindersActivity::class.java)
                .putExtra(ARG_ALLOW_SKIP, allowSkip)
                .putExtra(ARG_SHOW_BACK, showBack)
    }

    override fun createContentView() = RemindersActivityBinding
        .inflate(layoutInflater)
        .root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // Missing extras default to false, matching createIntent's defaults.
            val allowSkip = intent.getBooleanExtra(ARG_ALLOW_SKIP, false)
            val showBack = intent.getBooleanExtra(ARG_SHOW_BACK, false)
            supportFragmentManager.beginTransaction().add(
                R.id.remindersContainer,
                ReminderFragment.newInstance(allowSkip, showBack),
                ReminderFragment::class.java.name
            ).commit()
        }
    }

    /**
     * Dismissed and done are handled the same way: the screen closes.
     */
    override fun onReminderDismissed() {
        finish()
    }

    override fun onReminderDone() {
        finish()
    }

}
