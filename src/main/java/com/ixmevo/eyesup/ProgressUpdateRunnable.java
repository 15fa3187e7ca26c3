/*
 * Carries one progress snapshot to the main thread and hands it to the image listener there. The
 * counts are fixed when the update is posted, so later reads don't change them.
 */
package com.ixmevo.eyesup;

final class ProgressUpdateRunnable implements Runnable {

    final long bytesRead;
    final EyesUpGlideModule.ImageProgressListener listener;
    final long totalBytes;


    @Override
    public final void run() {
        listener.onProgress(bytesRead, totalBytes);
    }

    ProgressUpdateRunnable(EyesUpGlideModule.ImageProgressListener listener, long bytesRead, long totalBytes) {
        this.listener = listener;
        this.bytesRead = bytesRead;
        this.totalBytes = totalBytes;
    }

}
