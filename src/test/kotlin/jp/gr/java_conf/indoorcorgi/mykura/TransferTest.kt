/*
 * Tests backup and restore on TransferActivity, which are offered once the migration item is owned
 * and ask for sign-in first. Storage is a temporary folder named through the firebase.storage.dir
 * property, so each backup can be checked as files under user/<id>. The @After method signs out,
 * removes ownership and clears the property. Sign-in is answered with answerHost as the outside
 * sign-in app would, and launchMain seeds the default tabs, cards and pictures that get backed up.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Backup and restore, behind the "migration" purchase and sign-in. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
    /**
     * Each test gets a new empty folder, which the rule deletes afterwards.
     */
    @get:Rule
    val storage = TemporaryFolder()

    @Before
    fun useLocalStorage() {
        System.setProperty("firebase.storage.dir", storage.root.path)
    }

    @After
    fun signOutAndUnpay() {
        FirebaseAuth.getInstance().signOut()
        BillingClient.setOwnedForTest(TransferActivity.SKU_MIGRATION, false)
        System.clearProperty("firebase.storage.dir")
    }

    private fun open(): TransferActivity {
        val transfer = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
        // Runs what the screen posts while it starts before the test looks at it.
        idle()
        return transfer
    }

    private fun TransferActivity.signIn() {
        click(R.id.bSignInOut)
        // The returned id u1 names the backup folder user/u1 that is checked below.
        answerHost(this, GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK,
            Intent().putExtra("id", "u1").putExtra("email", "user@example.com"))
    }

    private fun TransferActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unpaidShowsThePurchasePanelAndBuyingEndsInTheBillingError() {
        val transfer = open()
        // Without the purchase, the buy panel shows and the transfer panel stays hidden.
        assertEquals(View.VISIBLE, transfer.findViewById<View>(R.id.llPurchase).visibility)
        assertEquals(View.GONE, transfer.findViewById<View>(R.id.llTransfer).visibility)
        transfer.click(R.id.bPurchase)
        assertEquals(transfer.getString(R.string.activity_transfer_billing_error_body), alert().message())
    }

    @Test
    fun paidAndSignedInBacksUpAndRestoresInPlaceOfTheLocalData() {
        BillingClient.setOwnedForTest(TransferActivity.SKU_MIGRATION, true)
        // Opening and closing MainActivity saves the default tab list, card lists and pictures
        // that the backup copies.
        launchMain().get().finish()
        val tabs = prefs.getString("key_tab_list", "")
        val stocks = prefs.getString("key_stock_list0", "")
        val transfer = open()
        assertEquals(View.VISIBLE, transfer.findViewById<View>(R.id.llTransfer).visibility)
        transfer.click(R.id.bBackup)
        // Backing up before sign-in only asks the user to sign in.
        assertEquals(transfer.getString(R.string.activity_transfer_please_sign_in_body), alert().message())
        alert().press(AlertDialog.BUTTON_POSITIVE)

        transfer.signIn()
        assertEquals("user@example.com", transfer.text(R.id.tvUser))
        assertEquals(transfer.getString(R.string.activity_transfer_not_found), transfer.text(R.id.tvBackUpDate))
        transfer.click(R.id.bRestore)
        assertEquals(transfer.getString(R.string.activity_transfer_no_backup_data_found_body), alert().message())
        alert().press(AlertDialog.BUTTON_POSITIVE)
        // Reopening while signed in must show the same empty state as right after sign-in.
        val reopened = open() // signed in before the screen opens, nothing backed up yet
        assertEquals(transfer.getString(R.string.activity_transfer_not_found), reopened.text(R.id.tvBackUpDate))
        reopened.click(R.id.bRestore)
        assertEquals(transfer.getString(R.string.activity_transfer_no_backup_data_found_body), alert().message())
        alert().press(AlertDialog.BUTTON_POSITIVE)

        transfer.click(R.id.bBackup)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        val user = File(storage.root, "user/u1")
        // stock_list_0 to stock_list_4 hold one card list per default tab; complete.txt is written
        // with the rest, and its text is shown as the backup date.
        assertEquals(setOf("tab_list.json", "stock_list_0.json", "stock_list_1.json", "stock_list_2.json",
            "stock_list_3.json", "stock_list_4.json", "0.jpg", "1.jpg", "complete.txt"), user.list()!!.toSet())
        assertEquals(File(user, "complete.txt").readText(), transfer.text(R.id.tvBackUpDate))

        val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        File(pictures, "0.jpg").delete()
        File(pictures, "5.jpg").writeText("local only")
        prefs.edit().putString("key_tab_list", "[]").putString("key_stock_list0", "[]").commit()
        // Restore replaces the local state: the deleted 0.jpg returns, the local-only 5.jpg is
        // removed, and both preference strings match the saved ones exactly.
        transfer.click(R.id.bRestore)
        alert().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(tabs, prefs.getString("key_tab_list", ""))
        assertEquals(stocks, prefs.getString("key_stock_list0", ""))
        assertEquals(setOf("0.jpg", "1.jpg"), pictures.list()!!.toSet())
        assertEquals(View.GONE, transfer.findViewById<View>(R.id.llSyncing).visibility)

        // Signing out clears the user but leaves the backup in storage.
        transfer.click(R.id.bSignInOut)
        assertEquals(transfer.getString(R.string.activity_transfer_not_signed_in), transfer.text(R.id.tvUser))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(File(user, "tab_list.json").exists())
    }

    @Test
    fun backupsAndRestoresThatStopShortUnlockTheScreen() {
        BillingClient.setOwnedForTest(TransferActivity.SKU_MIGRATION, true)
        val transfer = open()
        transfer.signIn()
        val syncing = transfer.findViewById<View>(R.id.llSyncing)
        // After each backup or restore, whether it finished or stopped short, the syncing panel
        // must be hidden again.
        fun run(button: Int) {
            transfer.click(button)
            alert().press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(View.GONE, syncing.visibility)
        }
        // Nothing is saved yet, since MainActivity has not run in this test.
        run(R.id.bBackup) // no tab list saved yet

        launchMain().get().finish()
        val complete = File(storage.root, "user/u1/complete.txt")
        // A folder with the marker's name blocks writing the file.
        complete.mkdirs() // the completion marker can't be written
        run(R.id.bBackup)

        complete.delete()
        run(R.id.bBackup)
        // With that folder gone, the backup completes and writes the marker.
        assertTrue(complete.isFile)
        File(complete.parentFile, "stock_list_4.json").delete() // the last tab's list is missing
        run(R.id.bRestore)

        // A tab list with no tabs is the last case that stops short.
        File(complete.parentFile, "tab_list.json").writeText("[]")
        run(R.id.bRestore)
    }
}
