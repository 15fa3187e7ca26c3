package com.ixmevo.eyesup.screens.views;

/**
 * Contract for the terms screen (UserAgreementActivity), driven by TermsPresenter.
 */
public abstract interface SimpleActionsView  {

    public abstract void setupViews();

    /** The terms were accepted: signup goes on to phone verification. */
    public abstract void acceptAgreement();
}
