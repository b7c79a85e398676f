package app.landaria.player

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import app.landaria.player.Helpers.Analytics.Analytics
import app.landaria.player.Helpers.CoverLinks
import app.landaria.player.Services.EqualizerRestoreRunnable
import app.landaria.player.Services.PlayingService
import app.landaria.player.plugin.Plugins
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilderSupplier
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.core.ImagePipelineFactory
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.PurchaseVerifier

/**
 * The Application the manifest names: holds the app-wide instance and preferences, and counts the
 * started activities to tell whether the app is in the foreground.
 */
class App : Application(), Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    val isInForeground: Boolean
        get() = startedActivities > 0

    /** Google Play's billing service, through the Checkout library. */
    val billing: Billing by lazy {
        Billing(this, object : Billing.DefaultConfiguration() {
            // The publisher's key that Google Play signs purchases with, which the sources lack
            private val publisherKey = getString(R.string.google_play_public_key)

            // Checkout asks for some text
            override fun getPublicKey(): String = publisherKey.ifEmpty { "none" }

            // Without the publisher's key no purchase verifies
            override fun getPurchaseVerifier(): PurchaseVerifier =
                    if (publisherKey.isEmpty()) PurchaseVerifier { _, listener -> listener.onSuccess(emptyList()) }
                    else Billing.newPurchaseVerifier(publisherKey)
        })
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        analytics = Analytics()
        // the image pipeline of the lists' pictures (SimpleDraweeView); where no native library
        // folder is given (Robolectric, the host of the tests), SoLoader can't start: the pipeline starts without it
        if (applicationInfo.nativeLibraryDir != null) Fresco.initialize(this) else {
            ImagePipelineFactory.initialize(this)
            SimpleDraweeView.initialize(PipelineDraweeControllerBuilderSupplier(this))
        }
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    fun interface TrackChangeListener {
        fun onTrackChanged()
    }

    companion object {
        lateinit var instance: App
            private set

        lateinit var analytics: Analytics
            private set

        fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun mainHandler(): Handler = mainHandler

        private val plugins by lazy { Plugins() }

        fun plugins(): Plugins = plugins

        private val coverLinks by lazy { CoverLinks() }

        fun coverLinks(): CoverLinks = coverLinks

        /** Told of each track change; the ads set it. */
        private var trackChangeListener = TrackChangeListener {}

        fun trackChangeListener(): TrackChangeListener = trackChangeListener

        /** Starts the audio output of the player, then restores the saved equalizer value. */
        fun initPlayer(context: Context) {
            PlayingService.bassPlayer.init()
            mainHandler().post(EqualizerRestoreRunnable)
        }
    }
}
