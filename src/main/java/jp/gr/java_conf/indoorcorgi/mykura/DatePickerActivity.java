/*
 * Lets the user pick an expiry date and returns it to the caller as year, month and day extras.
 * The caller's date, if one is given, is shown on open. OK returns the picker's date with
 * RESULT_OK, while Cancel, Up or back leave RESULT_CANCELED.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DatePickerActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private DatePicker datePicker;

    private int expireYear = 0;
    private int expireMonth = 0;
    private int expireDay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        // Canceled is set up front so that any exit other than OK reports no date.
        setResult(RESULT_CANCELED, null);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        datePicker = findViewById(R.id.datePicker);

        Intent intent = getIntent();
        // The extras carry a 1-based month. A year of 0 means no date was passed, so the picker
        // keeps its initial date.
        expireYear = intent.getIntExtra("arg_expire_year", 0);
        expireMonth = intent.getIntExtra("arg_expire_month", 0);
        expireDay = intent.getIntExtra("arg_expire_day", 0);
        if (expireYear != 0) {
            // DatePicker months are 0-based, so March (3) is passed as 2.
            datePicker.updateDate(expireYear, expireMonth - 1, expireDay);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCancelButtonClick(View view) {
        finish();
    }

    public void onOkButtonClick(View view) {
        expireYear = datePicker.getYear();
        // Converted back to 1-based, so the same extra keys carry the same month format back to
        // the caller.
        expireMonth = datePicker.getMonth() + 1;
        expireDay = datePicker.getDayOfMonth();
        Intent intent = new Intent();
        intent.putExtra("arg_expire_year", expireYear);
        intent.putExtra("arg_expire_month", expireMonth);
        intent.putExtra("arg_expire_day", expireDay);
        setResult(RESULT_OK, intent);
        finish();
    }
}
