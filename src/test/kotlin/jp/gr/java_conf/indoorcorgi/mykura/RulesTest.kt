/*
 * Pins down the rules the features rest on: card ordering, days to expiry, card data through a
 * Bundle, picture naming, ad consent, the review prompt, product name lookup, the history list,
 * the daily alarm time and which cards the notification counts. Cards come from the stock helper,
 * which packs an expiry date into one yyyymmdd number. The tests call the app's static, service or
 * activity methods directly and then read the "preference" SharedPreferences. The product-name
 * test starts and stops its own server and clears jan.url itself, since this class has no setup or
 * teardown methods.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Defaults give an untitled card with no update time, no wish flag, amount 0 and no expiry
     * date.
     */
    private fun stock(title: String = "", update: Long = 0, wish: Boolean = false, amount: Int = 0, expire: Int = 0) =
        Stock(app, null).also {
            it.title = title
            it.update = update
            it.wish = wish
            it.amount = amount
            // 0 leaves the expiry fields unset; otherwise 20300102 splits into year 2030, month 1,
            // day 2.
            if (expire != 0) {
                it.expireYear = expire / 10000
                it.expireMonth = expire / 100 % 100
                it.expireDay = expire % 100
            }
        }

    /**
     * Returns only the titles, in the order the comparator puts the cards.
     */
    private fun sorted(sort: Int, reverse: Boolean, vararg stocks: Stock) =
        stocks.sortedWith(Stock.StockComparator(sort).also { it.reverse = reverse }).map { it.title }

    @Test
    fun comparatorOrdersEachWayWithTiesByNewestUpdate() {
        val a = stock("a", update = 1, expire = 20300102)
        val b = stock("b", update = 2)
        val c = stock("c", update = 3, expire = 20291231)
        val d = stock("d", update = 4, expire = 20291231)
        // c and d share the earliest date, so the newer update d leads; a follows, and the undated
        // b comes last.
        assertEquals(listOf("d", "c", "a", "b"), sorted(Stock.SORT_EXPIRE, false, a, b, c, d))
        // Reversing flips the tie as well, so c now comes before d.
        assertEquals(listOf("b", "a", "c", "d"), sorted(Stock.SORT_EXPIRE, true, a, b, c, d))
        // An unknown sort id orders the same as SORT_EXPIRE.
        assertEquals(listOf("d", "c", "a", "b"), sorted(99, false, a, b, c, d))
        assertEquals(listOf("d", "c", "b", "a"), sorted(Stock.SORT_UPDATE, false, a, b, c, d))
        assertEquals(listOf("a", "b", "c", "d"), sorted(Stock.SORT_UPDATE, true, a, b, c, d))

        val wished = stock("w", update = 1, wish = true)
        val plain = stock("p", update = 2)
        // Wished cards come first even when their update is older.
        assertEquals(listOf("w", "p"), sorted(Stock.SORT_WISH, false, plain, wished))
        assertEquals(listOf("p", "w"), sorted(Stock.SORT_WISH, true, wished, plain))
        val wished3 = stock("v", update = 3, wish = true)
        // Reversed, plain cards lead, and the two wished ones come oldest update first.
        assertEquals(listOf("p", "w", "v"), sorted(Stock.SORT_WISH, true, wished, plain, wished3))

        val few = stock("few", amount = 1)
        val many = stock("many", amount = 9)
        assertEquals(listOf("many", "few"), sorted(Stock.SORT_AMOUNT, false, few, many))
        assertEquals(listOf("few", "many"), sorted(Stock.SORT_AMOUNT, true, few, many))

        val untitled = stock("", update = 9)
        assertEquals(listOf("a", "b", ""), sorted(Stock.SORT_TITLE, false, untitled, b, a))
        // An empty title sorts last whichever way the sort runs.
        assertEquals(listOf("a", "b", ""), sorted(Stock.SORT_TITLE, true, untitled, b, a))
    }

    @Test
    fun daysToExpireAreClampedAndNoDateIs1000() {
        // No expiry date reads as 1000 days, and dates far off are clamped to 999 and -999.
        assertEquals(1000, stock().dayToExpire)
        assertEquals(999, stock(expire = 25000101).dayToExpire)
        assertEquals(-999, stock(expire = 19000101).dayToExpire)
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        // Calendar months start at 0, hence the +1 when packing tomorrow's date.
        assertEquals(1, stock(expire = tomorrow[Calendar.YEAR] * 10000 + (tomorrow[Calendar.MONTH] + 1) * 100 + tomorrow[Calendar.DAY_OF_MONTH]).dayToExpire)
    }

    @Test
    fun preferenceSurvivesABundleRoundTripAndPartialOnesKeepOtherValues() {
        val preference = stock("Tea", update = 5, wish = true, amount = 3, expire = 20300405).preference
        // Each of the four maps must come back equal after passing through a Bundle.
        val copy = Stock.Preference().apply { setBundle(Bundle(preference.getBundle())) }
        assertEquals(preference.intMap, copy.intMap)
        assertEquals(preference.longMap, copy.longMap)
        assertEquals(preference.stringMap, copy.stringMap)
        assertEquals(preference.booleanMap, copy.booleanMap)

        val partial = Stock.Preference().apply { stringMap["arg_title"] = "Coffee" }
        // A partial preference replaces only the values it holds: the title changes while amount 3
        // stays.
        val restored = stock("Tea", amount = 3).apply { setPreference(partial) }
        assertEquals("Coffee" to 3, restored.title to restored.amount)
    }

    @Test
    fun pictureFilesSkipTakenNamesAndTheCounterWraps() {
        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        File(pictures, "0.jpg").writeText("taken")
        File(pictures, "1.jpg").writeText("taken")
        // Names already taken on disk are skipped until a free one, 2.jpg, is found, and the
        // counter is left one past it at 3.
        assertEquals(File(pictures, "2.jpg"), Stock.getPictureFile(app))
        assertEquals(3, prefs.getInt("key_file_counter", -1))
        File(pictures, "999999.jpg").writeText("taken")
        prefs.edit().putInt("key_file_counter", 999999).commit()
        // From 999999, whose file exists, the counter wraps round, skips the taken names again and
        // returns 2.jpg.
        assertEquals(File(pictures, "2.jpg"), Stock.getPictureFile(app))
        assertEquals(3, prefs.getInt("key_file_counter", -1))
    }

    @Test
    fun gdprConsentDecidesAdsAndPersonalisedAds() {
        val main = launchMain().get()
        // A vendor string whose only '1' sits at position 755, the position this test calls
        // google.
        val google = "0".repeat(754) + "1"
        fun consent(purposes: String, vendors: String, purposeLI: String = "", vendorLI: String = "") {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_VendorConsents", vendors).putString("IABTCF_PurposeLegitimateInterests", purposeLI)
                .putString("IABTCF_VendorLegitimateInterests", vendorLI).commit()
        }
        // With no IABTCF keys saved, GDPR does not apply.
        assertFalse(main.isGDPR())
        consent("1111111111", google)
        assertTrue(main.canShowAds() && main.canShowPersonalizedAds())
        // Consent for only the first purpose, with legitimate interest for some others, still
        // allows ads but not personalised ones.
        consent("1000000000", google, "0100001011", google)
        assertTrue(main.canShowAds())
        assertFalse(main.canShowPersonalizedAds())
        // The vendor consent string lacks the bit at 755, so legitimate interest for that vendor
        // does not pass either check.
        consent("1111111111", "1", "1111111111", google)
        assertFalse(main.canShowAds() || main.canShowPersonalizedAds())
        // A purpose string one character short allows no ads.
        consent("111111111", google)
        assertFalse(main.canShowAds())
    }

    @Test
    fun reviewCountsLaunchesUntilAnsweredAndLaterAsksAgain() {
        prefs.edit().putInt("key_review_count", 28).commit()
        launchMain()
        // The 29th launch only counts; the next one shows the review dialog.
        assertEquals(29, prefs.getInt("key_review_count", -1))
        assertNull(ShadowDialog.getLatestDialog())
        launchMain()
        alert().press(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(prefs.getBoolean("key_review_done", false))
        // After the neutral answer the count starts over, so this launch leaves it at 1.
        launchMain()
        assertEquals(1, prefs.getInt("key_review_count", -1))
        prefs.edit().putBoolean("key_review_done", true).commit()
        // Once reviewed, launches stop counting.
        launchMain()
        assertEquals(1, prefs.getInt("key_review_count", -1))
    }

    @Test
    fun productNamesComeFromTheServerPageAndAreEmptyWhenMissingOrUnreachable() {
        val server = janserver.ProductNameServer.start(0)
        try {
            System.setProperty("jan.url", "http://127.0.0.1:" + server.address.port + "/")
            assertEquals("食パン 6枚切", BarcodeActivity.httpJAN("4900000000028"))
            // An unknown code gives an empty name, and so does the known one once the server is
            // stopped.
            assertEquals("", BarcodeActivity.httpJAN("4900000000099"))
        } finally {
            server.stop(0)
        }
        assertEquals("", BarcodeActivity.httpJAN("4900000000028"))
        System.clearProperty("jan.url")
    }

    @Test
    fun historyKeepsNewestFirstMovesRepeatsSkipsEmptyAndIsBounded() {
        HistoryListDialog.pushItem(app, "key", "a")
        HistoryListDialog.pushItem(app, "key", "b")
        HistoryListDialog.pushItem(app, "key", "")
        // The empty push is dropped, and the repeated a moves to the front instead of being stored
        // twice.
        HistoryListDialog.pushItem(app, "key", "a")
        assertEquals("[\"a\",\"b\"]", prefs.getString("key", ""))
        // 40 more pushes overflow the list, which keeps MAX_ITEMS entries with the newest first.
        for (i in 1..40) HistoryListDialog.pushItem(app, "key", "item$i")
        val items = com.google.gson.Gson().fromJson(prefs.getString("key", ""), Array<String>::class.java)
        assertEquals(HistoryListDialog.MAX_ITEMS, items.size)
        assertEquals("item40", items.first())
    }

    @Test
    fun dailyAlarmTakesItsHourFromTheSettingAndStartsTomorrowOncePast() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Checks the first and last entries of the hour table.
        for (index in listOf(0, SPref.DAILY_TIME_INDEX_TO_HOUR.size - 1)) {
            prefs.edit().putInt("key_daily_time_index", index).commit()
            val now = Calendar.getInstance()
            app.setDailyAlarm()
            val alarm = alarms.nextScheduledAlarm!!
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            val hour = SPref.DAILY_TIME_INDEX_TO_HOUR[index]
            assertEquals(hour, at[Calendar.HOUR_OF_DAY])
            // If the current hour has already reached the set hour, such as 06:00 against 05:00,
            // the first alarm is tomorrow; otherwise it is today.
            val day = (now.clone() as Calendar).apply { if (now[Calendar.HOUR_OF_DAY] >= hour) add(Calendar.DATE, 1) }
            assertEquals(day[Calendar.DAY_OF_YEAR], at[Calendar.DAY_OF_YEAR])
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        }
        assertEquals(7, SPref.DAILY_TIME_INDEX_TO_HOUR[2])
    }

    @Test
    fun notificationCountsDaysAtOrUnderTheCriterionOnly() {
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With nothing saved yet, nothing is posted.
        service.onHandleWork(Intent())
        assertTrue(notifications.allNotifications.isEmpty())

        fun due(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, days); add(Calendar.HOUR_OF_DAY, 1) }.let {
            "{\"stringMap\":{\"arg_title\":\"in$days\"},\"intMap\":{\"arg_expire_year\":${it[Calendar.YEAR]},\"arg_expire_month\":${it[Calendar.MONTH] + 1},\"arg_expire_day\":${it[Calendar.DAY_OF_MONTH]}}}"
        }
        prefs.edit().putString("key_tab_list", "[{\"pagerId\":0,\"prefId\":0,\"title\":\"A\"}]")
            .putString("key_stock_list0", "[${due(-3)},${due(1)},${due(2)},{\"stringMap\":{\"arg_title\":\"never\"}}]").commit()
        service.onHandleWork(Intent())
        val notification = notifications.allNotifications.single()
        // The cards 3 days past and 1 day ahead count, while the one 2 days ahead and the undated
        // one do not; titles are joined with ", " in list order.
        assertEquals("in-3, in1", shadowOf(notification).contentText)
    }
}
