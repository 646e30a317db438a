/*
 * Runs the gallery once outside Unity from system properties. It installs an optional OBB, then
 * opens either one file through the assetFilePath extra or a folder through ShowGallery. It prints
 * the page count, counter, current path and decoded size, then draws the window into
 * target/gallery.png.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: Robolectric is the Android host and this does Unity's part (see README for the command):
 * -Dgallery.path=<folder> [-Dgallery.position=N] [-Dgallery.obb=<zip>], or -Dgallery.file=<one image>.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample {
    @Test
    public void show() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        String obb = System.getProperty("gallery.obb");
        if (obb != null)
            Files.copy(new File(obb).toPath(), obbFile().toPath());

        Intent intent;
        String file = System.getProperty("gallery.file");
        if (file != null) {
            intent = new Intent(unity, FullImageActivity.class).putExtra("assetFilePath", file);
        } else {
            // A missing gallery.position means page 0; Integer.getInteger also gives 0 for a value
            // that is not an integer.
            FullImageActivity.ShowGallery(System.getProperty("gallery.path"), Integer.getInteger("gallery.position", 0));
            intent = shadowOf(unity).getNextStartedActivity();
        }
        FullImageActivity gallery = start(intent);

        // Reads the activity's private page list by reflection; renaming that field breaks this
        // with NoSuchFieldException.
        Field imagePaths = FullImageActivity.class.getDeclaredField("imagePaths");
        imagePaths.setAccessible(true);
        List<?> paths = (List<?>) imagePaths.get(gallery);
        System.out.println("pages: " + paths.size() + ", counter: " + counter(gallery));
        // Skipped with no pages, since currentImage then finds no page child.
        if (!paths.isEmpty())
            System.out.println("current image: " + paths.get(pager(gallery).getCurrentItem()) + ", decoded " + currentSize(gallery));

        View window = gallery.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // target/ is relative to the working directory and must already exist; FileOutputStream
        // does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/gallery.png");
    }
}
