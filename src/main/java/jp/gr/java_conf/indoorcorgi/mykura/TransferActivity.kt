/*
 * Lets a signed-in user back up the app's saved tab list, per-tab stock lists and their photo
 * files to Firebase Storage under a per-user folder, and restore them onto the device, but only
 * after an in-app purchase is found. Each onStart connects the billing client; checkOwned and
 * onPurchasesUpdated set purchased, and uiTop then shows either the purchase panel or the transfer
 * panel, or closes the screen when billing is not ready. A backup runs backupRemoveStorage, then
 * backupUpload, then backupCompletionDate. A restore runs restoreCompletionDate, then
 * restoreDownload. uiLock(true) and uiLock(false) wrap each chain, and the syncing flag they set
 * blocks back navigation.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity is its own drawer-menu listener, purchase-update listener and acknowledgement
 * listener, so billing results arrive in the methods below.
 */
class TransferActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    companion object {
        /**
         * Request code for the sign-in intent; onActivityResult handles only results carrying this
         * code.
         */
        const val INTENT_RQ_SIGNIN = 1
        const val MENU_DEBUG2 = Menu.FIRST + 1
        const val MENU_DEBUG3 = Menu.FIRST + 2
        const val MENU_DEBUG4 = Menu.FIRST + 3

