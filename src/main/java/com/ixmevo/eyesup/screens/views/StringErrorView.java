package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the QR scanner (QrScanActivity), driven by QrScanPresenter; built on BaseView, whose
 * setLevel shows an error dialog that resumes scanning.
 */
public abstract interface StringErrorView extends BaseView  {

    public abstract void initToolbar();

    public abstract void showErrorAndFinish(String errorMessage);

    public abstract void onUserIdScanned(String userId);
}
