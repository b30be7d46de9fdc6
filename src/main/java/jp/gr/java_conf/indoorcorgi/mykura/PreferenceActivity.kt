/*
 * Builds the settings screen inside the shared drawer layout and binds three controls to keys of
 * the "preference" file: a check box for key_daily_notification, a spinner of hours for
 * key_daily_time_index and a spinner of day counts for key_expire_criteria. Each control is first
 * set from the stored value, then given a listener that sends every change through save. The
 * spinners store positions, not hours or days, so SPref.DAILY_TIME_INDEX_TO_HOUR and
 * EXPIRE_CRITERIA_MAX decide what a stored number means.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

/**
 * Settings of the daily expiry notification, kept in the "preference" file. Each change is saved
 * and then App.setDailyAlarm sets the alarm again, or cancels it.
 */
class PreferenceActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * drawerLayout and navView are read again by onStart, onBackPressed and
     * onNavigationItemSelected, which all run after onCreate has set them.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var cbDailyNotification: CheckBox
    private lateinit var spDailyTime: Spinner
    private lateinit var spExpireCriteria: Spinner

    // 起動時処理
    override fun onCreate(savedInstanceState: Bundle?) {
        // 画面定義
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drawer)
        drawerLayout = findViewById(R.id.drawerLayout)
        navView = findViewById(R.id.navView)
        val coordinatorLayout = LayoutInflater.from(this)
                .inflate(R.layout.activity_preference, drawerLayout, false) as CoordinatorLayout
        toolbar = coordinatorLayout.findViewById(R.id.toolbar)
        cbDailyNotification = coordinatorLayout.findViewById(R.id.cbDailyNotification)
        spDailyTime = coordinatorLayout.findViewById(R.id.spDailyTime)
        spExpireCriteria = coordinatorLayout.findViewById(R.id.spExpireCriteria)
        // Added at index 0 so the settings content is the drawer's first child and the navigation
        // view stays drawn above it.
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

        val preference = getSharedPreferences("preference", Context.MODE_PRIVATE)
        // A missing key reads as true, so notifications are on until the user turns them off.
        cbDailyNotification.isChecked = preference.getBoolean("key_daily_notification", true)
        cbDailyNotification.setOnCheckedChangeListener { _, isChecked ->
            save { putBoolean("key_daily_notification", isChecked) }
        }

        // Labels follow the hour table one to one: index 2 holds 7 and shows as "7:00", and the
        // table's 18 hours give positions 0 to 17.
        spDailyTime.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                SPref.DAILY_TIME_INDEX_TO_HOUR.map { "$it:00" })
        // A missing key gives position 2, the 7:00 entry.
        spDailyTime.setSelection(preference.getInt("key_daily_time_index", 2), false)
        // The raw position is stored, so reordering the hour table would change which hour an
        // already stored index means.
        spDailyTime.onItemSelectedListener = selectedListener { position ->
            save { putInt("key_daily_time_index", position) }
        }

        // Days from 0 (the expiry day itself) to EXPIRE_CRITERIA_MAX.
        spExpireCriteria.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                (0..EXPIRE_CRITERIA_MAX).map { it.toString() })
        // Position equals the day count because the list starts at 0, so a missing key means 1 day
        // and picking "5" stores 5.
        spExpireCriteria.setSelection(preference.getInt("key_expire_criteria", 1), false)
        spExpireCriteria.onItemSelectedListener = selectedListener { position ->
            save { putInt("key_expire_criteria", position) }
        }
    }

    /**
     * Marking in onStart repeats it each time the screen comes back to the front.
     */
    override fun onStart() {
        super.onStart()
        // ナビゲーションドロワーのチェックマーク
        navView.menu.findItem(R.id.nav_Preference).isChecked = true
    }

    /**
     * The caller's lambda runs on an editor, the KTX edit applies it, and only then is the alarm
     * set again.
     */
    private fun save(action: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the values in memory at once, so setDailyAlarm reads the new ones.
        getSharedPreferences("preference", Context.MODE_PRIVATE).edit(action = action)
        (application as App).setDailyAlarm()
    }

    /**
     * onNothingSelected is empty, so a cleared selection saves nothing.
     */
    private fun selectedListener(onSelected: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onSelected(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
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
        // This screen finishes for any item; Privacy and Transfer also start their screen, while
        // any other item, such as this screen's own entry, only leaves it.
        finish()
        when (item.itemId) {
            R.id.nav_Privacy -> this.startActivity(Intent(this, PrivacyActivity::class.java))
            R.id.nav_Transfer -> this.startActivity(Intent(this, TransferActivity::class.java))
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    companion object {
        /**
         * Largest day count offered, giving 31 spinner entries from 0 through 30.
         */
        const val EXPIRE_CRITERIA_MAX = 30
    }
}
