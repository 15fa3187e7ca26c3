package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.CountryCode;

import java.util.List;

/**
 * Country list contract (VerifyMobileActivity), driven by CountryCodePresenter; built on BaseView.
 */
public abstract interface CountryListView extends BaseView  {

    public abstract void onCountriesLoaded(List<CountryCode> countryCodes);

    /** The picker screen shows these; the mobile verification screen shows the list inline only. */
    public default void showLoading() {}

    public default void showConnected() {}

    public default void showDisconnected() {}
}
