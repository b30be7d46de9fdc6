package jp.gr.java_conf.indoorcorgi.mykura

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Helpers shared by the tests: they drive the app as a user and the host apps would. */
val app: App get() = RuntimeEnvironment.getApplication() as App

val prefs get() = app.getSharedPreferences("preference", Context.MODE_PRIVATE)

fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** MainActivity after the privacy consent of an earlier run. */
fun launchMain(): ActivityController<MainActivity> {
    // FileProvider caches its roots across tests, while each test gets a new external files folder.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    prefs.edit().putBoolean("key_privacy_policy", true).commit()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    return controller
}

/**
 * Opens the activity that [caller] last started for a result, lets [act] use it, and hands its
 * result back to the caller as the system would.
 */
fun <T : Activity> answer(caller: Activity, cls: Class<T>, act: (T) -> Unit): T {
    val started = shadowOf(caller).nextStartedActivityForResult
    check(started.intent.component?.className == cls.name) { "started " + started.intent }
    val controller = Robolectric.buildActivity(cls, started.intent).setup()
    act(controller.get())
    idle()
    shadowOf(caller).receiveResult(started.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
    idle()
    return controller.get()
}

/** Hands [data] back for the outside app (camera, gallery, recognizer, sign-in) last started. */
fun answerHost(caller: Activity, action: String, resultCode: Int, data: Intent?): Intent {
    val started = shadowOf(caller).nextStartedActivityForResult
    check(started.intent.action == action) { "started " + started.intent }
    shadowOf(caller).receiveResult(started.intent, resultCode, data)
    idle()
    return started.intent
}

fun View.click(id: Int) {
    check(findViewById<View>(id).performClick())
    idle()
}

fun Activity.click(id: Int) = window.decorView.click(id)

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun alert(): AlertDialog = latestDialog() as AlertDialog

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    idle()
}

fun AlertDialog.pick(index: Int) = listView.pick(index)

fun ListView.pick(index: Int) {
    performItemClick(adapter.getView(index, null, this), index, index.toLong())
    idle()
}

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Titles of the cards on the current page, in display order. */
fun cardTitles(main: Activity): List<String> {
    val pager = main.findViewById<ViewPager>(R.id.viewPager)
    val list = pager.focusedPage().findViewById<RecyclerView>(R.id.recyclerView)
    idle()
    return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.textView_Title).text.toString() }
}

fun cardView(main: Activity, title: String): View {
    val list = main.findViewById<ViewPager>(R.id.viewPager).focusedPage().findViewById<RecyclerView>(R.id.recyclerView)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.textView_Title).text == title }
}

private fun ViewPager.focusedPage(): View {
    val adapter = adapter as androidx.fragment.app.FragmentPagerAdapter
    return (adapter.instantiateItem(this, currentItem) as StockListFragment).requireView()
}

/** The saved stock list of a tab, as Stock.Preference entries. */
fun savedStocks(prefId: Int): List<Stock.Preference> =
    Gson().fromJson(prefs.getString("key_stock_list$prefId", "[]"), PreferenceListTypeToken().type)

fun savedTitles(prefId: Int) = savedStocks(prefId).map { it.stringMap["arg_title"] }

fun savedTabs(): List<CategoryTab> = Gson().fromJson(prefs.getString("key_tab_list", "[]"), CategoryTabListTypeToken().type)

/** The first view of type [T] under this one, such as the EditText a dialog was given. */
inline fun <reified T : View> View.first(): T = firstOf(this, T::class.java)!!

fun <T : View> firstOf(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) {
        firstOf(view.getChildAt(i), type)?.let { return it }
    }
    return null
}

/** Runs the main looper until [done] holds, for work that other threads finish. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** Writes a JPEG of the given size and EXIF orientation, as a camera app would. */
fun writePhoto(file: java.io.File, width: Int, height: Int, orientation: Int) {
    val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(android.graphics.Color.RED)
    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    android.media.ExifInterface(file.path).apply {
        setAttribute(android.media.ExifInterface.TAG_ORIENTATION, orientation.toString())
        saveAttributes()
    }
}

/**
 * Robolectric's own MediaStore shadow hands back a blank 100x100 bitmap; this one decodes the
 * picture, as the device does.
 */
@org.robolectric.annotation.Implements(android.provider.MediaStore.Images.Media::class)
class DecodingMediaStore {
    companion object {
        @JvmStatic
        @org.robolectric.annotation.Implementation
        fun getBitmap(resolver: android.content.ContentResolver, uri: android.net.Uri): android.graphics.Bitmap =
            resolver.openInputStream(uri)!!.use { android.graphics.BitmapFactory.decodeStream(it) }
    }
}
