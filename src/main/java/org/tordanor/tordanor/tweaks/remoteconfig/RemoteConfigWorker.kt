/*
 * Runs a background fetch of the tweak configuration under WorkManager. The constructor injects
 * the fetcher, so it is ready before doWork runs. doWork reports success, or asks for a retry when
 * the fetch throws.
 */
package org.tordanor.tordanor.tweaks.remoteconfig

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import di.AppComponent
import injection.applicationInjector
import javax.inject.Inject
import logging.Logger
import tweakconfig.TweakConfigFetcher

public class RemoteConfigWorker(context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    @Inject
    public lateinit var tweakConfigFetcher: TweakConfigFetcher

    init {
        // Inject this worker instance.
        RemoteConfigComponent
            .builder()
            .coreComponent(context.applicationInjector<AppComponent>().coreComponent())
            .build()
            .inject(this)
    }

    public override suspend fun doWork(): Result {
        Logger.debug("Fetching RemoteConfig...")
        return try {
            tweakConfigFetcher.fetch(false)
            Result.success()
        } catch (e: Exception) {
            Logger.error(e, "Failed to fetch RemoteConfig.")
            // Any exception leads to a retry, not a failure, so WorkManager reschedules the work
            // under the request's backoff policy.
            Result.retry()
        }
    }

}
