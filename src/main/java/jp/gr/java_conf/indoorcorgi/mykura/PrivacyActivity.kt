/*
 * Shows the privacy policy screen within the shared drawer layout, optionally with accept and
 * decline buttons whose outcome goes back to the caller. onCreate builds the layout like the other
 * drawer screens, hides the button row unless the starting Intent asks for it, and makes three
 * text views open external policy pages. Accepting writes key_privacy_policy=true into the
 * "preference" file before returning RESULT_OK. Declining only returns RESULT_CANCELED and stores
 * nothing. onStart marks this screen's drawer entry, and a drawer selection finishes this screen
 * before starting the chosen one.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

class PrivacyActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var llButton: LinearLayout
    private lateinit var bAccept: Button
    private lateinit var bNotAccept: Button
    private lateinit var tvGooglePlayServices: TextView
    private lateinit var tvFirebaseAnalytics: TextView
    private lateinit var tvAdMob: TextView

    // 起動時処理
    override fun onCreate(savedInstanceState: Bundle?) {
        // 画面定義
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        // The content is inflated unattached and then added at index 0, so it becomes the drawer's
        // main content beneath the navigation view.
        val coordinatorLayout = LayoutInflater.from(this)
                .inflate(R.layout.activity_privacy, drawerLayout, false) as CoordinatorLayout
        toolbar = coordinatorLayout.findViewById(R.id.toolbar)
        llButton = coordinatorLayout.findViewById(R.id.llButton)
        bAccept = coordinatorLayout.findViewById(R.id.bAccept)
        bNotAccept = coordinatorLayout.findViewById(R.id.bNotAccept)
        tvGooglePlayServices = coordinatorLayout.findViewById(R.id.tvGooglePlayServices)
        tvFirebaseAnalytics = coordinatorLayout.findViewById(R.id.tvFirebaseAnalytics)
        tvAdMob = coordinatorLayout.findViewById(R.id.tvAdMob)
        drawerLayout.addView(coordinatorLayout, 0, DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT))

        // ツールバーの表示
        setSupportActionBar(toolbar)

        // 左上の戻るボタン（ナビゲーションドロワーの切替を設定）
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        toggle.syncState()

        // ナビゲーションドロワーのリスナ設定
        navView.setNavigationItemSelectedListener(this)

        // The extra defaults to false, so a plain start shows the policy read-only, with the
        // button row GONE and taking no space. A caller that needs a decision must pass
        // ARG_SHOW_BUTTON=true.
        if (!intent.getBooleanExtra(ARG_SHOW_BUTTON, false)) {
            llButton.visibility = View.GONE
        }
        bAccept.setOnClickListener {
            val preference = getSharedPreferences("preference", Context.MODE_PRIVATE)
            // The core-ktx edit block applies asynchronously by default. The flag is visible in
            // memory at once, but it may reach disk after finish.
            preference.edit { putBoolean("key_privacy_policy", true) }
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
        bNotAccept.setOnClickListener {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
        // Each policy link opens with ACTION_VIEW, which leaves the choice of app, usually a
        // browser, to the system.
        tvGooglePlayServices.setOnClickListener {
            val uri = Uri.parse("https://www.google.com/policies/privacy/")
            this.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        tvFirebaseAnalytics.setOnClickListener {
            val uri = Uri.parse("https://firebase.google.com/policies/analytics")
            this.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        tvAdMob.setOnClickListener {
            val uri = Uri.parse("https://support.google.com/admob/answer/6128543?hl=en")
            this.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    override fun onStart() {
        super.onStart()
        // ナビゲーションドロワーのチェックマーク
        val item = navView.menu.findItem(R.id.nav_Privacy)
        item.isChecked = true
    }

    // バックキーの処理
    override fun onBackPressed() {
        // ナビゲーションドロワーが開いている時は閉じる
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    // ナビゲーションドロワーのリスナ
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Finishing first keeps this screen off the back stack. Items with no branch in the when
        // just close this screen.
        finish()
        when (item.itemId) {
            R.id.nav_Preference -> this.startActivity(Intent(this, PreferenceActivity::class.java))
            R.id.nav_Transfer -> this.startActivity(Intent(this, TransferActivity::class.java))
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * This is the key for the boolean extra read in onCreate. Callers set it to true in the Intent
     * to show the accept and decline buttons.
     */
    companion object {
        // 引数
        const val ARG_SHOW_BUTTON = "arg_show_button"
    }
}
