/*
 * Checks model rules against stored state. A feature marked seen stays seen while other features
 * stay unseen, and the next offer count is the session count plus the given gap. A home id and its
 * landscape survive a fresh LocationManager loading the saved data, daylight follows the sun's
 * position, and the licence is free until billing reports a subscription. Tests that touch stored
 * options or locations call Bootstrap.check() first.
 */
package yo.lib.mp.model

import app.boot.Bootstrap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import java.time.Instant

/** The model's rules that the guides rest on. */
@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Test
    fun featureMarkedSeenStaysSeen() {
        Bootstrap.check()
        assertFalse(GeneralOptions.wasFeatureSeen("waterOnPhoto"))
        GeneralOptions.markFeatureSeen("waterOnPhoto")

        assertTrue(GeneralOptions.wasFeatureSeen("waterOnPhoto"))
        assertFalse(GeneralOptions.wasFeatureSeen("sberPublish"))
    }

    @Test
    fun nextOfferCountIsScheduledFromTheSessionCountAndMinusOneStays() {
        Bootstrap.check()
        // A second call still leaves one session, so a repeated check does not start a new one.
        Bootstrap.check()
        assertEquals(1L, GeneralSettings.activitySessionCount)
        assertEquals(0L, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))

        GeneralOptions.scheduleNextLaunchOffer("temperatureNotificationMissing", 2)
        // Session count 1 plus the gap 2 gives 3.
        assertEquals(3L, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
        GeneralOptions.setNextOfferLaunchCount("temperatureNotificationMissing", -1L)
        // -1 is stored and read back as set, unlike the 0 that an unscheduled offer reads.
        assertEquals(-1L, GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing"))
    }

    @Test
    fun homeIdResolvesToTheHomeLocationAfterARestart() {
        Bootstrap.check()
        val manager = YoModel.locationManager
        manager.addFirstAutoDetectedLocation(LocationInfoCollection.get("moscow"))
        // A second auto-detected location does not replace the first, so moscow stays home.
        manager.addFirstAutoDetectedLocation(LocationInfoCollection.get("london"))
        manager.apply()

        // A new LocationManager that loads the saved data shows what a restart sees: selectedId
        // stays the alias "#home", while resolveHomeId gives the concrete id.
        val restarted = LocationManager()
        restarted.load()
        assertEquals("moscow", restarted.resolveHomeId())
        assertEquals("#home", restarted.selectedId)
        assertEquals("moscow.kremlin", YoModel.landscapeManager.resolveSelectedLandscapeId())
        assertTrue(LocationInfoCollection.get(restarted.resolveHomeId()).isRussia)
    }

    @Test
    fun daylightFollowsTheSun() {
        val london = LocationInfoCollection.get("london")
        assertTrue(london.isDaylight(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli()))
        assertFalse(london.isDaylight(Instant.parse("2026-06-21T00:30:00Z").toEpochMilli()))
        // The same instant is midday in London and night in Sydney, so daylight depends on the
        // location and not on the clock alone.
        assertFalse(LocationInfoCollection.get("sydney").isDaylight(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli()))
    }

    @Test
    fun licenceIsFreeUnlessTheStoreReportsASubscription() {
        assertTrue(YoModel.licenseManager.isFree())
        assertFalse(YoModel.licenseManager.isTrial())
        YoModel.billingModel.setPurchaseStateForTest(subscribed = true, trial = false)
        // The finally block resets the purchase state, so a failed assertion cannot leave later
        // tests subscribed.
        try {
            assertFalse(YoModel.licenseManager.isFree())
        } finally {
            YoModel.billingModel.setPurchaseStateForTest(subscribed = false, trial = false)
        }
    }
}
