/*
 * Shows one tab's stock cards in a grid and keeps them as a JSON list in the "preference" shared
 * preferences, under a key ending in the ARG_PREF_ID argument. On each start, readPref decodes the
 * saved list and inserts every card through addStock in the current sort order. Card callbacks
 * (delete, edit, move) and the ui* entry points either change stockList directly or start an
 * activity whose result comes back to onActivityResult. Every change to stockList is followed by
 * an adapter notify call and, for lasting changes, by writePref. preferencePosition and cameraPath
 * carry state across those activity round trips and are kept in the saved instance state.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class StockListFragment extends Fragment {

    /**
     * Keys for the fragment arguments and the saved state; the ARG_PREF_ID value picks which
     * stored list this fragment reads and writes.
     */
    static final String ARG_PREF_ID = "arg_pref_id";
    static final String ARG_CAMERA_PATH = "arg_camera_path";
    static final String ARG_PREFERENCE_POSITION = "arg_preference_position";

    /**
     * Request codes that tell results apart in onActivityResult; the two permission codes are
     * passed to requestPermissions and also pick the action in cameraPermissionCheck.
     */
    static final int INTENT_RQ_PREFERENCE = 1;
    static final int INTENT_RQ_ADD_STOCK = 2;
    static final int INTENT_RQ_CAMERA = 3;
    static final int INTENT_RQ_PERMISSION_ADD_PHOTO = 4;
    static final int INTENT_RQ_PERMISSION_SCAN_BARCODE = 5;
    static final int INTENT_RQ_SCAN_BARCODE = 6;

    /**
     * Used in onCreateView as screenWidthDp / CARD_WIDTH_MIN with integer division, so a 400 dp
     * wide screen gives 2 columns.
     */
    static final int CARD_WIDTH_MIN = 160; // card view min width(dp)

    /**
     * The same list instance is handed to the adapter, so every add, remove or reorder here must
     * be followed by the matching notify call.
     */
    private ArrayList<Stock> stockList = new ArrayList<>();
    private StockListAdapter adapter = null;
    /**
     * Sort index read from "key_sort_index"; addStock and moveStock build their comparator from
     * it, and it starts at 0 until sort() reads a different value.
     */
    private int prioritizedMethod;
    private int lastUpdateDay; // to check updated date
    private RecyclerView rv;
    private LayoutInflater layoutInflater;
    /**
     * Index of the card being edited, set in onEdit and used when the detail activity returns, so
     * it must survive recreation.
     */
    private int preferencePosition = 0;

    /**
     * Stays null when the host context does not implement Listener.
     */
    private Listener mListener = null;

    /**
     * File the camera app writes to; set in startCamera before launch and read back when
     * INTENT_RQ_CAMERA returns.
     */
    private String cameraPath = "";

    private Stock.StockListener stockListener = new Stock.StockListener() {
        public void onDelete(Stock stock) {
            // The index is captured before the dialog opens, and the OK handler removes exactly
            // that index.
            final int position = stockList.indexOf(stock);

            AlertDialog.Builder listDialog = new AlertDialog.Builder(getActivity());
            listDialog.setCancelable(false);
            listDialog.setTitle(R.string.dialog_delete_card_title);
            listDialog.setMessage(R.string.dialog_delete_card_message);

            listDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The card is disposed, removed, announced to the adapter, and only then is
                    // the shortened list saved.
                    stockList.get(position).dispose();
                    stockList.remove(position);
                    adapter.notifyItemRemoved(position);
                    dialog.dismiss();
                    writePref();
                }
            });
            listDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            listDialog.create().show();
        }

        public void onEdit(Stock stock) {
            // Remembers which card is being edited so the returned preference replaces that card.
            preferencePosition = stockList.indexOf(stock);
            Intent intent = new Intent(getActivity(), StockDetailActivity.class);
            Bundle bundle = stock.getPreference().getBundle();
            // Passes a copy of the card's bundle, so the detail activity gets the card's current
            // values as extras.
            intent.putExtras(new Bundle(bundle));
            startActivityForResult(intent, INTENT_RQ_PREFERENCE);
        }

        public void onChanged(Stock stock) {
            int pos = stockList.indexOf(stock);
            adapter.notifyItemChanged(pos);
        }

        public void onMove(Stock stock) {
            final int position = stockList.indexOf(stock);
            final Stock.Preference preference = stock.getPreference();

            // Loads the saved tab list to offer move destinations.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    "preference", Context.MODE_PRIVATE);
            String tabListJsonString = sharedPref.getString("key_tab_list", "");
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<CategoryTab>>(){}.getType();
            ArrayList<CategoryTab> tabList = gson.fromJson(tabListJsonString, listType);

            // With fewer than two tabs there is nowhere to move the card, so only an informational
            // dialog is shown.
            if (tabList.size() < 2) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setCancelable(true);
                alertDialog.setTitle(R.string.dialog_move_card_title);
                alertDialog.setMessage(R.string.dialog_move_card_message_one_tab);
                alertDialog.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            } else {
                AlertDialog.Builder listDialog = new AlertDialog.Builder(getActivity());
                listDialog.setCancelable(true);
                listDialog.setTitle(getActivity().getString(R.string.dialog_move_card_title));
                // Titles keep the tab order, so the clicked index `which` is the destination tab
                // index handed to moveItemToOtherTab.
                CharSequence[] strings = new CharSequence[tabList.size()];
                for (int i = 0; i < tabList.size(); i++) {
                    strings[i] = tabList.get(i).title;
                }
                listDialog.setItems(strings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The host receives the preference before the card is removed from this
                        // list and the list is saved without it.
                        mListener.moveItemToOtherTab(which, preference);
                        stockList.get(position).disposeContext();
                        stockList.remove(position);
                        adapter.notifyItemRemoved(position);
                        dialog.dismiss();
                        writePref();
                    }
                });
                listDialog.setNegativeButton(getActivity().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                listDialog.create().show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file and edit position when the fragment is recreated while
        // another activity is in front.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_CAMERA_PATH)) {
                cameraPath = savedInstanceState.getString(ARG_CAMERA_PATH);
            }
            if (savedInstanceState.containsKey(ARG_PREFERENCE_POSITION)) {
                preferencePosition = savedInstanceState.getInt(ARG_PREFERENCE_POSITION);
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Records only the day of the month; onStart compares against it.
        lastUpdateDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutInflater = inflater;

        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);

        Configuration config = getResources().getConfiguration();
        int columnCount = config.screenWidthDp / CARD_WIDTH_MIN;

        rv = view.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), columnCount));
        adapter = new StockListAdapter(getActivity(), stockList);
        rv.setAdapter(adapter);
        // sort() re-sorts only when the stored sort index differs from prioritizedMethod.
        sort();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list from storage on every start, so the cards shown always match what was
        // last written.
        readPref();
        adapter.notifyDataSetChanged();
        // update days when launched at first time in a day
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Only the day of the month is compared: created on the 5th and started on the 6th, the
        // values differ, and the cards are redrawn once more.
        if (lastUpdateDay != today) {
            lastUpdateDay = today;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a result arriving after recreation can still find its file and card.
        outState.putString(ARG_CAMERA_PATH, cameraPath);
        outState.putInt(ARG_PREFERENCE_POSITION, preferencePosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Stock.Preference preference;

        switch (requestCode) {
            case INTENT_RQ_PREFERENCE:
                if (resultCode == Activity.RESULT_OK) {
                    preference = new Stock.Preference();
                    preference.setBundle(data.getExtras());
                    // delete old picture before setting new preference
                    Stock.Preference oldPref = stockList.get(preferencePosition).getPreference();
                    String oldPicture = oldPref.stringMap.get("arg_picture_path");
                    if (!preference.stringMap.get("arg_picture_path").equals(oldPicture) &&
                            !oldPicture.equals("")) {
                        File oldFile = new File(oldPicture);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                    }
                    // The new preference is applied in place, then moveStock relocates the card
                    // for the sort order and the adapter is told about the move from the old index
                    // to the new one.
                    stockList.get(preferencePosition).setPreference(preference);
                    adapter.notifyItemChanged(preferencePosition);
                    int pos = moveStock(preferencePosition);
                    adapter.notifyItemMoved(preferencePosition, pos);
                    writePref();
                }
                // The host is notified whether the edit was accepted or cancelled.
                if (mListener != null) {
                    mListener.returnFromStockDetailActivity();
                }
                return;

            case INTENT_RQ_ADD_STOCK:
                if (resultCode == Activity.RESULT_OK) {
                    preference = new Stock.Preference();
                    preference.setBundle(data.getExtras());
                    // addStock returns the sorted insertion index, which is the index the adapter
                    // needs.
                    int pos = addStock(preference);
                    adapter.notifyItemInserted(pos);
                    writePref();
                }
                return;

            case INTENT_RQ_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    preference = new Stock.Preference();
                    // A photo card starts with only the picture path and, below, today's update
                    // date.
                    preference.stringMap.put("arg_picture_path", cameraPath);

                    // compress image, keeping only the orientation in EXIF
                    try {
                        // Orientation is read before re-encoding, because Bitmap.compress writes a
                        // JPEG without the original EXIF; it is written back after the new file
                        // exists.
                        File imageFileOld = new File(cameraPath);
                        Uri imageUri = Uri.fromFile(imageFileOld);
                        InputStream imageStream = getActivity()
                                .getContentResolver().openInputStream(imageUri);
                        ExifInterface orientationEI = new ExifInterface(imageStream);
                        imageStream.close();
                        int orientation = orientationEI.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().
                                getContentResolver(), imageUri);
                        // The original file is removed and the recompressed image is written to
                        // the same path.
                        imageFileOld.delete();

                        File imageFileNew = new File(cameraPath);
                        FileOutputStream fos = new FileOutputStream(imageFileNew);
                        int w = imageBitmap.getWidth();
                        int h = imageBitmap.getHeight();
                        // Scales the longer side down to App.MAX_PICTURE_SIZE while keeping the
                        // aspect ratio, multiplying before dividing; with a limit of 1200, a
                        // 4000x3000 image becomes 1200x900 (1200*3000/4000). A square image falls
                        // to the else branch, where h > w is false, so it is never scaled.
                        if (w > h) {
                            // resize if(width > 1200px)
                            if (w > App.MAX_PICTURE_SIZE) {
                                h = App.MAX_PICTURE_SIZE * h / w;
                                w = App.MAX_PICTURE_SIZE;
                                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, w, h, true);
                            }
                        } else {
                            if (h > w) {
                                // resize if(height > 1200px)
                                if (h > App.MAX_PICTURE_SIZE) {
                                    w = App.MAX_PICTURE_SIZE * w / h;
                                    h = App.MAX_PICTURE_SIZE;
                                    imageBitmap = Bitmap.createScaledBitmap(imageBitmap, w, h, true);
                                }
                            }
                        }
                        imageBitmap.compress(Bitmap.CompressFormat.JPEG, App.PICTURE_QUALITY, fos);
                        fos.close();

                        // Reopens the written file by path and restores the orientation saved
                        // earlier.
                        ExifInterface imageEI = new ExifInterface(cameraPath);
                        imageEI.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                        imageEI.saveAttributes();
                    } catch (IOException e) {
                    }

                    Calendar calendar = Calendar.getInstance();
                    final int year = calendar.get(Calendar.YEAR);
                    // Months are stored 1-based, so a January date is stored with month 1.
                    final int month = calendar.get(Calendar.MONTH) + 1; // calendar.get(Calendar.MONTH) is 0-indexed
                    final int day = calendar.get(Calendar.DAY_OF_MONTH);

                    preference.intMap.put("arg_update_year", year);
                    preference.intMap.put("arg_update_month", month);
                    preference.intMap.put("arg_update_day", day);

                    int pos = addStock(preference);
                    adapter.notifyItemInserted(pos);
                    writePref();
                }
                return;

            case INTENT_RQ_SCAN_BARCODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Adds one card per scanned product name, each titled with that name and
                    // stamped with today's date; the list is saved once after the loop.
                    ArrayList<String> prodNameList = data
                            .getStringArrayListExtra("arg_prod_name_list");
                    for (String productName : prodNameList) {
                        preference = new Stock.Preference();
                        preference.stringMap.put("arg_title", productName);

                        Calendar calendar = Calendar.getInstance();
                        final int year = calendar.get(Calendar.YEAR);
                        final int month = calendar.get(Calendar.MONTH) + 1; // calendar.get(Calendar.MONTH) is 0-indexed
                        final int day = calendar.get(Calendar.DAY_OF_MONTH);

                        preference.intMap.put("arg_update_year", year);
                        preference.intMap.put("arg_update_month", month);
                        preference.intMap.put("arg_update_day", day);

                        int pos = addStock(preference);
                        adapter.notifyItemInserted(pos);
                    }
                    writePref();
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // When the cast fails, mListener stays null.
            mListener = (Listener) context;
        } catch (ClassCastException cce) {
        }
    }

    public interface Listener {
        /**
         * called in returning from StockDetailActivity.
         */
        void returnFromStockDetailActivity();

        /**
         * called in moving stock item to another category tab.
         * @param destinationTab index of a tab at destination.
         * @param pref Preference data to move.
         */
        void moveItemToOtherTab(int destinationTab, Stock.Preference pref);
    }

    /**
     * add stockList&ltStock&gt with given Preference.
     * @param preference Preference data.
     * @return index of added Stock.
     */
    private int addStock(Stock.Preference preference) {
        // Linear insertion: the scan passes every element the new card compares greater than, so
        // it goes before the first element it is not greater than. With cards comparing as
        // [1,3,5], a new 3 stops at index 1, ahead of the equal card.
        Stock stock = new Stock(getActivity(), stockListener);
        stock.setPreference(preference);

        Stock.StockComparator comparator = new Stock.StockComparator(prioritizedMethod);
        int index = 0;
        while (index < stockList.size() &&
                comparator.compare(stock, stockList.get(index)) > 0) {
            index++;
        }
        stockList.add(index, stock);
        return index;
    }

    /**
     * move stock to an appropriate position corresponding to the sort method.
     * @param currentPosition Index of Stock to be moved.
     * @return Index after being moved.
     */
    private int moveStock(int currentPosition) {
        // The card is removed first so the scan never compares it with itself; it then goes back
        // in by the same rule as addStock.
        Stock movingStock = stockList.get(currentPosition);
        stockList.remove(currentPosition);
        Stock.StockComparator comparator = new Stock.StockComparator(prioritizedMethod);
        int index = 0;
        while (index < stockList.size() &&
                comparator.compare(movingStock, stockList.get(index)) > 0) {
            index++;
        }
        stockList.add(index, movingStock);
        return index;
    }

    /** Sort the list of stocks. If the sort method changed, then recalculate the order. */
    void sort() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "preference", Context.MODE_PRIVATE);
        // Defaults to 0 when no sort index has been saved.
        int newSortIndex = sharedPref.getInt("key_sort_index", 0);
        if (newSortIndex != prioritizedMethod) {
            prioritizedMethod = newSortIndex;
            // Re-sorts the whole list with the new comparator and redraws every card.
            Stock.StockComparator comparator = new Stock.StockComparator(prioritizedMethod);
            Collections.sort(stockList, comparator);
            adapter.notifyDataSetChanged();
        }
    }

    /** Dispose everything and empty the list. */
    void dispose() {
        // Frees every card and empties the list without calling writePref, so the stored list is
        // left as it was.
        for (Stock stock : stockList) {
            stock.dispose();
        }
        stockList.clear();
    }

    /**
     * refresh the view with the newest data.
     */
    void refresh() {
        // Returns without changes when the fragment is detached; the adapter is null until
        // onCreateView has run.
        if (getActivity() != null) {
            readPref();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * save stockList to SharedPreferences.
     */
    void writePref() {
        // Serializes the cards in their current list order; with ARG_PREF_ID 2 the key is
        // "key_stock_list2". apply() writes asynchronously.
        ArrayList<Stock.Preference> preferenceList = new ArrayList<>();
        for (int i = 0; i < stockList.size(); i++) {
            preferenceList.add(stockList.get(i).getPreference());
        }
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                "preference", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("key_stock_list" + getArguments().getInt(ARG_PREF_ID),
                gson.toJson(preferenceList));
        editor.apply();
    }

    /**
     * Read saved preference from SharedPreferences and make a list of stocks.
     */
    void readPref() {
        // Clearing first keeps repeated calls from doubling the cards; an empty saved string
        // leaves the list empty.
        stockList.clear();
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "preference", Context.MODE_PRIVATE);
        String preferenceListJsonString = sharedPref.getString(
                "key_stock_list" + getArguments().getInt(ARG_PREF_ID), "");
        if(!preferenceListJsonString.equals("")) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Stock.Preference>>(){}.getType();
            ArrayList<Stock.Preference> preferenceList = gson.fromJson(preferenceListJsonString, listType);
            for(int i = 0; i < preferenceList.size(); i++) {
                // Each saved entry is placed through addStock, so the loaded list ends up in the
                // current sort order whatever order it was saved in.
                addStock(preferenceList.get(i));
            }
        }
    }

    /** Start activity to make a new stock item. */
    void uiAddStock() {
        // Opens the detail screen with blank values; its result comes back as INTENT_RQ_ADD_STOCK.
        Intent intent = getNewStockIntent();
        startActivityForResult(intent, INTENT_RQ_ADD_STOCK);
    }

    /**
     * Start activity to add stock with camera.
     * Checking permission with the result later.
     */
    void uiAddPhotoStock() {
        cameraPermissionCheck(INTENT_RQ_PERMISSION_ADD_PHOTO);
    }

    /**
     * Start activity to scan barcode of the product.
     * Checking permission with the result later.
     */
    void uiScanBarcode() {
        cameraPermissionCheck(INTENT_RQ_PERMISSION_SCAN_BARCODE);
    }

    /**
     * Intent to make a new stock item.
     * @return Intent to start preference dialog.
     */
    Intent getNewStockIntent() {
        // Every field is sent empty, zero or false; per the comments below, zero dates mean unset.
        Intent intent = new Intent(getActivity(), StockDetailActivity.class);
        intent.putExtra("arg_title", "");
        intent.putExtra("arg_picture_path", "");
        intent.putExtra("arg_update_year", 0); // update date unset
        intent.putExtra("arg_update_month", 0);
        intent.putExtra("arg_update_day", 0);
        intent.putExtra("arg_expire_year", 0); // expire date unset
        intent.putExtra("arg_expire_month", 0);
        intent.putExtra("arg_expire_day", 0);
        intent.putExtra("arg_wish", false); // default card is not wish
        return intent;
    }

    /** Check permission to use camera. Leads user for permission if permission is denied. */
    private void cameraPermissionCheck(int rq) {
        // With the camera permission already granted, the action runs at once; otherwise the
        // permission is requested with rq as the request code.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            switch (rq) {
                case INTENT_RQ_PERMISSION_ADD_PHOTO:
                    startCamera();
                    break;

                case INTENT_RQ_PERMISSION_SCAN_BARCODE:
                    scanBarcode();
                    break;

                default:
            }
        } else {
            // The camera action does not start here; only the permission request is sent, with rq
            // as its request code.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    rq);
        }
    }

    /** Start camera activity. Called after checking permission. */
    void startCamera() {
        // start camera app
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // cameraPath is set before the launch so the result handler knows which file the camera
        // filled.
        File imageFile = Stock.getPictureFile(getActivity());
        cameraPath = imageFile.getPath();
        // A FileProvider content URI lets the camera app write into this app's file.
        Uri imageUri = FileProvider.getUriForFile(
                getActivity(),
                "jp.gr.java_conf.indoorcorgi.mykura.provider",
                imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, INTENT_RQ_CAMERA);
    }

    /** Start barcode scan activity. Called after checking permission. */
    void scanBarcode() {
        // A successful result carries the scanned product names under "arg_prod_name_list", read
        // in onActivityResult.
        Intent intent = new Intent(getActivity(), BarcodeActivity.class);
        startActivityForResult(intent, INTENT_RQ_SCAN_BARCODE);
    }
}
