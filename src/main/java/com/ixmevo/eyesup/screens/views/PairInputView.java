package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the signup name and gender screen (SignupPersonalInformationActivity), driven by
 * SignupPresenter2; built on BaseView.
 */
public abstract interface PairInputView extends BaseView  {

    public abstract void setupViews();

    public abstract void setNames(String firstName, String lastName);

    public abstract void setGenderText(int stringRes);

    /** The names and gender are stored: signup goes on to e-mail and password. */
    public abstract void navigateToEmailPassword();

    public abstract void navigateBack();
}
