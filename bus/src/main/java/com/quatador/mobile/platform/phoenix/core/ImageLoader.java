/*
 * Fetches a picture on the background executor, decodes it and hands the rounded result to the
 * view on its main thread through post.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import executor.BackgroundExecutor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Loads an avatar picture from the server into a view, as a circle; a failed load keeps the view's picture. */
public final class ImageLoader {
    private ImageLoader() {}

    public static void load(OkHttpClient client, Context context, String url, ImageView view) {
        Context app = context.getApplicationContext();
        BackgroundExecutor.get().execute(() -> {
            // try-with-resources closes the response, and its body with it, on every path.
            try (Response response = client.newCall(new Request.Builder().url(AppConfig.toServer(url)).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap != null) {
                    // Views may only be changed on the main thread, so the drawable is set through
                    // post; a stream that does not decode gives null and changes nothing.
                    view.post(() -> view.setImageDrawable(AvatarRenderer.getInstance().toRoundedDrawable(app, bitmap)));
                }
            } catch (Exception e) {
                AppUtils.logger.error("ImageLoader", "cannot load " + url + ": " + e);
            }
        });
    }
}
