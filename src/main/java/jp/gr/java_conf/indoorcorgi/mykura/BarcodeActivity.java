/*
 * Scans barcodes with a ZBar camera view, looks each code up over HTTP in the background, and
 * collects the product names it finds for the calling screen. handleResult takes a scan only while
 * ready is true, stores the code in barcode, and starts GetProductJANAsyncTask. That task clears
 * ready before fetching through httpJAN and sets it again once the result is shown, so scans that
 * arrive during a lookup are dropped. Names build up in prodNameList until OK returns them as an
 * extra and adds each to the history list. Cancel, Up or back return RESULT_CANCELED.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class BarcodeActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * Result extra key that holds the scanned product names as an ArrayList of String.
     */
    static final String ARG_PROD_NAME_LIST = "arg_prod_name_list";

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout flBarcodeScanner;
    private ZBarScannerView zBarScannerView;

    /**
     * False while a lookup is pending; handleResult checks it first.
     */
    private boolean ready = true;
    /**
     * Last scanned code, written in handleResult and read by the background task.
     */
    private String barcode = "";
    /**
     * Can hold the same name more than once if a product is scanned twice.
     */
    private ArrayList<String> prodNameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Canceled is the default result, so leaving by Up or back reports nothing; only
        // onOkButtonClick replaces it.
        setResult(RESULT_CANCELED, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        flBarcodeScanner = findViewById(R.id.frameLayout_BarcodeScanner);
        // The scanner view is created in code and added to the frame, but the camera is started
        // only in onResume.
        zBarScannerView = new ZBarScannerView(this);
        flBarcodeScanner.addView(zBarScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler and camera are set on each resume and the camera is released in onPause, so
        // the camera is held only while this screen is in front.
        zBarScannerView.setResultHandler(this);
        zBarScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        zBarScannerView.stopCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one lookup for the current barcode. onPreExecute and onPostExecute run on the main
     * thread and doInBackground runs off it.
     */
    private class GetProductJANAsyncTask extends AsyncTask<Void, Void, Void> {
        String prodName = "";

        @Override
        protected void onPreExecute() {
            ready = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Blocks on the network and gives an empty string when the request fails or no name is
            // found.
            prodName = httpJAN(barcode);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 500 ms after every finished lookup, whether a name was found or not.
            vibrator.vibrate(500);

            if (prodName.equals("")) {
                // The close action has an empty listener, so tapping it only dismisses the
                // Snackbar.
                Snackbar.make(coordinatorLayout, getResources().getString(R.string.activity_barcode_not_found), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.dialog_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
                // ready is restored on both branches so that the next scan can be taken.
                ready = true;
            } else {
                prodNameList.add(prodName);

                Snackbar.make(coordinatorLayout, prodName + getResources().getString(R.string.activity_barcode_added), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.dialog_close), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
                ready = true;
            }
        }
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result result) {
        if (!ready) return;
        barcode = result.getContents();

        // An offline scan still updates barcode but starts no lookup; a modal dialog is shown
        // instead.
        if (isOnline(BarcodeActivity.this)) {
            new GetProductJANAsyncTask().execute();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(BarcodeActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle(R.string.dialog_offline_title);
            alertDialog.setMessage(R.string.dialog_offline_message);
            alertDialog.setNeutralButton(R.string.dialog_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.create().show();
        }

        // The preview is resumed 2 seconds after each accepted scan, whether or not a lookup was
        // started.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                zBarScannerView.resumeCameraPreview(BarcodeActivity.this);
            }
        }, 2000);
    }

    /**
     * Posts the code as the form body jan=<code> and scrapes the product name from the returned
     * HTML. Any IOException gives an empty string.
     */
    static String httpJAN(String jan) {
        String html = "";

        // The endpoint can be replaced through the jan.url system property.
        String urlStr = System.getProperty("jan.url", "https://www.janken.jp/gadgets/jan/JanSyohinKensaku.php");
        String params = "jan=" + jan;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print(params);
            ps.close();

            InputStream in = conn.getInputStream();
            // The response is decoded as EUC-JP and read in 128-char chunks until the end of the
            // stream.
            try (InputStreamReader reader = new InputStreamReader(in, "EUC-JP")) {
                StringBuilder builder = new StringBuilder();
                char[] buf = new char[128];
                int len;
                while ((len = reader.read(buf)) >= 0) {
                    builder.append(buf, 0, len);
                }
                html = builder.toString();
            }
        } catch (IOException e) {
            return "";
        }

        Pattern REGEX_TITLE = Pattern.compile("商品名");

        // the product name is on the third line after the "商品名" label
        final int _prodName = 0;
        final int _encount_prodName = 1;
        final int _i_span_prodName = 2;
        final int _get_prodName = 3;
        // The state moves one step per line after the label line matches. In the last state the
        // line is cleaned and returned at once.
        int state = _prodName;

        for (String line : html.split("\n")) {
            if (state == _prodName) {
                Matcher matcher_title = REGEX_TITLE.matcher(line);
                if (matcher_title.find()) {
                    state = _encount_prodName;
                }
            } else if (_encount_prodName == state) {
                state = _i_span_prodName;
            } else if (_i_span_prodName == state) {
                state = _get_prodName;
            } else if (_get_prodName == state) {
                // Leading whitespace is stripped first.
                Pattern REGEX_without_space = Pattern.compile("^\\s*");
                Matcher matcher_without_space = REGEX_without_space.matcher(line);
                String title_without_space = matcher_without_space.replaceAll("");

                // Then everything from a '<' that has a later '>' through the end of the line is
                // dropped, so "  Green Tea<br>" becomes "Green Tea".
                Pattern REGEX_forward_space = Pattern.compile("<.+>.*$");
                Matcher matcher_forward_space = REGEX_forward_space.matcher(title_without_space);
                return matcher_forward_space.replaceAll("");
            }
        }

        // Reached when the label is absent or the page ends before the name line.
        return "";
    }

    /**
     * False when there is no active network.
     */
    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public void onCancelButtonClick(View view) {
        finish();
    }

    /**
     * Each name is pushed to the history list under "pref_key_history_list" before the whole list
     * is returned with RESULT_OK. With no names the activity just closes and keeps the canceled
     * result set in onCreate.
     */
    public void onOkButtonClick(View view) {
        if (prodNameList.size() > 0) {
            for (String prodName : prodNameList) {
                HistoryListDialog.pushItem(this, "pref_key_history_list", prodName);
            }
            Intent intent = new Intent();
            intent.putExtra(ARG_PROD_NAME_LIST, prodNameList);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }
}
