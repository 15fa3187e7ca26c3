package com.ixmevo.eyesup.screens.views;

/**
 * Three independent callbacks; implementers must handle all three.
 */
public abstract interface ThreeActionView  {

    public abstract void onFirstAction();

    public abstract void onSecondAction();

    public abstract void onThirdAction();
}
