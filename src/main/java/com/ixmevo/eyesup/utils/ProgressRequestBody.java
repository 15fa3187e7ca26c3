/*
 * OkHttp request body that streams a file as image content and reports upload progress. writeTo
 * copies the file to the sink in 2048-byte chunks. Before each chunk it posts a ProgressRunnable
 * to the main looper with the number of bytes sent so far, while onError and onFinished are called
 * on the thread doing the write. The position, mode and flags values are passed unchanged to every
 * onProgress call.
 */
package com.ixmevo.eyesup.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ProgressRequestBody extends RequestBody {
   private File file;
   private int flags = 0;
   private ProgressListener listener;
   private int mode = 1;
   private int position = 1;

   public ProgressRequestBody(File file, int position, int mode, int flags, ProgressListener listener) {
      this.file = file;
      this.position = position;
      this.mode = mode;
      this.flags = flags;
      this.listener = listener;
   }

   @Override
   public MediaType contentType() {
      return MediaType.parse("image/*");
   }

   @Override
   public void writeTo(okio.BufferedSink sink) throws IOException {
      long total = this.file.length();
      byte[] buffer = new byte[2048];
      // The stream is opened outside the try, so if opening fails the exception propagates and
      // neither onError nor onFinished is called.
      FileInputStream stream = new FileInputStream(this.file);

      try {
         long uploaded = 0L;
         // Each post carries the bytes written before the current chunk. Example: a 5000-byte file
         // posts 0, 40 and 81 percent and never 100. An empty file posts nothing, so run never
         // divides by a total of 0.
         Handler handler = new Handler(Looper.getMainLooper());

         while(true) {
            int read = stream.read(buffer);
            if (read == -1) {
               return;
            }

            // Progress is reported on the main thread.
            handler.post(new ProgressRunnable(uploaded, total, this.position, this.mode, this.flags));
            uploaded += (long)read;
            sink.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         // The exception is not rethrown; the listener gets onError here and then onFinished from
         // the finally block.
         this.listener.onError();
      } finally {
         stream.close();
         this.listener.onFinished();
      }

   }

   @Override
   public long contentLength() {
      return this.file.length();
   }

   private class ProgressRunnable implements Runnable {
      private int flags;
      private int mode;
      private int position;
      private long total;
      private long uploaded;

      ProgressRunnable(long uploaded, long total, int position, int mode, int flags) {
         this.uploaded = uploaded;
         this.total = total;
         this.position = position;
         this.mode = mode;
         this.flags = flags;
      }

      @Override
      public void run() {
         // The multiplication is done in long arithmetic before the cast to int, so uploaded * 100
         // cannot overflow on large files.
         ProgressRequestBody.this.listener.onProgress((int)(this.uploaded * 100L / this.total), this.position, this.mode, this.flags);
      }
   }

   public interface ProgressListener {
      void onError();

      void onFinished();

      void onProgress(int percent, int position, int mode, int flags);
   }
}
