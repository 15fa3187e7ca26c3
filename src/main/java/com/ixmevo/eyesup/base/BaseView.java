/*
 * Declares screen callbacks for messages, errors, level and step counts, empty state, keyboard
 * hiding and a title image.
 */
package com.ixmevo.eyesup.base;

public interface BaseView {
    void showMessage(String type, String message);

    void showError(String errorText);

    void setLevel(int level);

    void setSteps(int steps  );

    void finish();

    void showEmpty();

    void hideKeyboard();

    void showTitle(int imgRes);
}
