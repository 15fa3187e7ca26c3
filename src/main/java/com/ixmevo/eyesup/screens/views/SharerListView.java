package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.repository.data.Sharer;

import java.util.List;

/**
 * Contract for choosing sharers, built on BaseView.
 */
public abstract interface SharerListView extends BaseView  {

    public abstract void setSearchText(String text);

    /**
     * The filter flag is passed together with the list.
     */
    public abstract void setSharers(boolean filter, List<Sharer> list);

    public abstract void showSharers(List<Sharer> list);

    public abstract void showError(String message);

    public abstract void hideEmpty();

    public abstract void showEmpty();

    /**
     * Reports how many sharers are currently selected, as an int.
     */
    public abstract int getSelectedCount();

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void setRefreshing(boolean refreshing);

    public abstract void setLoadingMore(boolean loading);

    public abstract void clearSharers();
}
