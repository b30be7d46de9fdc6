/*
 * Checks the barcode flow, the settings screen, the daily expiry notification and the privacy
 * screen under Robolectric. It reads the results from saved preferences, the shadow alarm and
 * notification managers, and the views each screen shows. Before each test a local product-name
 * server starts, and its address reaches the app through the jan.url system property; after each
 * test the server stops and the property is cleared. Barcode tests open MainActivity and click the
 * scan item, then let answer run BarcodeActivity and pass its result back before the saved cards
 * are checked.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.sun.net.httpserver.HttpServer
import janserver.ProductNameServer
import me.dm7.barcodescanner.zbar.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Locale

/** Barcodes, settings, the daily notification and the privacy screen. */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    private lateinit var server: HttpServer

    @Before
    fun startProductNameServer() {
        // Port 0 lets the system pick any free port, which is read back from server.address so the
        // URL always matches the live server.
        server = ProductNameServer.start(0)
        System.setProperty("jan.url", "http://127.0.0.1:" + server.address.port + "/")
    }

    @After
    fun stopProductNameServer() {
        // Clearing jan.url keeps the stopped server's address away from tests that run later in
        // the same JVM.
        server.stop(0)
        System.clearProperty("jan.url")
    }

    /**
     * Feeds a scanner Result straight to handleResult, as the camera view would after a read, so
     * no camera is needed.
     */
    private fun BarcodeActivity.scan(code: String) = handleResult(Result().apply { contents = code })

    private fun BarcodeActivity.snackbar(): String {
        // The lookup answer comes from another thread, so this pumps the main looper until the
        // snackbar view exists or waitFor times out.
        waitFor { findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    fun scannedBarcodesAreLookedUpAndOkAddsOneCardForEachName() {
        // The scan item is expected under the Japanese locale here, and the next test finds it
        // absent under Locale.US.
        Locale.setDefault(Locale.JAPAN)
        val main = launchMain().get()
        assertNotNull(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(MainActivity.MENU_SCAN_BARCODE))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(main).clickMenuItem(MainActivity.MENU_SCAN_BARCODE)
        idle()
        answer(main, BarcodeActivity::class.java) {
            it.scan("4900000000011")
            assertEquals("牛乳 1000ml" + it.getString(R.string.activity_barcode_added), it.snackbar())
            // Lets the first snackbar run its course, so the next message arrives in a new view.
            idle(3000)
            it.scan("4999999999999")
            assertEquals(it.getString(R.string.activity_barcode_not_found), waitForNext(it))
            it.click(R.id.button_Ok)
        }
        assertTrue("牛乳 1000ml" in savedTitles(0))
        // launchMain leaves four cards on tab 0, so five means exactly one card was added for the
        // one name found.
        assertEquals(5, savedStocks(0).size)
        assertTrue(prefs.getString("pref_key_history_list", "")!!.contains("牛乳 1000ml"))
    }

    private fun waitForNext(activity: BarcodeActivity): String {
        val first = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // Compares by identity because the earlier snackbar may still be on screen, and its text
        // would be read instead of the new one.
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).let { it != null && it !== first } }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    @Test
    fun barcodeScanIsOnlyOfferedInJapanAndOfflineScansShowADialogAndCancelAddsNothing() {
        Locale.setDefault(Locale.US)
        val main = launchMain().get()
        assertNull(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(MainActivity.MENU_SCAN_BARCODE))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The item is absent, yet clickMenuItem still sends its id to the activity, so the offline
        // path can still run.
        shadowOf(main).clickMenuItem(MainActivity.MENU_SCAN_BARCODE)
        idle()
        answer(main, BarcodeActivity::class.java) {
            it.scan("4900000000011")
            assertEquals(it.getString(R.string.dialog_offline_message), alert().message())
            it.click(R.id.button_Cancel)
        }
        // Cancel hands nothing back, so the four starting cards remain.
        assertEquals(4, savedStocks(0).size)
    }

    @Test
    fun settingsAreSavedAndSetTheDailyAlarmAgainOrCancelIt() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val settings = Robolectric.buildActivity(PreferenceActivity::class.java).setup().get()
        // The box starts checked, so this click turns the notification off and no alarm is
        // scheduled.
        settings.findViewById<CheckBox>(R.id.cbDailyNotification).performClick()
        assertEquals(false, prefs.getBoolean("key_daily_notification", true))
        assertNull(alarms.nextScheduledAlarm)
        settings.findViewById<CheckBox>(R.id.cbDailyNotification).performClick()
        settings.findViewById<Spinner>(R.id.spDailyTime).setSelection(0)
        settings.findViewById<Spinner>(R.id.spExpireCriteria).setSelection(3)
        // Spinner selection callbacks run on the main looper, so the preferences are written only
        // after idle.
        idle()
        assertEquals(0, prefs.getInt("key_daily_time_index", -1))
        assertEquals(3, prefs.getInt("key_expire_criteria", -1))
        val hour = Calendar.getInstance().apply { timeInMillis = alarms.nextScheduledAlarm!!.triggerAtTime }[Calendar.HOUR_OF_DAY]
        assertEquals(5, hour)
    }

    @Test
    fun dailyAlarmPostsOneNotificationCountingTheCardsAtOrUnderTheCriterion() {
        val today = Calendar.getInstance()
        val due = "\"intMap\":{\"arg_expire_year\":${today[Calendar.YEAR]},\"arg_expire_month\":${today[Calendar.MONTH] + 1},\"arg_expire_day\":${today[Calendar.DAY_OF_MONTH]}}"
        // prefIds 0 and 5 select the keys key_stock_list0 and key_stock_list5. Milk and the
        // untitled card are due today, and Salt has no date.
        prefs.edit().putString("key_tab_list", "[{\"pagerId\":0,\"prefId\":0,\"title\":\"A\"},{\"pagerId\":1,\"prefId\":5,\"title\":\"B\"}]")
            .putString("key_stock_list0", "[{\"stringMap\":{\"arg_title\":\"Milk\"},$due},{\"stringMap\":{\"arg_title\":\"Salt\"}}]")
            .putString("key_stock_list5", "[{\"stringMap\":{\"arg_title\":\"\"},$due}]").commit()
        app.setDailyAlarm()
        // The alarm only enqueues a job; that job is then run by hand through onHandleWork.
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        idle()
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(StartupReceiver.JOB_ID, job.id)
        assertEquals(BackgroundService::class.java.name, job.service.className)

        Robolectric.buildService(BackgroundService::class.java).create().get().onHandleWork(Intent())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Two cards count, so the title starts with 2, but only Milk has a title to list.
        assertEquals("2" + app.getString(R.string.notification_title_1), shadowOf(notification).contentTitle)
        assertEquals("Milk", shadowOf(notification).contentText)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        // With the criterion at -1, a card due today (0 days) no longer counts, so nothing is
        // posted.
        prefs.edit().putInt("key_expire_criteria", -1).commit()
        Robolectric.buildService(BackgroundService::class.java).create().get().onHandleWork(Intent())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun privacyScreenFromTheDrawerHasNoButtonsAndItsLinksOpenTheBrowser() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // The button row is hidden, and following a link still leaves the result at
        // RESULT_CANCELED.
        assertEquals(View.GONE, privacy.findViewById<View>(R.id.llButton).visibility)
        privacy.click(R.id.tvAdMob)
        val link = shadowOf(privacy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("https://support.google.com/admob/answer/6128543?hl=en"), link.data)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(privacy).resultCode)
    }
}
