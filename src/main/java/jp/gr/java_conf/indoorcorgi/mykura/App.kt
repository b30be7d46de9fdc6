/*
 * Sets up process-wide services when the application starts. It schedules or cancels a daily
 * broadcast alarm from saved preferences, stores the ad consent object where other code can reach
 * it, starts the mobile ads SDK and configures the shared image loader so that it shrinks each
 * decoded bitmap. setDailyAlarm runs first in onCreate and reads the "preference" file. The
 * companion holds build flags and limits together with the consent object, which is set here and
 * so must not be read before onCreate has run.
 */
package jp.gr.java_conf.indoorcorgi.mykura

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

import java.util.Calendar

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        setDailyAlarm()
        consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext)
        MobileAds.initialize(applicationContext)
        initImageLoader()
    }

    fun initImageLoader() {
        // Universalimageloader 初期化
        val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .postProcessor { bitmap ->
                    val width: Int = bitmap.width
                    val height: Int = bitmap.height
                    val newWidth: Int
                    val newHeight: Int
                    val displaySize = 400
                    var scale = 1.0f

                    // The scale fits the longer side into 400 px and stays at 1.0 for smaller
                    // images. For example, 2000x1000 gives scale 0.2 and a 400x200 target, while
                    // 300x200 is kept as is.
                    if (width > height && width > displaySize) {
                        scale = displaySize.toFloat() / width
                    } else if (width <= height && height > displaySize) {
                        scale = displaySize.toFloat() / height
                    }
                    newWidth = (width * scale).toInt()
                    newHeight = (height * scale).toInt()

                    var newBitmap: Bitmap
                    // Large reductions are done in steps rather than at once. For 2000x1000 the
                    // bitmap goes to 1600x800 (four times the target), then 800x400, then 400x200.
                    // A scale of 0.3 skips the first step, and 0.5 or more goes straight to the
                    // target size.
                    if (scale < 0.25) {
                        newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth * 4, newHeight * 4, true)
                    } else {
                        newBitmap = bitmap
                    }
                    if (scale < 0.5) {
                        newBitmap = Bitmap.createScaledBitmap(newBitmap, newWidth * 2, newHeight * 2, true)
                    }
                    Bitmap.createScaledBitmap(newBitmap, newWidth, newHeight, true)
                }
                .considerExifParams(true)
                .build()
        val config = ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build()
        // The singleton is initialised here, so later ImageLoader.getInstance() calls use these
        // default display options.
        ImageLoader.getInstance().init(config)
    }

    fun setDailyAlarm() {
        val preference = getSharedPreferences("preference", MODE_PRIVATE)

        // アラームを設定
        val alarmIntent = Intent(this, StartupReceiver::class.java)
        // The same request code 0 and explicit Intent back both branches, so the cancel call below
        // matches the alarm that setRepeating registered.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE)
        val alarmCalendar: Calendar = Calendar.getInstance()
        // The index defaults to 2 when the preference has never been saved, and it selects the
        // hour from SPref.DAILY_TIME_INDEX_TO_HOUR.
        val index: Int = preference.getInt("key_daily_time_index", 2)
        alarmCalendar.set(Calendar.HOUR_OF_DAY, SPref.DAILY_TIME_INDEX_TO_HOUR[index])
        alarmCalendar.set(Calendar.MINUTE, 0)
        alarmCalendar.set(Calendar.SECOND, 0)
        val nowCalendar: Calendar = Calendar.getInstance()
        // Only hours are compared. With a target hour of 9, a run at 9:00 or 9:59 pushes the first
        // alarm to tomorrow, while 8:59 keeps it today.
        if (nowCalendar[Calendar.HOUR_OF_DAY] >= SPref.DAILY_TIME_INDEX_TO_HOUR[index]) {
            alarmCalendar.add(Calendar.DATE, 1) // 設定時刻が現在時刻を過ぎている場合は翌日からに設定
        }
        val service = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The notification flag defaults to true, so the alarm is scheduled unless turned off.
        // Setting it again with the same PendingIntent replaces the earlier repeating alarm.
        if (preference.getBoolean("key_daily_notification", true)) {
            service.setRepeating(AlarmManager.RTC_WAKEUP, alarmCalendar.timeInMillis,
                    AlarmManager.INTERVAL_DAY, pendingIntent)
        } else {
            service.cancel(pendingIntent)
        }
    }

    companion object {
        const val TEST_AD = false // テスト広告を表示するか
        const val HIGH_FREQUENT_INTERSTITIAL = false // インタースティシャル広告を高頻度にするか
        const val FORCE_EEA = false // 強制的にEEAの扱いをする（デバッグ時）
        const val HIDE_BANNER = false // 広告バナーを非表示にするか（デバッグ時）
        const val HIDE_INTERSTITIAL = false // インタースティシャル広告を非表示にするか（デバッグ時）
        const val REVIEW_COUNT_CRITERIA = 30 // 回数が達する毎にレビューリクエストを表示
        const val NOTIFICATION_TEST = false // 通知テストするか
        const val SHOW_DEBUG_MENU = false // デバッグ用メニューを表示するか
        const val MAX_PICTURE_SIZE = 1200 // 画像の最大サイズ
        const val PICTURE_QUALITY = 82
        const val STORAGE_DEBUG_PATH = false // デバッグ中にリリース版のPictureを参照するためのフラグ
        /**
         * 12 * 60 * 60 = 43200, which is twelve hours in seconds, held as a Long.
         */
        const val REMOTE_CONFIG_MIN_FETCH_INTERVAL = (12 * 60 * 60).toLong() // Remote Config の取得間隔
        /**
         * This is assigned in onCreate. Reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var consentInformation: ConsentInformation
    }
}
