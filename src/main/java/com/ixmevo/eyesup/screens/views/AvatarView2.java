package com.ixmevo.eyesup.screens.views;

import android.graphics.Bitmap;

import com.ixmevo.eyesup.models.data.User;

/**
 * The QR code screen (QrCodeActivity) as QrCodePresenter drives it: the user, the code bitmap, the
 * toolbar and error dialogs.
 */
public abstract interface AvatarView2  {

    public abstract void showUser(User user);

    public abstract void showQrCode(Bitmap bitmap);

    public abstract void setupToolbar();

    public abstract void setLevel(int level);
}
