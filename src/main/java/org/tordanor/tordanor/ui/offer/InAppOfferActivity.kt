/*
 * Hosts the in-app offer flow. createIntent packs the chosen InAppOffer under "extra_offer_type",
 * and onCreate reads it back and adds InAppOfferFragment into R.id.container with that offer as
 * its arguments. The activity is also the InteractionHost: its onInteraction reacts to
 * NavigateHome coming up from the fragment by restarting MainActivity.
 */
package org.tordanor.tordanor.ui.offer

import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import baseactivity.BaseActivity
import cd.f_2
import cd.h_2
import databinding.ActivityOfferBinding
import inappoffer.InAppOffer
import interactions.Interaction
import interactions.InteractionEvent
import interactions.InteractionHost
import offerflow.NavigateHome
import org.tordanor.tordanor.ui.main.MainActivity
import res.R

class InAppOfferActivity : BaseActivity<Unit>(), Interaction, InteractionHost {

    companion object IntentFactory {
        fun createIntent(context: Context, inAppOffer: InAppOffer): Intent {
            // The key must match the one onCreate reads back from the intent.
            return Intent(context, InAppOfferActivity::class.java).putExtra("extra_offer_type", inAppOffer as Parcelable)
        }
    }

    private lateinit var binding : ActivityOfferBinding

    override val eventSubject: f_2<Any> = h_2.q()

    override val interaction: Interaction
        get() = this

    override fun onInteraction(event: InteractionEvent) {
        when(event) {
            // Starts MainActivity through a task stack that holds only that one intent.
            NavigateHome -> {
                TaskStackBuilder.create(this)
                    .addNextIntent(Intent(this, MainActivity::class.java))
                    .startActivities()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.container,
                InAppOfferFragment::class.java,
                InAppOfferFragment.createArguments(intent.getSerializableExtra("extra_offer_type") as InAppOffer))
            transaction.commit()
        }
    }

    override fun inflateContentView(): View {
        binding = ActivityOfferBinding.inflate(layoutInflater)
        return binding.root
    }
}
