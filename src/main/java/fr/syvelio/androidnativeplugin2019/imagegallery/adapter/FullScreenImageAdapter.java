/*
 * Supplies the full-screen pager's pages, one per path in the list it is given, each an inflated
 * layout holding a TouchImageView with the decoded image. The constructor sorts that list in
 * place, and since FullImageActivity passes its own list, both share one order. instantiateItem
 * picks the loader from the asset and OBB flags and sends taps to fiInstance.toogleInfo.
 * destroyItem recycles the page's bitmap before removing the view.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FullScreenImageAdapter extends PagerAdapter {

    private static final String TAG = "ImageGallery";
    /**
     * Last position instantiated, which need not be the visible page because the pager also builds
     * neighbouring pages; it is only logged.
     */
    int currentPosition;
    /**
     * Set by the activity right after construction; a page tap while it is still null would throw.
     */
    public FullImageActivity fiInstance;

    private Utils utils;
    private Activity _activity;
    private ArrayList<String> _imagePaths;
    private LayoutInflater inflater;
    private boolean _isFromAsset;
    private boolean _isFromObb;

    // constructor
    public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths, boolean isFromAsset, boolean isFromObb) {
        this._activity = activity;
        this._imagePaths = imagePaths;
        this._isFromAsset = isFromAsset;
        this._isFromObb = isFromObb;
        this.utils = new Utils(_activity);

        Log.v(TAG, "FullScreenImageAdapter constructeur");

        // Plain String.compareTo order, case-sensitive and not numeric: "B.png" sorts before
        // "a.png", and "img10" before "img2".
        Collections.sort(this._imagePaths, new Comparator<String>(){
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated layout roots, and this cast needs that root to be a
        // RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        currentPosition = position;
        Log.v(TAG, "FullScreenImageAdapter instanciate item " + position);

        inflater = (LayoutInflater) _activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.androidnativeplugin_gallery_fullscreenimagelayout, container, false);

        final TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);

        Bitmap bitmap = null;

        Log.v(TAG, "FullScreenImageAdapter getting stream item");

        // A load failure only prints a stack trace and leaves bitmap null, so the page shows no
        // image.
        if (_isFromAsset) {
            // If Image is from asset folder
            Log.v(TAG, "FullScreenImageAdapter from asset");
            try {
                InputStream is = _activity.getAssets().open(_imagePaths.get(position));

                Log.v(TAG, "FullScreenImageAdapter decoding stream item");
                // Asset and file images are decoded with 1024 and 1024 as arguments, OBB images
                // with the single argument 1.
                bitmap = Utils.decodeStream(is, 1024, 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if(_isFromObb) {
            // If Image is from obb folder
            Log.v(TAG, "FullScreenImageAdapter from asset OBB");
            try {
                InputStream stream = utils.GetObbStream(_imagePaths.get(position));

                Log.v(TAG, "FullScreenImageAdapter decoding stream item (obb)");
                bitmap = Utils.decodeStream(stream, 1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        else
        {
            // If Image is from path
            Log.v(TAG, "FullScreenImageAdapter not from asset");
            String filePath = _imagePaths.get(position);
            Log.v(TAG, "FullScreenImageAdapter decoding file item");
            bitmap = Utils.decodeBitmapFile(filePath, 1024, 1024);
        }

        imgDisplay.setImageBitmap(bitmap);
        // Each page's image forwards taps to the activity to show or hide the info bars.
        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.v(TAG, "Toogle from adapter" + currentPosition);
                fiInstance.toogleInfo();
            }
        });

        Log.v(TAG, "FullScreenImageAdapter add layout");
        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.v(TAG, "FullScreenImageAdapter destroyItem " + position);
        View viewLayout = (View) object;

        // Recycles the page's bitmap before the pager drops it, releasing its pixel memory. The
        // view is removed right after, so it is never drawn again with the recycled bitmap.
        final TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
        BitmapDrawable bmpDrawable = ((BitmapDrawable)imgDisplay.getDrawable());
        if(bmpDrawable != null && bmpDrawable.getBitmap() != null)
        {
            Log.v(TAG, "FullScreenImageAdapter getBitmap().recycle() " + position);
            bmpDrawable.getBitmap().recycle();
        }

        container.removeView((RelativeLayout) object);
    }

}
