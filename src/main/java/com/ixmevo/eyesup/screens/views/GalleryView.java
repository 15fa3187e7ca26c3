/*
 * Declares the view callbacks for a media gallery: showing and appending pages of media, listing
 * buckets, and reacting to network loss and return.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.Bucket;
import com.ixmevo.eyesup.models.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for the media gallery (MediaGalleryActivity), built on BaseView.
 */
public abstract interface GalleryView extends BaseView  {

    public abstract void initViews();

    public abstract void setLoading(boolean loading);

    /**
     * Each batch arrives with nextPage, the page that follows it; appendMedia takes the same pair.
     */
    public abstract void showMedia(ArrayList<Media> media, int nextPage);

    public abstract void appendMedia(ArrayList<Media> media, int nextPage);

    public abstract void showBuckets(List<Bucket> buckets);

    public abstract void onNetworkDisconnected();

    public abstract void onNetworkConnected();
}
