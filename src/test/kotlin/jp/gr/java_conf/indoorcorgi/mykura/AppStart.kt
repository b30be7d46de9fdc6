/*
 * Drives a first start as a user would: MainActivity gets the launcher intent, the consent request
 * it starts for result is built as a PrivacyActivity of its own, and the result of the accept
 * click is delivered back by hand. After the main looper is idled, the whole window is drawn into
 * a bitmap, and the tab titles and the visible card titles are printed.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README), not a test: launches MainActivity from the launcher on a first run,
 * accepts the privacy consent by a click, saves target/main-screen.png and prints what the main
 * screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // receiveResult below matches this intent to find the request code, so the same ask.intent
        // must be passed back.
        val ask = shadowOf(main.get()).nextStartedActivityForResult
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, ask.intent).setup()
        privacy.get().findViewById<View>(R.id.bAccept).performClick()
        shadowOf(main.get()).receiveResult(ask.intent, shadowOf(privacy.get()).resultCode, shadowOf(privacy.get()).resultIntent)
        // Lets work posted after the result run, so the drawn screen and the printed cards show
        // the state after consent.
        shadowOf(Looper.getMainLooper()).idle()

        val root = main.get().window.decorView
        // Sized to the decor view; the configured xhdpi screen of 411 by 891 dp is 822 by 1782 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val tabs = main.get().findViewById<TabLayout>(R.id.tabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(", ") { "" + tabs.getTabAt(it)!!.text })
        val pager = main.get().findViewById<ViewPager>(R.id.viewPager)
        val list = pager.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView)
        // Only visible children are named, so hidden card views are left out of the printout.
        val cards = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        println("Cards of tab \"" + tabs.getTabAt(pager.currentItem)!!.text + "\": " +
                cards.joinToString(", ") { "" + it.findViewById<TextView>(R.id.textView_Title).text })
        println("Screen saved to target/main-screen.png")
    }
}
