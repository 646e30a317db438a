package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import fr.syvelio.androidnativeplugin2019.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: Robolectric is the Android host and this does Unity's part. See README for the command.
 * -Dgallery.path=<dir> [-Dgallery.position=N] [-Dgallery.obb=<zip>], or -Dgallery.file=<one image>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryExample {
    @Test
    public void show() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        String obb = System.getProperty("gallery.obb");
        if (obb != null) {
            // The store's part: the main OBB lies in the app's OBB folder.
            String name = "main.1." + unity.getPackageName() + ".obb";
            File obbDir = new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/obb/" + unity.getPackageName());
            obbDir.mkdirs();
            Files.copy(new File(obb).toPath(), new File(obbDir, name).toPath());
        }

        Intent intent;
        String file = System.getProperty("gallery.file");
        if (file != null) {
            intent = new Intent(unity, FullImageActivity.class).putExtra("assetFilePath", file);
        } else {
            FullImageActivity.ShowGallery(System.getProperty("gallery.path"), Integer.getInteger("gallery.position", 0));
            intent = shadowOf(unity).getNextStartedActivity();
        }
        FullImageActivity gallery = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = gallery.findViewById(R.id.pager);
        TextView counter = gallery.findViewById(R.id.fullImageTextCount);
        Field paths = FullImageActivity.class.getDeclaredField("imagePaths");
        paths.setAccessible(true);
        List<?> imagePaths = (List<?>) paths.get(gallery);
        System.out.println("pages: " + pager.getAdapter().getCount());
        System.out.println("counter: " + (counter.getVisibility() == View.VISIBLE ? "\"" + counter.getText() + "\"" : "hidden"));
        if (!imagePaths.isEmpty())
            System.out.println("current image: " + imagePaths.get(pager.getCurrentItem()));
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            Drawable image = ((ImageView) page.findViewById(R.id.imgDisplay)).getDrawable();
            if (page.getLeft() == pager.getScrollX() && image != null)
                System.out.println("decoded: " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        }

        View window = gallery.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: target/gallery.png");
    }
}
