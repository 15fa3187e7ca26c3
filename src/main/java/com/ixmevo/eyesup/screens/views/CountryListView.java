package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.CountryCode;

import java.util.List;

/**
 * Country list contract, built on BaseView.
 */
public abstract interface CountryListView extends BaseView  {

    public abstract void setCountries(List<? extends CountryCode> countries);

    public abstract void clearCountries();

    public abstract void showSearch();

    public abstract void hideSearch();

    public abstract void showLoading();

    public abstract void showConnected();

    public abstract void showDisconnected();
}
