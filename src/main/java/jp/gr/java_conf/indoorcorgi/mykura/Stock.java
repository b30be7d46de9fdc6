/*
 * Models one stock card: its title, picture file, expiry date, last-update time, colour, wish
 * flag, amount and unit, plus the listeners that react to taps on its card view. A list adapter
 * calls bindView to push these values into a ViewHolder. Taps and long taps are forwarded to a
 * StockListener, and the context, listener and holder are dropped by dispose or disposeContext.
 * Values travel to and from other screens as a typed Preference map that converts to and from a
 * Bundle. StockComparator orders cards by one chosen key, with the update time as tie-breaker.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

public class Stock {
    static final String ARG_AMOUNT = "arg_amount";
    static final String ARG_COLOR = "arg_color";
    static final String ARG_EXPIRE_DAY = "arg_expire_day";
    static final String ARG_EXPIRE_MONTH = "arg_expire_month";
    static final String ARG_EXPIRE_YEAR = "arg_expire_year";
    static final String ARG_PICTURE_PATH = "arg_picture_path";
    static final String ARG_TITLE = "arg_title";
    static final String ARG_UNIT = "arg_unit";
    static final String ARG_UPDATE = "arg_update";
    static final String ARG_UPDATE_DAY = "arg_update_day";
    static final String ARG_UPDATE_MONTH = "arg_update_month";
    static final String ARG_UPDATE_YEAR = "arg_update_year";
    static final String ARG_WISH = "arg_wish";

    /**
     * Sort codes are read by StockComparator's constructor and compare switch; an unknown code
     * falls back to the SORT_EXPIRE ordering.
     */
    static final int SORT_AMOUNT = 3;
    static final int SORT_EXPIRE = 0;
    static final int SORT_MAX_INDEX = 4;
    static final int SORT_TITLE = 4;
    static final int SORT_UPDATE = 1;
    static final int SORT_WISH = 2;
    protected Context context;
    protected StockListAdapter.ViewHolder viewHolder = null;
    protected StockListener stockListener = null;

    /**
     * Lets the anonymous listeners below pass the enclosing Stock to StockListener.
     */
    protected Stock instance = this;
    protected String title = "";
    protected String picturePath = "";
    /**
     * A year of 0 means no expiry date is set; getDayToExpire and the comparator both test for it.
     * The month is 1-based, unlike Calendar.MONTH.
     */
    protected int expireYear = 0;
    protected int expireMonth = 0;
    protected int expireDay = 0;
    /**
     * Epoch milliseconds, which bindView formats; 0 hides the update label.
     */
    protected long update = 0;
    protected int color;
    protected boolean wish = false;
    protected int amount = 0;
    protected String unit;

    /**
     * Defaults come from resources: the primary colour and the default unit string. The update
     * time is set to the moment of creation.
     */
    Stock(Context context, StockListener l) {
        this.context = context;
        stockListener = l;

        color = context.getResources().getColor(R.color.colorPrimary);
        update = Calendar.getInstance().getTimeInMillis();
        unit = this.context.getResources().getString(R.string.stock_unit_default);
    }

    /**
     * Unlike disposeContext, this also deletes the picture file from storage. It is for a card
     * being removed, not just detached.
     */
    void dispose() {
        if(!picturePath.equals("")) {
            File file = new File(picturePath);
            if(file.exists()) {
                file.delete();
            }
        }
        viewHolder = null;
        stockListener = null;
        context = null;
    }

    /**
     * Drops the references only; the picture file and the data stay usable. Both dispose methods
     * null stockListener together with context, so the long-click handler's listener check also
     * keeps it away from the missing context.
     */
    void disposeContext() {
        viewHolder = null;
        stockListener = null;
        context = null;
    }

    /**
     * Picks an unused numbered JPEG in the app's external pictures directory. It starts from a
     * counter kept in shared preferences and saves the counter for the next call.
     */
    static File getPictureFile(Context context) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        int fileCounter = preference.getInt("key_file_counter", 0);
        File file;
        while(true){
            file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fileCounter + ".jpg");
            // The counter is incremented before the existence test, so the saved value is one past
            // the returned name. For example, with a stored 5, an existing 5.jpg and no 6.jpg, it
            // returns 6.jpg and stores 7.
            fileCounter++;
            if(!file.exists()) {
                break;
            }
            // Wraps back to 0 after 999999 when that file exists, so numbering restarts from the
            // bottom.
            if(fileCounter == 1000000) {
                fileCounter = 0;
            }
        }
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("key_file_counter", fileCounter);
        editor.apply();
        return file;
    }

    /**
     * Rebinds a recycled holder, so every branch sets both the visible and hidden states rather
     * than relying on the holder's previous state.
     */
    void bindView(StockListAdapter.ViewHolder viewHolder) {
        this.viewHolder = viewHolder;

        viewHolder.cv.setOnClickListener(cardClickListener);
        viewHolder.cv.setOnLongClickListener(cardLongClickListener);

        if(title.equals("")) {
            viewHolder.tvTitle.setText(R.string.stock_no_title);
            // An empty title shows placeholder text dimmed to 35% opacity.
            viewHolder.tvTitle.setAlpha(0.35f);
        } else {
            viewHolder.tvTitle.setText(title);
            viewHolder.tvTitle.setAlpha(1f);
        }
        if(update == 0) {
            viewHolder.tvUpdate.setText("");
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(update);
            String updateHeader = context.getResources().getString(R.string.stock_update_header);
            viewHolder.tvUpdate.setText(updateHeader + DateFormat.format("M/d E", calendar));
        }

        SharedPreferences mPreference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // This preference is how many days left still counts as urgent. It defaults to 1, so with
        // no setting, 1 day left shows red and 3 days show black.
        int expireCriteria = mPreference.getInt("key_expire_criteria", 1);

        int dayToExpire = getDayToExpire();
        // 1000 is getDayToExpire's no-date sentinel, and it hides all three expiry labels.
        if(dayToExpire != 1000) {
            this.viewHolder.tvExpire.setText("" + dayToExpire);
            if(dayToExpire <= expireCriteria) {
                this.viewHolder.tvExpire.setTextColor(Color.RED);
            } else {
                this.viewHolder.tvExpire.setTextColor(Color.BLACK);
            }
            this.viewHolder.tvPreExpire.setVisibility(View.VISIBLE);
            this.viewHolder.tvExpire.setVisibility(View.VISIBLE);
            this.viewHolder.tvPostExpire.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.tvPreExpire.setVisibility(View.GONE);
            this.viewHolder.tvExpire.setVisibility(View.GONE);
            this.viewHolder.tvPostExpire.setVisibility(View.GONE);
        }

        // Zero or negative amounts hide both the amount and the unit.
        if(amount <= 0) {
            viewHolder.tvAmount.setVisibility(View.GONE);
            viewHolder.tvUnit.setVisibility(View.GONE);
        } else {
            viewHolder.tvAmount.setVisibility(View.VISIBLE);
            viewHolder.tvUnit.setVisibility(View.VISIBLE);

            viewHolder.tvAmount.setText(String.valueOf(amount));
            viewHolder.tvUnit.setText(unit);
        }

        if(wish) {
            viewHolder.tvWish.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, keeps the wish marker's space in the layout.
            viewHolder.tvWish.setVisibility(View.INVISIBLE);
        }

        // Some holders have no image view; the image listeners and picture binding are skipped for
        // them.
        if(this.viewHolder.ivMain == null) return;

        viewHolder.ivMain.setOnClickListener(ivClickListener);
        viewHolder.ivMain.setOnLongClickListener(cardLongClickListener);
        // The card colour shows as the image background and fills the area when there is no
        // picture.
        viewHolder.ivMain.setBackgroundColor(color);
        if(picturePath.equals("")) {
            this.viewHolder.ivMain.setImageDrawable(null);
        } else {
            File file =  new File(picturePath);
            if(file.exists()) {
                String imageUri = Uri.fromFile(file).toString();
                ImageLoader.getInstance().displayImage(imageUri, this.viewHolder.ivMain);
            } else {
                // A path whose file has vanished is cleared in memory. Later binds and image taps
                // then treat the card as having no picture, and getPreference will report the
                // empty path.
                picturePath = "";
            }
        }
    }

    // Returns 1000 when no expiry date is set, otherwise days left clamped to -999..999
    int getDayToExpire() {
        if(expireYear == 0) return 1000;

        // set(year, month, day) changes only the date fields, so both calendars keep the current
        // time of day and their difference is in whole days. Dividing by a day's milliseconds
        // truncates toward zero; a date one day ahead gives 1.
        Calendar today = Calendar.getInstance();
        Calendar expire = Calendar.getInstance();
        expire.set(expireYear, expireMonth - 1, expireDay);
        long different = expire.getTimeInMillis() - today.getTimeInMillis();
        long sec = 1000;
        long min = 60 * sec;
        long hour = 60 * min;
        long day = 24 * hour;
        int result = (int)(different / day);
        // The clamp keeps real results away from the 1000 sentinel.
        if(result < -999) {
            return -999;
        } else if(result > 999) {
            return  999;
        }
        return result;
    }


    /**
     * Packs every persisted field under its ARG_ key, in the typed map matching the field's type.
     * The separate update-date keys are not written here.
     */
    Preference getPreference() {
        Preference result = new Preference();

        result.stringMap.put(ARG_TITLE, title);
        result.stringMap.put(ARG_PICTURE_PATH, picturePath);
        result.longMap.put(ARG_UPDATE, update);
        result.intMap.put(ARG_EXPIRE_YEAR, expireYear);
        result.intMap.put(ARG_EXPIRE_MONTH, expireMonth);
        result.intMap.put(ARG_EXPIRE_DAY, expireDay);
        result.intMap.put(ARG_COLOR, color);
        result.booleanMap.put(ARG_WISH, wish);
        result.intMap.put(ARG_AMOUNT, amount);
        result.stringMap.put(ARG_UNIT, unit);

        return result;
    }

    /**
     * Only keys present in the map overwrite fields, so a partial Preference leaves the other
     * values as they were. For boxed values, unboxing needs non-null entries.
     */
    void setPreference(Preference preference) {
        if (preference.stringMap.containsKey(ARG_TITLE))
            title = preference.stringMap.get(ARG_TITLE);
        if (preference.stringMap.containsKey(ARG_PICTURE_PATH))
            picturePath = preference.stringMap.get(ARG_PICTURE_PATH);
        if (preference.longMap.containsKey(ARG_UPDATE))
            update = preference.longMap.get(ARG_UPDATE);
        if (preference.intMap.containsKey(ARG_EXPIRE_YEAR))
            expireYear = preference.intMap.get(ARG_EXPIRE_YEAR);
        if (preference.intMap.containsKey(ARG_EXPIRE_MONTH))
            expireMonth = preference.intMap.get(ARG_EXPIRE_MONTH);
        if (preference.intMap.containsKey(ARG_EXPIRE_DAY))
            expireDay = preference.intMap.get(ARG_EXPIRE_DAY);
        if (preference.intMap.containsKey(ARG_COLOR))
            color = preference.intMap.get(ARG_COLOR);
        if (preference.booleanMap.containsKey(ARG_WISH))
            wish = preference.booleanMap.get(ARG_WISH);
        if (preference.intMap.containsKey(ARG_AMOUNT))
            amount = preference.intMap.get(ARG_AMOUNT);
        if (preference.stringMap.containsKey(ARG_UNIT))
            unit = preference.stringMap.get(ARG_UNIT);

        // When all three update date parts are present, they override ARG_UPDATE. The new time
        // keeps the current time of day and uses the same 1-based month as the expiry fields.
        if(preference.intMap.containsKey(ARG_UPDATE_YEAR)
                && preference.intMap.containsKey(ARG_UPDATE_MONTH)
                && preference.intMap.containsKey(ARG_UPDATE_DAY)) {
            int year = preference.intMap.get(ARG_UPDATE_YEAR);
            int month = preference.intMap.get(ARG_UPDATE_MONTH);
            int day = preference.intMap.get(ARG_UPDATE_DAY);
            Calendar update = Calendar.getInstance();
            update.set(Calendar.YEAR, year);
            update.set(Calendar.MONTH, month - 1);
            update.set(Calendar.DAY_OF_MONTH, day);
            this.update = update.getTimeInMillis();
        }
    }

    /**
     * A picture that exists on disk opens full-screen in ImageViewerActivity. An empty or missing
     * path opens the editor instead.
     */
    protected View.OnClickListener ivClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(picturePath.equals("")) {
                if(stockListener != null) {
                    stockListener.onEdit(instance);
                }
            } else {
                if(!new File(picturePath).exists()) {
                    if(stockListener != null) {
                        stockListener.onEdit(instance);
                    }
                } else {
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putExtra(ARG_PICTURE_PATH, picturePath);
                    context.startActivity(intent);
                }
            }
        }
    };

    protected View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(stockListener != null) {
                stockListener.onEdit(instance);
            }
        }
    };

    /**
     * Shows a cancellable menu whose item index 0 calls onDelete and index 1 calls onMove.
     * Returning true consumes the long press, so no click fires after it; this holds even when no
     * listener is set.
     */
    protected View.OnLongClickListener cardLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(stockListener != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setCancelable(true);
                String[] items = {context.getString(R.string.dialog_delete_card_title), context.getString(R.string.dialog_move_card_title)};
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                stockListener.onDelete(instance);
                                break;
                            case 1:
                                stockListener.onMove(instance);
                                break;
                        }
                    }
                });
                dialog.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
            return true;
        }
    };

    interface StockListener {
        void onEdit(Stock stock);
        void onDelete(Stock stock);
        void onMove(Stock stock);
        void onChanged(Stock stock);
    }

    /**
     * Compares by each method in methodList in turn; the first one that differs decides the order.
     * reverse flips every key except the title key.
     */
    static class StockComparator implements Comparator<Stock> {
        ArrayList<Integer> methodList;
        boolean reverse = false;

        StockComparator(int sort) {
            methodList = new ArrayList<>();

            // Every choice but SORT_UPDATE appends SORT_UPDATE as a tie-breaker.
            switch (sort) {
                case SORT_EXPIRE:
                    methodList.add(SORT_EXPIRE);
                    methodList.add(SORT_UPDATE);
                    break;
                case SORT_UPDATE:
                    methodList.add(SORT_UPDATE);
                    break;
                case SORT_WISH:
                    methodList.add(SORT_WISH);
                    methodList.add(SORT_UPDATE);
                    break;
                case SORT_AMOUNT:
                    methodList.add(SORT_AMOUNT);
                    methodList.add(SORT_UPDATE);
                    break;
                case SORT_TITLE:
                    methodList.add(SORT_TITLE);
                    methodList.add(SORT_UPDATE);
                    break;
                default:
                    methodList.add(SORT_EXPIRE);
                    methodList.add(SORT_UPDATE);
            }
        }

        @Override
        public int compare(Stock lhs, Stock rhs) {
            int reverse = this.reverse ? -1 : 1;

            for(int method : methodList) {
                switch (method) {
                    case SORT_EXPIRE:
                        // Encodes the date as year*10000 + month*100 + day, so month 3 day 15 of
                        // year Y becomes Y*10000+315. Integer order then matches calendar order.
                        int lTimeStamp = lhs.expireYear * 10000 + lhs.expireMonth * 100 + lhs.expireDay;
                        int rTimeStamp = rhs.expireYear * 10000 + rhs.expireMonth * 100 + rhs.expireDay;

                        if(lTimeStamp != rTimeStamp) {
                            // Items without an expiry date sort last
                            int lStamp = lTimeStamp == 0 ? 99999999 : lTimeStamp;
                            int rStamp = rTimeStamp == 0 ? 99999999 : rTimeStamp;

                            // Stamp subtraction gives ascending order, so the nearest expiry comes
                            // first. Both stamps are below 99999999, so the difference fits in an
                            // int.
                            return (lStamp - rStamp) * reverse;
                        }
                        break;

                    case SORT_UPDATE:
                        // A larger update time sorts first, so the most recently updated cards
                        // lead unless reversed.
                        if(lhs.update < rhs.update) {
                            return reverse;
                        } else if (lhs.update > rhs.update) {
                            return -reverse;
                        }
                        break;

                    case SORT_WISH:
                        // Wished items come before unwished ones.
                        if(lhs.wish && !rhs.wish) {
                            return -reverse;
                        } else if(!lhs.wish && rhs.wish) {
                            return reverse;
                        }
                        break;

                    case SORT_AMOUNT:
                        if(lhs.amount != rhs.amount) {
                            // Subtracting in rhs-minus-lhs order puts larger amounts first.
                            return (rhs.amount - lhs.amount) * reverse;
                        }
                        break;

                    case SORT_TITLE:
                        // Empty titles go last. Non-empty titles use String.compareTo, which
                        // compares by UTF-16 code units and ignores locale. Unlike the other keys,
                        // reverse is not applied here.
                        if(lhs.title.compareTo(rhs.title) != 0) {
                            if(lhs.title.equals("")) {
                                return 1;
                            } else if(rhs.title.equals("")) {
                                return -1;
                            } else {
                                return lhs.title.compareTo(rhs.title);
                            }
                        }
                        break;
                }
            }
            return 0;
        }
    }

    /**
     * Typed key-value store used to hand a Stock's fields between getPreference and setPreference
     * and across Bundles. Each type lives in its own map so values can be read back with the right
     * getter.
     */
    public static class Preference {
        HashMap<String, Integer> intMap = new HashMap<>();
        HashMap<String, Long> longMap = new HashMap<>();
        HashMap<String, String> stringMap = new HashMap<>();
        HashMap<String, Boolean> booleanMap = new HashMap<>();

        /**
         * Copies all four maps into one Bundle. A key in more than one map ends up holding
         * whichever type is written last: int, then long, then string, then boolean.
         */
        Bundle getBundle() {
            Bundle result = new Bundle();
            for(String key : intMap.keySet())
                result.putInt(key, intMap.get(key));
            for(String key : longMap.keySet())
                result.putLong(key, longMap.get(key));
            for(String key : stringMap.keySet())
                result.putString(key, stringMap.get(key));
            for(String key : booleanMap.keySet())
                result.putBoolean(key, booleanMap.get(key));
            return result;
        }

        /**
         * Sorts each Bundle value into a map by its runtime class. Values of any other type are
         * skipped, and a null bundle leaves the maps unchanged.
         */
        void setBundle(Bundle bundle) {
            if(bundle != null) {
                for (String key : bundle.keySet()) {
                    if(bundle.get(key).getClass().equals(Integer.class)) {
                        intMap.put(key, bundle.getInt(key));
                    } else if(bundle.get(key).getClass().equals(Long.class)) {
                        longMap.put(key, bundle.getLong(key));
                    } else if(bundle.get(key).getClass().equals(Boolean.class)) {
                        booleanMap.put(key, bundle.getBoolean(key));
                    } else if(bundle.get(key).getClass().equals(String.class)) {
                        stringMap.put(key, bundle.getString(key));
                    }
                }
            }
        }
    }
}
