/*
 * Runs the main screen: a navigation drawer wrapped around a ViewPager of StockListFragment tabs.
 * The tab list is stored as JSON in the "preference" SharedPreferences and reloaded in onStart.
 * Menu actions on tabs edit categoryTabList, call notifyDataSetChanged and persist the list with
 * writePref. Fragment work always goes through adapter.instantiateItem for the page concerned.
 * Alongside this, the consent request, the billing connection with its purchase query, and ad
 * loading all meet in uiBanner. uiBanner creates the banner and interstitial and shows or hides
 * the ad area from the purchased and billingReady flags. The activity also handles the first-run
 * privacy screen, a review-prompt counter and camera-permission results on behalf of the
 * fragments.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Locale

/**
 * Besides the drawer and fragment callbacks, receives purchase updates and acknowledge responses
 * from the BillingClient built in onCreate.
 */
class MainActivity : AppCompatActivity(), StockListFragment.Listener,
    NavigationView.OnNavigationItemSelectedListener,
    PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Set true when a purchase whose first product is SKU_AD_REMOVAL is found by checkOwned or
     * completes in onPurchasesUpdated. Only the debug consume action sets it back to false. The ad
     * area is hidden only while this and billingReady are both true.
     */
    private var purchased = false
    /**
     * True once the billing connection reports OK. Set false on setup failure, on disconnect or
     * when the purchase query fails.
     */
    private var billingReady = false
    /**
     * Purchase token of the ad-removal purchase found by checkOwned; the debug reset action
     * consumes it.
     */
    private var token = ""
    private lateinit var navView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: TabFragmentPagerAdapter
    private lateinit var app: App
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var viewPager: ViewPager
    /**
     * Created at most once by createBanner. When present, its resume, pause and destroy follow the
     * activity lifecycle.
     */
    private var avBanner: AdView? = null
    /**
     * Set by createInterstitial on each successful load and cleared on load failure, so
     * showInterstitial only has a loaded ad or null to work with.
     */
    private var interstitial: InterstitialAd? = null
    private lateinit var llAd: LinearLayout
    private lateinit var billingClient: BillingClient

    /**
     * Both FAB listeners act on the fragment of the current page. instantiateItem returns the
     * fragment already attached for that item id when one exists.
     */
    var addClickListener: View.OnClickListener = View.OnClickListener {
        val fragment =
            adapter.instantiateItem(viewPager, viewPager.currentItem) as StockListFragment
        fragment.uiAddStock()
    }

    var addPhotoClickListener: View.OnClickListener = View.OnClickListener {
        val fragment =
            adapter.instantiateItem(viewPager, viewPager.currentItem) as StockListFragment
        fragment.uiAddPhotoStock()
    }

    /**
     * Tabs in display order; the list index equals the ViewPager position. getUniquePagerId and
     * getUniquePrefId keep the pagerId and prefId of each entry unique.
     */
    private var categoryTabList = ArrayList<CategoryTab?>()

    /**
     * Builds one StockListFragment per CategoryTab. Fragments are found again by getItemId, so a
     * tab keeps its fragment across reordering as long as its pagerId is unchanged.
     */
    private inner class TabFragmentPagerAdapter internal constructor(fm: FragmentManager?) :
        FragmentPagerAdapter(fm!!) {

        // ここでnewされたりする
        override fun getItem(position: Int): Fragment {
            // Called only when no fragment exists yet for the item id. The tab's prefId is passed
            // as arg_pref_id; the same number suffixes the tab's key_stock_list entry used in
            // moveItemToOtherTab and deleteTab.
            val fragment: Fragment = StockListFragment()
            val args = Bundle()
            args.putInt("arg_pref_id", categoryTabList[position]!!.prefId)
            fragment.arguments = args
            return fragment
        }

        override fun getCount(): Int {
            return categoryTabList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return categoryTabList[position]!!.title
        }

        // The item id comes from pagerId rather than the position, so inserting or deleting a tab
        // does not hand one tab's fragment to another.
        override fun getItemId(position: Int): Long {
            return categoryTabList[position]!!.pagerId.toLong()
        }

        // Returning POSITION_NONE makes every notifyDataSetChanged re-place all pages. Inserts,
        // deletes and renames therefore appear at once.
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
        setContentView(R.layout.drawer)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)

        // ここでもう一回レイアウトを作る
        val inflater = LayoutInflater.from(this)
        // The content layout is inflated with drawerLayout passed only for its layout parameters,
        // then added by hand on the next line.
        val main = inflater.inflate(R.layout.activity_main, drawerLayout, false) as LinearLayout
        // Index 0 makes this view the DrawerLayout's content, below the drawer.
        drawerLayout.addView(main, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        toolbar = main.findViewById(R.id.toolbar)
        tabLayout = main.findViewById(R.id.tabLayout)
        coordinatorLayout = main.findViewById(R.id.coordinatorLayout)
        llAd = main.findViewById(R.id.llAd)
        setSupportActionBar(toolbar)
        val mDrawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        // Syncs the toolbar's drawer indicator with the drawer's current open state.
        mDrawerToggle.syncState()
        navView.setNavigationItemSelectedListener(this)
        // When the smallest screen width is under 600dp, the toolbar scrolls away with the content
        // and snaps back. Larger screens keep it fixed.
        if (resources.configuration.smallestScreenWidthDp < 600) {
            // 小さい画面ではスクロールでツールバーを隠す
            val mLayoutParams = toolbar.layoutParams as AppBarLayout.LayoutParams
            mLayoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            toolbar.layoutParams = mLayoutParams
        }
        findViewById<FloatingActionButton>(R.id.fab_Add).setOnClickListener(addClickListener)
        findViewById<FloatingActionButton>(R.id.fab_AddPhoto).setOnClickListener(addPhotoClickListener)

        // ビューページャーはこの順番でタブレイアウト招き入れる予定
        adapter = TabFragmentPagerAdapter(supportFragmentManager)
        viewPager = findViewById(R.id.viewPager)
        viewPager.setAdapter(adapter)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Each time a page is selected, that page's fragment re-sorts its list.
            override fun onPageSelected(position: Int) {
                val fragment =
                    adapter.instantiateItem(viewPager, viewPager.getCurrentItem()) as StockListFragment
                fragment.sort()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        // Purchase results arrive in onPurchasesUpdated through the listener set here.
        // initBilling, called from readPref, connects this client.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // Remote config supplies interstitial_interval for showInterstitial. Values come from the
        // XML defaults until a fetch succeeds and is activated.
        val mInstance = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(App.REMOTE_CONFIG_MIN_FETCH_INTERVAL)
            .build()
        mInstance.setConfigSettingsAsync(configSettings)
        mInstance.setDefaultsAsync(R.xml.remote_config_defaults)
        mInstance.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val updated = task.result
            }
        }

        // GDPR対応
        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false) // タグ付けしない
            .build()
        val consentInformation = App.consentInformation
        // On a successful info update, uiBanner runs at once and again after any consent form
        // closes. uiBanner checks canRequestAds itself, and createBanner refuses a second banner,
        // so repeated calls are harmless.
        consentInformation.requestConsentInfoUpdate(this, params,
            {
                // 必要なら同意フォームを表示
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { uiBanner() }
                // 成功したら通る
                uiBanner()
            }
        ) { // エラーが出たら通る
            // A failed update is only logged. Ads can then still start from a later uiBanner call
            // made by the billing callbacks.
            formError: FormError? ->
            Log.v(
                "mykurad",
                "requestConsentInfoUpdate failed"
            )
        }
        // Runs on every onCreate, so the review counter counts creations of this activity.
        review()
        // While key_privacy_policy is not true, the privacy screen opens with its button on each
        // create. A cancelled result finishes this activity in onActivityResult.
        if (!getSharedPreferences("preference", MODE_PRIVATE).getBoolean("key_privacy_policy", false)) {
            startActivityForResult(Intent(this, PrivacyActivity::class.java).putExtra(PrivacyActivity.ARG_SHOW_BUTTON, true), INTENT_ASK_PRIVACY)
        }
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds categoryTabList from preferences on every start and refreshes all pages.
        // readPref also starts the billing connection each time.
        readPref()
        adapter.notifyDataSetChanged()
    }

    public override fun onResume() {
        super.onResume()
        if (avBanner != null) {
            avBanner!!.resume()
        }
        // Marks the main drawer entry as current whenever the screen comes back to the front.
        navView.menu.findItem(R.id.nav_Main).isChecked = true
    }

    override fun onPause() {
        if (avBanner != null) {
            avBanner!!.pause()
        }
        super.onPause()
    }

    public override fun onDestroy() {
        if (avBanner != null) {
            avBanner!!.destroy()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // ナビゲーションドロワーが開いてたら閉じる
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids are the companion constants, matched again in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_CHANGE_TAB_NAME, Menu.NONE, R.string.main_menu_change_tab_name)
        menu.add(Menu.NONE, MENU_INSERT_TAB_LEFT, Menu.NONE, R.string.main_menu_insert_tab_left)
        menu.add(Menu.NONE, MENU_INSERT_TAB_RIGHT, Menu.NONE, R.string.main_menu_insert_tab_right)
        menu.add(Menu.NONE, MENU_DELETE_TAB, Menu.NONE, R.string.main_menu_delete_tab)
        val locale = Locale.getDefault()
        // Only an exact match with the Japan locale, language and country together, adds the
        // barcode action.
        if (Locale.JAPAN == locale) {
            // 日本ならカメラマークを付ける
            val menuItem =
                menu.add(Menu.NONE, MENU_SCAN_BARCODE, Menu.NONE, R.string.main_menu_scan_barcode)
            menuItem.setIcon(R.mipmap.ic_barcode_scan_black_24dp)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            val icon = menuItem.icon!!
            // An alpha of 128 out of 255 draws the icon at about half opacity.
            icon.alpha = 128
        }
        val menuItem = menu.add(Menu.NONE, MENU_SORT, Menu.NONE, R.string.main_menu_sort)
        menuItem.setIcon(R.mipmap.ic_sort_black_24dp)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val icon = menuItem.icon!!
        icon.alpha = 128
        menu.add(Menu.NONE, MENU_AD_REMOVAL, Menu.NONE, R.string.main_menu_ad_removal)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CHANGE_TAB_NAME -> changeTabNameDialog()
            // Left inserts at the current index, pushing the current tab one place right. Right
            // inserts just after the current tab.
            MENU_INSERT_TAB_LEFT -> insertTabDialog(viewPager.currentItem)
            MENU_INSERT_TAB_RIGHT -> insertTabDialog(viewPager.currentItem + 1)
            MENU_DELETE_TAB -> deleteTabDialog()
            MENU_SCAN_BARCODE -> {
                val fragment =
                    adapter.instantiateItem(viewPager, viewPager.currentItem) as StockListFragment
                fragment.uiScanBarcode()
            }
            MENU_SORT -> {
                val settings = getSharedPreferences("preference", MODE_PRIVATE)
                // The stored sort index steps through 0..Stock.SORT_MAX_INDEX and then wraps to 0.
                // The snackbar label is the activity_main_sort_list entry at the new index, so
                // that array needs at least SORT_MAX_INDEX + 1 entries.
                var sortIndex = settings.getInt("key_sort_index", 0)
                ++sortIndex
                sortIndex = if (sortIndex > Stock.SORT_MAX_INDEX) 0 else sortIndex
                val editor = settings.edit()
                editor.putInt("key_sort_index", sortIndex)
                editor.apply()
                Snackbar.make(
                    coordinatorLayout,
                    resources.getStringArray(R.array.activity_main_sort_list)[sortIndex], Snackbar.LENGTH_SHORT
                )
                    .setAction(resources.getString(R.string.dialog_close)) { }
                    .setCallback(object : Snackbar.Callback() {
                        // The current fragment is re-sorted only once the snackbar is on screen,
                        // not at the moment of the tap.
                        override fun onShown(sb: Snackbar) {
                            super.onShown(sb)
                            // スナックバーが出た後動くようにする
                            val fragment =
                                adapter.instantiateItem(viewPager, viewPager.getCurrentItem()) as StockListFragment
                            fragment.sort()
                        }
                    })
                    .show()
            }
            MENU_AD_REMOVAL -> {
                // An owner of the ad-removal purchase gets a notice instead of the purchase
                // screen.
                if (purchased) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_already_ad_removed_title))
                        .setMessage(getString(R.string.dialog_already_ad_removed_message))
                        .setPositiveButton(getString(R.string.dialog_close)) { dialog, id -> }
                        .show()
                } else startActivityForResult(
                    Intent(this, AdRemovalActivity::class.java),
                    INTENT_AD_REMOVAL
                )
            }
            MENU_DEBUG_RESET_CONSENT -> {
                App.consentInformation.reset()
            }
            MENU_DEBUG_RESET_AD -> {
                // Consumes the purchase token saved by checkOwned, so the item becomes purchasable
                // again. On OK it clears purchased and re-runs uiBanner to show ads again.
                if (billingReady) {
                    val params = ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build()
                    billingClient.consumeAsync(params)
                    { billingResult: BillingResult, outToken: String? ->
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            purchased = false
                            uiBanner()
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Items not listed here still close the drawer.
            R.id.nav_Preference         -> startActivity(Intent(this, PreferenceActivity::class.java))
            R.id.nav_Privacy            -> startActivity(Intent(this, PrivacyActivity::class.java))
            R.id.nav_Transfer           -> startActivity(Intent(this, TransferActivity::class.java))
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Backing out of the first-run privacy screen finishes this activity.
            INTENT_ASK_PRIVACY -> if (resultCode == RESULT_CANCELED) {
                finish()
            }
            // Returning OK from AdRemovalActivity starts the purchase flow for SKU_AD_REMOVAL.
            INTENT_AD_REMOVAL -> if (RESULT_OK == resultCode) {
                val skuList = mutableListOf<String>(SKU_AD_REMOVAL)
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                billingClient.querySkuDetailsAsync(params.build())
                { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        // Only the first returned SkuDetails is used. An empty list, a failed
                        // query or a failed launch all show the same billing error dialog.
                        if (skuDetailsList != null && skuDetailsList.size > 0) {
                            val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList[0])
                                .build()
                            // The outcome of the purchase itself arrives later in
                            // onPurchasesUpdated, not here.
                            val responseCode = billingClient.launchBillingFlow(this, flowParams).responseCode
                            if (responseCode != BillingResponseCode.OK) {
                                showBillingError()
                            }
                        } else {
                            showBillingError()
                        }
                    } else {
                        showBillingError()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // After the permission result, the add-photo request resumes startCamera and the
            // scan request resumes scanBarcode. Both show the camera-permission dialog on denial.
            StockListFragment.INTENT_RQ_PERMISSION_ADD_PHOTO -> {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val fragment =
                        adapter.instantiateItem(viewPager, viewPager.currentItem) as StockListFragment
                    fragment.startCamera()
                } else {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setCancelable(false)
                    dialog.setTitle(R.string.dialog_no_permission_title)
                    dialog.setMessage(R.string.dialog_no_camera_permission_message)
                    dialog.setNegativeButton(R.string.dialog_close) { dia, id -> dia.dismiss() }
                    dialog.create().show()
                }
            }
            StockListFragment.INTENT_RQ_PERMISSION_SCAN_BARCODE -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val fragment =
                        adapter.instantiateItem(viewPager, viewPager.currentItem) as StockListFragment
                    fragment.scanBarcode()
                } else {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setCancelable(false)
                    dialog.setTitle(R.string.dialog_no_permission_title)
                    dialog.setMessage(R.string.dialog_no_camera_permission_message)
                    dialog.setNegativeButton(R.string.dialog_close) { dia, id -> dia.dismiss() }
                    dialog.create().show()
                }
            }
        }
    }

    // インターフェースを継承して他のフラグメントから呼び出す。別のタブの一番下に追加する
    override fun moveItemToOtherTab(tabPosition: Int, preference: Stock.Preference) {
        // Reads the target tab's list from key_stock_list plus its prefId, appends the item at the
        // end and writes the list back. A missing key reads as an empty string, which Gson turns
        // into null, so a fresh list is started.
        val settings = getSharedPreferences("preference", MODE_PRIVATE)
        val json = settings.getString("key_stock_list" + categoryTabList[tabPosition]!!.prefId, "")
        val mGson = Gson()
        var preferenceList: ArrayList<Stock.Preference?>? =
            mGson.fromJson(json, object : TypeToken<ArrayList<Stock.Preference?>?>() {}.type)
        if (preferenceList == null) {
            preferenceList = ArrayList()
        }
        preferenceList.add(preference)
        val editor = settings.edit()
        editor.putString("key_stock_list" + categoryTabList[tabPosition]!!.prefId, mGson.toJson(preferenceList))
        editor.apply()
        // The target tab's fragment reloads so that its view matches the stored list.
        val fragment = adapter.instantiateItem(viewPager, tabPosition) as StockListFragment
        fragment.refresh()
    }

    override fun returnFromStockDetailActivity() {
        // Each return from the detail screen counts as one step toward the interstitial interval.
        showInterstitial()
    }

    private fun writePref() {
        val settings = getSharedPreferences("preference", MODE_PRIVATE)
        val editor = settings.edit()
        val mGson = Gson()
        // An empty list removes the key instead of saving "[]". readPref then falls back to
        // defaultPref on the next start.
        if (categoryTabList.size > 0) {
            editor.putString("key_tab_list", mGson.toJson(categoryTabList))
        } else {
            editor.remove("key_tab_list")
        }
        editor.apply()
    }

    private fun readPref() {
        // まず今のデータを消してから読み込む
        categoryTabList.clear()
        val settings = getSharedPreferences("preference", MODE_PRIVATE)
        val mGson = Gson()
        val json = settings.getString("key_tab_list", "")
        if (json != "") {
            // The parsed list replaces the categoryTabList reference rather than filling the list
            // just cleared.
            categoryTabList = mGson.fromJson(json, object : TypeToken<ArrayList<CategoryTab?>>() {}.type)
        } else {
            defaultPref()
        }
        // Billing connects after the tab list is loaded, on every start.
        initBilling()
    }

    private fun defaultPref() {
        // 初めての起動時のみ、プリファレンスに保存されてなければ自動的にタブを作る
        categoryTabList.add(CategoryTab(0, 0, resources.getString(R.string.default_tab1)))
        categoryTabList.add(CategoryTab(1, 1, resources.getString(R.string.default_tab2)))
        categoryTabList.add(CategoryTab(2, 2, resources.getString(R.string.default_tab3)))
        categoryTabList.add(CategoryTab(3, 3, resources.getString(R.string.default_tab4)))
        categoryTabList.add(CategoryTab(4, 4, resources.getString(R.string.default_tab5)))
        // The default tabs use pagerId = prefId = 0..4. Only the tab with prefId 0 gets a starter
        // list, which is saved at the end under key_stock_list0.
        writePref()
        val preferenceList = ArrayList<Stock.Preference?>()
        // デフォルトの卵画像を保存する
        var picturePath = "" + getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/0.jpg"
        var p = Stock(this, null).preference
        p.stringMap["arg_title"] = resources.getString(R.string.default_stock1)
        p.booleanMap["arg_wish"] = true
        p.stringMap["arg_picture_path"] = picturePath
        p.intMap["arg_amount"] = 1
        // The expiry date is today plus two days. Calendar months are 0-based, so the +1 stores
        // 1..12. For example, starting from 30 January the date rolls to 1 February and month 2 is
        // stored.
        val mCalendar = Calendar.getInstance()
        mCalendar.add(Calendar.DAY_OF_MONTH, 2)
        p.intMap["arg_expire_year"] = mCalendar[Calendar.YEAR]
        p.intMap["arg_expire_month"] = mCalendar[Calendar.MONTH] + 1
        p.intMap["arg_expire_day"] = mCalendar[Calendar.DAY_OF_MONTH]
        preferenceList.add(p)
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_egg)
        // A failed image write is only logged. The stock entry still keeps its picture path.
        try {
            val fos = FileOutputStream(File(picturePath))
            // Writes the image as JPEG at quality 85 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            fos.close()
        } catch (e: java.lang.Exception) {
            Log.v("mykurad", picturePath)
            Log.v("mykurad", "ERROR$e")
        }
        // The bitmap is recycled once compressed, since only the file is kept.
        bitmap?.recycle()
        p = Stock(this, null).preference
        p.stringMap["arg_title"] = resources.getString(R.string.default_stock2)
        p.intMap["arg_color"] = Color.rgb(0, 196, 128)
        preferenceList.add(p)
        p = Stock(this, null).preference
        p.stringMap["arg_title"] = resources.getString(R.string.default_stock3)
        p.intMap["arg_color"] = Color.rgb(196, 196, 0)
        preferenceList.add(p)

        // チルド室画像も保存
        picturePath = "" + getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/1.jpg"
        p = Stock(this, null).preference
        // The fourth starter entry has an empty title and carries only the fridge picture.
        p.stringMap["arg_title"] = ""
        p.booleanMap["arg_wish"] = false
        p.stringMap["arg_picture_path"] = picturePath
        preferenceList.add(p)
        val bitmap2 = BitmapFactory.decodeResource(resources, R.drawable.default_fridge)
        try {
            val fos2 = FileOutputStream(File(picturePath))
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 85, fos2)
            fos2.close()
        } catch (e: java.lang.Exception) {
        }
        bitmap2?.recycle()
        val settings = getSharedPreferences("preference", MODE_PRIVATE)
        val editor = settings.edit()
        val mGson = Gson()
        // Saves the four starter items as the list of prefId 0, the first default tab.
        editor.putString("key_stock_list" + 0, mGson.toJson(preferenceList))
        editor.apply()
    }

    private fun changeTabNameDialog() {
        val editText = EditText(this)
        // The edit box starts with the current tab's title.
        editText.setText(categoryTabList[viewPager.currentItem]!!.title)
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setCancelable(false)
        alertDialog.setTitle(R.string.dialog_change_tab_name_title)
        alertDialog.setView(editText)
        alertDialog.setPositiveButton(R.string.dialog_ok) { dialog, which ->
            val currentPosition = viewPager.currentItem
            categoryTabList[currentPosition]!!.title = editText.text.toString()
            adapter.notifyDataSetChanged()
            tabLayout.setupWithViewPager(viewPager)
            viewPager.currentItem = currentPosition
            adapter.notifyDataSetChanged()
            dialog.dismiss()
            // The new title is persisted after the UI has been updated.
            writePref()
        }
        alertDialog.setNegativeButton(R.string.dialog_cancel) { dialog, which -> dialog.dismiss() }
        alertDialog.create().show()
    }

    private fun deleteTabDialog() {
        // At least one tab must remain, so deleting the last tab is refused with a notice.
        if (categoryTabList.size == 1) {
            val dlg = AlertDialog.Builder(this)
            dlg.setCancelable(false)
            dlg.setTitle(R.string.dialog_delete_notification_title)
            dlg.setMessage(R.string.dialog_delete_tab_only_one_tab)
            dlg.setNegativeButton(R.string.dialog_close) { dia, id -> dia.dismiss() }
            dlg.create().show()
            return
        }
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setCancelable(false)
        alertDialog.setTitle(R.string.dialog_delete_tab_title)
        alertDialog.setMessage(R.string.dialog_delete_tab_message)
        alertDialog.setPositiveButton(R.string.dialog_ok) { dialog, which ->
            dialog.dismiss()
            // deleteTab changes the in-memory list and removes the stored items. writePref then
            // saves the shortened tab list.
            deleteTab()
            writePref()
        }
        alertDialog.setNegativeButton(R.string.dialog_cancel) { dialog, which -> dialog.dismiss() }
        alertDialog.create().show()
    }

    private fun deleteTab() {
        val currentPosition = viewPager.currentItem

        val fragment = adapter.instantiateItem(viewPager, currentPosition) as StockListFragment
        // The current fragment is disposed before its stored list and its tab entry are removed.
        fragment.dispose()

        // 削除処理を行う
        val settings = getSharedPreferences("preference", MODE_PRIVATE)
        val editor = settings.edit()
        // Removing key_stock_list plus the tab's prefId drops that tab's stored items. Other tabs'
        // keys are untouched because prefIds are unique.
        editor.remove("key_stock_list" + categoryTabList[currentPosition]!!.prefId)
        editor.apply()
        categoryTabList.removeAt(currentPosition)
        adapter.notifyDataSetChanged()
    }

    private fun insertTabDialog(position: Int) {
        val editText = EditText(this)
        val dlg = AlertDialog.Builder(this)
        dlg.setCancelable(false)
        dlg.setTitle(R.string.dialog_insert_tab_title)
        dlg.setView(editText)
        dlg.setPositiveButton(R.string.dialog_ok) { dialog, which ->
            dialog.dismiss()
            // Any text is accepted as the tab name, including an empty one.
            insertTab(position, editText.text.toString())
            writePref()
        }
        dlg.setNegativeButton(R.string.dialog_cancel) { dialog, which -> dialog.dismiss() }
        dlg.create().show()
    }

    private fun insertTab(position: Int, string: String) {
        // position equals size only for an insert to the right of the last tab. For example, with
        // 3 tabs and the third selected, right gives position 3, and the new tab is appended.
        if (position == categoryTabList.size) {
            // Each new tab gets the lowest pagerId and the lowest prefId not in use.
            categoryTabList.add(CategoryTab(getUniquePagerId(), getUniquePrefId(), string))
        } else {
            categoryTabList.add(position, CategoryTab(getUniquePagerId(), getUniquePrefId(), string))
        }
        adapter.notifyDataSetChanged()
    }

    // タブ作った時にPagerIdやPrefIdが重複しないようにする
    private fun getUniquePagerId(): Int {
        // Tries candidate ids from 0 upward. The inner loop breaks on a tab already using the
        // candidate, and returns the candidate once it reaches the last tab without a match. For
        // example, pagerIds 0, 1 and 3 give 2. With an empty list the inner loop never runs, and
        // the method falls through to 0.
        for (i in 0..65535) {
            for (j in categoryTabList.indices) if (categoryTabList[j]!!.pagerId == i) break else if (j == categoryTabList.size - 1) return i
        }
        // できないです困ります
        return 0
    }

    private fun getUniquePrefId(): Int {
        // The same search over prefId. A prefId freed by deleteTab can be reused, because
        // deleteTab also removed that prefId's stored list.
        for (i in 0..65535) {
            for (j in categoryTabList.indices) if (categoryTabList[j]!!.prefId == i) break else if (j == categoryTabList.size - 1) return i
        }
        // できないです困ります
        return 0
    }

    private fun review() {
        val prefs = getSharedPreferences("preference", MODE_PRIVATE)
        // The launch count rises only while no review answer has been given, and stops at
        // App.REVIEW_COUNT_CRITERIA.
        if (!prefs.getBoolean("key_review_done", false)) {
            var count = prefs.getInt("key_review_count", 0)
            if (count < App.REVIEW_COUNT_CRITERIA) {
                count++
                prefs.edit().putInt("key_review_count", count).apply()
            }
        }
        // Reaching the criterion resets the count to 0 and shows the prompt, so "later" brings the
        // prompt back after another full run of launches. Either of the other answers sets
        // key_review_done, which stops the counting.
        if (prefs.getInt("key_review_count", 0) >= App.REVIEW_COUNT_CRITERIA) {
            prefs.edit().putInt("key_review_count", 0).apply()
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setCancelable(false)
            alertDialog.setTitle(resources.getString(R.string.dialog_review_title))
            alertDialog.setMessage(resources.getString(R.string.dialog_review_message))
            alertDialog.setNeutralButton(resources.getString(R.string.dialog_review_later)) { dialog, which -> dialog.dismiss() }
            alertDialog.setNegativeButton(resources.getString(R.string.dialog_review_negative)) { dialog, which ->
                prefs.edit().putBoolean("key_review_done", true).apply()
                dialog.dismiss()
            }
            alertDialog.setPositiveButton(resources.getString(R.string.dialog_review_positive)) { dialog, which ->
                prefs.edit().putBoolean("key_review_done", true).apply()
                // gplayへ飛ぶ
                val uri = Uri.parse("market://details?id=jp.gr.java_conf.indoorcorgi.mykura")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                dialog.dismiss()
            }
            alertDialog.create().show()
        }
    }

    private fun createBanner() {
        // No banner is created while a purchase is owned and billing is ready, and at most one
        // banner exists per activity.
        if (billingReady && purchased) return
        if (avBanner != null) return
        // If GDPR applies and the consent strings do not allow ads, consent is reset and the
        // activity finishes once the dialog is closed.
        if (isGDPR() && !canShowAds()){
            Log.v("mykurad", "isGDPR true & canShowAds false")
            App.consentInformation.reset()
            val dialog = AlertDialog.Builder(this)
            dialog.setCancelable(false)
            dialog.setTitle(R.string.dialog_ad_not_allowed_title)
            dialog.setMessage(R.string.dialog_ad_not_allowed_message)
            dialog.setPositiveButton(R.string.dialog_close) { dia, id ->
                dia.dismiss()
                setResult(RESULT_OK, Intent())
                finish()
            }.show()
            return
        }
        avBanner = AdView(this)
        avBanner!!.setBackgroundColor(Color.BLACK)
        val config = resources.configuration
        avBanner!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        // Screens below the large size class get the standard banner; all others get the full
        // banner.
        val sizeMask = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if (sizeMask < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            avBanner!!.setAdSize(AdSize.BANNER)
        } else {
            avBanner!!.setAdSize(AdSize.FULL_BANNER)
        }
        llAd.addView(avBanner)
        // If GDPR applies without personalized-ad consent, the request passes npa=1 in the AdMob
        // adapter extras to ask for non-personalized ads.
        if (isGDPR() && !canShowPersonalizedAds()){
            // 非パーソナライズド広告
            val extras = Bundle()
            extras.putString("npa", "1");
            avBanner!!.loadAd(
                AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java, extras
                ).build()
            )
            return
        }
        // パーソナライズド広告
        avBanner!!.loadAd(AdRequest.Builder().build())
    }

    private val adSize: AdSize
        get() {
            // The width in dp is screen pixels divided by density; for example, 1080 px at density
            // 3.0 gives 360.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adWidth = (widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this,
                adWidth
            )
        }

    private fun uiBanner() {
        // The work is posted to the main looper, so it runs on the UI thread whichever callback
        // calls uiBanner.
        val mHandler = Handler(Looper.getMainLooper())
        mHandler.postDelayed({
            // Nothing happens until the consent state allows ad requests.
            if (App.consentInformation.canRequestAds()) {
                createBanner()
                createInterstitial()
                // The ad area is hidden only when billing is ready and the purchase is owned;
                // otherwise it is made visible.
                if (billingReady && purchased) {
                    llAd.visibility = View.GONE
                } else {
                    llAd.visibility = View.VISIBLE
                }
            }
        }, 1)
    }

    private fun createInterstitial() {
        val adRequest: AdRequest
        // Uses the same non-personalized rule as the banner.
        if (isGDPR() && !canShowPersonalizedAds()){
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        } else {
            adRequest = AdRequest.Builder().build()
        }
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/1111111111", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.v("mykurad", "Interstitial Ad was loaded.")
                    // Keeping the loaded ad lets showInterstitial display it later.
                    interstitial = ad
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.v("mykurad", adError.toString())
                    interstitial = null
                }
            })
    }

    private fun showInterstitial() {
        // Owners, and calls made while no ad is loaded, skip the counting entirely.
        if (interstitial == null || purchased) return
        val config = FirebaseRemoteConfig.getInstance()
        val interval = config.getLong("interstitial_interval")
        // An interval of 0 from remote config turns interstitials off.
        if (interval == 0L) return
        val prefs = getSharedPreferences("preference", MODE_PRIVATE)
        var count = prefs.getInt("key_interstitial_count", 0)
        // The stored count runs from 0 to interval-1 across calls and app launches. For example,
        // with interval 3 the first two calls return, storing 1 and then 2. The third call shows
        // the ad and resets the count to 0. With interval 1, every call shows the ad.
        if (count < interval - 1) {
            count++
            prefs.edit().putInt("key_interstitial_count", count).apply()
            return
        }
        prefs.edit().putInt("key_interstitial_count", 0).apply()
        interstitial!!.show(this)
        // A new ad is loaded after each show, since an interstitial ad object is shown once.
        createInterstitial()
    }

    fun isGDPR(): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The consent SDK stores the IABTCF keys in default SharedPreferences. The value 1 means
        // GDPR applies, and a missing key counts as not applying.
        return pref.getInt("IABTCF_gdprApplies", 0) == 1
    }

    fun canShowAds(): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Each consent string is read as a sequence of '0'/'1' characters, where the character at
        // n-1 answers for purpose or vendor n.
        val purposeConsent = pref.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = pref.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = pref.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = pref.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
        val hasGoogleVendorConsent = hasAttribute(vendorConsent, 755)
        val hasGoogleVendorLI = hasAttribute(vendorLI, 755)

        // Ads need consent for purpose 1. In addition, each of purposes 2, 7, 9 and 10 needs
        // either legitimate interest or consent, each paired with the matching vendor flag.
        return (hasConsentFor(listOf(1), purposeConsent, hasGoogleVendorConsent)
                && hasConsentOrLegitimateInterestFor(listOf(2, 7, 9, 10), purposeConsent, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI))
    }

    fun canShowPersonalizedAds(): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val purposeConsent = pref.getString("IABTCF_PurposeConsents", "") ?: ""
        val vendorConsent = pref.getString("IABTCF_VendorConsents", "") ?: ""
        val vendorLI = pref.getString("IABTCF_VendorLegitimateInterests", "") ?: ""
        val purposeLI = pref.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""

        val hasGoogleVendorConsent = hasAttribute(vendorConsent, 755)
        val hasGoogleVendorLI = hasAttribute(vendorLI, 755)

        // Differs from canShowAds only in also needing consent for purposes 3 and 4.
        return (hasConsentFor(listOf(1, 3, 4), purposeConsent, hasGoogleVendorConsent)
                && hasConsentOrLegitimateInterestFor(listOf(2, 7, 9, 10), purposeConsent, purposeLI, hasGoogleVendorConsent, hasGoogleVendorLI))
    }

    private fun hasAttribute(input: String, index: Int): Boolean {
        // index is 1-based. For example, "0110" with index 2 checks the '1' and returns true.
        // Index 5 is past the length and returns false, as does any index on an empty string.
        return input.length >= index && input[index - 1] == '1'
    }

    private fun hasConsentFor(purposes: List<Int>, purposeConsent: String, hasVendorConsent: Boolean): Boolean {
        // Every listed purpose must have consent and the vendor consent flag must be set. One
        // missing purpose fails the whole check.
        return purposes.all { p -> hasAttribute(purposeConsent, p) } && hasVendorConsent
    }

    private fun hasConsentOrLegitimateInterestFor(purposes: List<Int>,
                                                  purposeConsent: String,
                                                  purposeLI: String,
                                            hasVendorConsent: Boolean,
                                            hasVendorLI: Boolean): Boolean {
        // For each purpose, either purpose and vendor legitimate interest, or purpose and vendor
        // consent, is enough. Different purposes may be met in different ways.
        return purposes.all {
                p ->
            (hasAttribute(purposeLI, p) && hasVendorLI) || (hasAttribute(purposeConsent, p) && hasVendorConsent)
        }
    }
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only OK results are handled; cancelled or failed flows change nothing.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchases?.let { purchaseList ->
                purchaseList.forEach { purchase ->
                    val products = purchase.products
                    // Only the first product id of each purchase is compared.
                    if (products.first() == SKU_AD_REMOVAL) {
                        // Only the PURCHASED state counts, so pending purchases are passed over.
                        // The flag is set and uiBanner then hides the ad area.
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            purchased = true
                            uiBanner()
                            // Unacknowledged purchases are acknowledged, and the result goes to
                            // onAcknowledgePurchaseResponse.
                            if (!purchase.isAcknowledged) {
                                val params =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient.acknowledgePurchase(params, this)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initBilling() {
        // ここで購入チェック
        billingClient.startConnection(object: BillingClientStateListener{
            // The connection result sets billingReady. On success, owned purchases are queried
            // right away.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    billingReady = true
                    checkOwned()
                } else {
                    billingReady = false
                }
            }
            override fun onBillingServiceDisconnected() {
                billingReady = false
            }
        })
    }

    private fun checkOwned(){
        val params = QueryPurchasesParams.newBuilder()
        params.setProductType(BillingClient.ProductType.INAPP)
        // Scans the owned in-app purchases. A match sets purchased and keeps its token. uiBanner
        // runs after every OK query, with or without a match.
        billingClient.queryPurchasesAsync(params.build()) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                if (purchaseList.size > 0) {
                    for (purchase in purchaseList) {
                        val products = purchase.products
                        if (products.first() == SKU_AD_REMOVAL) {
                            purchased = true
                            token = purchase.purchaseToken
                        }
                    }
                }
                uiBanner()
            } else {
                // A failed query marks billing as not ready.
                billingReady = false
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // nop
    }

    /**
     * A single error dialog shared by every failure in the purchase-start path of
     * onActivityResult.
     */
    private fun showBillingError() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.activity_transfer_billing_error_title))
            .setMessage(getString(R.string.activity_transfer_billing_error_body))
            .setPositiveButton(
                getString(R.string.dialog_close)
            ) { dialog, id -> /*nop*/ }.show()
    }

    /**
     * The MENU values are menu item ids; the INTENT values are request codes for
     * startActivityForResult. The two sets are matched in separate callbacks, so equal numbers do
     * not clash.
     */
    companion object {
        const val MENU_CHANGE_TAB_NAME = 1
        const val MENU_DELETE_TAB = 2
        const val MENU_INSERT_TAB_LEFT = 3
        const val MENU_INSERT_TAB_RIGHT = 4
        const val MENU_SORT = 5
        const val MENU_SCAN_BARCODE = 6
        const val MENU_AD_REMOVAL = 7
        const val MENU_DEBUG_RESET_CONSENT = 101
        const val MENU_DEBUG_RESET_AD = 100
        const val MENU_DEBUG2 = 102
        const val MENU_DEBUG3 = 103
        const val MENU_DEBUG4 = 104
        const val SKU_AD_REMOVAL = "ad_removal"
        const val INTENT_ASK_PRIVACY = 1
        const val INTENT_AD_REMOVAL = 2
    }
}
