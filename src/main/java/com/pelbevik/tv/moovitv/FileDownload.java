/*
 * Runs as an AsyncTask. doInBackground copies the response for the first URL into mFilePath in 8
 * KB chunks and returns true only when the server answered 200 and the copy finished. Subclasses
 * follow progress through onBytesWritten and act on the result in onPostExecute. setFilePath must
 * be called before execute, because the path is read on the background thread.
 */
package com.pelbevik.tv.moovitv;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into the file set by setFilePath, off the main thread.
 */
public class FileDownload extends AsyncTask<String, Integer, Boolean> {
    private String TAG = "PELBEVIK fileDownload";
    protected String mFilePath;

    public void setFilePath(String path) {
        mFilePath = path;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any final status other than 200 counts as failure, and no file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "download of " + urls[0] + " answered " + connection.getResponseCode());
                return false;
            }

            // try-with-resources closes both streams before finally disconnects, also when a read
            // or write throws.
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(mFilePath)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                    onBytesWritten(total);
                }
            }
            return true;
        } catch (IOException e) {
            Log.d(TAG, "download of " + urls[0] + " failed: " + e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Called on the download thread after each chunk with the bytes written so far
    protected void onBytesWritten(long total) {
    }
}
