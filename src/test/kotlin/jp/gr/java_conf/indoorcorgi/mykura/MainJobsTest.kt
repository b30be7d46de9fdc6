/*
 * Runs each job of the main screen end to end under Robolectric, from default or seeded
 * preferences, and reads the outcome back from the "preference" file through prefs, savedStocks,
 * savedTabs and savedTitles. Screens the main screen starts are built from its started intents and
 * driven by clicks, and dialogs are read through alert(). Ads, billing and the review prompt are
 * steered by preference values and BillingClient.setOwnedForTest, which notOwned clears after
 * every test.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.Manifest
import android.app.AlarmManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** One test a job of the main screen, through the app's own screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DecodingMediaStore::class])
class MainJobsTest {
    /**
     * The sample photos 0.jpg and 1.jpg and the add-photo test's camera photo are looked up here.
     */
    private val pictures get() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    /**
     * setOwnedForTest is set on the class rather than on an activity, so each test ends with
     * ownership cleared for the next.
     */
    @After
    fun notOwned() {
        BillingClient.setOwnedForTest(MainActivity.SKU_AD_REMOVAL, false)
    }

    private fun tabTitles(main: Activity): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    private fun menu(main: Activity, id: Int) {
        shadowOf(main).clickMenuItem(id)
        idle()
    }

    /**
     * The long press must report it was handled before its dialog is looked for.
     */
    private fun longPress(main: Activity, title: String) {
        assertTrue(cardView(main, title).performLongClick())
        idle()
    }

    @Test
    fun launchAsksConsentOnFirstRunThenShowsDefaultTabsAndCards() {
        // Built straight from a fresh install, so the privacy screen is requested on this first
        // run.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // The daily alarm and the image loader are ready before the user has answered the consent.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        assertTrue(ImageLoader.getInstance().isInited)
        answer(main, PrivacyActivity::class.java) {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.llButton).visibility)
            it.click(R.id.bAccept)
        }
        assertTrue(prefs.getBoolean("key_privacy_policy", false))
        assertFalse(main.isFinishing)
        assertEquals(listOf("Fridge", "Freezer", "Pantry", "Daily goods", "Others"), tabTitles(main))
        val titles = cardTitles(main)
        assertEquals("Eggs", titles[0])
        // The first tab starts with four sample cards, Eggs first, and two of them carry pictures
        // that decode as images.
        assertEquals(setOf("Eggs", "Milk", "Butter", "No title"), titles.toSet())
        val files = savedStocks(0).map { it.stringMap["arg_picture_path"] ?: "" }.filter { it != "" }.map(::File)
        assertEquals(listOf("0.jpg", "1.jpg"), files.map { it.name })
        files.forEach { assertNotNull(BitmapFactory.decodeFile(it.path)) }
    }

    @Test
    fun decliningThePrivacyPolicyClosesTheApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        answer(main, PrivacyActivity::class.java) { it.click(R.id.bNotAccept) }
        assertFalse(prefs.getBoolean("key_privacy_policy", false))
        // Declining stores nothing and finishes the main screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun addCardSavesItInSortedPlaceAndCancelAddsNothing() {
        val main = launchMain().get()
        main.click(R.id.fab_Add)
        answer(main, StockDetailActivity::class.java) {
            assertEquals("", it.findViewById<EditText>(R.id.editText_Title).text.toString())
            it.findViewById<EditText>(R.id.editText_Title).setText("Apples")
            it.click(R.id.button_Ok)
        }
        // The new card lands second, after Eggs, in the current sort order rather than at the end;
        // the later Cancel leaves the four samples plus Apples, 5 in all.
        assertEquals(listOf("Eggs", "Apples"), cardTitles(main).take(2))
        assertTrue("Apples" in savedTitles(0))
        main.click(R.id.fab_Add)
        answer(main, StockDetailActivity::class.java) { it.click(R.id.button_Cancel) }
        assertEquals(5, savedStocks(0).size)
    }

    @Test
    fun addPhotoCardAsksCameraPermissionAndShrinksThePictureKeepingExif() {
        val main = launchMain().get()
        main.click(R.id.fab_AddPhoto)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        // The denial is answered by hand and must lead to the no-camera-permission message.
        main.onRequestPermissionsResult(4, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(main.getString(R.string.dialog_no_camera_permission_message), alert().message())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.click(R.id.fab_AddPhoto)
        // The camera writes to the Uri in EXTRA_OUTPUT, so a 2400 by 1600 photo marked as turned
        // 90 degrees is placed under that name.
        val output = shadowOf(main).peekNextStartedActivityForResult().intent
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = File(pictures, output.lastPathSegment!!)
        writePhoto(photo, 2400, 1600, ExifInterface.ORIENTATION_ROTATE_90)
        answerHost(main, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null)

        assertTrue(photo.path in savedStocks(0).map { it.stringMap["arg_picture_path"] })
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.path, bounds)
        // Halved to 1200 by 800, long side 1200 at the same 3:2 ratio, while the EXIF orientation
        // survives, so a viewer that honours it can still turn the picture.
        assertEquals(1200 to 800, bounds.outWidth to bounds.outHeight)
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface(photo.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    }

    @Test
    fun editCardUpdatesSavesDeletesReplacedPictureAndCountsTowardInterstitial() {
        val main = launchMain().get()
        val egg = File(pictures, "0.jpg")
        cardView(main, "Eggs").performClick()
        idle()
        answer(main, StockDetailActivity::class.java) {
            val title = it.findViewById<EditText>(R.id.editText_Title)
            assertEquals("Eggs", title.text.toString())
            assertEquals("1", it.findViewById<EditText>(R.id.editText_Amount).text.toString())
            title.setText("Quail eggs")
            // Deleting in the editor keeps the file; only the saved edit removes 0.jpg.
            it.click(R.id.button_DeletePicture)
            assertTrue(egg.exists())
            it.click(R.id.button_Ok)
        }
        assertFalse(egg.exists())
        assertTrue("Quail eggs" in cardTitles(main))
        val saved = savedStocks(0).first { it.stringMap["arg_title"] == "Quail eggs" }
        assertEquals("", saved.stringMap["arg_picture_path"])
        // One saved edit counts one step toward the interstitial.
        assertEquals(1, prefs.getInt("key_interstitial_count", 0))
    }

    @Test
    fun tappingAPictureOpensTheViewerAndAMissingPictureOpensTheEditor() {
        val main = launchMain().get()
        cardView(main, "Eggs").findViewById<View>(R.id.imageView_Main).performClick()
        val view = shadowOf(main).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, view.component!!.className)
        assertEquals(File(pictures, "0.jpg").path, view.getStringExtra("arg_picture_path"))
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, view).setup().get()
        // ImageLoader loads the picture asynchronously, so the test waits for the drawable before
        // leaving with Up.
        waitFor { viewer.findViewById<ImageView>(R.id.imageView_Picture).drawable != null }
        shadowOf(viewer).clickMenuItem(android.R.id.home)
        assertTrue(viewer.isFinishing)

        // With 1.jpg gone, tapping the No title card's picture opens the editor instead of the
        // viewer.
        File(pictures, "1.jpg").delete()
        cardView(main, "No title").findViewById<View>(R.id.imageView_Main).performClick()
        idle()
        assertEquals(StockDetailActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun deleteCardRemovesItAndItsPicture() {
        val main = launchMain().get()
        longPress(main, "Eggs")
        // Item 0 of the long-press menu deletes after a positive confirmation; the card, its saved
        // entry and 0.jpg all go.
        alert().pick(0)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertFalse("Eggs" in cardTitles(main))
        assertFalse("Eggs" in savedTitles(0))
        assertFalse(File(pictures, "0.jpg").exists())
    }

    @Test
    fun moveCardAppendsItToThePickedTab() {
        val main = launchMain().get()
        longPress(main, "Butter")
        // Item 1 moves the card; the second list picks the tab at index 1, whose saved list then
        // holds Butter alone.
        alert().pick(1)
        alert().pick(1)
        assertFalse("Butter" in cardTitles(main))
        assertFalse("Butter" in savedTitles(0))
        assertEquals(listOf("Butter"), savedTitles(1))
    }

    @Test
    fun moveCardWithOneTabOnlyShowsAMessage() {
        // Seeds a single tab holding one card, written as JSON under the keys the app reads.
        prefs.edit().putString("key_tab_list", "[{\"pagerId\":0,\"prefId\":0,\"title\":\"Only\"}]")
            .putString("key_stock_list0", "[{\"stringMap\":{\"arg_title\":\"Rice\"}}]").commit()
        val main = launchMain().get()
        longPress(main, "Rice")
        alert().pick(1)
        assertEquals(main.getString(R.string.dialog_move_card_message_one_tab), alert().message())
        // With only one tab, moving only shows the message, and the card stays in place.
        assertEquals(listOf("Rice"), savedTitles(0))
    }

    @Test
    fun tabsCanBeRenamedInsertedAndDeleted() {
        val main = launchMain().get()
        fun answerName(name: String) {
            alert().window!!.decorView.first<EditText>().setText(name)
            alert().press(AlertDialog.BUTTON_POSITIVE)
        }
        // Fridge is renamed Chilled, Left is inserted before it, and the final order Left, Right,
        // Chilled shows that the right insert went after Left, the tab then current.
        menu(main, MainActivity.MENU_CHANGE_TAB_NAME)
        answerName("Chilled")
        menu(main, MainActivity.MENU_INSERT_TAB_LEFT)
        answerName("Left")
        menu(main, MainActivity.MENU_INSERT_TAB_RIGHT)
        answerName("Right")
        assertEquals(listOf("Left", "Right", "Chilled", "Freezer", "Pantry", "Daily goods", "Others"), tabTitles(main))
        assertEquals(tabTitles(main), savedTabs().map { it.title })
        // Every tab keeps its own prefId and pagerId: 7 tabs, 7 distinct values of each.
        assertEquals(7, savedTabs().map { it.prefId }.toSet().size)
        assertEquals(7, savedTabs().map { it.pagerId }.toSet().size)

        main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem = 2
        idle()
        // Index 2 is Chilled, the renamed first tab whose cards sit under key_stock_list0, so
        // deleting it removes that key.
        menu(main, MainActivity.MENU_DELETE_TAB)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Left", "Right", "Freezer", "Pantry", "Daily goods", "Others"), tabTitles(main))
        assertFalse(prefs.contains("key_stock_list0"))
        assertEquals(tabTitles(main), savedTabs().map { it.title })
    }

    @Test
    fun theLastTabCannotBeDeleted() {
        prefs.edit().putString("key_tab_list", "[{\"pagerId\":0,\"prefId\":0,\"title\":\"Only\"}]").commit()
        val main = launchMain().get()
        // With one tab, delete only explains why, and the tab stays.
        menu(main, MainActivity.MENU_DELETE_TAB)
        assertEquals(main.getString(R.string.dialog_delete_tab_only_one_tab), alert().message())
        assertEquals(listOf("Only"), tabTitles(main))
    }

    @Test
    fun sortCyclesFiveOrdersNamingEachInASnackbar() {
        val main = launchMain().get()
        val names = main.resources.getStringArray(R.array.activity_main_sort_list)
        for (index in listOf(1, 2, 3, 4)) {
            // Each press moves key_sort_index one step from 1 to 4, and a second of idling comes
            // before the snackbar text is read; the fifth press wraps back to 0.
            menu(main, MainActivity.MENU_SORT)
            idle(1000)
            assertEquals(index, prefs.getInt("key_sort_index", -1))
            assertEquals(names[index], main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        }
        // Under sort index 4 the cards read Butter, Eggs, Milk, No title.
        assertEquals(listOf("Butter", "Eggs", "Milk", "No title"), cardTitles(main))
        menu(main, MainActivity.MENU_SORT)
        assertEquals(0, prefs.getInt("key_sort_index", -1))
    }

    @Test
    fun cardShowsExpiryAmountWishUpdateAndNoTitlePlaceholder() {
        val main = launchMain().get()
        // With a criterion of 3 days, an expiry 3 days ahead shows in red and one 4 days ahead in
        // black.
        prefs.edit().putInt("key_expire_criteria", 3).commit()
        val holder = StockListAdapter.ViewHolder(LayoutInflater.from(main).inflate(R.layout.card_stock, null))
        fun bind(vararg values: Pair<String, Any>): StockListAdapter.ViewHolder {
            // Binds a Stock built from a bundle of arg_ extras straight to a holder inflated from
            // card_stock, with no list involved.
            val preference = Stock.Preference()
            val bundle = android.os.Bundle()
            values.forEach { (key, value) -> if (value is Int) bundle.putInt(key, value) else if (value is Boolean) bundle.putBoolean(key, value) else bundle.putString(key, value as String) }
            preference.setBundle(bundle)
            Stock(main, null).apply { setPreference(preference) }.bindView(holder)
            return holder
        }
        val inDays = { days: Int -> java.util.Calendar.getInstance().apply { add(java.util.Calendar.DATE, days); add(java.util.Calendar.HOUR_OF_DAY, 1) } }
        fun expiring(days: Int): Array<Pair<String, Any>> = inDays(days).let {
            // Months are stored 1-based, hence the + 1 on Calendar.MONTH.
            arrayOf("arg_expire_year" to it[java.util.Calendar.YEAR], "arg_expire_month" to it[java.util.Calendar.MONTH] + 1, "arg_expire_day" to it[java.util.Calendar.DAY_OF_MONTH])
        }

        bind("arg_title" to "Tofu", "arg_amount" to 2, "arg_unit" to "packs", "arg_wish" to true, *expiring(3))
        assertEquals("3", holder.tvExpire.text.toString())
        assertEquals(Color.RED, holder.tvExpire.currentTextColor)
        assertEquals("2" to "packs", holder.tvAmount.text.toString() to holder.tvUnit.text.toString())
        assertEquals(View.VISIBLE, holder.tvWish.visibility)
        assertTrue(holder.tvUpdate.text.startsWith("Updated "))

        // Amount 0 hides both amount and unit, an empty title shows the No title placeholder, and
        // a false wish leaves the wish mark INVISIBLE, so it keeps its space.
        bind("arg_title" to "", "arg_amount" to 0, "arg_wish" to false, *expiring(4))
        assertEquals(Color.BLACK, holder.tvExpire.currentTextColor)
        assertEquals("No title", holder.tvTitle.text.toString())
        assertEquals(View.GONE, holder.tvAmount.visibility)
        assertEquals(View.GONE, holder.tvUnit.visibility)
        assertEquals(View.INVISIBLE, holder.tvWish.visibility)

        // A card without expiry fields hides both expiry views.
        bind("arg_title" to "Salt")
        assertEquals(View.GONE, holder.tvExpire.visibility)
        assertEquals(View.GONE, holder.tvPreExpire.visibility)
    }

    @Test
    fun adsShowABannerAndLoadAnInterstitialAfterConsent() {
        val main = launchMain().get()
        val llAd = main.findViewById<LinearLayout>(R.id.llAd)
        assertEquals(View.VISIBLE, llAd.visibility)
        assertTrue(llAd.getChildAt(0) is AdView)
        // Four returns from the detail screen count 1, 2, then 0 and 1: the count goes back to 0
        // on the third.
        val counts = (1..4).map {
            main.returnFromStockDetailActivity()
            idle()
            prefs.getInt("key_interstitial_count", -1)
        }
        assertEquals(listOf(1, 2, 0, 1), counts)
    }

    @Test
    fun adsAreRefusedUnderGdprWithoutConsentAndClosesTheApp() {
        // IABTCF_gdprApplies is the IAB consent key in the default shared preferences; with GDPR
        // applying and no consent given, the app shows its refusal, finishes on OK and adds no ad
        // view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("IABTCF_gdprApplies", 1).commit()
        val main = launchMain().get()
        assertEquals(main.getString(R.string.dialog_ad_not_allowed_message), alert().message())
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
        assertEquals(0, main.findViewById<LinearLayout>(R.id.llAd).childCount)
    }

    @Test
    fun adsStayHiddenOnceAdRemovalIsOwned() {
        // With ad removal owned, no banner is added, returns from the detail screen count nothing,
        // and the purchase menu only says ads are already removed.
        BillingClient.setOwnedForTest(MainActivity.SKU_AD_REMOVAL, true)
        val main = launchMain().get()
        val llAd = main.findViewById<LinearLayout>(R.id.llAd)
        assertEquals(View.GONE, llAd.visibility)
        assertEquals(0, llAd.childCount)
        main.returnFromStockDetailActivity()
        assertEquals(0, prefs.getInt("key_interstitial_count", 0))
        menu(main, MainActivity.MENU_AD_REMOVAL)
        assertEquals(main.getString(R.string.dialog_already_ad_removed_message), alert().message())
    }

    @Test
    fun adRemovalPurchaseEndsInTheBillingErrorAndCancelDoesNothing() {
        val main = launchMain().get()
        menu(main, MainActivity.MENU_AD_REMOVAL)
        // Cancel on the purchase screen leaves no dialog, while Purchase ends with the billing
        // error message.
        answer(main, AdRemovalActivity::class.java) { it.click(R.id.bCancel) }
        assertNull(ShadowDialog.getLatestDialog())
        menu(main, MainActivity.MENU_AD_REMOVAL)
        answer(main, AdRemovalActivity::class.java) { it.click(R.id.bPurchase) }
        assertEquals(main.getString(R.string.activity_transfer_billing_error_body), alert().message())
    }

    @Test
    fun reviewPromptOnThe30thLaunchOpensTheStore() {
        // At 29 stored launches this one is the 30th and asks for a review; OK opens the store
        // page, marks the review done and resets the count to 0.
        prefs.edit().putInt("key_review_count", 29).commit()
        val main = launchMain().get()
        assertEquals(main.getString(R.string.dialog_review_message), alert().message())
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=jp.gr.java_conf.indoorcorgi.mykura"), shadowOf(main).nextStartedActivity.data)
        assertTrue(prefs.getBoolean("key_review_done", false))
        assertEquals(0, prefs.getInt("key_review_count", -1))
    }

    @Test
    fun drawerLeadsToTheOtherScreensAndBackClosesItFirst() {
        val main = launchMain().get()
        val menu = main.findViewById<NavigationView>(R.id.navView).menu
        for ((item, screen) in listOf(R.id.nav_Preference to PreferenceActivity::class.java,
                R.id.nav_Privacy to PrivacyActivity::class.java, R.id.nav_Transfer to TransferActivity::class.java)) {
            // Each drawer item starts its own screen.
            main.onNavigationItemSelected(menu.findItem(item))
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The first back only closes the open drawer, and the 40 rounds of 20 ms that follow give
        // 800 ms for the slide; the second back finishes the activity.
        main.onBackPressed()
        repeat(40) { drawer.computeScroll(); idle(20) } // the frames that run the closing slide
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
