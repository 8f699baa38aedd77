/*
 * Full-screen image viewer that loads the image whose address arrives as the intent's "url" string
 * extra into a zoomable drawee view, and closes when the close button is tapped.
 */
package rsea.app.core;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;

import me.relex.photodraweeview.PhotoDraweeView;

import rsea.app.R;

public class PhotoViewerActivity extends AppCompatActivity {

    public PhotoViewerActivity(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is initialized before setContentView because the layout inflates a drawee view
        // that needs it.
        Fresco.initialize(this);
        setContentView(R.layout.activity_photoviewer);

        findViewById(R.id.close_btn).setOnClickListener(v -> {
            finish();
        });

        PhotoDraweeView imageView = findViewById(R.id.image_view);
        String url = getIntent().getStringExtra("url");
        imageView.setPhotoUri(Uri.parse(url));
    }


}
