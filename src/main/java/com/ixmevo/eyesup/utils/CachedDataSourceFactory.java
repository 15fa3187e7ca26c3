/*
 * Builds ExoPlayer data sources that read media through a shared SimpleCache and fetch from the
 * network only what is not cached. The upstream factory is built once in the constructor. Each
 * createDataSource call wraps a new upstream source, cache reader and cache writer in a
 * CacheDataSource.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.ixmevo.eyesup.R;

public final class CachedDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final SimpleCache cache;
    /**
     * CacheDataSink takes this as its fragment size, so it limits the size of each cache file it
     * writes, not the size of the whole cache.
     */
    private final long maxCacheBytes;
    private final DefaultDataSourceFactory upstreamFactory;

    public CachedDataSourceFactory(Context context, SimpleCache simpleCache, long maxCacheBytes) {
        this.context = context;
        this.cache = simpleCache;
        this.maxCacheBytes = maxCacheBytes;
        String userAgent = Util.getUserAgent((Context)this.context, this.context.getString(R.string.app_name));
        // The shared bandwidth meter listens to both factories, so every transfer counts toward
        // its estimate.
        TransferListener transferListener = (TransferListener)(DefaultBandwidthMeter.getSingletonInstance(this.context));
        this.upstreamFactory = new DefaultDataSourceFactory(this.context, transferListener, (DataSource.Factory)(new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(transferListener)));
    }

    @Override
    public DataSource createDataSource() {
       // Flag 3 is FLAG_BLOCK_ON_CACHE plus FLAG_IGNORE_CACHE_ON_ERROR. A read waits while another
       // source holds the same cache span, and a cache error sends the read to the upstream
       // source.
       return (DataSource) (new CacheDataSource((Cache) this.cache, (DataSource)this.upstreamFactory.createDataSource(), (DataSource)(new FileDataSource()), (DataSink)(new CacheDataSink((Cache) this.cache, this.maxCacheBytes)), 3, (CacheDataSource.EventListener)null));
    }
}
