/*
 * Sets up process-wide services at app start: Timber logging, a global RxJava error handler, the
 * default encrypted Realm configuration and the Dagger MainComponent. The class implements many
 * component-provider interfaces and hands out the one component built in onCreate through
 * provideMainComponent. The order inside onCreate matters. Realm is initialised before its
 * configuration is built. The component exists before CountryProvider receives its subcomponent.
 * Injection fills imageLoaderFactory before Coil is given it.
 */
package org.tordanor.tordanor.ui.base

import android.app.Application
import appearance.AppearanceComponentProvider
import catalog.CatalogComponentProvider
import clip.ClipComponentProvider
import coil.Coil
import coil.ImageLoaderFactory
import content.ContentComponentProvider
import country.CountryProvider
import data.DataComponentProvider
import data.StorageComponentProvider
import di.AppComponent
import di.AppModule
import di.DaggerMainComponent
import di.MainComponent
import grid.GridComponentParent
import io.realm.Realm
import io.realm.RealmConfiguration
import javax.inject.Inject
import logging.AndroidLogTree
import media.MediaComponentProvider
import network.NetworkComponentProvider
import org.tordanor.tordanor.assetmanager.realm.AssetManagerModule
import org.tordanor.tordanor.manager.DatabaseManager
import playback.PlaybackComponentProvider
import profile.ProfileComponentProvider
import recording.RecordingComponentProvider
import reviewdata.ReviewDataComponentProvider
import settings.SettingsComponentProvider
import strings.StringsModule
import videopost.VideoPostComponentProvider
import timber.log.Timber
import io.reactivex.rxjava3.plugins.RxJavaPlugins

class BaseApplication : Application(),
    DataComponentProvider,
    StorageComponentProvider,
    NetworkComponentProvider,
    SettingsComponentProvider,
    ContentComponentProvider,
    RecordingComponentProvider,
    AppComponent,
    GridComponentParent,
    StringsModule,
    ProfileComponentProvider,
    VideoPostComponentProvider,
    MediaComponentProvider,
    CatalogComponentProvider,
    PlaybackComponentProvider,
    ReviewDataComponentProvider,
    AppearanceComponentProvider,
    ClipComponentProvider
{

    // Assigned only in createAppComponent, so reading it before onCreate has run throws
    // UninitializedPropertyAccessException.
    private lateinit var appComponent: MainComponent

    // Filled by appComponent.inject(this) in onCreate and read immediately after to configure
    // Coil.
    @Inject
    lateinit var imageLoaderFactory: ImageLoaderFactory

    override fun onCreate() {
        super.onCreate()
        Timber.plant(AndroidLogTree())
        
        // With a handler set, errors RxJava cannot deliver to a subscriber are only logged instead
        // of reaching the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(this::handleRxError)
        // Must run before RealmConfiguration.Builder is created, because the builder relies on
        // Realm being initialised.
        Realm.init(this)
        // Combines schema version 59, a key from DatabaseManager.realmKey and the default module
        // plus AssetManagerModule. Every default Realm instance opened later uses these settings.
        val config = RealmConfiguration.Builder()
            .schemaVersion(59L)
            .encryptionKey(DatabaseManager.realmKey(applicationContext))
            .modules(Realm.getDefaultModule()!!, AssetManagerModule())
            .e()

        Realm.setDefaultConfiguration(config.b(true).build())
        mb.d_2.d(this)
        createAppComponent()
        
        // Depends on createAppComponent having run on the previous line.
        CountryProvider.setComponent(appComponent.countryComponent())
        appComponent.inject(this)

        Coil.setImageLoader(imageLoaderFactory)
    }

    private fun handleRxError(e: Throwable) {
        Timber.e(e, "RxJava error handler")
    }

    private fun createAppComponent() {

        appComponent = DaggerMainComponent.builder()
            .appModule(AppModule(this))
            .build()

    }

    // Throws if called before onCreate has built the component.
    override fun provideMainComponent(): MainComponent = appComponent
}
