package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Target of the daily alarm that App.setDailyAlarm sets. It hands the expiry check to
 * BackgroundService. At boot it only starts the process, whose App.onCreate sets the alarm again.
 */
public class StartupReceiver extends BroadcastReceiver {
    static final int JOB_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        JobIntentService.enqueueWork(context, BackgroundService.class, JOB_ID, intent);
    }
}
