package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.google.android.exoplayer2.h.b_2;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.z;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import f.f.b.q;
import f.f.b.s;
import f.f_2;
import f.j.g_2;

/**
 * Publishes player events as five SingleLiveEvent<Boolean> streams. Each stream is built on the
 * first call to its getter, then reused.
 */
public final class VideoPlayerStateListener extends z.a_2 {
    private final f_2 updateResumePosition = f.g_2.a((f.f.a.a_2)UpdateResumePositionFactory.instance);
    private final f_2 inErrorState = f.g_2.a((f.f.a.a_2)InErrorStateFactory.instance);
    private final f_2 behindLiveWindow = f.g_2.a((f.f.a.a_2)BehindLiveWindowFactory.instance);
    private final f_2 loadingVideo = f.g_2.a((f.f.a.a_2)LoadingVideoFactory.instance);
    private final f_2 openVideoPlayer = f.g_2.a((f.f.a.a_2)OpenVideoPlayerFactory.instance);

    /**
     * Set by a non-renderer error. The next b(int) call clears it after posting
     * updateResumePosition, so one error gives at most one resume signal.
     */
    private boolean resumePending;
    static final g_2[] propertyRefs;

    // Walks the cause chain of a source error looking for a behind-live-window exception.
    private boolean isBehindLiveWindowError(i_2 e) {
        if (e != null) {
            // Errors whose type is not 0 are rejected without walking their causes.
            if (e.a != 0) {
                return false;
            } else {
                for(Throwable cause = (Throwable)e.a(); cause != null; cause = cause.getCause()) {
                    if (cause instanceof b_2) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void a(i_2 e) {
        // A null error falls to the else branch, so it also raises inErrorState and resumePending.
        if (e != null && e.a == 1) {
            Exception rendererException = e.b();
                // Type 1 errors only post openVideoPlayer when the exception has this class and a
                // non-null c. Otherwise nothing is posted for them, apart from behindLiveWindow.
                if (rendererException instanceof com.google.android.exoplayer2.f.b_2.a_2 &&
                        ((com.google.android.exoplayer2.f.b_2.a_2) rendererException).c != null) {
                    this.getOpenVideoPlayer2().a(true);
                }
        } else {
            this.getInErrorState2().a(true);
            this.resumePending = true;
        }

        // Posted for every error, so observers get false as well as true. Null and non-type-0
        // errors give false.
        this.getBehindLiveWindow2().a(isBehindLiveWindowError(e));
    }

    // Loading while buffering or while recovering from an error.
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Recomputed only on state changes. b(int) clears inErrorState without posting here, so
        // loading drops on the next state change that is not 2.
        this.getLoadingVideo().a(playbackState == 2 || Boolean.TRUE.equals(this.getInErrorState2().a()));
    }

    public final SingleLiveEvent<Boolean> getUpdateResumePosition2() {
        f_2 lazy = this.updateResumePosition;
        g_2 property = propertyRefs[0];
        return (SingleLiveEvent)lazy.a();
    }

    @Override
    public void b(int playbackState) {
        // Order matters: resume is signalled first, then the flag and error state are cleared, so
        // a later call does nothing until a new error arrives.
        if (this.resumePending) {
            this.getUpdateResumePosition2().a(true);
            this.resumePending = false;
            this.getInErrorState2().a(false);
        }

    }

    public final SingleLiveEvent<Boolean> getInErrorState2() {
        f_2 lazy = this.inErrorState;
        g_2 property = propertyRefs[1];
        return (SingleLiveEvent)lazy.a();
    }

    public final SingleLiveEvent<Boolean> getBehindLiveWindow2() {
        f_2 lazy = this.behindLiveWindow;
        g_2 property = propertyRefs[2];
        return (SingleLiveEvent)lazy.a();
    }

    public final SingleLiveEvent<Boolean> getLoadingVideo() {
        f_2 lazy = this.loadingVideo;
        g_2 property = propertyRefs[3];
        return (SingleLiveEvent)lazy.a();
    }

    public final SingleLiveEvent<Boolean> getOpenVideoPlayer2() {
        f_2 lazy = this.openVideoPlayer;
        g_2 property = propertyRefs[4];
        return (SingleLiveEvent)lazy.a();
    }

    static {
        // Entry order fixes the indexes the getters use: 0 updateResumePosition, 1 inErrorState, 2
        // behindLiveWindow, 3 loading, 4 openVideoPlayer.
        g_2[] properties = new g_2[]{(g_2)s.a(new q(s.a(VideoPlayerStateListener.class), "updateResumePosition", "getUpdateResumePosition()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (g_2)s.a(new q(s.a(VideoPlayerStateListener.class), "inErrorState", "getInErrorState()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (g_2)s.a(new q(s.a(VideoPlayerStateListener.class), "behindLiveWindow", "getBehindLiveWindow()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (g_2)s.a(new q(s.a(VideoPlayerStateListener.class), "isLoadingVideo", "isLoadingVideo()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;")), (g_2)s.a(new q(s.a(VideoPlayerStateListener.class), "openVideoPlayer", "getOpenVideoPlayer()Lcom/ixmevo/eyesup/livedata/SingleLiveEvent;"))};
        propertyRefs = properties;
    }
}
