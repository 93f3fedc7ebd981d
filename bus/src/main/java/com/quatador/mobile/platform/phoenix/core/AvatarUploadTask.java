/*
 * Compresses the bitmap on BackgroundExecutor, then sends it with a bearer token through
 * AccountNetworkApi's OkHttp client. The outcome is posted to the main thread through a Handler.
 * The reply's JSON url field is the success value; an error status passes its HTTP code, and any
 * exception passes -1.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import executor.BackgroundExecutor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Sends a new avatar picture (JPEG) to the server; the listener gets its URL on the main thread. */
public class AvatarUploadTask {
    public interface UploadListener {
        void onSuccess(String url);

        void onError(int code, String error);
    }

    private final Bitmap bitmap;

    public AvatarUploadTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void execute(Context context, String userName, UploadListener listener, String accessToken) {
        // The application context keeps the background work from holding an activity.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        BackgroundExecutor.get().execute(() -> {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 90 of 100; the bytes become the request body below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Request request = new Request.Builder()
                    .url(AppConfig.toServer("https://" + new AppConfig(app).apiHost + "/account/avatar"))
                    .header("Authorization", "Bearer " + accessToken)
                    .post(RequestBody.create(jpeg.toByteArray(), MediaType.get("image/jpeg")))
                    .build();
            // try-with-resources closes the response once its body has been read.
            try (Response response = AccountNetworkApi.getInstance(app).getHttpClient().newCall(request).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    // An error status reports the server's HTTP code with the generic error
                    // string; the body is not passed on.
                    main.post(() -> listener.onError(response.code(), app.getString(StringResources.genericError)));
                    return;
                }
                String url = new JSONObject(body).getString("url");
                main.post(() -> listener.onSuccess(url));
            } catch (Exception e) {
                // Any exception, including a reply without a url field or a body that is not JSON,
                // reports -1 with the no-network message.
                main.post(() -> listener.onError(-1, app.getString(StringResources.noNetworkMessage)));
            }
        });
    }
}
