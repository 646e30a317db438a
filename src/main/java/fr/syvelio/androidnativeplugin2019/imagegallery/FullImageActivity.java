/*
 * Shows a list of images full screen in a swipeable pager on top of a Unity activity, with top and
 * bottom info bars that fade out and a share button. ShowGallery starts the activity with a folder
 * path and a start index. onCreate turns the extras into imagePaths, hands that same list to
 * FullScreenImageAdapter, then selects the start page. Taps on an image reach toogleInfo through
 * the adapter's fiInstance reference, and a shown bar state hides itself again after 5000 ms.
 * Sharing reads imagePaths at currentImagePosition, which onPageItemchange keeps in step with the
 * pager.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.FullScreenImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FullImageActivity extends Activity {
    private static final String TAG = "ImageGallery";

    private Utils utils;

    /**
     * Same list object the adapter sorts in place, so once the adapter is built its indexes match
     * pager positions; a folder extra replaces it outright.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    // TextView
    private TextView imageTextCount;
    private TextView imageComment;
    /**
     * Index into imagePaths of the page last reported to onPageItemchange; ShareCurrentImage reads
     * it to pick the image.
     */
    private int currentImagePosition = 0;

    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;

    private int mShortAnimationDuration;
    View viewsTop, viewsBottom;
    /**
     * True while the bars are shown or fading in; setInfoOn and setInfoOff test it, so a repeated
     * call does nothing.
     */
    private boolean isInfoOn;

    /**
     * Holds whichever path extra onCreate read last, the folder one when both are present.
     */
    public String _assetDirectoryPath;
    private boolean isFromAsset = false;
    private boolean isFromObb = false;

    public static Activity GetUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Uses UnityPlayer.currentActivity as the context, so a Unity activity must be running. The
     * extras match what onCreate reads: assetDirPath as the folder to list and position as the
     * page to open first.
     */
    public static void ShowGallery(String assetDirPath, int position) {

        Log.v(TAG, "ShowGallery (fullscreen): " + assetDirPath + " at Index " + position);

        Intent fullImageActivityScene = new Intent(GetUnityActivity(), FullImageActivity.class);

        fullImageActivityScene.putExtra("position", position);
        fullImageActivityScene.putExtra("assetDirPath", assetDirPath);
        GetUnityActivity().startActivity(fullImageActivityScene);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "FullImageActivity Create");

		// Inflater layout
        setContentView(R.layout.androidnativeplugin_gallery_fullscreenviewactivity);

        // Animation
        InitAnimation();

        // Toolsbar
        imageTextCount = findViewById(R.id.fullImageTextCount);
        imageComment = findViewById(R.id.fullImageComment);

        Button btnClose = findViewById(R.id.fullImageBackBtn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FullImageActivity.this.finish();
            }
		});

        ImageButton btnShare = findViewById(R.id.fullImageShareBtn);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View arg0) {
            ShareCurrentImage();
        }
        });

        // Init window
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        Intent i = getIntent();
        utils = new Utils(FullImageActivity.this);

        // Init variable
        isFromAsset = false;
        isFromObb = false;

        // A single file: the list holds only that path, turned into a local asset path first when
        // it is an asset or OBB path. ShowGallery never sets this key.
        if (i.hasExtra("assetFilePath")) {
            _assetDirectoryPath = i.getExtras().getString("assetFilePath");
            isFromAsset = utils.isAssetPath(_assetDirectoryPath);
            isFromObb = utils.isObbPath(_assetDirectoryPath);

            if (!isFromAsset && !isFromObb) {
                imagePaths.add(_assetDirectoryPath);
            }
            else {
                imagePaths.add(utils.TransformToLocalAssetPath(_assetDirectoryPath));
            }
        }

        // A folder: its listing replaces imagePaths, so if both extras are present the single-file
        // entry is dropped. The asset and OBB flags set here also choose which loader the adapter
        // uses.
        if (i.hasExtra("assetDirPath")) {
            _assetDirectoryPath = i.getExtras().getString("assetDirPath");
            isFromAsset = utils.isAssetPath(_assetDirectoryPath);
            isFromObb = utils.isObbPath(_assetDirectoryPath);

            if (isFromAsset) {
                imagePaths = utils.getImageFilesFromAsset(utils.TransformToLocalAssetPath(_assetDirectoryPath));
            }
            else if (isFromObb) {
                imagePaths = utils.getImageFilesFromObb(utils.TransformToLocalAssetPath(_assetDirectoryPath));
            }
            else {
                imagePaths = utils.getImageFilesFromPaths(_assetDirectoryPath);
            }
        }

        // Instance adpater and view
        Log.v(TAG, "new FullScreenImageAdapter Create");
        // The adapter sorts imagePaths in place during construction, before the pager reads it.
        // fiInstance must be set before any page exists, because every page tap calls it.
        mPagerAdapter = new FullScreenImageAdapter(FullImageActivity.this, imagePaths, isFromAsset, isFromObb);
        ((FullScreenImageAdapter) mPagerAdapter).fiInstance = this;

        Log.v(TAG, "Set Pager");
        // The pager is looked up by resource name instead of R.id.
        mPager = findViewById(getResources().getIdentifier("pager", "id", getPackageName()));
        mPager.setAdapter(mPagerAdapter);

        // displaying selected image first
        mPager.setCurrentItem(i.getExtras().getInt("position"));

        // PageChange Listener
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Fires only for changes after this listener is added, which is why onCreate calls
            // onPageItemchange itself for the start page.
            public void onPageSelected(int position) {
                // On changing fragments
                onPageItemchange(position);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Update the counter for the initial page
        onPageItemchange(i.getExtras().getInt("position"));
    }

    /**
     * Must run before setInfoOn or setInfoOff, which use the bar views and the duration cached
     * here.
     */
    void InitAnimation() {
        // Acquire references to the info bars.
        viewsTop = findViewById(R.id.fullImageTopLayout);
        viewsBottom = findViewById(R.id.fullImageBottomLayout);

        // Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Initialize with info
        isInfoOn = true;

        // The bars start visible (isInfoOn true) and are hidden 5000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { setInfoOff(); }
        }, 5000);
    }

    /**
     * Fades both bars in from alpha 0 and slides them back to translationY 0. setListener(null)
     * drops the listener left by setInfoOff, whose end callback would otherwise set a bar GONE
     * just after it reappears. Each show schedules another hide 5000 ms later.
     */
    public void setInfoOn() {
        if(!isInfoOn) {
            viewsTop.setAlpha(0f);
            viewsTop.setVisibility(View.VISIBLE);
            viewsBottom.setAlpha(0f);
            viewsBottom.setVisibility(View.VISIBLE);

            viewsTop.animate()
                    .setDuration(mShortAnimationDuration)
                    .alpha(1f)
                    .translationY(0)
                    .setListener(null);

            viewsBottom.animate()
                    .setDuration(mShortAnimationDuration)
                    .alpha(1f)
                    .translationY(0)
                    .setListener(null);

            isInfoOn = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setInfoOff();
                }
            }, 5000);
        }
    }

    /**
     * Slides the top bar up and the bottom bar down by their own heights while fading to alpha 0;
     * a 120 px bar ends at translationY -120 or 120. Each view is set GONE only when its animation
     * ends.
     */
    public void setInfoOff() {
        if (isInfoOn) {
            viewsTop.animate()
                    .setDuration(mShortAnimationDuration)
                    .alpha(0f)
                    .translationY(- viewsTop.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewsTop.setVisibility(View.GONE);
                        }
                    });

            viewsBottom.animate()
                    .setDuration(mShortAnimationDuration)
                    .alpha(0f)
                    .translationY(viewsBottom.getHeight())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewsBottom.setVisibility(View.GONE);
                        }
                    });

            // isInfoOn flips at once, not when the animation ends, so a tap during the fade
            // reverses it immediately.
            isInfoOn = false;
        }
    }

    /**
     * Called by the adapter when an image is tapped.
     */
    public void toogleInfo() {
        if(isInfoOn) setInfoOff();
        else setInfoOn();
    }

    /**
     * The counter is 1-based: index 2 of 10 images shows "3 / 10". With one image the counter is
     * hidden, and the comment view is hidden on every page change.
     */
    public void onPageItemchange(int currentPage) {
        currentImagePosition = currentPage;

        if(imagePaths.size() == 1)
            imageTextCount.setVisibility(View.GONE);
        else {
            imageTextCount.setVisibility(View.VISIBLE);
            imageTextCount.setText(String.format("%d / %d", currentPage + 1, imagePaths.size()));
        }

        imageComment.setVisibility(View.GONE);
    }

    /**
     * Shares the image at currentImagePosition through a chooser, and returns without sharing when
     * the list is empty.
     */
    public void ShareCurrentImage() {
        if(imagePaths.isEmpty()) return;
        String link = imagePaths.get(currentImagePosition);

        utils.clearApplicationData();

        // Built before link may be replaced, so the chooser title and the cache copy keep the
        // original file name.
        File imageFile = new File (link);

        // Asset and OBB entries are not plain files, so they are copied to the cache first and
        // link becomes the copy's path. If opening or the copy fails, nothing is shared.
        if(isFromAsset || isFromObb) {
            try {
                InputStream in = null;
                // For assets, link is read as a path inside the app's assets; for OBB, the Utils
                // stream is used.
                if(isFromAsset) in = getAssets().open(link);
                else in = utils.GetObbStream(link);
                link = readStream(in, imageFile.getName());
            }
            catch (Exception ex) {
                Log.e(TAG, "Error Sharing intent : " + ex.toString());
                return;
            }
            // An empty string from readStream means the copy failed, so nothing is shared.
            if(link.isEmpty()) return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        // FileProvider.getUriForFile throws unless this authority matches a provider declared in
        // the app manifest whose paths cover the file.
        String authority = (GetUnityActivity().getPackageName()+ ".zdthplugin.fileprovider");
        Log.e(TAG, "Current Authority :" + authority);
        Uri contentUri = FileProvider.getUriForFile(GetUnityActivity(), authority, new File(link));
        try {
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error Sharing intent : " + ex.toString());
        }

        shareIntent.setType("image/*");
        // Lets the app chosen from the chooser read the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, imageFile.getName()));
    }

    /**
     * Copies the stream into a file named sharedFilename under TempShareFolder in the external
     * cache and returns its path, or an empty string if any step throws. The folder is emptied
     * first, so only the latest shared copy remains. The input stream is closed on success.
     */
    public String readStream(InputStream in, String sharedFilename) {
        try {
            File cacheDir = GetUnityActivity().getExternalCacheDir();
            File cacheShareDir = new File(cacheDir, "TempShareFolder/");

            cacheShareDir.mkdirs();
            for(File f : cacheShareDir.listFiles())
                f.delete();

            File sharedFile = new File(cacheShareDir, sharedFilename);

            // write the inputStream to a FileOutputStream
            byte[] buf = new byte[256];

            FileOutputStream out =  new FileOutputStream(sharedFile);

            int len;
            // Copies up to 256 bytes per pass until read returns -1 at end of stream.
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);

            in.close();
            out.close();

            return sharedFile.getPath();

        } catch (Exception ex) {
            Log.e(TAG, "Error create Connexion : " + ex.toString());
        }

        return "";
    }

}
