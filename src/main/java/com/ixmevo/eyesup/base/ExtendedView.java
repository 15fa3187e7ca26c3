/*
 * Extends the BaseView screen callbacks with a setter for the current step.
 */
package com.ixmevo.eyesup.base;

public interface ExtendedView extends BaseView {
    void setStep(int step);
}
