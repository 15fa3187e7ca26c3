package com.ixmevo.eyesup.screens.views;

import android.view.Menu;

/**
 * Toolbar and options-menu contract of the login screens (LoginEmailActivity,
 * LoginSwitchAccountActivity).
 */
public abstract interface MenuView  {

    public abstract void setupMenu(Menu menu, boolean allItems);

    public abstract void setMenuEnabled(boolean enabled);

    public abstract void showMenu();

    public abstract void hideMenu();

    public abstract void showSearchItem();

    public abstract void hideSearchItem();

    public abstract void showShareItem();

    public abstract void hideShareItem();

    public abstract void showDeleteItem();

    public abstract void hideDeleteItem();

    public abstract void showEditItem();

    public abstract void hideEditItem();

    public abstract void showShareDialog(String subject, String text, String chooserTitle);

    public abstract void showBack();

    public abstract void hideBack();

    public abstract void showClose();

    public abstract void hideClose();

    public abstract String getSubtitle();

    /**
     * Only the screens with an e-mail field override this; the others have none.
     */
    public default String getEmailInput() {
        return "";
    }

    /**
     * Only the screens with a title of their own override this.
     */
    public default String getToolbarTitle() {
        return "";
    }
}
