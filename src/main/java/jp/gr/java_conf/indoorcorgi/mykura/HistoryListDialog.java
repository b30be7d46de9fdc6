package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Lists the history kept under a key in the "preference" file, newest first. Picking an item
 * reports it and closes the dialog.
 */
public class HistoryListDialog extends AppCompatDialog {
    /**
     * The most items a history keeps; the oldest go first.
     */
    static final int MAX_ITEMS = 30;

    private final String key;
    private final Listener mListener;

    Button bCancel;
    ListView lvHistory;

    public HistoryListDialog(Context context, String key, Listener listener) {
        super(context);
        this.key = key;
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_history_list);

        bCancel = findViewById(R.id.button_Cancel);
        lvHistory = findViewById(R.id.listView_History);
        final ArrayList<String> items = readList(getContext(), key);
        lvHistory.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.itemClicked(items.get(position));
                dismiss();
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Puts the item at the top of the history under key. An item already there moves to the top,
     * and an empty item is not kept.
     */
    static void pushItem(Context context, String key, String item) {
        if (item == null || item.equals("")) return;
        ArrayList<String> items = readList(context, key);
        items.remove(item);
        items.add(0, item);
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        context.getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(items))
                .apply();
    }

    private static ArrayList<String> readList(Context context, String key) {
        SharedPreferences preference = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        String json = preference.getString(key, "");
        if (json.equals("")) return new ArrayList<>();
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
    }

    public interface Listener {
        void itemClicked(String str);
    }
}
