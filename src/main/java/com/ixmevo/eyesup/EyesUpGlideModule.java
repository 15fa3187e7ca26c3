/*
 * Configures Glide for the app and reports image download progress per URL. Glide URL loads go
 * through an OkHttp client whose network interceptor wraps each response body in
 * ProgressResponseBody, and each read of that body reports a running byte count to
 * ProgressDispatcher. The dispatcher looks up a listener registered under the request URL's string
 * form, throttles updates by scaled percentage, and posts them to the main thread. Callers
 * register and remove listeners through the static companion. The listener map and the
 * last-percent map are static state shared by every dispatcher and guarded by one lock.
 */
package com.ixmevo.eyesup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import com.ixmevo.eyesup.network.ServerManager2;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class EyesUpGlideModule extends AppGlideModule {

    /**
     * Keys passed here must equal the request HttpUrl's toString() form, because that is the
     * string the dispatcher looks up.
     */
    public static final ProgressRegistry companion = new ProgressRegistry();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Applies to every request that does not set its own decode format.
        builder.setDefaultRequestOptions((RequestOptions) (new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)));
        // 100 MB disk cache
        builder.setDiskCache((DiskCache.Factory) (new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 104857600)));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        Class modelClass = GlideUrl.class;
        Class dataClass = InputStream.class;
        // The progress interceptor is a network interceptor, so it wraps the bodies of responses
        // read off the network. The retry interceptor is an application interceptor and wraps the
        // whole call outside it.
        OkHttpClient client = (new OkHttpClient.Builder()).addNetworkInterceptor(ProgressInterceptor.instance).connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).writeTimeout(15L, TimeUnit.SECONDS).addInterceptor(new ServerManager2.RetryOnFailureInterceptor()).build();
        // Replacing the GlideUrl-to-InputStream loader sends every Glide URL load through this
        // client, which is what makes the progress callbacks fire.
        registry.replace(modelClass, dataClass, (ModelLoaderFactory) (new OkHttpUrlLoader.Factory(client)));
    }

    public static final class ProgressRegistry {

        private ProgressRegistry() {
        }

        /**
         * A second registration for the same URL replaces the first listener.
         */
        public final void addProgressListener(String url, ImageProgressListener l) {
            ProgressDispatcher.listenerRegistry.addListener(url, l);
        }

        public final void removeProgressListener(String url) {
            ProgressDispatcher.listenerRegistry.removeListener(url);
        }

        public final void clearProgressListeners() {
            ProgressDispatcher.listenerRegistry.clearAll();
        }

    }

    /**
     * ProgressInterceptor creates a new instance per response, but both maps are static, so all
     * instances share listeners and throttle state; only the main-thread handler belongs to an
     * instance.
     */
    static final class ProgressDispatcher implements NetworkProgressListener {

        public static final ProgressListenerStore listenerRegistry = new ProgressListenerStore();
        /**
         * With weak keys, an entry can disappear once no strong reference to its key string
         * remains. Lookups match by equals, so a freshly built url.toString() still finds the
         * entry.
         */
        private static final WeakHashMap<String, ImageProgressListener> listeners = new WeakHashMap<>();
        private static final WeakHashMap<String, Long> lastPercents = new WeakHashMap<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onProgress(HttpUrl url, long bytesRead, long totalBytes) {
            String key = url.toString();
            // This one lock guards both maps, and it is the same lock the store takes.
            synchronized (listeners) {
                ImageProgressListener listener = listeners.get(key);
                if (listener != null) {
                    // When the download is complete the listener is unregistered, but the local
                    // reference still receives this last update, because shouldDispatch always
                    // lets the finished case through. With an unknown length of -1 this branch is
                    // taken on the first read.
                    if (totalBytes <= bytesRead) {
                        ProgressDispatcher.listenerRegistry.removeListener(key);
                    }

                    if (this.shouldDispatch(key, bytesRead, totalBytes, listener.getScale())) {
                        // onProgress runs on OkHttp's reading thread, so the update is posted to
                        // run listeners on the main thread.
                        this.mainHandler.post(new ProgressUpdateRunnable(listener, bytesRead, totalBytes));
                    }
                }
            }

        }

        // Only dispatch when the scaled percentage has changed since the last update.
        private final boolean shouldDispatch(String key, long newBytes, long totalBytes, float scale) {
            // Zero scale, zero bytes or a finished download skip throttling. Otherwise the
            // percentage is divided by scale into buckets: 512 of 2048 bytes at scale 5 gives 25 /
            // 5 = 5; 600 bytes gives 29.3 / 5, truncated to 5, so it is dropped; 1024 bytes gives
            // 10 and is sent.
            if (scale != 0.0F && newBytes != 0L && totalBytes != newBytes) {
                long diff = (long) (newBytes * 100.0F / totalBytes / scale);
                Long lastChange = lastPercents.get(key);
                if (lastChange != null) {
                    long p = lastChange.longValue();
                    if (diff == p) {
                        return false;
                    }
                }

                // Records the bucket so later reads that land in the same bucket are suppressed.
                lastPercents.put(key, diff);
                return true;
            } else {
                return true;
            }
        }

        public static final WeakHashMap getListeners() {
            return listeners;
        }

        public static final WeakHashMap getLastPercents() {
            return lastPercents;
        }

        public ProgressDispatcher() {
        }

        public static final class ProgressListenerStore {

            public final void addListener(String url, ImageProgressListener listener) {
                synchronized (ProgressDispatcher.listeners) {
                    ProgressDispatcher.getListeners().put(url, listener);
                }
            }

            /**
             * Also drops the last bucket, so registering the same URL again starts throttling
             * afresh.
             */
            public final void removeListener(String url) {
                synchronized (ProgressDispatcher.listeners) {
                    ProgressDispatcher.getListeners().remove(url);
                    ProgressDispatcher.getLastPercents().remove(url);
                }
            }

            public final void clearAll() {
                synchronized (ProgressDispatcher.listeners) {
                    ProgressDispatcher.getListeners().clear();
                    ProgressDispatcher.getLastPercents().clear();
                }
            }

            private ProgressListenerStore() {
            }
        }
    }

    interface NetworkProgressListener {
        void onProgress(HttpUrl url, long bytesRead, long totalBytes);
    }

    /**
     * getScale sets the width of one progress step in percent, as used by shouldDispatch.
     * onProgress is called on the main thread through ProgressUpdateRunnable.
     */
    public interface ImageProgressListener {
        float getScale();
        void onProgress(long bytesRead, long totalBytes);
    }

    static final class ProgressResponseBody extends ResponseBody {

        private final HttpUrl requestUrl;
        private final ResponseBody responseBody;
        private final NetworkProgressListener progressListener;
        /**
         * Created on the first source() call and then reused, so repeated calls share one counting
         * wrapper and no bytes are counted twice.
         */
        private BufferedSource bufferedSource;

        @Override
        public long contentLength() {
            return this.responseBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return this.responseBody.contentType();
        }

        @Override
        public BufferedSource source() {
            if (this.bufferedSource == null) {
                BufferedSource source = this.responseBody.source();
                Source progressSource = this.wrapSource(source);
                this.bufferedSource = Okio.buffer(progressSource);
            }

            return this.bufferedSource;
        }

        // Reports the running byte count to the progress listener on every read.
        private final Source wrapSource(Source source) {
            return new ForwardingSource(source) {

                private long totalBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    long contentLength = EyesUpGlideModule.ProgressResponseBody.this.responseBody.contentLength();
                    // At end of stream (-1) the total is set to the content length. The last
                    // report then has bytesRead equal to totalBytes, which unregisters the
                    // listener and is always dispatched.
                    if (bytesRead == -1L) {
                        this.totalBytesRead = contentLength;
                    } else {
                        this.totalBytesRead += bytesRead;
                    }

                    // Reports after every read, including the final -1 read.
                    EyesUpGlideModule.ProgressResponseBody.this.progressListener.onProgress(EyesUpGlideModule.ProgressResponseBody.this.requestUrl, this.totalBytesRead, contentLength);
                    return bytesRead;
                }
            };
        }

        public ProgressResponseBody(HttpUrl requestUrl, ResponseBody responseBody, NetworkProgressListener progressListener) {
            super();
            this.requestUrl = requestUrl;
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }
    }
}
