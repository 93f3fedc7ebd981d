/*
 * Drives choosing an avatar. The camera and crop intents each get a FileProvider URI in the cache
 * folder and remember it in output, and getUri prefers a URI returned in the result before falling
 * back to output. UploadTask then decodes and downsizes the picture on BackgroundExecutor and
 * reports on the main looper. Because output belongs to the instance, the same PhotoHelper has to
 * build the intent and read its result.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;

import executor.BackgroundExecutor;

/**
 * The avatar's picture: the camera, gallery and crop intents (the camera and the crop app write
 * into the library's own folder, shared through its file provider), the picked picture's URI,
 * and reading it into a bitmap off the main thread.
 */
public class PhotoHelper {
    /** How a picture's preparation goes, reported on the main thread. */
    public interface Callback {
        void onStarted();

        void onImageReady(Bitmap bitmap);

        void onCancelled();

        void onFinished();
    }

    static final int MAX_SIZE = 512;

    final File storageDir;
    private final Context context;
    /** Where the camera or the crop app was asked to write: their result's picture. */
    private Uri output;

    public PhotoHelper(Context context) {
        // Keeping the application context avoids holding an activity; the folder lives in the
        // cache, which the system may clear.
        this.context = context.getApplicationContext();
        storageDir = new File(this.context.getCacheDir(), "phoenix_photos");
    }

    public Intent buildCameraIntent(Context context) {
        output = newOutput(context, "camera.jpg");
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public Intent buildGalleryIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    public Intent buildCropIntent(Context context, Uri uri) {
        output = newOutput(context, "crop.jpg");
        // Asks an app handling the CROP action for a square cut of MAX_SIZE x MAX_SIZE written to
        // output rather than returned as data; the grants cover reading the source and writing the
        // target.
        return new Intent("com.android.camera.action.CROP")
                .setDataAndType(uri, "image/*")
                .putExtra("crop", "true")
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", MAX_SIZE)
                .putExtra("outputY", MAX_SIZE)
                .putExtra("return-data", false)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** The result's picture: the one it names (the gallery's), else where the camera or crop wrote. */
    public Uri getUri(Intent data) {
        // A gallery result names its picture in getData. Without a data URI, output is used, and
        // it is null if this instance has built no camera or crop intent.
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        return output;
    }

    /** Deletes the pictures the camera and the crop app left in the library's folder. */
    public void cleanup() {
        // listFiles returns null when the folder does not exist yet, and the loop condition covers
        // that case.
        File[] files = storageDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private Uri newOutput(Context context, String name) {
        // The folder has to exist before the provider maps a file in it; FileProvider rejects the
        // file unless a provider with this authority is declared.
        storageDir.mkdirs();
        return FileProvider.getUriForFile(context, context.getPackageName() + ".phoenix.fileprovider", new File(storageDir, name));
    }

    /** Reads the picture into a bitmap at most MAX_SIZE across; the source goes when asked (a crop's). */
    public static class UploadTask {
        private final Callback callback;
        private final boolean shouldDeleteSource;
        private final Uri uri;
        private final File storageDir;

        public UploadTask(Callback callback, boolean shouldDeleteSource, Uri uri, File storageDir) {
            this.callback = callback;
            this.shouldDeleteSource = shouldDeleteSource;
            this.uri = uri;
            this.storageDir = storageDir;
        }

        public void execute(Context context) {
            Context app = context.getApplicationContext();
            Handler main = new Handler(Looper.getMainLooper());
            BackgroundExecutor.get().execute(() -> {
                Bitmap bitmap = uri == null ? null : read(app);
                // Only a URI whose path contains the folder's name, that is one of this helper's
                // own files, is deleted; a gallery picture outside it is kept even when
                // shouldDeleteSource is true.
                if (shouldDeleteSource && uri != null && uri.getPath() != null && uri.getPath().contains(storageDir.getName())) {
                    app.getContentResolver().delete(uri, null, null);
                }
                // Both outcomes reach the callback on the main thread, after the source file has
                // been deleted.
                main.post(() -> {
                    if (bitmap == null) {
                        callback.onCancelled();
                    } else {
                        callback.onImageReady(bitmap);
                    }
                });
            });
        }

        private Bitmap read(Context context) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                // The scale is capped at 1 so small pictures are not enlarged. For example,
                // 2048x1536 gives 512/2048 = 0.25 and becomes 512x384, while 400x300 is kept as
                // is.
                float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                return scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            } catch (Exception e) {
                // A missing or unreadable source is logged and then treated like a cancel.
                AppUtils.logger.error("PhotoHelper", "cannot read " + uri + ": " + e);
                return null;
            }
        }
    }
}
