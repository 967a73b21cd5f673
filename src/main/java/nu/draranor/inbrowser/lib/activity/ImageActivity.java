/*
 * Shows one image file full screen with its name in the toolbar, reading the path from the picture
 * extra and the name from the title extra that FilebrowserActivity sets. On Lollipop and later it
 * decodes the image again to pick Palette colours for the status bar and back arrow, keeping the
 * primary-colour tint when that step fails. onPause passes the activity to Terminator when
 * Terminator is enabled.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.util.Strings;

public class ImageActivity extends Activity {
	
	private Toolbar mActionBar;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String title = "";

        Intent intent = getIntent();

        Uri image = null;
        if (Strings.isNullOrEmpty(intent.getStringExtra("picture"))) {
            finish();
        } else {
            File imageFile = new File(intent.getStringExtra("picture"));
            image = Uri.fromFile(imageFile);
            if (!Strings.isNullOrEmpty(intent.getStringExtra("title"))) {
                title = intent.getStringExtra("title");
            }
        }

        setContentView(R.layout.image_activity);

        // Prevents the screen from going off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActionBar = (Toolbar)findViewById(R.id.image_toolbar);
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.setTitle(" "+title);

        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // Tinted with the primary colour first, so the arrow has a colour when the palette step
        // below is skipped on older versions or throws.
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bitmap imageForPalette = BitmapFactory.decodeFile(image.getPath());
                // decodeFile can return null and either swatch can be null for images without such
                // colours; any exception ends the palette step, keeping whatever colours were
                // already applied.
                Palette palette = Palette.generate(imageForPalette);
                getWindow().setStatusBarColor(palette.getVibrantSwatch().getRgb());
                upArrow.setColorFilter(palette.getDarkVibrantSwatch().getRgb(), PorterDuff.Mode.SRC_ATOP);

                mActionBar.setNavigationIcon(upArrow);
            }
        } catch (Exception e) {}

        // Set again outside the try, so the arrow shows even when the palette step is skipped or
        // throws.
        mActionBar.setNavigationIcon(upArrow);

		final ImageView imageView = (ImageView) findViewById(R.id.ImageViewer);

		imageView.setImageURI(image);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Terminator.isEnabled()) {
			Terminator.onActivityPause(this);
		}
	}
	
}
