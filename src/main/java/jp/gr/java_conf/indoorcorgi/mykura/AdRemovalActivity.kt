/*
 * Shows a confirmation screen inside the shared navigation drawer layout and reports the user's
 * choice to the activity that started it through the activity result. onCreate places the inflated
 * content under the drawer, wires the toolbar toggle and the drawer listener, and attaches the two
 * buttons. onBackPressed and onNavigationItemSelected then handle leaving. Neither button does any
 * work itself: each only sets a result code and finishes.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

class AdRemovalActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var bPurchase: Button
    private lateinit var bCancel: Button

    // 起動時処理
    override fun onCreate(savedInstanceState: Bundle?) {
        // 画面定義
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        // The content is inflated with the drawer as parent but not attached. It is then inserted
        // at index 0 because DrawerLayout treats its first child as the main content, and the
        // navigation view must stay above it.
        val coordinatorLayout = LayoutInflater.from(this)
                .inflate(R.layout.activity_ad_removal, drawerLayout, false) as CoordinatorLayout
        toolbar = coordinatorLayout.findViewById(R.id.toolbar)
        bPurchase = coordinatorLayout.findViewById(R.id.bPurchase)
        bCancel = coordinatorLayout.findViewById(R.id.bCancel)
        drawerLayout.addView(coordinatorLayout, 0, DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.MATCH_PARENT))

        // ツールバーの表示
        setSupportActionBar(toolbar)

        // 左上の戻るボタン（ナビゲーションドロワーの切替を設定）
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // This brings the toolbar's drawer icon in line with the drawer's current open or closed
        // state.
        toggle.syncState()

        // ナビゲーションドロワーのリスナ設定
        navView.setNavigationItemSelectedListener(this)

        // Purchase returns RESULT_OK with an empty Intent, so a caller can only tell the two
        // buttons apart by the result code. Cancel returns RESULT_CANCELED the same way.
        bPurchase.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }

        bCancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
    }

    // バックキーの処理
    override fun onBackPressed() {
        // ナビゲーションドロワーが開いている時は閉じる
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            // An open drawer is closed first, so the back key only leaves the screen once the
            // drawer is shut.
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    // ナビゲーションドロワーのリスナ
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // This screen is finished before the chosen one starts, so it does not stay on the back
        // stack. An item with no branch in the when still finishes this screen without opening
        // another.
        finish()
        when (item.itemId) {
            R.id.nav_Preference -> this.startActivity(Intent(this, PreferenceActivity::class.java))
            R.id.nav_Privacy -> this.startActivity(Intent(this, PrivacyActivity::class.java))
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        // Returning true tells the NavigationView to show the item as selected.
        return true
    }
}
