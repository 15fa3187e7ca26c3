/*
 * Declares the phone verification form a presenter drives. It covers entering a mobile number with
 * a country, sending and resending a code, entering the code, and reporting success or errors.
 * Besides showing states, it returns the typed number and code through two getters. It also lets
 * the presenter attach and detach a watcher on the number field.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the phone verification form (VerifyMobileActivity), driven by
 * VerifyMobilePresenter; built on BaseView.
 */
public abstract interface FormView extends BaseView  {

    public abstract void showSignupState();

    public abstract void closeScreen();

    public abstract void hideOtpHints();

    public abstract void showCodeEntry();

    public abstract void showResendState();

    public abstract void showResendButton();

    public abstract void showSendButton();

    public abstract void openCountryPicker();

    /**
     * getMobileNumberText and getVerificationCode return the field contents as Strings for the
     * presenter to check.
     */
    public abstract String getMobileNumberText();

    public abstract String getVerificationCode();

    public abstract void cancelAndFinish();

    public abstract void onVerificationSuccess();

    public abstract void enableNextButton();

    public abstract void disableNextButton();

    public abstract void openHelp();

    public abstract void showKeyboardDelayed();

    /**
     * Takes two int values, one for the receive-code hint and one for the instruction hint.
     */
    public abstract void setHintTexts(int receiveCode, int instruct);

    public abstract void setVerificationCode(String verificationCode);

    public abstract void setSendingState(boolean enabled);

    public abstract void setSendButtonText(String text);

    public abstract void onCountrySelected(String code, String name);

    /**
     * Receives the code and the number together, code first, unlike setVerificationCode, which
     * takes only the code.
     */
    public abstract void onVerificationCompleted(String verificationCode, String mobileNumberText);

    public abstract void setSendEnabled(boolean enabled);

    public abstract void logVerificationEvent(boolean fromResend);

    public abstract void showIncompleteError(String text);

    public abstract void showEmptyCodeError();

    public abstract void setMobileNumEnabled(boolean enabled);

    public abstract void showError3(String errorText);

    public abstract void setCodeEnabled(boolean enabled);

    public abstract void showDialogError(String msg);

    public abstract void setMobileNumber(String number);

    /**
     * Receives the current number text as a String; registerMobileWatcher and
     * unregisterMobileWatcher below are the pair that attach and detach the number field's
     * watcher.
     */
    public abstract void onNumberChanged(String mobile);

    public abstract void registerMobileWatcher();

    public abstract void unregisterMobileWatcher();

    public abstract void initCountryPresenter();

    public abstract void clearVerificationError();

    public abstract void clearMobileError();

    public abstract void showMobileInputState();

    public abstract void showChangeMobileState();

    public abstract void bindListeners();
}
