/*
 * Shows one image from a content Uri, passed with its file name through the newInstance arguments,
 * under a toolbar titled with that name. On API 21 and up it decodes the image, takes the Palette
 * vibrant swatch and colors the status bar, toolbar, title and back arrow to match; onDestroyView
 * puts the status bar and arrow back to the app colors. The displayed bitmap comes from
 * getThumbnail, which scales large images down by a power-of-two factor. Failures while tinting or
 * decoding are swallowed, leaving the default colors or an empty image view.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.util.UrlUtils;

public class ImageFragment extends Fragment {

    private String filename;
    /**
     * Set only by readBundle; it stays null when the fragment has no arguments, and so does
     * filename.
     */
    private Uri fileUri;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Must run before the toolbar and image code, which read filename and fileUri.
        readBundle(args);

        View view = inflater.inflate(R.layout.fragment_image, container, false);

        UrlUtils.isInputUrl(filename);

        toolbar = (Toolbar) view.findViewById(R.id.image_toolbar);
        toolbar.setTitle(filename);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Drawable navicon = ContextCompat.getDrawable(getContext(), R.drawable.md_nav_back);
        navicon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // Tint the status bar and toolbar with the image's vibrant color
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Decodes the full image at its original size only to pick colors; any exception
                // from decoding or tinting lands in the catch below, and the default colors stay.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                Palette palette = Palette.from(bitmap).generate();
                        if (palette.getVibrantSwatch() != null) {

                            Window window = getActivity().getWindow();
                            if (palette.getVibrantSwatch() != null) {
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                // The status bar gets the swatch color darkened to 90 percent per
                                // channel, e.g. 0xFF3366CC becomes 0xFF2D5BB7; the title and arrow
                                // use the swatch's body text color so they contrast with it.
                                window.setStatusBarColor(darker(palette.getVibrantSwatch().getRgb(), 0.9f));
                                toolbar.setTitleTextColor(palette.getVibrantSwatch().getBodyTextColor());
                                toolbar.setBackgroundColor(palette.getVibrantSwatch().getRgb());
                                navicon.setColorFilter(palette.getVibrantSwatch().getBodyTextColor(), PorterDuff.Mode.SRC_ATOP);
                                toolbar.setNavigationIcon(navicon);
                            }
                        }
                     }
        } catch (Exception e) {
            // ignored, keep the default colors
        }

        // Applied on every path, carrying either the default primary tint or the swatch tint that
        // was set above on the same drawable.
        toolbar.setNavigationIcon(navicon);

        ImageView imageView = (ImageView) view.findViewById(R.id.ImageViewer);
        try {
            // getThumbnail returns null when the image bounds can't be read, which leaves the view
            // with no bitmap.
            imageView.setImageBitmap(getThumbnail(fileUri));
        } catch (Exception e) {
            // ignored, no image is shown
        }

        return view;
    }

    /**
     * Scales each RGB channel by factor and truncates the result while keeping alpha as it is;
     * Math.max stops a channel from going below 0.
     */
    public static int darker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        // Reads the stream twice. The first pass, with inJustDecodeBounds, fills only outWidth and
        // outHeight and allocates no pixels; the stream is then opened again for the real decode
        // because the first read used it up.
        InputStream input = getActivity().getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;//optional
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // BitmapFactory sets the sizes to -1 when the data can't be decoded, and in that case null
        // is returned instead of a bitmap.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // originalSize / 1000 is integer division, so 2500 gives 2 and 1999 gives 1; images whose
        // longer side is 1000 or less keep a ratio of 1.
        double ratio = (originalSize > 1000) ? (originalSize / 1000) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // E.g. a 4000 by 3000 image: ratio 4, inSampleSize 4, so it is decoded at 1000 by 750.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither=true;//optional
        bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        input = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio){
        // highestOneBit rounds down to a power of two, e.g. 3 gives 2 and 7 gives 4; a ratio below
        // 1 floors to 0, which is turned into 1, meaning no downscaling.
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    /**
     * imageUri must be non-null because its toString() is stored. The keys must match readBundle.
     */
    public static ImageFragment newInstance(String filename, Uri imageUri) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("filename", filename);
        args.putString("imageUri", imageUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            this.filename = bundle.getString("filename");
            // Rebuilds the Uri from the string newInstance stored under "imageUri".
            this.fileUri = Uri.parse(bundle.getString("imageUri"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restore the default status bar color and navigation icon (v21 and above)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                Drawable navicon = ContextCompat.getDrawable(getContext(), R.drawable.md_nav_back);
                navicon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                toolbar.setNavigationIcon(navicon);
            }
        }

    }

}
