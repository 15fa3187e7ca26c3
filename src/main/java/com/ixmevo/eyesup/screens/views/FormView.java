package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for a sign-in or sign-up form, built on BaseView.
 */
public abstract interface FormView extends BaseView  {

    public abstract void setName(String name);

    public abstract void setUsername(String username);

    public abstract void setEmail(String email);

    public abstract void setPassword(String password);

    public abstract void setVisible(boolean visible);

    /**
     * Both arguments are resource ids, one for the field name and one for the message.
     */
    public abstract void setFieldErrors(int nameRes, int messageRes);

    public abstract void showError();

    public abstract void showProgress();

    /**
     * Takes the first and last name separately, unlike setName.
     */
    public abstract void setNameParts(String first, String last);

    public abstract void setLabel(String text);

    public abstract void setHint(String value);

    public abstract void setSecure(boolean value);

    public abstract void setFooter(String resource);

    public abstract void clearFields();

    public abstract void hideError();

    public abstract void hideProgress();

    public abstract void showSuccess();

    public abstract void hideSuccess();

    /**
     * This overload takes String arguments, unlike the resource-id pair in setFieldErrors.
     */
    public abstract void showFieldError(String resource, String code);

    public abstract void setEnabled(boolean enabled);

    /**
     * Returns what the user has typed into the email field.
     */
    public abstract String getEmail();

    /**
     * Returns what the user has typed into the password field.
     */
    public abstract String getPassword();

    public abstract void setRemember(boolean checked);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showTerms();

    public abstract void hideTerms();

    public abstract void setChecked(boolean checked);

    public abstract void showSubmitButton();

    public abstract void hideSubmitButton();

    public abstract void enableSubmit();

    public abstract void disableSubmit();

    public abstract void showNext();

    public abstract void hideNext();

    public abstract void showPassword();

    public abstract void hidePassword();

    public abstract void resetForm();
}
