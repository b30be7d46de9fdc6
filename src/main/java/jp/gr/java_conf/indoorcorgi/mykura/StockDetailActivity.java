/*
 * Edits one stock item in a form: it reads the item's title, picture path, expiry date, amount,
 * unit, color and wish flag from the launching intent's extras, lets the user change them, and
 * returns them under the same extra keys with RESULT_OK when OK is pressed. A new picture comes
 * from the camera or an image picker and arrives in onActivityResult. There it is downscaled,
 * re-encoded as JPEG with its EXIF orientation carried over, and stored in a file whose path
 * replaces picturePath. picturePath and cameraPath survive recreation through the saved instance
 * state, and the picture view is refreshed from picturePath whenever window focus changes. A
 * replaced picture file is deleted unless it is the one the caller passed in.
 */
package jp.gr.java_conf.indoorcorgi.mykura;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class StockDetailActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText etTitle;
    private ImageView ivPicture;
    private TextView tvExpire;
    private EditText etAmount;
    private EditText etUnit;
    private CheckBox cbWish;
    /**
     * Path of the picture now shown; an empty string means no picture, and the view then shows
     * color instead.
     */
    private String picturePath = "";
    /**
     * File the camera was told to write into; startCamera sets it before launch and the capture
     * result reads it, so it must outlive a recreation of the activity.
     */
    private String cameraPath = "";
    /**
     * A zero expireYear means no expiry date; expireMonth is 1-based, as it is sent and received
     * in the extras.
     */
    private int expireYear = 0;
    private int expireMonth = 0;
    private int expireDay = 0;
    /**
     * Background shown when there is no picture; onCreate replaces it with the caller's value, or
     * with the primary color when none is given.
     */
    private int color = Color.WHITE;

    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult;
     * the activity codes and the permission codes share one numbering.
     */
    static final int INTENT_RQ_CAMERA = 1;
    static final int INTENT_RQ_VOICE = 2;
    static final int INTENT_RQ_DATE_PICKER = 3;
    static final int INTENT_RQ_PERMISSION_CAMERA = 4;
    static final int INTENT_RQ_SELECT_IMAGE = 5;
    static final int INTENT_RQ_PERMISSION_GALLERY = 6;
    /**
     * Bundle key under which cameraPath is kept in the saved instance state.
     */
    static final String ARG_CAMERA_PATH = "arg_camera_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_detail);

        // Preset so that leaving by back, by the up arrow or by Cancel returns RESULT_CANCELED
        // with no data; only onOkButtonClick replaces it.
        setResult(RESULT_CANCELED, null);

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etTitle = findViewById(R.id.editText_Title);
        ivPicture = findViewById(R.id.imageView_Picture);
        tvExpire = findViewById(R.id.textView_Expire);
        cbWish = findViewById(R.id.checkBox_Wish);
        etAmount = findViewById(R.id.editText_Amount);
        etUnit = findViewById(R.id.editText_Unit);

        etTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Fills the form from the caller's extras; a missing int extra falls back to 0, so an
        // absent expiry year shows no date and an absent amount shows 0.
        Intent intent = getIntent();
        etTitle.setText(intent.getStringExtra("arg_title"));
        picturePath = intent.getStringExtra("arg_picture_path");
        expireYear = intent.getIntExtra("arg_expire_year", 0);
        expireMonth = intent.getIntExtra("arg_expire_month", 0);
        expireDay = intent.getIntExtra("arg_expire_day", 0);
        setExpireToView();
        etAmount.setText(String.valueOf(intent.getIntExtra("arg_amount", 0)));
        etUnit.setText(intent.getStringExtra("arg_unit"));
        color = intent.getIntExtra("arg_color", getResources().getColor(R.color.colorPrimary));
        cbWish.setChecked(intent.getBooleanExtra("arg_wish", false));

        // After a recreation, for example while the camera app was in front, the saved paths win
        // over the intent's, so a picture made in this session is kept and the pending capture
        // target is still known.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_CAMERA_PATH)) {
                cameraPath = savedInstanceState.getString(ARG_CAMERA_PATH);
            }
            if (savedInstanceState.containsKey("arg_picture_path")) {
                picturePath = savedInstanceState.getString("arg_picture_path");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Drops the image view's drawables so that the view no longer holds the loaded bitmap once
        // the activity ends.
        if (ivPicture != null)
        {
            ivPicture.setImageDrawable(null);
            ivPicture.setBackgroundDrawable(null);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every gain and loss of focus, including the return from the camera, the picker,
        // the viewer and dialogs, so the view follows the latest picturePath without a separate
        // refresh in onActivityResult.
        setPictureToView();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, gets the default handling, so back finishes with the
        // RESULT_CANCELED preset in onCreate.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // バックキー
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow leaves the same way as Cancel and keeps the canceled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both paths are saved: cameraPath is needed when a capture result arrives after
        // recreation, and picturePath because it may no longer match the intent's value.
        outState.putString(ARG_CAMERA_PATH, cameraPath);
        outState.putString("arg_picture_path", picturePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera has written the full-size photo to cameraPath. The previous picture is
            // deleted only if it is non-empty and differs from the caller's original, so files
            // made in this session do not pile up while the caller's own file stays in place.
            case INTENT_RQ_CAMERA:
                if (resultCode == RESULT_OK) {
                    if (!picturePath.equals(getIntent().getStringExtra("arg_picture_path"))) {
                        if (!picturePath.equals("")) {
                            File oldFile = new File(picturePath);
                            if (oldFile.exists()) {
                                oldFile.delete();
                            }
                        }
                    }

                    picturePath = cameraPath;

                    // 画像を取り出し、最大幅／高さの制限を行う
                    try {
                        File cFile = new File(cameraPath);
                        Uri srcUri = Uri.fromFile(cFile);
                        // The EXIF orientation is read before the file is rewritten, because
                        // Bitmap.compress writes no EXIF data and the rotation would otherwise be
                        // lost.
                        InputStream exifStream = getContentResolver().openInputStream(srcUri);
                        ExifInterface exif = new ExifInterface(exifStream);
                        exifStream.close();
                        int orientation =
                                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Bitmap in = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), srcUri);
                        // The decoded bitmap is fully in memory at this point, so the source file
                        // can be deleted and created again at the same path to receive the
                        // re-encoded output.
                        cFile.delete();
                        cFile = new File(cameraPath);
                        FileOutputStream out = new FileOutputStream(cFile);
                        int srcWidth = in.getWidth();
                        int srcHeight = in.getHeight();
                        int pictureMaxSize = App.MAX_PICTURE_SIZE;
                        Bitmap resizedBitmap = in;

                        // Only the longer side is compared with the limit, and the aspect ratio is
                        // kept; multiplying before dividing keeps precision in integer math. With
                        // a limit of 1000, a 4000x3000 image becomes 1000x750 (3000*1000/4000). A
                        // square image matches neither branch and is written at its original size.
                        if (srcWidth > srcHeight) {
                            if (srcWidth > pictureMaxSize) {
                                int dstWidth = pictureMaxSize;
                                int dstHeight = srcHeight * dstWidth / srcWidth;
                                resizedBitmap = Bitmap.createScaledBitmap(in,
                                        dstWidth, dstHeight, true);
                            }
                        } else if (srcWidth < srcHeight) {
                            if (srcHeight > pictureMaxSize) {
                                int dstHeight = pictureMaxSize;
                                int dstWidth = srcWidth * dstHeight / srcHeight;
                                resizedBitmap = Bitmap.createScaledBitmap(
                                        in, dstWidth, dstHeight, true);
                            }
                        }

                        // When no branch scaled it, the decoded bitmap is written as it is;
                        // quality comes from App.PICTURE_QUALITY.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, App.PICTURE_QUALITY, out);
                        out.close();

                        // The orientation read earlier is written back into the new file, so
                        // viewers rotate it as the camera recorded.
                        exif = new ExifInterface(cameraPath);
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                        exif.saveAttributes();
                    } catch (IOException e) {
                    }
                }
                break;
            // The picked image arrives as a content URI. It is copied into a new file from
            // Stock.getPictureFile, scaled the same way as a camera photo, so the stored path is
            // always a local file.
            case INTENT_RQ_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        Bitmap bmp = null;

                        try {
                            InputStream exifStream = getContentResolver().openInputStream(uri);
                            ExifInterface exif = new ExifInterface(exifStream);
                            exifStream.close();
                            int orientation =
                                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            bmp = MediaStore.Images.Media.getBitmap(
                                    getContentResolver(), uri);
                            File pFile = Stock.getPictureFile(this);
                            FileOutputStream out = new FileOutputStream(pFile);
                            int srcWidth = bmp.getWidth();
                            int srcHeight = bmp.getHeight();
                            int pictureMaxSize = App.MAX_PICTURE_SIZE;

                            if (srcWidth > srcHeight) {
                                if (srcWidth > pictureMaxSize) {
                                    int dstWidth = pictureMaxSize;
                                    int dstHeight = srcHeight * dstWidth / srcWidth;
                                    bmp = Bitmap.createScaledBitmap(bmp,
                                            dstWidth, dstHeight, true);
                                }
                            } else if (srcWidth < srcHeight) {
                                if (srcHeight > pictureMaxSize) {
                                    int dstHeight = pictureMaxSize;
                                    int dstWidth = srcWidth * dstHeight / srcHeight;
                                    bmp = Bitmap.createScaledBitmap(
                                            bmp, dstWidth, dstHeight, true);
                                }
                            }

                            bmp.compress(Bitmap.CompressFormat.JPEG, App.PICTURE_QUALITY, out);
                            out.close();

                            // Same deletion rule as for the camera: the caller's original file is
                            // never deleted here. The previous picture goes only once the copy is
                            // written.
                            if (!picturePath.equals(getIntent().getStringExtra("arg_picture_path"))) {
                                if (!picturePath.equals("")) {
                                    File oldFile = new File(picturePath);
                                    if (oldFile.exists()) {
                                        oldFile.delete();
                                    }
                                }
                            }
                            // Assigned only after the copy has been written; on IOException before
                            // this point, picturePath keeps the previous picture.
                            picturePath = pFile.getPath();

                            exif = new ExifInterface(picturePath);
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                            exif.saveAttributes();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Frees the pixel memory of the bitmap that was written; the view later
                        // loads the file itself rather than this bitmap.
                        if (bmp != null) {
                            bmp.recycle();
                        }
                    }
                }
                break;
            // The recognizer lists its candidates best first, so the first one becomes the title.
            case INTENT_RQ_VOICE:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> resultsList = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);
                    etTitle.setText(resultsList.get(0));
                }
                break;
            // The picker returns the date under the same keys it was given; setExpireToView then
            // formats it.
            case INTENT_RQ_DATE_PICKER:
                if (resultCode == RESULT_OK) {
                    expireYear = data.getIntExtra("arg_expire_year", 0);
                    expireMonth = data.getIntExtra("arg_expire_month", 0);
                    expireDay = data.getIntExtra("arg_expire_day", 0);
                    setExpireToView();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case INTENT_RQ_PERMISSION_CAMERA:
                // An empty grantResults means the request was interrupted, and it is handled like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 既に許可している
                    startCamera();
                } else {
                    // 拒否していた場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog cannot be cancelled, so its message stays until Close is pressed;
                    // the camera is not started.
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_no_permission_title);
                    builder.setMessage(R.string.dialog_no_camera_permission_message);
                    builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;

            case INTENT_RQ_PERMISSION_GALLERY:
                // On grant the GET_CONTENT picker opens, and its result comes back under
                // INTENT_RQ_SELECT_IMAGE.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 既に許可している
                    startGallery();
                } else {
                    // 拒否していた場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.dialog_no_permission_title);
                    builder.setMessage(R.string.dialog_no_read_storage_permission_message);
                    builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;
        }
    }

    /**
     * onClick イベントハンドラ
     */
    public void onVoiceRecognitionButtonClick(View v) {
        // The recognized text comes back to onActivityResult under INTENT_RQ_VOICE and replaces
        // the title.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); // 言語モデル
        startActivityForResult(intent, INTENT_RQ_VOICE);
    }

    public void onTitleHistoryClick(View v) {
        // Reads the same preference key that onOkButtonClick pushes titles into, so earlier titles
        // are offered here; picking one overwrites the title field.
        HistoryListDialog hd = new HistoryListDialog(this, "pref_key_history_list", new HistoryListDialog.Listener() {
            @Override
            public void itemClicked(String str) {
                etTitle.setText(str);
            }
        });
        hd.setTitle(getResources().getString(R.string.dialog_history_list_title));
        hd.show();
    }

    public void onImageViewPictureClick(View v) {
        // A tap on the picture area has two roles: with no picture it picks the background color
        // that is returned as arg_color, and with a picture it opens the full-screen viewer on
        // that file.
        if (picturePath.equals("")) {
            // 画像が無いときは色選択ダイアログを出す
            ColorMatrixDialog cm = new ColorMatrixDialog(this, new ColorMatrixDialog.OnColorChangedListener() {
                @Override
                public void colorChanged(int color) {
                    StockDetailActivity.this.color = color;
                    ivPicture.setBackgroundColor(color);
                }
            });
            cm.setTitle(R.string.dialog_color_matrix_title);
            cm.show();
        } else {
            // 画像があるときは拡大画面を起動
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("arg_picture_path", picturePath);
            startActivity(intent);
        }
    }

    public void onTakePictureButtonClick(View v) {
        cameraPermissionCheck();
    }

    /**
     * Asks for the camera permission only when it is missing; the answer arrives in
     * onRequestPermissionsResult, which then calls startCamera.
     */
    private void cameraPermissionCheck() {
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA);
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 許可されていない（初回起動）とき
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.CAMERA}, INTENT_RQ_PERMISSION_CAMERA);
        } else {
            startCamera();
        }
    }

    /**
     * Creates the target file first and records it in cameraPath, then hands the camera a
     * FileProvider content URI for it, since the camera app writes through that URI rather than
     * this app's file path. The authority must match a FileProvider declared for the app.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cFile = Stock.getPictureFile(this);
        cameraPath = cFile.getPath();

        Uri pictureUri =
                FileProvider.getUriForFile(
                        this,
                        "jp.gr.java_conf.indoorcorgi.mykura.provider",
                        cFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(intent, INTENT_RQ_CAMERA);
    }

    public void onGalleryButtonClick(View v) {

        // On Android 13 and later the system photo picker is used; both branches deliver the
        // chosen image as a content URI under INTENT_RQ_SELECT_IMAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //  Photo Pickerを使う
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(intent, INTENT_RQ_SELECT_IMAGE);
        } else {
            // GET_CONTENTを使う
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, INTENT_RQ_SELECT_IMAGE);
        }
    }

    /**
     * Opens the GET_CONTENT picker; it is reached once the gallery permission has been granted.
     */
    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, INTENT_RQ_SELECT_IMAGE);
    }

    public void onDeletePictureButtonClick(View v) {
        // Same rule as when a picture is replaced: the caller's original file is kept and only a
        // session file is deleted; the path is then cleared so that OK returns no picture.
        if (!picturePath.equals(getIntent().getStringExtra("arg_picture_path"))) {
            if (!picturePath.equals("")) {
                File oldFile = new File(picturePath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
        }

        picturePath = "";
        setPictureToView();
    }

    /**
     * Loads the file through the shared ImageLoader. A path whose file no longer exists is
     * cleared, so a later OK returns an empty path instead of the missing one.
     */
    private void setPictureToView() {
        if (picturePath.equals("")) {
            ivPicture.setImageDrawable(null);
            ivPicture.setBackgroundColor(color);
        } else {
            File pFile = new File(picturePath);
            if (pFile.exists()) {
                ImageLoader.getInstance().displayImage(Uri.fromFile(pFile).toString(), ivPicture);
            } else {
                picturePath = "";
                ivPicture.setImageDrawable(null);
                ivPicture.setBackgroundColor(color);
            }
        }
    }

    public void onSetExpireDateButtonClick(View v) {
        Intent intent = new Intent(this, DatePickerActivity.class);
        intent.putExtra("arg_expire_year", expireYear);
        intent.putExtra("arg_expire_month", expireMonth);
        intent.putExtra("arg_expire_day", expireDay);
        startActivityForResult(intent, INTENT_RQ_DATE_PICKER);
    }

    public void onDeleteExpireDateButtonClick(View v) {
        expireYear = 0;
        expireMonth = 0;
        expireDay = 0;
        setExpireToView();
    }

    /**
     * The month is 1-based in the fields and 0-based in Calendar, hence the minus one; month 3
     * becomes Calendar month 2, which is March. The date is shown in the device's medium date
     * style.
     */
    private void setExpireToView() {
        if (expireYear == 0) {
            tvExpire.setText(R.string.activity_stock_detail_nothing);
        } else {
            DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            Calendar expireDate = Calendar.getInstance();
            expireDate.set(expireYear, expireMonth - 1, expireDay);
            tvExpire.setText(formatter.format(expireDate.getTimeInMillis()));
        }
    }

    public void onAmountP1Click(View v) {
        changeAmount(1);
    }

    public void onAmountM1Click(View v) {
        changeAmount(-1);
    }

    public void onAmountP10Click(View v) {
        changeAmount(10);
    }

    public void onAmountM10Click(View v) {
        changeAmount(-10);
    }

    public void onAmountP100Click(View v) {
        changeAmount(100);
    }

    public void onAmountM100Click(View v) {
        changeAmount(-100);
    }

    /**
     * Adds the step to the typed amount and clamps at zero: 5 with -10 gives -5, which is shown as
     * 0.
     */
    private void changeAmount(int delta) {
        int value = getAmount() + delta;
        if (value < 0) value = 0;
        etAmount.setText(String.valueOf(value));
    }

    /**
     * Text that is not an integer, an empty field included, counts as 0, both for the steps and
     * for the amount that is returned.
     */
    private int getAmount() {
        int amount;
        try {
            amount = Integer.parseInt(etAmount.getText().toString());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        return amount;
    }

    public void onUnitHistoryClick(View v) {
        // Unit history uses its own key, the same one that onOkButtonClick pushes units into.
        HistoryListDialog hd = new HistoryListDialog(this, "key_history_list_unit", new HistoryListDialog.Listener() {
            @Override
            public void itemClicked(String str) {
                etUnit.setText(str);
            }
        });
        hd.setTitle(getResources().getString(R.string.dialog_history_list_title));
        hd.show();
    }

    public void onCancelButtonClick(View v) {
        finish();
    }

    /**
     * Records the title and the unit in their history lists, then returns every field under the
     * keys the caller sent, plus arg_update with the current time in milliseconds.
     */
    public void onOkButtonClick(View v) {
        HistoryListDialog.pushItem(this, "pref_key_history_list", etTitle.getText().toString());
        HistoryListDialog.pushItem(this, "key_history_list_unit", etUnit.getText().toString());

        Intent intent = new Intent();
        intent.putExtra("arg_title", etTitle.getText().toString());
        intent.putExtra("arg_update", Calendar.getInstance().getTimeInMillis());
        intent.putExtra("arg_picture_path", picturePath);
        intent.putExtra("arg_expire_year", expireYear);
        intent.putExtra("arg_expire_month", expireMonth);
        intent.putExtra("arg_expire_day", expireDay);
        intent.putExtra("arg_color", color);
        intent.putExtra("arg_wish", cbWish.isChecked());
        intent.putExtra("arg_amount", getAmount());
        intent.putExtra("arg_unit", etUnit.getText().toString());
        setResult(RESULT_OK, intent);

        finish();
    }
}
