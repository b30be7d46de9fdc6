package jp.gr.java_conf.indoorcorgi.mykura;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the picture of the extra arg_picture_path whole, turned as its EXIF orientation says.
 */
public class ImageViewerActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView ivPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivPicture = findViewById(R.id.imageView_Picture);
        String picturePath = getIntent().getStringExtra(Stock.ARG_PICTURE_PATH);
        // The app's default options shrink pictures for the cards, so the viewer loads its own
        // full-size copy.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(Uri.fromFile(new File(picturePath)).toString(), ivPicture, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
