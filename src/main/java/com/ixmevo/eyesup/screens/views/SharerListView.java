package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.repository.data.Sharer;

import java.util.List;

/**
 * Contract for the sharers list (SharerActivity), driven by SharersPresenter; built on BaseView,
 * whose setLevel reports a failed load.
 */
public abstract interface SharerListView extends BaseView  {

    public abstract void setupViews();

    public abstract void openProfile(String id);

    public abstract void openDetailedProfile(String id);

    public abstract void addSharers(List<Sharer> list);

    /**
     * The reset flag is passed together with the list.
     */
    public abstract void setSharers(boolean reset, List<Sharer> list);

    public abstract void showLoading(boolean loading);

    public abstract void setLoadingMoreEnabled(boolean enabled);

    public abstract void showLoadingMore();

    public abstract void hideLoadingMore();

    public abstract void onNetworkConnected();

    public abstract void onNetworkDisconnected();

    /**
     * Reports how many sharers the list holds, as an int.
     */
    public abstract int getSharersCount();
}
