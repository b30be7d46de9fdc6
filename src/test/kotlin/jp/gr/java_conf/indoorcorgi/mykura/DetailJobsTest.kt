/*
 * Exercises StockDetailActivity one tool at a time. openNewCard launches the main screen, presses
 * its add button and builds the detail screen from the intent the main screen started for result.
 * Results never travel back to the main screen here: ok presses OK, checks RESULT_OK and returns
 * the result intent, so its extras are checked directly. Date pickers, the camera, the gallery and
 * voice input are driven through answer and answerHost.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.widget.DatePicker
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

/** The tools of the card detail screen, opened as the main screen's "+" opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DecodingMediaStore::class])
class DetailJobsTest {
    private fun openNewCard(): StockDetailActivity {
        val main = launchMain().get()
        main.click(R.id.fab_Add)
        return Robolectric.buildActivity(StockDetailActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    private fun StockDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun StockDetailActivity.ok(): Intent {
        click(R.id.button_Ok)
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent
    }

    @Test
    fun amountStepsClampAtZeroAndTheExpiryDateIsPickedAndCleared() {
        val detail = openNewCard()
        // +100, +10 and +1 give 111; −10 and −1 then give 100, and two −100 steps stop at 0 rather
        // than going to −100.
        for (id in listOf(R.id.button_AmountP100, R.id.button_AmountP10, R.id.button_AmountP1)) detail.click(id)
        assertEquals("111", detail.text(R.id.editText_Amount))
        detail.click(R.id.button_AmountM10)
        detail.click(R.id.button_AmountM1)
        assertEquals("100", detail.text(R.id.editText_Amount))
        detail.click(R.id.button_AmountM100)
        detail.click(R.id.button_AmountM100)
        assertEquals("0", detail.text(R.id.editText_Amount))

        detail.click(R.id.button_SetExpire)
        answer(detail, DatePickerActivity::class.java) {
            it.findViewById<DatePicker>(R.id.datePicker).updateDate(2030, Calendar.MAY, 15)
            it.click(R.id.button_Ok)
        }
        // The expected text uses the detail screen's own medium date format, so the check holds in
        // any locale.
        val expected = android.text.format.DateFormat.getMediumDateFormat(detail)
            .format(Calendar.getInstance().apply { set(2030, Calendar.MAY, 15) }.time)
        assertEquals(expected, detail.text(R.id.textView_Expire))
        detail.click(R.id.button_SetExpire)
        // Reopening the picker shows the date already chosen, and Cancel keeps it.
        answer(detail, DatePickerActivity::class.java) {
            val picker = it.findViewById<DatePicker>(R.id.datePicker)
            assertEquals(Triple(2030, Calendar.MAY, 15), Triple(picker.year, picker.month, picker.dayOfMonth))
            it.click(R.id.button_Cancel)
        }
        val saved = detail.ok()
        // The month extra is 1-based: Calendar.MAY is 4, but the saved value is 5.
        assertEquals(listOf(2030, 5, 15), listOf("arg_expire_year", "arg_expire_month", "arg_expire_day").map { saved.getIntExtra(it, -1) })

        val again = openNewCard()
        again.click(R.id.button_SetExpire)
        // The picker is confirmed at whatever date it opens with, only so that DeleteExpire has an
        // expiry to clear; a cleared expiry is saved as year 0.
        answer(again, DatePickerActivity::class.java) { it.click(R.id.button_Ok) }
        again.click(R.id.button_DeleteExpire)
        assertEquals(again.getString(R.string.activity_stock_detail_nothing), again.text(R.id.textView_Expire))
        assertEquals(0, again.ok().getIntExtra("arg_expire_year", -1))
    }

    @Test
    fun colourWithoutAPictureThenPicturesFromGalleryAndCameraAndDeletingThem() {
        val detail = openNewCard()
        // Without a picture the picture view opens the colour dialog; the colour of item 9 must
        // still come back in arg_color at the end, after pictures came and went.
        detail.click(R.id.imageView_Picture)
        val colors = latestDialog() as ColorMatrixDialog
        colors.onWindowFocusChanged(true)
        val grid = colors.findViewById<GridView>(R.id.gridView_ColorMatrix)!!
        grid.performItemClick(grid.adapter.getView(9, null, grid), 9, 9)
        assertFalse(colors.isShowing)
        val color = colors.getColor(9)

        val picked = File(detail.cacheDir, "picked.jpg")
        writePhoto(picked, 3000, 1000, 1)
        detail.click(R.id.button_Gallery)
        answerHost(detail, MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Once a picture is set, the same view opens ImageViewerActivity with the stored copy's
        // path.
        detail.click(R.id.imageView_Picture)
        val viewer = shadowOf(detail).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        val fromGallery = File(viewer.getStringExtra("arg_picture_path")!!)
        // A 3000 by 1000 picture comes back as 1200 by 400: the long side ends at 1200 px and the
        // 3:1 ratio is kept.
        assertEquals(1200 to 400, BitmapFactory.decodeFile(fromGallery.path).let { it.width to it.height })

        // Granted first, so the camera button starts the capture instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        detail.click(R.id.button_Camera)
        val output = shadowOf(detail).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written under the output Uri's last segment in the gallery copy's folder
        // before the capture is answered.
        val photo = File(fromGallery.parentFile, output.lastPathSegment!!)
        writePhoto(photo, 1500, 2000, 1)
        answerHost(detail, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null)
        // Taking a photo deletes the picture it replaces, and 1500 by 2000 shrinks to 900 by 1200,
        // long side 1200 again.
        assertFalse(fromGallery.exists())
        assertEquals(900 to 1200, BitmapFactory.decodeFile(photo.path).let { it.width to it.height })

        detail.click(R.id.button_DeletePicture)
        assertFalse(photo.exists())
        val result = detail.ok()
        // Deleting removes the file at once and leaves an empty path in the result.
        assertEquals("", result.getStringExtra("arg_picture_path"))
        assertEquals(color, result.getIntExtra("arg_color", 0))
    }

    @Test
    fun voiceInputFillsTheTitleAndOkFillsTheTitleAndUnitHistories() {
        val detail = openNewCard()
        detail.click(R.id.button_Voice)
        // Of several recognition results, only the first fills the title.
        answerHost(detail, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Green tea", "Green sea")))
        assertEquals("Green tea", detail.text(R.id.editText_Title))
        detail.findViewById<EditText>(R.id.editText_Unit).setText("bottles")
        // OK stores the title and the unit in their histories, which the next card's dialogs list
        // newest first at position 0.
        detail.ok()

        val next = openNewCard()
        next.click(R.id.button_TitleHistory)
        val titles = latestDialog() as HistoryListDialog
        titles.lvHistory.pick(0)
        assertFalse(titles.isShowing)
        assertEquals("Green tea", next.text(R.id.editText_Title))
        next.click(R.id.button_UnitHistory)
        val units = latestDialog() as HistoryListDialog
        assertEquals("bottles", units.lvHistory.adapter.getItem(0))
        // Cancel closes the unit history without touching the field, which stays empty.
        units.bCancel.performClick()
        assertFalse(units.isShowing)
        assertEquals("", next.text(R.id.editText_Unit))
    }
}
