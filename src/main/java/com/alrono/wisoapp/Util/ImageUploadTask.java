package com.alrono.wisoapp.Util;

import android.os.AsyncTask;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;

/**
 * Uploads a recorded file to the URL the server gave (get_audio_url): execute(url, localPath)
 * POSTs it as multipart form data, part "file", and calls back on the main thread with the
 * outcome and the local path.
 */
public class ImageUploadTask extends AsyncTask<String, Void, Boolean> {

    public interface UploadCallback {
        void onFinish(boolean isSuccess, String filePath);
    }

    private final UploadCallback callback;
    private String filePath;

    public ImageUploadTask(UploadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String url = params[0];
        filePath = params[1];
        try {
            File file = new File(filePath);
            RequestBody body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("audio/mp4"), file))
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            Response response = new OkHttpClient().newCall(request).execute();
            response.body().close();
            return response.isSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinish(success, filePath);
        }
    }
}
