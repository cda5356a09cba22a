/*
 * Receives a broadcast that carries a parcelable GamingEvent, records it through an
 * AnalyticsManager and passes exercise start and finish events on to ReviewManager. Each onReceive
 * first injects the receiver's fields, then reads the event, tracks it and finally dispatches it,
 * so every valid event is tracked whether or not it is dispatched.
 */
package org.tordanor.tordanor.ui.gaming.analytics

import tracking.Analytics
import logging.Logger
import analyticsmanager.AnalyticsManager
import injection.injector
import component.AppComponent
import gamingevents.GamingEvent
import org.tordanor.tordanor.manager.language.LanguageManager
import org.tordanor.tordanor.manager.review.ReviewManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import java.util.LinkedHashMap
import javax.inject.Inject

class GamingBroadcastReceiver : BroadcastReceiver() {

    @Inject
    lateinit var reviewManager: ReviewManager

    @Inject
    lateinit var languageManager: LanguageManager

    @Inject
    lateinit var analytics: Analytics

    private lateinit var analyticsManager: AnalyticsManager

    private fun handleExerciseFinish(args: Map<String, Any>) {
        // A missing or non-String finishType returns early, and only the value "completion"
        // counts, so any other finish type does nothing.
        val finishType = args["finishType"] as? String ?: return
        if (finishType == "completion") {
            reviewManager.onExerciseCompleted()
        }
    }

    private fun requestReview() {
        reviewManager.onExerciseStarted()
    }

    private fun dispatchGamingEvent(gamingEvent: GamingEvent, args: Map<String, Any>) {
        // Matching is by exact name, and any other name is tracked in onReceive but not
        // dispatched.
        when (gamingEvent.name()) {
            "ExerciseStart" -> requestReview()
            "ExerciseFinish" -> handleExerciseFinish(args)
            else -> {
                // Ignore
            }
        }
    }

    private fun Bundle.toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Keys whose value is null are skipped, because the map holds non-null values.
        for (key in keySet()) get(key)?.let {
            map[key] = it
        }
        return map
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Injection runs on every broadcast, before any of the lateinit fields are read.
        injector<AppComponent>(context).component().inject(this)

        // With no event extra, the receiver logs the error and returns without tracking anything.
        val gamingEvent: GamingEvent = intent.getParcelableExtra<GamingEvent>("extra_gaming_event") ?: run {
            Logger.error(IllegalStateException("No gaming event received"), "Error")
            return
        }

        Logger.debug("Gaming event received: $gamingEvent")

        analyticsManager = AnalyticsManager(context, languageManager, analytics)

        // Null params become an empty map, so tracking and dispatch always get a map.
        val eventArgs = gamingEvent.params()?.toMap() ?: LinkedHashMap()

        analyticsManager.trackEvent(gamingEvent.name(), eventArgs, gamingEvent.details())

        dispatchGamingEvent(gamingEvent, eventArgs)
    }
}
