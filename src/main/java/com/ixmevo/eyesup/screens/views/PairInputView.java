package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for two linked inputs; focus can move to either one.
 */
public abstract interface PairInputView extends BaseView  {

    public abstract void setValues(String value1, String value2);

    public abstract void focusFirst();

    public abstract void focusSecond();

    /**
     * Errors are given as a resource id.
     */
    public abstract void showFieldError(int errorRes);

    public abstract void clearValues();
}
