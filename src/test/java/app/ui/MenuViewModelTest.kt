/*
 * Builds MenuViewModel menus for London under different purchase states and remote config flags,
 * then checks the item ids, labels and types they produce. Bootstrap runs before each test. The
 * purchase state and config flags are shared through YoModel, so tearDown puts back every one the
 * tests change. The surprises test also swaps a landscape's info and restores it in a finally
 * block.
 */
package app.ui

import app.boot.Bootstrap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class MenuViewModelTest {
    private val config = YoModel.remoteConfig

    @Before
    fun setUp() {
        Bootstrap.check()
    }

    @After
    fun tearDown() {
        YoModel.billingModel.setPurchaseStateForTest(false, false)
        config.override("sale_mode", false)
        config.override("overflow_notification_text", "")
        config.override("overflow_notification_not_ad", false)
        config.override("fillwords_show_menu_item", false)
    }

    /**
     * locationInfo is set before rebuildItems runs, and the tests build a new model after changing
     * config rather than reusing one.
     */
    private fun menu(): MenuViewModel {
        val menu = MenuViewModel()
        menu.locationInfo = LocationInfoCollection.get("london")
        menu.rebuildItems()
        return menu
    }

    private fun ids(items: List<ListItem>) = items.map { it.itemId }

    @Test
    fun freeUserGetsUpgradeEntryWithSaleLineOnSale() {
        var menu = menu()
        // For a free user the upgrade entry comes first, and an item with an empty id and type 1
        // sits at index 5.
        assertEquals(listOf("buy_unlimited", "settings", "weather", "landscape", "radar", "", "share", "rate", "help"), ids(menu.items))
        val label = menu.items[0].getTag()
        // The upgrade label may be any of several texts, but its tag and its summary must match.
        assertTrue(label in listOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version"))
        assertEquals(label, menu.items[0].summary)
        assertEquals(3, menu.items[0].type)
        assertEquals(1, menu.items[5].type)
        assertEquals("Settings", menu.items[1].summary)

        // Setting mode to 2 adds report_weather to the same model's items without calling
        // rebuildItems again.
        menu.mode = 2
        assertTrue("report_weather" in ids(menu.items))

        config.override("sale_mode", true)
        config.override("sale_discount_percent", "30")
        menu = menu()
        assertEquals("Sale! 30% off", menu.items[0].summary)
        assertTrue(menu.items[0].enabled)
    }

    @Test
    fun paidUserGetsNoAdItems() {
        YoModel.billingModel.setPurchaseStateForTest(true, false)
        config.override("overflow_notification_text", "News")
        config.override("fillwords_show_menu_item", true)
        var menu = menu()
        // A paid user loses the upgrade entry, and loses the notification entry while it counts as
        // an ad; only football stays in surprises.
        assertFalse("buy_unlimited" in ids(menu.items))
        assertFalse("notification" in ids(menu.items))
        assertEquals(listOf("football"), ids(menu.surprisesMenu.items))

        // Marking the notification as not an ad brings it back as the last item, labelled with the
        // config text.
        config.override("overflow_notification_not_ad", true)
        menu = menu()
        assertEquals("notification", menu.items.last().itemId)
        assertEquals("News", menu.items.last().summary)
    }

    @Test
    fun surprisesListLandscapeItemsThenFlaggedOnesThenAds() {
        val original = LandscapeInfoCollection.get("london.bridge")
        // A surprise menu in the manifest for london.bridge puts its child first in the surprises
        // list, before the built-in items.
        val manifest = """{"manifest": {"surpriseMenuUi": {"children": [{"id": "fireworks", "label": "Fireworks", "emoji": "*"}]}}}"""
        LandscapeInfoCollection.add(LandscapeInfo("london.bridge", JSONObject(manifest)))
        try {
            config.override("fillwords_show_menu_item", true)
            val menu = MenuViewModel()
            val surprises = menu.surprisesMenu
            menu.isFiestaEnabled = true
            surprises.loadItems()
            assertEquals(listOf("fireworks", "football", "fiesta", "snow_globus", "fillwords"), ids(surprises.items))
            assertEquals("Fireworks", surprises.items[0].summary)
            assertEquals("*", surprises.items[0].subtitle)
            assertEquals("Snow Globus - Ad", surprises.items[3].summary)

            // Fiesta and Amelie take the same slot after football, and the flags are read when
            // loadItems runs.
            menu.isFiestaEnabled = false
            menu.isAmelieEnabled = true
            surprises.loadItems()
            assertEquals(listOf("fireworks", "football", "amelie", "snow_globus", "fillwords"), ids(surprises.items))
        } finally {
            LandscapeInfoCollection.add(original)
        }
    }
}
