/*
 * Marks a mentioned user in text and opens that user's profile when tapped. The constructor
 * resolves colors from resources, and the setters can replace them. updateDrawState picks the
 * normal color pair or the selected pair according to the selected flag. onClick goes through
 * openProfile only when the span was built as clickable.
 */
package com.ixmevo.eyesup.customviews.social;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.utils.format.IntentsKt;

public final class MentionSpan extends ClickableSpan {

    private Context context;
    private User user;
    private boolean clickable;
    private boolean showProfile;
    private boolean selected;
    private int selectedTextColor;
    private int selectedBackgroundColor;
    private int textColor;
    private int backgroundColor;

    /**
     * The defaults are black text on a transparent background, and colorPrimaryLight text on
     * transparent when selected. The setters change only the normal pair, never the selected one.
     */
    public MentionSpan(Context context, User mentionedUser, boolean clickable, boolean showProfile) {
        this.context = context;
        this.user = mentionedUser;
        this.clickable = clickable;
        this.showProfile = showProfile;
        this.selectedTextColor = ContextCompat.getColor(this.context, R.color.colorPrimaryLight);
        this.selectedBackgroundColor = ContextCompat.getColor(this.context, R.color.transparent);
        this.textColor = ContextCompat.getColor(this.context, R.color.black);
        this.backgroundColor = ContextCompat.getColor(this.context, R.color.transparent);
    }

    /**
     * Passes the user's id and the showProfile flag, so the user given to the constructor must not
     * be null.
     */
    public final void openProfile() {
        IntentsKt.openContactProfileNewTask(this.context, this.user.get_id(), this.showProfile);
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    @Override
    public void onClick(View widget) {
        // Only clicks coming from a text view open the profile
        if (!(widget instanceof android.support.v7.widget.AppCompatTextView)) return;

        if (clickable)
            openProfile();
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        int bgColor;

        if (isSelected()) {
            tp.setColor(selectedTextColor);
            bgColor = selectedBackgroundColor;
        } else {
            tp.setColor(textColor);
            bgColor = backgroundColor;
        }

        tp.bgColor = bgColor;
        // Mentions are never underlined, whichever color pair was chosen.
        tp.setUnderlineText(false);
    }

}