        /**
         * Menu id handled in onOptionsItemSelected, where it consumes the owned purchase so the
         * purchase panel shows again.
         */
        const val MENU_DEBUG_LOCK_MIGRATION = Menu.FIRST
        /**
         * Product id that is queried when buying and matched against the first product of each
         * purchase in checkOwned and onPurchasesUpdated.
         */
        const val SKU_MIGRATION = "migration"
    }

    private lateinit var toolbar: Toolbar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var navView: NavigationView
    private lateinit var llSyncing: LinearLayout
    private lateinit var llTransfer: LinearLayout
    private lateinit var bBackup: Button
    private lateinit var bRestore: Button
    private lateinit var bPurchase: Button
    private lateinit var bSignInOut: Button
    private lateinit var bCancel: Button
    private lateinit var tvProgress: TextView
    private lateinit var tvUser: TextView
    private lateinit var tvBackUpDate: TextView
    private lateinit var llPurchase: LinearLayout

    /**
     * True from uiLock(true) until uiLock(false); while it is true onBackPressed does nothing
     * unless the drawer is open.
     */
    private var syncing = false
    /**
     * Set by checkOwned or onPurchasesUpdated when a purchased migration item is seen, and cleared
     * only after a successful consume; uiTop reads it to choose which panel to show.
     */
    private var purchased = false
    /**
     * True only after billing setup and the purchase query both return OK; uiTop closes the
     * activity whenever it is false.
     */
    private var billingReady = false
    /**
     * Purchase token recorded by checkOwned and used by the debug consume; it stays empty until a
     * matching owned purchase is found.
     */
    private var token = ""

    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var billingClient: BillingClient

    /**
     * Builds the screen from two layouts, wires up the auth and billing clients, and attaches
     * every button handler; billing state is loaded later, in onStart.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        val inflater = LayoutInflater.from(this)
        val activityLayout =
            inflater.inflate(R.layout.activity_transfer, drawerLayout, false) as CoordinatorLayout
        toolbar = activityLayout.findViewById(R.id.toolbar)
        llSyncing = activityLayout.findViewById(R.id.llSyncing)
        llTransfer = activityLayout.findViewById(R.id.llTransfer)
        bBackup = activityLayout.findViewById(R.id.bBackup)
        bRestore = activityLayout.findViewById(R.id.bRestore)
        bPurchase = activityLayout.findViewById(R.id.bPurchase)
        bSignInOut = activityLayout.findViewById(R.id.bSignInOut)
        bCancel = activityLayout.findViewById(R.id.bCancel)
        tvProgress = activityLayout.findViewById(R.id.tvProgress)
        tvUser = activityLayout.findViewById(R.id.tvUser)
        tvBackUpDate = activityLayout.findViewById(R.id.tvBackUpDate)
        llPurchase = activityLayout.findViewById(R.id.llPurchase)
        // The content goes in at child index 0 so it sits beneath the navigation view that the
        // drawer layout already holds, which keeps the drawer sliding over the content.
        drawerLayout.addView(activityLayout, 0, DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT))
        setSupportActionBar(toolbar)
        toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)

        // Hidden until uiLock(true) shows it during a backup or restore.
        llSyncing.visibility = View.GONE

        auth = FirebaseAuth.getInstance()
        // Requesting an ID token with the web client id is what gives firebaseAuthWithGoogle a
        // non-null account.idToken to turn into a Firebase credential.
        googleSignInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        )
        // Fills in the user and backup-date labels straight away, from whatever Firebase session
        // already exists.
        uiUser()

        // Purchase results are delivered to onPurchasesUpdated because this activity is the
        // listener.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The button stays unclickable while the product query is in flight, and the callback
        // turns it back on whatever the outcome, so double taps cannot start two purchase flows.
        bPurchase.setOnClickListener {
            bPurchase.isClickable = false
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(mutableListOf(SKU_MIGRATION))
                .setType(BillingClient.SkuType.INAPP)
                .build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Only the first product returned is offered; an OK response with no
                        // products is reported as a billing error.
                        if (!skuDetailsList.isNullOrEmpty() && skuDetailsList.size > 0) {
                            val startResult = billingClient.launchBillingFlow(
                                this,
                                BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList[0])
                                    .build()
                            )
                            // An OK here only means the purchase screen opened; the actual outcome
                            // arrives later in onPurchasesUpdated.
                            if (startResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                Log.v("mykurad", "start purchase OK")
                            } else {
                                showBillingError()
                            }
                        } else {
                            showBillingError()
                        }
                    }
                    else -> {
                        showBillingError()
                    }
                }
                bPurchase.isClickable = true
            }
        }

        bCancel.setOnClickListener { finish() }

        // A single button toggles between signing in and signing out, depending on whether a
        // Firebase user currently exists.
        bSignInOut.setOnClickListener {
            when (auth.currentUser) {
                null -> {
                    val signInIntent = googleSignInClient.signInIntent
                    startActivityForResult(signInIntent, INTENT_RQ_SIGNIN)
                }
                else -> {
                    // Signs out of both the Google client and Firebase, so the next sign-in shows
                    // the account picker again; uiUser then resets the labels.
                    googleSignInClient.signOut()
                    auth.signOut()
                    uiUser()
                }
            }
        }

        // A backup needs a signed-in user because every storage path is built from the user's uid;
        // once confirmed, it starts by clearing the old backup.
        bBackup.setOnClickListener {
            if (auth.currentUser == null) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_please_sign_in_title))
                    .setMessage(getString(R.string.activity_transfer_please_sign_in_body))
                    .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_backup_confirmation_title))
                    .setMessage(getString(R.string.activity_transfer_backup_confirmation_body))
                    .setPositiveButton(getString(R.string.activity_transfer_start)) { _, _ ->
                        backupRemoveStorage()
                    }
                    .setNegativeButton(getString(R.string.dialog_cancel)) { _, _ -> }
                    .show()
            }
        }

        // A restore is refused when no user is signed in, or when the backup-date label still
        // shows the not-found text that uiCompletionDate sets when no complete backup exists.
        bRestore.setOnClickListener {
            if (auth.currentUser == null) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_please_sign_in_title))
                    .setMessage(getString(R.string.activity_transfer_please_sign_in_body))
                    .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
                    .show()
            } else if (getString(R.string.activity_transfer_not_found) ==
                tvBackUpDate.text) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_no_backup_data_found_title))
                    .setMessage(getString(R.string.activity_transfer_no_backup_data_found_body))
                    .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
                    .show()
            } else {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_restore_confirmation_title))
                    .setMessage(getString(R.string.activity_transfer_restore_confirmation_body))
                    .setPositiveButton(getString(R.string.activity_transfer_start)) { _, _ ->
                        restoreCompletionDate()
                    }
                    .setNegativeButton(getString(R.string.dialog_cancel)) { _, _ -> }
                    .show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * The debug item consumes the migration purchase with the stored token; on OK, purchased is
     * cleared and uiTop shows the purchase panel again. Nothing happens when billing is not ready.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_DEBUG_LOCK_MIGRATION ->
                if (billingReady) {
                    val consumeParams =
                        ConsumeParams
                            .newBuilder()
                            .setPurchaseToken(token)
                            .build()
                    billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            purchased = false
                            uiTop()
                        }
                    }
                }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Re-marks this screen in the drawer and reconnects billing on every start, so the purchase
     * state is checked again after returning to the activity.
     */
    override fun onStart() {
        super.onStart()
        navView.menu.findItem(R.id.nav_Transfer).isChecked = true
        initBilling()
    }

    /**
     * Back first closes an open drawer; otherwise it is ignored while a transfer is running, so
     * the activity cannot be left mid-transfer.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (!syncing) {
            super.onBackPressed()
        }
    }

    /**
     * Any drawer choice closes this activity; only Preference and Privacy also open another
     * screen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        finish()
        when (item.itemId) {
            R.id.nav_Preference -> {
                startActivity(Intent(this, PreferenceActivity::class.java))
            }
            R.id.nav_Privacy -> {
                startActivity(Intent(this, PrivacyActivity::class.java))
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that is only logged, and
     * the labels keep their signed-out state.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (INTENT_RQ_SIGNIN == requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                firebaseAuthWithGoogle(task.getResult(ApiException::class.java)!!)
            } catch (e: ApiException) {
                Log.v("mykurad", "Google sign in failed", e)
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; only a successful sign-in refreshes
     * the labels, and a failure leaves the UI unchanged.
     */
    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        auth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                uiUser()
            }
        }
    }

    /**
     * Posting to a Handler on the main looper means the view changes run on the main thread
     * whichever thread calls this method. The purchased branch also refreshes the user labels,
     * because the transfer panel shows them.
     */
    private fun uiTop() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (billingReady) {
                if (purchased) {
                    llPurchase.visibility = View.GONE
                    llTransfer.visibility = View.VISIBLE
                    uiUser()
                } else {
                    llPurchase.visibility = View.VISIBLE
                    llTransfer.visibility = View.GONE
                }
            } else {
                finish()
            }
        }, 1)
    }

    /**
     * The label shows the Firebase user's email, and the button text flips between sign in and
     * sign out; the backup date is then re-read, since it depends on the user.
     */
    private fun uiUser() {
        if (auth.currentUser == null) {
            tvUser.text = getString(R.string.activity_transfer_not_signed_in)
            bSignInOut.text = getString(R.string.activity_transfer_sign_in)
        } else {
            tvUser.text = auth.currentUser!!.email
            bSignInOut.text = getString(R.string.activity_transfer_sign_out)
        }
        uiCompletionDate()
    }

    /**
     * The date is shown only when tab_list.json can be read within 100 KiB and complete.txt within
     * 1 KiB; complete.txt holds the formatted text written by backupCompletionDate, so it is shown
     * as is. getBytes fails when a file is larger than the given limit.
     */
    private fun uiCompletionDate() {
        if (auth.currentUser == null) {
            tvBackUpDate.text = getString(R.string.activity_transfer_not_found)
        } else {
            getRefUserRoot().child("tab_list.json").getBytes(100 * 1024)
                .addOnSuccessListener {
                    getRefUserRoot().child("complete.txt").getBytes(1 * 1024)
                        .addOnSuccessListener {
                            tvBackUpDate.text = String(it)
                        }
                        .addOnFailureListener {
                            tvBackUpDate.text = getString(R.string.activity_transfer_not_found)
                        }
                }
        }
    }

    /**
     * A true argument shows the progress area, keeps the drawer closed and disables sign-in/out,
     * backup and restore; false undoes all of that. The flag written here is what onBackPressed
     * checks.
     */
    private fun uiLock(end: Boolean) {
        syncing = end
        if (end) {
            llSyncing.visibility = View.VISIBLE
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            bSignInOut.isClickable = false
            bBackup.isClickable = false
            bRestore.isClickable = false
        } else {
            llSyncing.visibility = View.GONE
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            bSignInOut.isClickable = true
            bBackup.isClickable = true
            bRestore.isClickable = true
        }
    }

    /**
     * Every backup file sits directly under user/<uid>. This requires a signed-in user, because
     * the !! throws when currentUser is null.
     */
    private fun getRefUserRoot(): StorageReference =
        FirebaseStorage.getInstance().reference.child("user/" + auth.currentUser!!.uid)

    /**
     * listAll returns only the files directly under the user folder. Each one is deleted and the
     * upload starts only after all deletions succeed; if the listing or any deletion fails, the
     * screen is unlocked and nothing is uploaded.
     */
    private fun backupRemoveStorage() {
        uiLock(true)
        tvProgress.text = getString(R.string.activity_transfer_progress_deleting)

        getRefUserRoot().listAll()
            .addOnSuccessListener { listResult ->
                for (prefix in listResult.prefixes) {
                    // Sub-folders are left untouched.
                }

                // With nothing to delete there are no tasks to wait on, so the upload starts at
                // once.
                if (listResult.items.isEmpty()) {
                    backupUpload()
                } else {
                    val tasks = mutableListOf<Task<Void>>()
                    for (item in listResult.items) {
                        val task = item.delete()
                            .addOnSuccessListener {
                                Log.v("mykurad", "Deleted " + item.name)
                            }
                        tasks.add(task)
                    }
                    // whenAll fails as soon as any one deletion fails, which sends the flow to the
                    // unlock branch instead of the upload.
                    Tasks.whenAll(*tasks.toTypedArray()).addOnSuccessListener {
                        backupUpload()
                    }.addOnFailureListener {
                        uiLock(false)
                    }
                }
            }
            .addOnFailureListener {
                uiLock(false)
            }
    }

    /**
     * Uploads everything that the restore reads back: the tab list JSON, one
     * stock_list_<prefId>.json per tab, and every photo named by a stock's arg_picture_path. When
     * all tasks have finished, the completion date is written.
     */
    private fun backupUpload() {
        val uploadTasks = mutableListOf<Task<*>>()
        val sp = this.getSharedPreferences("preference", AppCompatActivity.MODE_PRIVATE)
        val tabListJson = sp.getString("key_tab_list", "")!!
        // With no saved tab list the backup stops here, after the old files have already been
        // deleted, and complete.txt is not written.
        if (tabListJson == "") {  // If tab_list is blank, then no further processing
            uiLock(false)
            return
        }

        val gson = Gson()
        val taskTabList = getRefUserRoot().child("tab_list.json")
            .putBytes(tabListJson.toByteArray())
        uploadTasks.add(taskTabList)

        val tabList: ArrayList<CategoryTab> =
            gson.fromJson(tabListJson, object : TypeToken<ArrayList<CategoryTab>>() {}.type)
        // The counters are captured by the listeners below. Those listeners run on the main thread
        // after this loop returns, so the photo total is already final when they first fire.
        var progressTabTotal = tabList.size
        var progressTabCount = 0
        var progressPhotoTotal = 0
        var progressPhotoCount = 0

        for (tab in tabList) {
            // A missing stock list reads as an empty string, and that empty value is still
            // uploaded as a zero-byte file, which keeps one file per tab.
            val stockListJson = sp.getString("key_stock_list" + tab.prefId, "")!!
            val taskStockList = getRefUserRoot().child("stock_list_" + tab.prefId + ".json")
                .putBytes(stockListJson.toByteArray())
                .addOnSuccessListener {
                    progressTabCount++
                    Log.v("mykurad", "Uploaded " + progressTabCount + "/" + progressTabTotal + " " + tab.title)
                    updateUploadProgressText(
                        progressTabCount,
                        progressTabTotal,
                        progressPhotoCount,
                        progressPhotoTotal
                    )
                }
                .addOnFailureListener {
                    // A failed upload still advances the count, so the progress text always
                    // reaches the total.
                    progressTabCount++
                    Log.v("mykurad", "Upload failed " + progressTabCount + "/" + progressTabTotal + " " + tab.title)
                    updateUploadProgressText(
                        progressTabCount,
                        progressTabTotal,
                        progressPhotoCount,
                        progressPhotoTotal
                    )
                }
            uploadTasks.add(taskStockList)

            if (stockListJson == "") {
                continue
            }

            val stockList: ArrayList<Stock.Preference> =
                gson.fromJson(
                    stockListJson,
                    object : TypeToken<ArrayList<Stock.Preference>>() {}.type
                )

            for (stock in stockList) {
                // Only stocks with a non-empty picture path have a photo to upload.
                if (stock.stringMap.containsKey("arg_picture_path") && "" != stock.stringMap["arg_picture_path"]) {
                    val file = File(stock.stringMap["arg_picture_path"]!!)
                    val uri = Uri.fromFile(file)
                    // The photo is stored under its bare file name in the user folder;
                    // restoreDownload looks it up by that same name.
                    val taskPhoto = getRefUserRoot().child(file.name).putFile(uri).addOnSuccessListener {
                        progressPhotoCount++
                        Log.v("mykurad", "Uploaded " + progressPhotoCount + "/" + progressPhotoTotal + " " + stock.stringMap["arg_title"])
                        updateUploadProgressText(
                            progressTabCount,
                            progressTabTotal,
                            progressPhotoCount,
                            progressPhotoTotal
                        )
                    }.addOnFailureListener {
                        progressPhotoCount++
                        Log.v("mykurad", "Upload failed " + progressPhotoCount + "/" + progressPhotoTotal + " " + stock.stringMap["arg_title"])
                        updateUploadProgressText(
                            progressTabCount,
                            progressTabTotal,
                            progressPhotoCount,
                            progressPhotoTotal
                        )
                    }
                    uploadTasks.add(taskPhoto)
                    // The total grows one photo at a time. For example, two tabs holding three
                    // pictured stocks end with progressPhotoTotal 3, and the text reads tabs 0/2
                    // and pictures 0/3 until the first callback fires.
                    progressPhotoTotal++
                }
            }
        }
        // addOnCompleteListener fires when every task has finished, whether it succeeded or
        // failed, so complete.txt is written even if some uploads failed.
        Tasks.whenAll(*uploadTasks.toTypedArray())
            .addOnCompleteListener {
                backupCompletionDate()
            }
    }

    /**
     * Stamps the backup with the current time. The date uses the device locale only when it equals
     * ja_JP exactly; any other locale, including plain ja, falls back to US formatting.
     */
    private fun backupCompletionDate() {
        val loc = if (Locale.getDefault() == Locale.JAPAN) {
            Locale.getDefault()
        } else {
            Log.v("mykurad", "locale not JAPAN")
            Locale.US
        }
        val cal = Calendar.getInstance(loc)
        // MEDIUM date plus SHORT time; this text is stored as is, and uiCompletionDate later shows
        // it unparsed.
        val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc)
        val dateString = df.format(cal.time)

        getRefUserRoot().child("complete.txt").putBytes(dateString.toByteArray())
            .addOnSuccessListener {
                tvProgress.text = ""
                uiLock(false)
                uiCompletionDate()
            }
            .addOnFailureListener {
                uiLock(false)
            }
    }

    /**
     * A restore starts only if complete.txt can be read within 1024 bytes, which is the marker
     * that a backup finished.
     */
    private fun restoreCompletionDate() {
        tvProgress.text = ""
        uiLock(true)
        getRefUserRoot().child("complete.txt").getBytes(1024)
            .addOnSuccessListener {
                restoreDownload()
            }
            .addOnFailureListener {
                uiLock(false)
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_restore_failure_title))
                    .setMessage(getString(R.string.activity_transfer_restore_failure_body))
                    .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
                    .show()
            }
    }

    /**
     * Replaces local data with the backup. It downloads the tab list, then each tab's stock list,
     * then every photo those lists name, writing each JSON into the same preference keys that
     * backupUpload reads, and unlocks once all photo downloads have finished.
     */
    private fun restoreDownload() {
        val downloadTasks = mutableListOf<Task<*>>()
        val sp = this.getSharedPreferences("preference", AppCompatActivity.MODE_PRIVATE)
        val editor = sp.edit()
        val gson = Gson()

        getRefUserRoot().child("tab_list.json").getBytes(100 * 1024 * 1024)
            .addOnSuccessListener {
                // delete photo files
                val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
                val files = dir.listFiles()
                for (file in files) {
                    file.delete()
                }

                val tabListJson = String(it)
                // apply writes asynchronously, but later reads of this SharedPreferences instance
                // already see the new value.
                editor.putString("key_tab_list", tabListJson)
                editor.apply()

                val tabList: ArrayList<CategoryTab> =
                    gson.fromJson(
                        tabListJson,
                        object : TypeToken<ArrayList<CategoryTab>>() {}.type
                    )
                var progressTabTotal = tabList.size
                var progressTabCount = 0
                var progressPhotoTotal = 0
                var progressPhotoCount = 0
                // wait for every tab's list and whole photos download
                val finishRestore = {
                    Tasks.whenAll(*downloadTasks.toTypedArray()).addOnCompleteListener {
                        // clear cached images in memory
                        ImageLoader.getInstance().getMemoryCache().clear()
                        uiLock(false)
                    }
                }
                // With no tabs, no callback below would ever reach the total, so the wait is
                // started here instead.
                if (tabList.isEmpty()) finishRestore()

                for (tab in tabList) {
                    getRefUserRoot().child("stock_list_" + tab.prefId + ".json")
                        .getBytes(100 * 1024 * 1024)
                        .addOnSuccessListener {
                            // Counting happens before parsing, but the check that ends the restore
                            // comes last, after this tab's photo tasks have been queued.
                            progressTabCount++
                            Log.v("mykurad", "Downloaded " + progressTabCount + "/" + progressTabTotal + " " + tab.title)
                            updateDownloadProgressText(
                                progressTabCount,
                                progressTabTotal,
                                progressPhotoCount,
                                progressPhotoTotal
                            )

                            val stockListJson = String(it)
                            // Overwrites that tab's stored stock list; when the download fails,
                            // the old local value for the key stays.
                            editor.putString("key_stock_list" + tab.prefId, stockListJson)
                            editor.apply()

                            if ("" != stockListJson) {
                                val stockList: ArrayList<Stock.Preference> =
                                    gson.fromJson(
                                        stockListJson,
                                        object : TypeToken<ArrayList<Stock.Preference>>() {}.type
                                    )

                                for (stock in stockList) {
                                    if (stock.stringMap.containsKey("arg_picture_path") && "" != stock.stringMap["arg_picture_path"]) {
                                        val file = File(stock.stringMap["arg_picture_path"]!!)
                                        // The photo is written back to the absolute path recorded
                                        // in the stock, using the bare file name as the storage
                                        // key.
                                        val taskPhoto = getRefUserRoot().child(file.name).getFile(file)
                                            .addOnSuccessListener {
                                                progressPhotoCount++
                                                Log.v("mykurad", "Downloaded " + progressPhotoCount + "/" + progressPhotoTotal + " " + stock.stringMap["arg_title"])
                                                updateDownloadProgressText(
                                                    progressTabCount,
                                                    progressTabTotal,
                                                    progressPhotoCount,
                                                    progressPhotoTotal
                                                )
                                            }
                                            .addOnFailureListener {
                                                progressPhotoCount++
                                                Log.v("mykurad", "Download failed " + progressPhotoCount + "/" + progressPhotoTotal + " " + stock.stringMap["arg_title"])
                                                updateDownloadProgressText(
                                                    progressTabCount,
                                                    progressTabTotal,
                                                    progressPhotoCount,
                                                    progressPhotoTotal
                                                )
                                            }
                                        downloadTasks.add(taskPhoto)
                                        progressPhotoTotal++
                                    }
                                }
                            }
                            // Callbacks run one at a time on the main thread, so exactly one of
                            // them sees the count equal the total and starts the final wait. For
                            // example, with 3 tabs the third callback to finish triggers it.
                            if (progressTabCount == progressTabTotal) finishRestore()
                        }
                        .addOnFailureListener {
                            // A failed stock list still counts toward the total, so the restore
                            // can finish.
                            progressTabCount++
                            Log.v("mykurad", "Download failed " + progressTabCount + "/" + progressTabTotal + " " + tab.title)
                            if (progressTabCount == progressTabTotal) finishRestore()
                        }
                }
            }
            .addOnFailureListener {
                uiLock(false)
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.activity_transfer_restore_failure_title))
                    .setMessage(getString(R.string.activity_transfer_restore_failure_body))
                    .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
                    .show()
            }
    }

    /**
     * The text takes the form "<uploading> <tabs> 2/5  <pictures> 7/12", with each label taken
     * from a string resource.
     */
    private fun updateUploadProgressText(
        progressTabCount: Int,
        progressTabTotal: Int,
        progressPhotoCount: Int,
        progressPhotoTotal: Int
    ) {
        tvProgress.text = getString(R.string.activity_transfer_progress_uploading) + " " + getString(R.string.activity_transfer_progress_tabs) + " " +
                progressTabCount + "/" + progressTabTotal + "  " +
                getString(R.string.activity_transfer_progress_pictures) + " " + progressPhotoCount + "/" + progressPhotoTotal
    }

    /**
     * Same layout as the upload text, but with the downloading label.
     */
    private fun updateDownloadProgressText(
        progressTabCount: Int,
        progressTabTotal: Int,
        progressPhotoCount: Int,
        progressPhotoTotal: Int
    ) {
        tvProgress.text = getString(R.string.activity_transfer_progress_downloading) + " " + getString(R.string.activity_transfer_progress_tabs) + " " +
                progressTabCount + "/" + progressTabTotal + "  " +
                getString(R.string.activity_transfer_progress_pictures) + " " + progressPhotoCount + "/" + progressPhotoTotal
    }

    /**
     * A successful connection marks billing ready and goes on to query owned purchases, which ends
     * in uiTop. A lost connection clears the flag and calls uiTop, which then closes the activity.
     */
    private fun initBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingReady = true
                    checkOwned()
                } else {
                    billingReady = false
                }
            }

            override fun onBillingServiceDisconnected() {
                billingReady = false
                uiTop()
            }
        })
    }

    /**
     * Only a purchase whose first product is the migration item and whose state is PURCHASED
     * unlocks the transfer panel; purchases not yet acknowledged are acknowledged here. Any non-OK
     * result, or a null list, closes the activity.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.products.first() == SKU_MIGRATION && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    purchased = true
                    uiTop()
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
                    }
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Scans owned in-app purchases for the migration item; when several match, the last one's
     * token is kept. On OK, uiTop runs even when nothing matched, which shows the purchase panel.
     * On error, billing is marked not ready.
     */
    private fun checkOwned() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
        billingClient.queryPurchasesAsync(queryPurchasesParams.build()) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (list.isNotEmpty()) {
                    for (purchase in list) {
                        when {
                            purchase.products.first() == SKU_MIGRATION &&
                                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                                purchased = true
                                token = purchase.purchaseToken
                            }
                        }
                    }
                }
                uiTop()
            } else {
                billingReady = false
            }
        }
    }

    /**
     * One shared error dialog for every failure in the purchase flow.
     */
    private fun showBillingError() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.activity_transfer_billing_error_title))
            .setMessage(getString(R.string.activity_transfer_billing_error_body))
            .setPositiveButton(getString(R.string.dialog_close)) { _, _ -> }
            .show()
    }

    /**
     * Logs the name of each listed billing response code; any other code logs nothing.
     */
    private fun showResponseCode(responseCode: Int) {
        when (responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.v("mykurad", "BILLING_UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Log.v("mykurad", "DEVELOPER_ERROR")
            }
            BillingClient.BillingResponseCode.ERROR -> {
                Log.v("mykurad", "ERROR")
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.v("mykurad", "FEATURE_NOT_SUPPORTED")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.v("mykurad", "ITEM_ALREADY_OWNED")
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                Log.v("mykurad", "ITEM_NOT_OWNED")
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Log.v("mykurad", "ITEM_UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.OK -> {
                Log.v("mykurad", "OK")
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.v("mykurad", "SERVICE_DISCONNECTED")
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Log.v("mykurad", "SERVICE_UNAVAILABLE")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.v("mykurad", "USER_CANCELED")
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
    }
}
