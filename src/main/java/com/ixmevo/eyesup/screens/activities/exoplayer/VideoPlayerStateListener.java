/*
 * Turns ExoPlayer listener callbacks into five boolean SingleLiveEvent streams: resume position,
 * error state, behind-live-window, loading and open-video-player. Each stream is built by its
 * factory inside a Kotlin lazy the first time its getter runs, and is reused after that.
 * onPlayerError marks the error state and arms resumePending for errors other than type 1.
 * onPositionDiscontinuity consumes that flag once and clears the error state, and
 * onPlayerStateChanged reads the error state to decide the loading signal.
 */
package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.reflect.KProperty;

public final class VideoPlayerStateListener implements Player.Listener {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to a getter still run the
     * factory once and share one event.
     */
    private final Lazy updateResumePosition = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)UpdateResumePositionFactory.instance);
    private final Lazy inErrorState = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)InErrorStateFactory.instance);
    private final Lazy behindLiveWindow = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)BehindLiveWindowFactory.instance);
    private final Lazy loadingVideo = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)LoadingVideoFactory.instance);
    private final Lazy openVideoPlayer = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0)OpenVideoPlayerFactory.instance);

    /**
     * Set by a non-renderer error. The next onPositionDiscontinuity call clears it after posting
     * updateResumePosition, so one error gives at most one resume signal.
     */
    private boolean resumePending;
    /**
     * KProperty metadata filled once by the static block; each getter reads the entry at the index
     * matching its stream.
     */
    static final KProperty[] propertyRefs;

    // Walks the cause chain of a source error looking for a behind-live-window exception.
    private boolean isBehindLiveWindowError(ExoPlaybackException e) {
        if (e != null) {
            // Null errors and any type other than 0, the source error type, give false without
            // walking a cause chain.
            if (e.type != 0) {
                return false;
            } else {
                // Follows getCause until it runs out, so a BehindLiveWindowException wrapped at
                // any depth still counts.
                for(Throwable cause = (Throwable)e.getSourceException(); cause != null; cause = cause.getCause()) {
                    if (cause instanceof BehindLiveWindowException) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onPlayerError(com.google.android.exoplayer2.PlaybackException error) {
        ExoPlaybackException e = (ExoPlaybackException) error;
        // A null error skips this branch, so it is handled like a non-renderer error below.
        if (e != null && e.type == 1) {
            Exception rendererException = e.getRendererException();
                // Type 1 errors only post openVideoPlayer when the exception has this class and a
                // non-null codecInfo. Otherwise nothing is posted for them, apart from behindLiveWindow.
                if (rendererException instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException &&
                        ((com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) rendererException).codecInfo != null) {
                    this.getOpenVideoPlayer2().postValue(true);
                }
        } else {
            // Arms one resume signal for the next position discontinuity; a second error before
            // then leaves the flag true, so the two errors still give only one signal.
            this.getInErrorState2().postValue(true);
            this.resumePending = true;
        }

        // Posted after either branch; a type 1 error always posts false here because the check
        // only accepts type 0.
        this.getBehindLiveWindow2().postValue(isBehindLiveWindowError(e));
    }

    // Loading while buffering or while recovering from an error.
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Recomputed only on state changes. onPositionDiscontinuity clears inErrorState without posting here, so
        // loading drops on the next state change that is not 2.
        this.getLoadingVideo().postValue(playbackState == 2 || Boolean.TRUE.equals(this.getInErrorState2().getValue()));
    }

    /**
     * Returns the same event on every call once the lazy has built it.
     */
    public final SingleLiveEvent<Boolean> getUpdateResumePosition2() {
        Lazy lazy = this.updateResumePosition;
        KProperty property = propertyRefs[0];
        return (SingleLiveEvent)lazy.getValue();
    }

    @Override
    public void onPositionDiscontinuity(int playbackState) {
        // Example: a source error sets inErrorState true and resumePending; the next discontinuity
        // posts updateResumePosition true and inErrorState false, and later discontinuities post
        // nothing until another such error.
        if (this.resumePending) {
            this.getUpdateResumePosition2().postValue(true);
            this.resumePending = false;
            this.getInErrorState2().postValue(false);
        }

    }

    public final SingleLiveEvent<Boolean> getInErrorState2() {
        Lazy lazy = this.inErrorState;
        KProperty property = propertyRefs[1];
        return (SingleLiveEvent)lazy.getValue();
    }

    public final SingleLiveEvent<Boolean> getBehindLiveWindow2() {
        Lazy lazy = this.behindLiveWindow;
        KProperty property = propertyRefs[2];
        return (SingleLiveEvent)lazy.getValue();
    }

    public final SingleLiveEvent<Boolean> getLoadingVideo() {
        Lazy lazy = this.loadingVideo;
        KProperty property = propertyRefs[3];
        return (SingleLiveEvent)lazy.getValue();
    }

    public final SingleLiveEvent<Boolean> getOpenVideoPlayer2() {
        Lazy lazy = this.openVideoPlayer;
        KProperty property = propertyRefs[4];
        return (SingleLiveEvent)lazy.getValue();
    }

    static {
        // Array order sets the getter indexes: 0 updateResumePosition, 1 inErrorState, 2
        // behindLiveWindow, 3 loading, 4 openVideoPlayer.
        KProperty[] properties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPlayerStateListener.class), "updateResumePosition", "getUpdateResumePosition()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPlayerStateListener.class), "inErrorState", "getInErrorState()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPlayerStateListener.class), "behindLiveWindow", "getBehindLiveWindow()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPlayerStateListener.class), "isLoadingVideo", "isLoadingVideo()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPlayerStateListener.class), "openVideoPlayer", "getOpenVideoPlayer()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;"))};
        propertyRefs = properties;
    }
}
