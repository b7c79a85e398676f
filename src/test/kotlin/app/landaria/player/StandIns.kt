package app.landaria.player

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.landaria.player.Apis.SERVER_PROPERTY
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.solovyev.android.checkout.verifyPurchasesWith
import stubs.billing.BillingServiceStandIn
import stubs.server.StandInServers
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The stand-ins that the tests run: the servers, on the loopback address of the setting, and Google Play's billing. */
object StandIns {
    /**
     * Built on first use only, at the address in the server property; every later read returns the
     * same started servers.
     */
    val servers: StandInServers by lazy { StandInServers().apply { start(System.getProperty(SERVER_PROPERTY)) } }

    fun bindBilling(app: App): BillingServiceStandIn {
        val billing = BillingServiceStandIn()
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.android.vending", "InAppBillingService"), billing)
        return billing
    }

    /** A purchase of [sku] that [billing] holds, signed with a key of the test's own, which alone the app verifies it with. */
    fun purchase(app: App, billing: BillingServiceStandIn, sku: String) {
        // A fresh key pair for each call, so the public key handed to the app verifies only the
        // signatures made below.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        app.billing.verifyPurchasesWith(Base64.getEncoder().encodeToString(keys.public.encoded))
        billing.setPurchased(sku) { data ->
            Base64.getEncoder().encodeToString(Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(data.toByteArray()) }.sign())
        }
    }

    /** Installs the package [packageName] at [versionCode], as a theme's install does. */
    fun install(app: App, packageName: String, versionCode: Int) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            @Suppress("DEPRECATION")
            this.versionCode = versionCode
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
    }

    /** Runs the main looper until [condition] holds, for thirty seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Each round fails the test once the deadline has passed. Otherwise it drains the main
        // looper and sleeps 20 ms so background threads can post their results.
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
