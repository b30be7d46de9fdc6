/*
 * Posts a notification about stored stock items that are close to or past expiry. When work
 * arrives, getExpireInfo reads the tab list and then each tab's stock list as JSON from the
 * "preference" shared preferences. It counts the items whose days-to-expire is at most the saved
 * criteria and collects their non-empty titles. onHandleWork then builds one notification from
 * that count and those titles, and tapping it opens MainActivity.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class BackgroundService extends JobIntentService {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Null means no tabs are stored and a zero count means nothing is near expiry, so in
        // either case no notification is posted.
        ExpireInfo expireInfo = getExpireInfo();
        if (expireInfo == null || expireInfo.count == 0) return;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The channel is registered on every run, before the builder below refers to its "MyKURA"
        // id.
        NotificationChannel channel = new NotificationChannel("MyKURA", "MyKURA", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "MyKURA");

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setTicker(expireInfo.count + getResources().getString(R.string.notification_title_1));
        notificationBuilder.setContentTitle(expireInfo.count + getResources().getString(R.string.notification_title_1));

        // Titles are joined with ", ", so Milk and Eggs give "Milk, Eggs". The count can be larger
        // than the number of titles, because untitled items are counted but not listed.
        String content = "";
        for(int i = 0; i < expireInfo.titleList.size(); i++) {
            content += expireInfo.titleList.get(i);
            if (i != expireInfo.titleList.size() - 1) {
                content += ", ";
            }
        }
        notificationBuilder.setContentText(content);

        // A fixed id of 0 makes each run replace the previous notification instead of adding
        // another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Result of one scan: the criteria in days, the titles to list, and the total number of
     * matching items.
     */
    private static class ExpireInfo {
        int expireCriteria = 1;
        ArrayList<String> titleList = new ArrayList<>();
        int count = 0;
    }

    private ExpireInfo getExpireInfo() {
        ExpireInfo expireInfo = new ExpireInfo();
        SharedPreferences preferences = getSharedPreferences("preference", MODE_PRIVATE);
        // Defaults to 1 when unset, which matches the field default.
        expireInfo.expireCriteria = preferences.getInt("key_expire_criteria", 1);

        String tabListJson = preferences.getString("key_tab_list", "");
        if (tabListJson.equals("")) return null;

        Gson gson = new Gson();
        ArrayList<CategoryTab> categoryTabList =
                gson.fromJson(tabListJson, new TypeToken<ArrayList<CategoryTab>>(){}.getType());
        // An empty tab array also yields null, so onHandleWork posts nothing.
        if (categoryTabList.size() <= 0) return null;

        for (CategoryTab categoryTab : categoryTabList) {
            // Each tab's stock list is stored under a key suffixed with its prefId, so prefId 2
            // reads "key_stock_list2". Tabs without a stored list are skipped.
            String stockListJson = preferences.getString("key_stock_list" + categoryTab.prefId, "");
            if (stockListJson.equals("")) continue;

            ArrayList<Stock.Preference> stockPreferenceList = gson.fromJson(stockListJson, new TypeToken<ArrayList<Stock.Preference>>(){}.getType());
            for (Stock.Preference stockPreference : stockPreferenceList) {
                // A Stock is built here only to compute its days-to-expire from the stored
                // preference.
                Stock stock = new Stock(this, null);
                stock.setPreference(stockPreference);
                // With criteria 1, an item 3 days away is skipped, while one with 1 or 0 days left
                // is counted.
                if (expireInfo.expireCriteria >= stock.getDayToExpire()) {
                    expireInfo.count++;
                    if (!stock.title.equals("")) {
                        expireInfo.titleList.add(stock.title);
                    }
                }
            }
        }

        return expireInfo;
    }
}
