/*
 * Runs a video transcode on a background thread and relays its lifecycle to a listener.
 * compressVideo builds a CompressTask with the size and bitrate limits and starts it with the
 * source and destination paths. doInBackground hands these paths to VideoTranscoder, and each
 * progress value it reports passes through publishProgress to onProgressUpdate on the main thread.
 * onPreExecute, onPostExecute and onCancelled each call the matching listener method when a
 * listener is set. On success the path passed to the listener comes from VideoTranscoder's static
 * outputFile, not from the destination argument.
 */
package com.ixmevo.eyesup.utils.compress;

import android.os.AsyncTask;

import java.io.File;

public class VideoCompress {
    private static final String TAG = com.iceteck.silicompressorr.SiliCompressor.class.getSimpleName();
    static volatile VideoCompress instance = null;

    /**
     * Starts the task at once and returns it so the caller can cancel it later. The array order
     * matters: compressInBackground reads index 0 as the source path and index 1 as the
     * destination.
     */
    public static CompressTask compressVideo(String srcPath, String destPath, int maxwidth, int maxheight, int bitrate, CompressListener listener) {
        CompressTask task = new CompressTask(listener, maxwidth, maxheight, bitrate);
        task.execute(new String[]{srcPath, destPath});
        return task;
    }

    public static class CompressTask extends AsyncTask {
        private CompressListener listener;
        private int maxWidth,maxHeight,bitRate;


        public CompressTask(CompressListener listener, int maxwidth, int maxheight, int bitrate) {
            this.listener = listener;
            this.maxHeight = maxheight;
            this.maxWidth = maxwidth;
            this.bitRate = bitrate;
        }

        private void reportProgress(float percent) {
            publishProgress(new Float[]{percent});
        }

        /**
         * Blocks the worker thread until the transcoder finishes. The method reference sends each
         * progress percent to reportProgress, which publishProgress relays to the main thread.
         */
        protected Boolean compressInBackground(String... strings) {
            Boolean result = VideoTranscoder.getInstance()
                    .convertVideo(strings[0], new File(strings[1]), maxWidth, maxHeight, bitRate, this::reportProgress);
            return result;
        }

        /**
         * Stops work through the shared VideoTranscoder instance. It does not call AsyncTask's own
         * cancel, so this call alone does not mark the task cancelled.
         */
        public void cancel() {
            VideoTranscoder.getInstance().cancel();
        }

        /**
         * Unboxing a null result here throws, so compressInBackground must return a non-null
         * Boolean.
         */
        protected void deliverResult(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                if (result) {
                    listener.onSuccess(VideoTranscoder.outputFile.getPath());
                } else {
                    listener.onFailure();
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Boolean)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) listener.onStart();
        }

        /**
         * Only the first value of each batch reaches the listener, widened from float to double.
         */
        protected void deliverProgress(Float... progress) {
            super.onProgressUpdate(progress);
            if (listener != null) listener.onProgress((progress[0].floatValue()));
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            deliverProgress((Float[])values);
        }

        /**
         * The cast works because execute receives a String array, as compressVideo supplies.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return compressInBackground((String[])objects);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (listener != null) listener.onCancel();
        }
    }

    public interface CompressListener {
        void onStart();
        void onSuccess(String compressedFilePath);
        void onProgress(double progress);
        void onCancel();
        void onFailure();
    }
}
