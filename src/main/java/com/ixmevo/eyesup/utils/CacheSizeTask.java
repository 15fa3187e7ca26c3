package com.ixmevo.eyesup.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixmevo.eyesup.EyesUpApplication;

import java.io.File;
import java.util.Arrays;

public class CacheSizeTask extends AsyncTask<File, Long, Long> {

    /**
     * Recursively sums the sizes of the entries that lie in the image disk cache.
     *
     * @param dir A file or directory.
     * @return The total bytes found.
     */
    private static long directorySize(File dir) {
        if (dir == null) {
            return 0;
        }

        if (!dir.isDirectory()) {
            return dir.length();
        }
        long result = 0;
        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File child : fileList) {
                if (child.getAbsolutePath().contains("image_manager_disk_cache")) {
                    result += directorySize(child);
                }
            }
        }
        return result;
    }

    /**
     * Computes the total cache size of the given directories in a background thread.
     */
    @Override
    protected Long doInBackground(File... params) {
        long result = 0;

        try {
            for (File file : params) {
                publishProgress(result);
                result += directorySize(file);
            }
        } catch (RuntimeException e) {
            final String message = String.format("Cannot get size of %s: %s", Arrays.toString(params), e);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d("CacheSizeUtil", message);
                }
            });
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
    }

    @Override
    protected void onPostExecute(Long aLong) {
        updateCacheState(aLong);
    }

    // Sets the application flag when the cache reaches 40 MB.
    protected void updateCacheState(Long cacheSize) {
        long convert = cacheSize / 1048576;
        EyesUpApplication.Companion.setVoipPending(convert >= 40);
    }
}
