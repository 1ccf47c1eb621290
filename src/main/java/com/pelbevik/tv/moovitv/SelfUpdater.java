package com.pelbevik.tv.moovitv;

import java.io.File;

/**
 * Downloads the new APK with FileDownload's loop, shows the progress against the activity's
 * fileUpdateSize and hands the file to the installer.
 */
public class SelfUpdater extends FileDownload {
    private MainActivity mActivity;
    /**
     * The last published percentage. Because it starts at 0, 0% is never published.
     */
    private int mPercent = 0;

    public void setContext(MainActivity activity) {
        mActivity = activity;
    }

    public void setApkPath(String path) {
        setFilePath(path);
    }

    /**
     * Runs on the download thread. fileUpdateSize must hold the APK's size before execute; for
     * example, 4,000,000 of 8,000,000 bytes gives 50.
     */
    @Override
    protected void onBytesWritten(long total) {
        // Only a new percentage goes to the UI thread, not every chunk
        int percent = (int) (total * 100 / mActivity.fileUpdateSize);
        if (percent != mPercent) {
            mPercent = percent;
            publishProgress(percent);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        mActivity.mProgressbar.setProgress(percent[0]);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            mActivity.startUpdater(new File(mFilePath));
        } else {
            mActivity.updateError();
        }
    }
}
