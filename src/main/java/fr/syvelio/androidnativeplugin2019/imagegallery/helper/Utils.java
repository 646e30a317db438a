/*
 * Turns a Unity-style gallery path into image names and then into bitmaps. The marker in the path
 * picks the source: APK assets, the main OBB or the file system. The part under assets/ is cut out
 * and the images lying directly in that folder are listed. OBB entries are read back through
 * GetObbStream, and both decodeStream overloads close the stream they get.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists and decodes the gallery's images. Paths come as Unity gives them: "jar:file://…/base.apk!/assets/…"
 * for the APK assets, "jar:file://…/main.<versionCode>.<package>.obb!/assets/…" for the main OBB, and
 * plain file-system paths otherwise.
 */
public class Utils {
    private static final String TAG = "ImageGallery";
    private static final String ASSETS = "!/assets";

    private Activity _activity;

    // constructor
    public Utils(Activity activity) {
        this._activity = activity;
    }

    public boolean isAssetPath(String path) {
        return path.contains(".apk" + ASSETS);
    }

    public boolean isObbPath(String path) {
        return path.contains(".obb" + ASSETS);
    }

    /** The path inside assets/, as AssetManager.open takes it: no leading or trailing slash. */
    public String TransformToLocalAssetPath(String path) {
        // Takes the text after the first marker and trims its slashes:
        // "…base.apk!/assets/Gallery/" gives "Gallery", and a path ending at the marker gives "".
        String local = path.substring(path.indexOf(ASSETS) + ASSETS.length());
        return local.replaceAll("^/+|/+$", "");
    }

    public ArrayList<String> getImageFilesFromAsset(String dir) {
        ArrayList<String> filePaths = new ArrayList<String>();
        try {
            for (String name : _activity.getAssets().list(dir)) {
                if (isImageFile(name))
                    filePaths.add(dir.isEmpty() ? name : dir + "/" + name);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error listing assets : " + e.toString());
        }
        return filePaths;
    }

    public ArrayList<String> getImageFilesFromObb(String dir) {
        ArrayList<String> filePaths = new ArrayList<String>();
        String prefix = "assets/" + (dir.isEmpty() ? "" : dir + "/");
        try (ZipFile zip = new ZipFile(getObbFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                // The rest after the prefix must hold no slash, so "assets/Pics/Sub/c.png" is
                // skipped for dir "Pics".
                if (name.startsWith(prefix) && isImageFile(name.substring(prefix.length())))
                    filePaths.add(name.substring("assets/".length()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error listing OBB : " + e.toString());
        }
        return filePaths;
    }

    public ArrayList<String> getImageFilesFromPaths(String dir) {
        ArrayList<String> filePaths = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        // listFiles gives null when dir does not exist or is not a directory, which yields an
        // empty list.
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isImageFile(file.getName()))
                    filePaths.add(file.getAbsolutePath());
            }
        }
        return filePaths;
    }

    /** The OBB entry assets/path; closing the stream closes the OBB. Throws when either is missing. */
    public InputStream GetObbStream(String path) throws Exception {
        final ZipFile zip = new ZipFile(getObbFile());
        ZipEntry entry = zip.getEntry("assets/" + path);
        if (entry == null) {
            zip.close();
            throw new FileNotFoundException("No OBB entry assets/" + path);
        }
        // close is replaced rather than extended: ZipFile.close also closes the entry stream
        // wrapped here.
        return new FilterInputStream(zip.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                zip.close();
            }
        };
    }

    private File getObbFile() throws Exception {
        String packageName = _activity.getPackageName();
        int versionCode = _activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        // A missing file only shows when the ZipFile is opened.
        return new File(_activity.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
    }

    /** An image lying directly in the folder listed; a name with a slash lies in a subfolder. */
    private static boolean isImageFile(String name) {
        // Locale.ROOT keeps case-folding independent of the device language, so "b.JPEG" matches
        // in any locale.
        String lower = name.toLowerCase(Locale.ROOT);
        return !name.contains("/") && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"));
    }

    /** Decodes with the largest power-of-two sample size that keeps both sides at least the requested size. */
    public static Bitmap decodeStream(InputStream in, int reqWidth, int reqHeight) {
        byte[] data;
        try {
            // The bytes are buffered because the bounds pass and the real decode both read the
            // data, and a stream cannot be rewound.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Error reading image : " + e.toString());
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the header into outWidth and outHeight; for undecodable data these are -1, so
        // with positive requested sizes the loop stays at 1 and the final decode returns null.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sampleSize = 1;
        // Doubles while the next size still covers the request: for 2100x2100 and 1000x1000
        // requested, 2100/2 = 1050 passes and 2100/4 = 525 fails, so sampleSize 2 decodes
        // 1050x1050.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeBitmapFile(String path, int reqWidth, int reqHeight) {
        try {
            return decodeStream(new FileInputStream(path), reqWidth, reqHeight);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error opening image : " + e.toString());
            return null;
        }
    }

    public static Bitmap decodeStream(InputStream in, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Returns null for data BitmapFactory cannot decode; the stream is closed either way.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        try {
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing image : " + e.toString());
        }
        return bitmap;
    }

    /** Empties the app's internal cache directory, keeping the directory itself. */
    public void clearApplicationData() {
        // Only the internal cache: the files directory and the external cache are left alone.
        File[] files = _activity.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files)
                deleteRecursive(file);
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        // Children go first because File.delete fails on a non-empty directory; for a plain file
        // listFiles is null and it is deleted directly.
        file.delete();
    }
}
