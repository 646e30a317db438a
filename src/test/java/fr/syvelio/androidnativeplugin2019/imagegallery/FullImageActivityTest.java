/*
 * Robolectric tests that play Unity's part. A plain Activity is set as
 * UnityPlayer.currentActivity, ShowGallery is called with a Unity-style path, and the activity it
 * starts is launched with its looper drained. Sources are the APK asset folder Gallery, which the
 * assertions expect to hold a.png and a 64x48 b.png, a main OBB zipped at runtime, and files in a
 * temporary folder. Touches are real MotionEvents dispatched from the top so the ViewPager's
 * interception takes part. Checks cover page order and counter, down-sampling, bar timing, zoom
 * limits, sharing through the FileProvider, and Utils' path handling.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FullImageActivityTest {
    static final String PKG = "fr.syvelio.androidnativeplugin2019";
    /**
     * Utils reads only the ".apk!/assets" marker and what follows; the rest mimics a Unity path.
     */
    static final String APK = "jar:file:///data/app/x/base.apk!/assets";
    /**
     * The directory in this path is never opened: Utils finds the OBB through getObbDir, so only
     * the ".obb!/assets" marker and the part after it matter.
     */
    static final String OBB = "jar:file:///storage/emulated/0/Android/obb/" + PKG + "/main.1." + PKG + ".obb!/assets";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Activity unity = Robolectric.buildActivity(Activity.class).setup().get();

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed fresh on each call; the share and OBB checks compare such
        // bytes, so they rely on equal sizes encoding to equal bytes.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    File file(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Creates a parent folder for names like "Sub/d.png".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    // The store's part: where the app's main OBB lies.
    static File obbFile() {
        // addExternalDir gives a Robolectric external-storage root; the tests expect the app's
        // getObbDir to resolve to Android/obb/<package> beneath it.
        File dir = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/obb/" + PKG);
        dir.mkdirs();
        return new File(dir, "main.1." + PKG + ".obb");
    }

    // The main OBB, with b.png (64x48) and a.png (48x64) in assets/Pics.
    void installObb() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFile()))) {
            // Sizes alternate with the index, so notes.txt and Sub/c.png hold PNG data too; they
            // must be left out by extension and by subfolder, leaving two pages.
            String[] names = {"assets/Pics/b.png", "assets/Pics/a.png", "assets/Pics/notes.txt", "assets/Pics/Sub/c.png"};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(i % 2 == 0 ? png(64, 48) : png(48, 64));
            }
        }
    }

    FullImageActivity show(String path, int position) {
        UnityPlayer.currentActivity = unity;
        FullImageActivity.ShowGallery(path, position);
        // ShowGallery is expected to start its activity from currentActivity; the shadow yields
        // that intent so it can be launched here.
        return start(shadowOf(unity).getNextStartedActivity());
    }

    static FullImageActivity start(Intent intent) {
        FullImageActivity gallery = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        // Runs work the activity posted to the main looper before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager);
    }

    static String counter(Activity a) {
        TextView counter = a.findViewById(R.id.fullImageTextCount);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "hidden";
    }

    static TouchImageView currentImage(Activity a) {
        ViewPager pager = pager(a);
        for (int i = 0; ; i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i).findViewById(R.id.imgDisplay);
    }

    static String currentSize(Activity a) {
        Drawable image = currentImage(a).getDrawable();
        // The drawable's intrinsic size is the decoded bitmap's, so down-sampling shows here.
        return image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight();
    }

    // Shares the current image, checks the chooser's ACTION_SEND and reads back its content URI.
    byte[] share(Activity a, String title) throws Exception {
        a.findViewById(R.id.fullImageShareBtn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority the content URI must carry; the bytes are then read back through the
        // caller's resolver as a receiving app would.
        assertEquals(PKG + ".zdthplugin.fileprovider", uri.getAuthority());
        return unity.getContentResolver().openInputStream(uri).readAllBytes();
    }

    /**
     * Event clock; each touch advances it by 10 ms so detectors see an ordered gesture.
     */
    long time;

    // Dispatches one event with a pointer at each x.
    void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Pointer ids equal their indexes and every pointer sits at y = 200, so only horizontal
        // motion is tested. dispatchTouchEvent, not onTouchEvent, lets a parent such as the
        // ViewPager intercept.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time += 10, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        // Ten equal steps, 28 px each for 300 to 20.
        for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        // Down and up at one point, so TouchImageView's slop test never sets moved and the up
        // performs a click.
        touch(view, MotionEvent.ACTION_UP, 100);
    }

    static void idle(int millis) {
        // Advances the looper clock, running delayed tasks that fall due within the time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void assetsFolderOpensAtPositionInNameOrder() {
        FullImageActivity gallery = show(APK + "/Gallery", 1);
        assertEquals(2, pager(gallery).getAdapter().getCount());
        // Position 1 opens the second page, and its 64x48 size shows it is b.png: pages follow
        // name order.
        assertEquals("2 / 2", counter(gallery));
        assertEquals("64x48", currentSize(gallery));
    }

    @Test
    public void obbFolderReadsAndSharesTheMainObb() throws Exception {
        installObb();
        FullImageActivity gallery = show(OBB + "/Pics", 0);
        // The zip holds b.png before a.png, yet page 1 is the 48x64 a.png, so OBB pages are
        // name-ordered too.
        assertEquals("1 / 2", counter(gallery));
        assertEquals("48x64", currentSize(gallery));
        assertArrayEquals(png(48, 64), share(gallery, "a.png"));
    }

    @Test
    public void fileFolderShowsItsImagesDownSampled() throws Exception {
        file("a.png", png(2100, 2100));
        file("b.JPEG", png(800, 600));
        file("notes.txt", new byte[1]);
        file("Sub/d.png", png(64, 48));
        FullImageActivity gallery = show(tmp.getRoot().getPath(), 0);
        assertEquals("1 / 2", counter(gallery));
        // 2100x2100 is decoded at half size while 800x600 keeps its size; the uppercase .JPEG
        // counts, and notes.txt and Sub/d.png do not.
        assertEquals("1050x1050", currentSize(gallery));
        pager(gallery).setCurrentItem(1, false);
        assertEquals("800x600", currentSize(gallery));
    }

    @Test
    public void oneImageFromEachSourceHidesTheCounter() throws Exception {
        installObb();
        String[] paths = {file("one.png", png(64, 48)).getPath(), APK + "/Gallery/b.png", OBB + "/Pics/b.png"};
        for (String path : paths) {
            // The assetFilePath extra opens a single image without ShowGallery, from a file, the
            // APK or the OBB.
            FullImageActivity gallery = start(new Intent(unity, FullImageActivity.class).putExtra("assetFilePath", path));
            assertEquals(1, pager(gallery).getAdapter().getCount());
            assertEquals("hidden", counter(gallery));
            assertEquals("64x48", currentSize(gallery));
        }
    }

    @Test
    public void swipeTurnsThePageAndTheCounterFollows() {
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        // A 280 px left drag on the fitted image turns the page, since the image cannot scroll at
        // 1x.
        drag(pager(gallery), 300, 20);
        assertEquals("2 / 2", counter(gallery));
    }

    @Test
    public void barsFadeAfterFiveSecondsAndATapTogglesThem() {
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        View top = gallery.findViewById(R.id.fullImageTopLayout);
        View bottom = gallery.findViewById(R.id.fullImageBottomLayout);
        // Brackets the automatic hide: still visible at 4 s, gone by 6 s.
        idle(4000);
        assertEquals(View.VISIBLE, top.getVisibility());
        idle(2000);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        tap(currentImage(gallery));
        assertEquals(View.VISIBLE, top.getVisibility());
        tap(currentImage(gallery));
        idle(1000);
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void pinchZoomsAndDragPansWithinBounds() {
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        TouchImageView image = currentImage(gallery);
        assertFalse(image.canScrollHorizontally(1) || image.canScrollHorizontally(-1));
        touch(image, MotionEvent.ACTION_DOWN, 110);
        // Second pointer goes down at index 1, 100 px from the first.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 210);
        // The fingers spread to 10 and 310, a span of 300 against the starting 100, a threefold
        // zoom within MAX_SCALE.
        for (int i = 1; i <= 10; i++) touch(image, MotionEvent.ACTION_MOVE, 110 - 10 * i, 210 + 10 * i);
        touch(image, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 310);
        touch(image, MotionEvent.ACTION_UP, 10);
        // Zoomed past the view on both sides, the image can now scroll either way.
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        // The pager does not take this right drag because the image can scroll left; the pan stops
        // when fixTranslation brings the left edge to 0.
        drag(pager(gallery), 20, 300);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(0, values[Matrix.MTRANS_X], 0.5f);
        assertFalse(image.canScrollHorizontally(-1));
        assertTrue(image.canScrollHorizontally(1));
        assertEquals("1 / 2", counter(gallery));
    }

    @Test
    public void closeButtonFinishesTheGallery() {
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        gallery.findViewById(R.id.fullImageBackBtn).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        File image = file("a.jpg", png(48, 64));
        FullImageActivity gallery = show(tmp.getRoot().getPath(), 0);
        assertArrayEquals(Files.readAllBytes(image.toPath()), share(gallery, "a.jpg"));
    }

    @Test
    public void shareCopiesAssetsToTempShareFolderAndClearsOnlyTheCache() throws Exception {
        File kept = new File(unity.getFilesDir(), "save.dat");
        Files.write(kept.toPath(), new byte[1]);
        new File(unity.getCacheDir(), "old").mkdirs();
        Files.write(new File(unity.getCacheDir(), "old/x").toPath(), new byte[1]);
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        share(gallery, "a.png");
        pager(gallery).setCurrentItem(1, false);
        byte[] bytes = share(gallery, "b.png");
        assertArrayEquals(gallery.getAssets().open("Gallery/b.png").readAllBytes(), bytes);
        // Only the latest copy remains in TempShareFolder under the external cache, and the
        // internal cache is emptied while the files directory is kept.
        assertArrayEquals(new String[] {"b.png"}, new File(unity.getExternalCacheDir(), "TempShareFolder").list());
        assertArrayEquals(new String[0], unity.getCacheDir().list());
        assertTrue(kept.exists());
    }

    @Test
    public void shareSendsNothingWithoutAnImageOrItsCopy() throws Exception {
        FullImageActivity empty = show(tmp.newFolder().getPath(), 0);
        empty.findViewById(R.id.fullImageShareBtn).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());
        // A plain file named TempShareFolder blocks the copy an asset share needs, so no chooser
        // may start.
        new File(unity.getExternalCacheDir(), "TempShareFolder").createNewFile();
        FullImageActivity gallery = show(APK + "/Gallery", 0);
        gallery.findViewById(R.id.fullImageShareBtn).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void utilsClassifiesPathsAndOpensObbEntries() throws Exception {
        Utils utils = new Utils(unity);
        assertTrue(utils.isAssetPath(APK + "/Gallery") && !utils.isObbPath(APK + "/Gallery"));
        assertTrue(utils.isObbPath(OBB + "/Pics") && !utils.isAssetPath(OBB + "/Pics"));
        assertFalse(utils.isAssetPath("/sdcard/Pics") || utils.isObbPath("/sdcard/Pics"));
        // Trailing slash trimmed; a path ending at the marker gives the empty string.
        assertEquals("Gallery", utils.TransformToLocalAssetPath(APK + "/Gallery/"));
        assertEquals("Pics/a.png", utils.TransformToLocalAssetPath(OBB + "/Pics/a.png"));
        assertEquals("", utils.TransformToLocalAssetPath(APK));
        installObb();
        assertArrayEquals(png(48, 64), utils.GetObbStream("Pics/a.png").readAllBytes());
        // A missing entry throws rather than returning null.
        assertThrows(Exception.class, () -> utils.GetObbStream("Pics/none.png"));
    }
}
