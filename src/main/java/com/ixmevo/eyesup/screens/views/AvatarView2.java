package com.ixmevo.eyesup.screens.views;

import android.graphics.Bitmap;

import com.ixmevo.eyesup.models.data.User;

/**
 * Avatar contract that accepts either a User or a ready Bitmap as the source.
 */
public abstract interface AvatarView2  {

    public abstract void showAvatarUser(User user);

    public abstract void showAvatarBitmap(Bitmap bitmap);

    public abstract void clearAvatar();

    public abstract void setAvatarSize(int sizes);
}
