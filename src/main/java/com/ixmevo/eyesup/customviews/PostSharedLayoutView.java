package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.Post;

/**
 * A post that shares another post: the sharer's header and caption, then the shared post's
 * owner, caption and media in the shared-content box.
 */
public class PostSharedLayoutView extends PostLayoutView {

    private static final int COLLAPSED_LINES = 3;

    private boolean sharedCollapsed = true;
    private boolean canSharedExpand;

    public PostSharedLayoutView(Context context) {
        super(context);
        initSharedViews();
    }

    public PostSharedLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSharedViews();
    }

    public PostSharedLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSharedViews();
    }

    private void initSharedViews() {
        // A collapsed shared caption that may expand opens in full on its first tap; otherwise the
        // tap opens the shared post.
        findViewById(R.id.sharedPostCaptionText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSharedExpand && sharedCollapsed) {
                    setSharedCollapsed(false);
                } else if (getSharedPostClickListener() != null && getPostData() != null) {
                    getSharedPostClickListener().onSharedPostClicked(getPostData().getSharedPost());
                }
            }
        });
    }

    public boolean getSharedCollapsed() {
        return sharedCollapsed;
    }

    public void setSharedCollapsed(boolean sharedCollapsed) {
        this.sharedCollapsed = sharedCollapsed;
        ((TextView) findViewById(R.id.sharedPostCaptionText)).setMaxLines(sharedCollapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
    }

    public boolean getCanSharedExpand() {
        return canSharedExpand;
    }

    public void setCanSharedExpand(boolean canSharedExpand) {
        this.canSharedExpand = canSharedExpand;
    }

    /** The privacy icon belongs to the shared post's own screen, not to the share. */
    public void hidePostShareFilter() {
        findViewById(R.id.postShareFilter).setVisibility(GONE);
    }

    @Override
    public void bindPost(Post post, boolean shouldBind, String currentUserId, boolean editing) {
        super.bindPost(post, false, currentUserId, editing);
        if (post.getSharedPost() != null) {
            bindSharedPost(post.getSharedPost(), false, shouldBind);
            setSharedCollapsed(sharedCollapsed);
        }
    }
}
