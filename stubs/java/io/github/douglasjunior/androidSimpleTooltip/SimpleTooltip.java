// Stand-in for androidSimpleTooltip's SimpleTooltip (not served): a PopupWindow with the text, shown by the anchor.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the text in a plain PopupWindow under the anchor, or twice the anchor's height up for
 * Gravity.TOP; unlike the library, it draws no arrow or overlay and places every other gravity
 * below.
 */
public class SimpleTooltip {
    private final PopupWindow popup; private final View anchor; private final int gravity;
    private SimpleTooltip(Builder b) {
        TextView text = new TextView(b.context);
        text.setText(b.text);
        text.setPadding(24, 16, 24, 16);
        popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        text.setOnClickListener(v -> dismiss());
        anchor = b.anchorView; gravity = b.gravity;
    }
    public void show() {
        if (anchor == null) return;
        anchor.post(() -> {
            int yoff = gravity == Gravity.TOP ? -(anchor.getHeight() * 2) : 0;
            popup.showAsDropDown(anchor, 0, yoff);
        });
    }
    public boolean isShowing() { return popup.isShowing(); }
    public void dismiss() { popup.dismiss(); }

    public static class Builder {
        private final Context context; private View anchorView; private CharSequence text = ""; private int gravity = Gravity.BOTTOM;
        public Builder(Context context) { this.context = context; }
        public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }
        public Builder text(CharSequence text) { this.text = text; return this; }
        public Builder gravity(int gravity) { this.gravity = gravity; return this; }
        public SimpleTooltip build() { return new SimpleTooltip(this); }
    }
}
