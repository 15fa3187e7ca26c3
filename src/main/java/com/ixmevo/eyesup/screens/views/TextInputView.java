/*
 * Declares a BaseView that can set, hint and clear one text value.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

public abstract interface TextInputView extends BaseView  {

    public abstract void setText(String text);

    public abstract void showHint(String hint);

    public abstract void clearText();
}
