/*
 * Inflates the post layout into itself and wires every click, gesture, pager, animation and
 * caption listener while the view is constructed. It then runs in one of two modes, switched by
 * setIsEditable and setIsEditPost. In the shown mode, bindPost fills the owner, date, place,
 * privacy, tags, caption, media, shared post and counters from a Post. In the editor, the fields
 * taggedUsers, mentionedUsers, location, lat, lng, isPublic and videoPath hold what the user
 * entered, and getPost copies them back into postData or a new Post. Media always lives in the one
 * ImagePagerAdapter, and a non-empty videoPath marks the case where the pager holds a video
 * thumbnail instead of photos.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ImagePagerAdapter;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuDialog;
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView;
import com.ixmevo.eyesup.customviews.social.RichEditorView;
import com.ixmevo.eyesup.models.PostImages;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.utils.format.TimeFormatKt;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One post: owner, date, place and privacy, tagged friends, caption, media pager and counters.
 * In the feed it shows a post; in PostActivity it is the editor of a new or edited post, where the
 * caption is typed with @mentions and the media can be added, replaced and removed. A shared post
 * shows inside the shared-content box.
 */
public class PostLayoutView extends RelativeLayout {

    public interface OnMenuClickListener {
        void onMenuClicked(Post item);
    }

    public interface OnSharedPostClickListener {
        void onSharedPostClicked(Post post);
    }

    public interface OnImageDoubleTapListener {
        void onSingleTap();

        void onDoubleTap();

        void onDoubleTapPost(Post post);
    }

    public interface OnViewPagerPageChangeListener {
        void onPageChanged(String postId, int page);
    }

    public interface OnMentionDetectedListener {
        void onMentionDetected(QueryToken mentionText, ArrayList<User> mentionedUsers);
    }

    /**
     * The editor's media and caption events, handled by the screen's presenter.
     */
    public interface InteractionHandler {
        void onImageAdded();

        void onMediaHidden();

        void onCountChanged(int position);

        void onCaptionStateChanged(boolean hasContent);

        void onMenuRequested();

        void onShareRequested();

        void onImageReplaced(String path, int position);
    }

    /**
     * Caps the number of photos in the pager; a video uses a cap of 1 instead, as in bindMedia and
     * setVideo.
     */
    private static final int MAX_IMAGES = 4;

    private Post postData;
    private ImagePagerAdapter imagePagerAdapter;
    private InteractionHandler interactionHandler;
    private OnMenuClickListener onMenuClickListener;
    private OnImageDoubleTapListener onImageDoubleTapListener;
    private OnViewPagerPageChangeListener onViewPagerPageChangeListener;
    private OnSharedPostClickListener sharedPostClickListener;
    private OnMentionDetectedListener onMentionDetectedListener;
    private PostListener iPostActions;
    private PostImages currentPostImages;
    private GestureDetector gestureDetector;
    private RequestManager glideRequestManager;
    /**
     * Field initializers run after super() and before the constructor body, so this listener
     * already exists when initViews hands it to the adapter and the clickable views.
     */
    private final View.OnClickListener postClickListener = new PostClickListener(this);

    /**
     * Passed to openPhotoPost when the photo viewer is opened.
     */
    private Boolean privacyFilter = true;
    private int screenWidth;
    private int feedType;
    private int positionIndex;
    private int defaultImagePage;
    private String profileUserId;
    private String currentUserId;
    private String sharedPostId;
    /**
     * A non-empty value means the post holds a video; the pager then shows only that video's
     * thumbnail, and getPost and getSelectedFiles branch on it.
     */
    private String videoPath;
    private String location;
    private Double lat;
    private Double lng;
    /**
     * Defaults to public; bindPost also reads a null isPublic on the post as public.
     */
    private boolean isPublic = true;
    private boolean editable;
    private boolean editPost;
    private boolean fromContactActivity;
    private boolean fromCommentActivity;
    private boolean fromPostActivity;
    private boolean isCollapsed;
    private boolean canExpand;
    private boolean compressing;
    private boolean compressingVideo;
    /**
     * While true, bindLikes does nothing; editing binds and hideCounters set it, and only
     * showCounterMedia clears it.
     */
    private boolean countersHidden;
    /**
     * elapsedRealtime of the last click that isClickAllowed let through.
     */
    private long lastClickTime;
    /**
     * Replaced by a fresh copy on each bind or setTaggedUsers, so a list passed in by a caller is
     * never modified here.
     */
    private ArrayList<User> taggedUsers = new ArrayList<>();
    /**
     * Final and updated in place with clear, addAll and add; the mention query gets a copy of it,
     * not this list.
     */
    private final ArrayList<User> mentionedUsers = new ArrayList<>();

    public PostLayoutView(Context context) {
        super(context);
        // All three constructors end in the same initViews, so the view is usable however it is
        // inflated.
        initViews(context);
    }

    public PostLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PostLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs from initViews inside the constructor, so an override sees its subclass's fields before
     * their initializers have run.
     */
    protected int getLayoutRes() {
        return R.layout.layout_post;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(getLayoutRes(), this);
        // Bound to the application context, so Glide's loads follow the application's lifecycle
        // rather than the hosting screen's.
        glideRequestManager = Glide.with(context.getApplicationContext());
        gestureDetector = new GestureDetector(context, new GestureListener(this));
        // Full display width; setScreenWidth can later narrow it and passes the new width on to
        // the caption.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The adapter starts empty and with editing off; setIsEditable(false) at the end of
        // initViews sets its flags again.
        imagePagerAdapter = new ImagePagerAdapter(context, new ArrayList<String>(), MAX_IMAGES,
                postClickListener, new ImageRemoveClickListener(this), new ImageTagClickListener(this),
                false, false, glideRequestManager, "");
        imagePagerAdapter.setTouchListener(new ImageTouchListener(this));
        getPager().setAdapter(imagePagerAdapter);
        getPager().addOnPageChangeListener(new PageChangeListener(this));

        // Every id here shares postClickListener; each must exist in the layout, or findViewById
        // returns null and the loop throws.
        int[] clickable = {R.id.captionText, R.id.postUserImage, R.id.postNameText, R.id.playImage,
                R.id.menuContainer, R.id.menuButton, R.id.likePostText, R.id.sharePostText,
                R.id.commentPostText, R.id.postTaggedText, R.id.sharePostTaggedText, R.id.postOthersText};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(postClickListener);
        }
        // Tag 0 matches the single pager slot that a video thumbnail occupies.
        findViewById(R.id.removeVideoView).setTag(0);
        findViewById(R.id.removeVideoView).setOnClickListener(new MediaTagClickListener(this));
        findViewById(R.id.sharedPostContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed because this click can come before any post is bound or
                // any listener is set.
                if (sharedPostClickListener != null && postData != null) {
                    sharedPostClickListener.onSharedPostClicked(postData.getSharedPost());
                }
            }
        });
        ((LottieAnimationView) findViewById(R.id.likeAnimationView)).addAnimatorListener(new AnimationVisibilityListener(this));
        // The collapse listener is the one refreshCaption detaches during a re-layout.
        getCaptionText().setOnCollapsedListener(new SocialTextCallback(this));

        RichEditorView editor = getCaptionEditor();
        editor.addTextChangedListener(new CaptionTextWatcher(this));
        // Suggestions are not supplied here: the receiver forwards the query and a copy of the
        // mentions to the listener and always returns an empty list.
        editor.setQueryTokenReceiver(new QueryTokenReceiver() {
            @Override
            public List<String> onQueryReceived(QueryToken queryToken) {
                if (onMentionDetectedListener != null) {
                    onMentionDetectedListener.onMentionDetected(queryToken, new ArrayList<>(mentionedUsers));
                }
                return Collections.emptyList();
            }
        });
        // Runs last, once the adapter exists, so a new view starts in shown mode with the editor
        // hidden and the caption text visible.
        setIsEditable(false);
    }

    // region Views

    private EyesUpViewPager getPager() {
        // Views are looked up on each call rather than cached in fields.
        return (EyesUpViewPager) findViewById(R.id.pager);
    }

    private EyesUpSocialTextView getCaptionText() {
        return (EyesUpSocialTextView) findViewById(R.id.captionText);
    }

    private RichEditorView getCaptionEditor() {
        return (RichEditorView) findViewById(R.id.captionRichEditor);
    }

    /** The caption's text field inside the editor. */
    public com.ixmevo.eyesup.customviews.social.MentionsEditText getCaptionEditText() {
        return (com.ixmevo.eyesup.customviews.social.MentionsEditText) findViewById(R.id.captionEditText);
    }

    public View getMenuButton() {
        return findViewById(R.id.menuButton);
    }

    // endregion

    // region Properties

    public Post getPostData() {
        return postData;
    }

    /** Restores an editor's post, as saved by PostActivity. */
    public void setPostData(Post post) {
        // A null post only clears postData; the views keep whatever was bound before.
        postData = post;
        if (post != null) {
            // Binds in editing mode with the stored currentUserId, so the editor is filled and the
            // counters are hidden.
            bindPost(post, false, currentUserId, true);
        }
    }

    public ImagePagerAdapter getImagePagerAdapter() {
        return imagePagerAdapter;
    }

    public InteractionHandler getInteractionHandler() {
        return interactionHandler;
    }

    public void setInteractionHandler(InteractionHandler interactionHandler) {
        this.interactionHandler = interactionHandler;
    }

    public OnMenuClickListener getOnMenuClickListener() {
        return onMenuClickListener;
    }

    public OnImageDoubleTapListener getOnImageDoubleTapListener() {
        return onImageDoubleTapListener;
    }

    public void setOnImageDoubleTapListener(OnImageDoubleTapListener listener) {
        onImageDoubleTapListener = listener;
    }

    public OnViewPagerPageChangeListener getOnViewPagerPageChangeListener() {
        return onViewPagerPageChangeListener;
    }

    public void setOnViewPagerPageChangeListener(OnViewPagerPageChangeListener listener) {
        onViewPagerPageChangeListener = listener;
    }

    public OnSharedPostClickListener getSharedPostClickListener() {
        return sharedPostClickListener;
    }

    public void setSharedPostClickListener(OnSharedPostClickListener listener) {
        sharedPostClickListener = listener;
    }

    public void setOnMentionDetectedListener(OnMentionDetectedListener listener) {
        onMentionDetectedListener = listener;
    }

    public void setMaxCharactersReachedCallback(RichEditorView.MaxCharactersCallback callback) {
        getCaptionEditor().setMaxCharactersReachedCallback(callback);
    }

    public PostListener getIPostActions() {
        return iPostActions;
    }

    public void setIPostActions(PostListener iPostActions) {
        this.iPostActions = iPostActions;
    }

    public PostImages getCurrentPostImages() {
        return currentPostImages;
    }

    public void setCurrentPostImages(PostImages currentPostImages) {
        this.currentPostImages = currentPostImages;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public Boolean getPrivacyFilter() {
        return privacyFilter;
    }

    public void setPrivacyFilter(Boolean privacyFilter) {
        this.privacyFilter = privacyFilter;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        // The caption uses this width to lay out and decide whether to collapse.
        getCaptionText().setComputedWidth(screenWidth);
    }

    public int getFeedType() {
        return feedType;
    }

    public void setFeedType(int feedType) {
        this.feedType = feedType;
    }

    public int getDefaultImagePage() {
        return defaultImagePage;
    }

    public void setDefaultImagePage(int defaultImagePage) {
        this.defaultImagePage = defaultImagePage;
    }

    public String getProfileUserId() {
        return profileUserId;
    }

    public void setProfileUserId(String profileUserId) {
        this.profileUserId = profileUserId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public boolean getEditable() {
        return editable;
    }

    /** An editable post takes a caption and media; a shown post does not. */
    public void setIsEditable(boolean editable) {
        this.editable = editable;
        // This ignores editPost, so calling setIsEditable(false) after setIsEditPost(true) hides
        // the editor again.
        getCaptionEditor().setVisibility(editable ? VISIBLE : GONE);
        findViewById(R.id.captionTextCounter).setVisibility(editable ? VISIBLE : GONE);
        getCaptionText().setVisibility(editable ? GONE : VISIBLE);
        // The share label is shown in either mode, so its visibility does not depend on the order
        // of the two setters.
        findViewById(R.id.shareLabel).setVisibility(editable || editPost ? VISIBLE : GONE);
        if (imagePagerAdapter != null) {
            // Re-applies the current images so the adapter's edit flags follow the new mode.
            imagePagerAdapter.setImages(imagePagerAdapter.getImages(), editable, editable, MAX_IMAGES);
        }
    }

    public boolean getEditPost() {
        return editPost;
    }

    /** An edited post keeps its media; only the caption, tags, place and privacy change. */
    public void setIsEditPost(boolean editPost) {
        this.editPost = editPost;
        // Unlike setIsEditable, this leaves the caption counter and the adapter's edit flags
        // untouched.
        getCaptionEditor().setVisibility(editPost || editable ? VISIBLE : GONE);
        getCaptionText().setVisibility(editPost || editable ? GONE : VISIBLE);
        findViewById(R.id.shareLabel).setVisibility(editable || editPost ? VISIBLE : GONE);
    }

    public boolean getFromContactActivity() {
        return fromContactActivity;
    }

    public void setFromContactActivity(boolean fromContactActivity) {
        this.fromContactActivity = fromContactActivity;
    }

    public boolean getFromCommentActivity() {
        return fromCommentActivity;
    }

    public void setFromCommentActivity(boolean fromCommentActivity) {
        this.fromCommentActivity = fromCommentActivity;
    }

    public boolean getFromPostActivity() {
        return fromPostActivity;
    }

    public void setFromPostActivity(boolean fromPostActivity) {
        this.fromPostActivity = fromPostActivity;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    public boolean getCanExpand() {
        return canExpand;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
        // Passed to the caption so it knows whether it may expand when tapped.
        getCaptionText().setCanExpand(canExpand);
    }

    public void setPositionIndex(int positionIndex) {
        this.positionIndex = positionIndex;
    }

    // endregion

    // region Checks

    /** Lets one click through per second. */
    public boolean isClickAllowed() {
        // lastClickTime changes only when a click passes: with a pass at 5000 ms, a click at 5600
        // is refused and one at 6000 passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /** True when the editor holds a caption, media, tagged friends or a place. */
    public boolean hasContent() {
        // A caption of only whitespace counts as empty after trim; any single item from the five
        // sources is enough.
        return !TextUtils.isEmpty(getCaptionEditor().getText().toString().trim())
                || imagePagerAdapter.getImageCount() > 0
                || !TextUtils.isEmpty(videoPath)
                || !taggedUsers.isEmpty()
                || !TextUtils.isEmpty(location);
    }

    public boolean isPostEmpty() {
        return !hasContent();
    }

    public boolean isLikedByCurrentUser() {
        // Without a bound post or a known user, the post counts as not liked.
        if (postData == null || currentUserId == null) return false;
        for (User liker : postData.getUnmanagedLikers()) {
            if (currentUserId.equals(liker.get_id())) return true;
        }
        return false;
    }

    public boolean isComment() {
        // True whenever the view is not inside the comment screen.
        return !fromCommentActivity;
    }

    public boolean isProfileUser(String userId) {
        // A null profileUserId gives false; userId itself must not be null.
        return userId.equals(profileUserId);
    }

    public boolean hasMultipleImages() {
        return imagePagerAdapter.getImageCount() > 1;
    }

    public boolean isCompressing() {
        return compressing;
    }

    public boolean isCompressingVideo() {
        return compressingVideo;
    }

    public void setCompressing(boolean compressing) {
        this.compressing = compressing;
        // A video compression is only recognised if videoPath was set before this call.
        this.compressingVideo = compressing && !TextUtils.isEmpty(videoPath);
        findViewById(R.id.compressionProgressBar).setVisibility(compressing ? VISIBLE : GONE);
    }

    public void setCompressionProgress(int progress) {
        // Progress of 100 or more ends compression and hides the bar; for example 42 keeps the bar
        // visible at 42.
        compressing = progress < 100;
        compressingVideo = compressing && !TextUtils.isEmpty(videoPath);
        ProgressBar bar = (ProgressBar) findViewById(R.id.compressionProgressBar);
        bar.setVisibility(compressing ? VISIBLE : GONE);
        bar.setProgress(progress);
    }

    // endregion

    // region Binding a shown post

    public void bindPost(Post post, boolean shouldBind) {
        // Both short overloads bind in shown mode; this one keeps the stored currentUserId.
        bindPost(post, shouldBind, currentUserId, false);
    }

    public void bindPost(Post post, boolean shouldBind, String currentUserId) {
        bindPost(post, shouldBind, currentUserId, false);
    }

    /**
     * Shows the post. shouldBind also binds its media and counters; editing fills the editor
     * with the post's caption, tags, place and privacy.
     */
    public void bindPost(Post post, boolean shouldBind, String currentUserId, boolean editing) {
        postData = post;
        // A null id keeps the one set before, so rows bound without an id keep the known user.
        if (currentUserId != null) this.currentUserId = currentUserId;
        // setUserDetails returns early on a null owner, leaving the name and avatar shown before.
        setUserDetails(post.getOwner());
        ((TextView) findViewById(R.id.postDateText)).setText(
                TextUtils.isEmpty(post.getCreatedAt()) ? "" : TimeFormatKt.toRelativeTime(post.getCreatedAt(), getContext()));
        setLocationData(post.getLocation(), post.getLat(), post.getLng());
        // Both null and true map to public, so only an explicit false shows the private icon.
        isPublic = post.isPublic() == null || post.isPublic();
        ((ImageView) findViewById(R.id.postShareFilter)).setImageResource(isPublic ? R.drawable.public_post_icon : R.drawable.private_post_icon);
        taggedUsers = new ArrayList<>(post.getUnmanagedTaggedUsers());
        bindTaggedUsers();
        // Refilled in place so the final list keeps its identity.
        mentionedUsers.clear();
        mentionedUsers.addAll(post.getUnmanagedMentionedUsers());

        // Editing fills the editor and hides the counters until showCounterMedia is called.
        if (editing) {
            getCaptionEditor().setSocialText(post);
            countersHidden = true;
        } else {
            EyesUpSocialTextView caption = getCaptionText();
            caption.setMentionedUsers(mentionedUsers);
            // Collapsed state comes from isCollapsed, which must be set before binding to take
            // effect.
            caption.setSocialText(post.getText(), isCollapsed, false, true);
            caption.setVisibility(TextUtils.isEmpty(post.getText()) ? GONE : VISIBLE);
        }
        // Without shouldBind, a shown post keeps whatever media the pager held before; editing
        // always rebinds.
        if (shouldBind || editing) {
            bindMedia(post);
        }
        // The shared post is always bound here without its media.
        if (post.getSharedPost() != null) {
            bindSharedPost(post.getSharedPost(), false, false);
        } else {
            hideSharedContent();
        }
        // Runs last so it reads the newly set postData; it returns at once while counters are
        // hidden.
        bindLikes();
    }

    private void bindMedia(Post post) {
        // Overwrites any video chosen in the editor with the post's own.
        videoPath = post.getVideoUrl();
        ArrayList<String> images = post.getUnmanagedImageUrls();
        View mediaContainer = findViewById(R.id.mediaPreviewContainer);
        // The post id is set before the images so the adapter's pages belong to this post.
        imagePagerAdapter.setPostId(post.get_id());
        // A video wins over photos: a post with both shows only the thumbnail, and a null
        // thumbnail becomes an empty entry so the pager still has one page.
        if (!TextUtils.isEmpty(videoPath)) {
            ArrayList<String> thumb = new ArrayList<>();
            thumb.add(post.getVideoThumbnailUrl() == null ? "" : post.getVideoThumbnailUrl());
            // One page, cap 1 and no edit flags for a video thumbnail.
            imagePagerAdapter.setImages(thumb, false, false, 1);
            findViewById(R.id.playImage).setVisibility(VISIBLE);
            mediaContainer.setVisibility(VISIBLE);
        } else if (!images.isEmpty()) {
            // The copy keeps the adapter from sharing the post's list; edit flags follow the
            // current mode.
            imagePagerAdapter.setImages(new ArrayList<>(images), editable, editable, MAX_IMAGES);
            findViewById(R.id.playImage).setVisibility(GONE);
            mediaContainer.setVisibility(VISIBLE);
        } else {
            imagePagerAdapter.setImages(new ArrayList<String>(), false, false, MAX_IMAGES);
            mediaContainer.setVisibility(GONE);
        }
        PageIndicatorView indicator = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
        indicator.setCount(imagePagerAdapter.getCount());
        indicator.setVisibility(imagePagerAdapter.getCount() > 1 ? VISIBLE : GONE);
        // Clamps the saved page to the last page: defaultImagePage 3 with two pages gives page 1,
        // and no pages gives max(-1, 0) = 0.
        int page = Math.min(defaultImagePage, Math.max(imagePagerAdapter.getCount() - 1, 0));
        // Jumps without animation so a bound row opens on the page directly.
        getPager().setCurrentItem(page, false);
        indicator.setSelection(page);
    }

    /** Shows the like, comment and share counts. */
    public void bindLikes() {
        if (postData == null || countersHidden) return;
        TextView likes = (TextView) findViewById(R.id.likePostText);
        TextView comments = (TextView) findViewById(R.id.commentPostText);
        TextView shares = (TextView) findViewById(R.id.sharePostText);
        // getQuantityString picks the plural form by the count and inserts the same count into the
        // text.
        likes.setText(getResources().getQuantityString(R.plurals.post_likes, postData.getLikersCount(), postData.getLikersCount()));
        comments.setText(getResources().getQuantityString(R.plurals.post_comments, postData.getCommentsCount(), postData.getCommentsCount()));
        shares.setText(getResources().getQuantityString(R.plurals.post_shares, postData.getSharesCount(), postData.getSharesCount()));
        likes.setVisibility(postData.getLikersCount() > 0 ? VISIBLE : GONE);
        // Inside the comment screen the comment count stays hidden even when it is above zero.
        comments.setVisibility(postData.getCommentsCount() > 0 && !fromCommentActivity ? VISIBLE : GONE);
        shares.setVisibility(postData.getSharesCount() > 0 ? VISIBLE : GONE);
    }

    public void showCounterMedia() {
        countersHidden = false;
        findViewById(R.id.countersContainer).setVisibility(VISIBLE);
    }

    public void hideCounters() {
        countersHidden = true;
        findViewById(R.id.countersContainer).setVisibility(GONE);
    }

    /** The menu button reports to the listener, except on the post given as sharedPostId. */
    public void bindMenuClickListener(OnMenuClickListener listener, String sharedPostId) {
        this.sharedPostId = sharedPostId;
        onMenuClickListener = listener;
        // INVISIBLE keeps the button's space, so the header layout does not shift when the menu is
        // hidden.
        getMenuButton().setVisibility(postData != null && postData.get_id().equals(sharedPostId) ? INVISIBLE : VISIBLE);
    }

    public void bindMenuListener(OnMenuClickListener listener, String currentUserId, boolean hideMenu) {
        onMenuClickListener = listener;
        this.currentUserId = currentUserId;
        // Unlike bindMenuClickListener, visibility here comes only from hideMenu.
        getMenuButton().setVisibility(hideMenu ? INVISIBLE : VISIBLE);
    }

    /** Re-lays the caption once the row has its width. */
    public void refreshCaption() {
        // A re-layout is no tap on "more": the listener that opens the comments is held back.
        EyesUpSocialTextView.OnCollapsedListener listener = getCaptionText().getOnCollapsedListener();
        getCaptionText().setOnCollapsedListener(null);
        getCaptionText().refreshLayout();
        // Restored afterwards so later taps on the caption still reach the listener.
        getCaptionText().setOnCollapsedListener(listener);
    }

    public void setUserDetails(User user) {
        if (user == null) return;
        AvatarView avatar = (AvatarView) findViewById(R.id.postUserImage);
        // Null parts become empty, and trim drops the leftover space when only one name part is
        // present.
        String name = (user.getFirstName() == null ? "" : user.getFirstName()) + " " + (user.getLastName() == null ? "" : user.getLastName());
        // The name-based avatar is drawn first; Glide replaces it only when a photo URL exists.
        avatar.setProfileAvatar(name.trim(), true);
        if (!TextUtils.isEmpty(user.getProfilePhotoUrl())) {
            glideRequestManager.load(user.getProfilePhotoUrl()).into(avatar);
        }
        ((TextView) findViewById(R.id.postNameText)).setText(name.trim());
        findViewById(R.id.verifiedBadge).setVisibility(user.isVerified() ? VISIBLE : GONE);
    }

    public void hideVerifiedBadge() {
        findViewById(R.id.verifiedBadge).setVisibility(GONE);
    }

    private void bindTaggedUsers() {
        TextView tagged = (TextView) findViewById(R.id.postTaggedText);
        TextView others = (TextView) findViewById(R.id.postOthersText);
        // With no tags the container hides and the other two texts keep their previous state.
        if (taggedUsers.isEmpty()) {
            findViewById(R.id.taggedContainer).setVisibility(GONE);
            return;
        }
        findViewById(R.id.taggedContainer).setVisibility(VISIBLE);
        User first = taggedUsers.get(0);
        // The first tagged user is stored on the view's tag, where getUserIdFromTag reads it back.
        tagged.setTag(first);
        tagged.setText(getContext().getString(R.string.post_with_user, first.getFirstName() + " " + first.getLastName()));
        if (taggedUsers.size() > 1) {
            others.setVisibility(VISIBLE);
            // For three tagged users the text names the first, and the plural reads two others.
            others.setText(getResources().getQuantityString(R.plurals.post_other, taggedUsers.size() - 1, taggedUsers.size() - 1));
        } else {
            others.setVisibility(GONE);
        }
    }

    /** The ids of the post's tagged friends; the view's tag holds the first of them. */
    public ArrayList<String> getUserIdFromTag(TextView taggedText) {
        ArrayList<String> ids = new ArrayList<>();
        for (User user : taggedUsers) {
            ids.add(user.get_id());
        }
        // The tag can hold a user no longer in taggedUsers; that user is put first, and one
        // already listed is not added twice.
        Object first = taggedText.getTag();
        if (first instanceof User && !ids.contains(((User) first).get_id())) {
            ids.add(0, ((User) first).get_id());
        }
        return ids;
    }

    // endregion

    // region Shared post

    public void bindSharedPost(Post sharedPost, boolean isSharedPostComment, boolean showMedia) {
        // A null shared post hides the box instead of leaving old content visible.
        if (sharedPost == null) {
            hideSharedContent();
            return;
        }
        findViewById(R.id.sharedPostContainer).setVisibility(VISIBLE);
        User owner = sharedPost.getOwner();
        if (owner != null) {
            ((TextView) findViewById(R.id.sharedPostNameText)).setText(owner.getFirstName() + " " + owner.getLastName());
        }
        ((TextView) findViewById(R.id.sharedPostCaptionText)).setText(sharedPost.getTextClean());
        List<User> sharedTagged = sharedPost.getUnmanagedTaggedUsers();
        TextView sharedTaggedText = (TextView) findViewById(R.id.sharePostTaggedText);
        if (!sharedTagged.isEmpty()) {
            sharedTaggedText.setTag(sharedTagged.get(0));
            sharedTaggedText.setText(getContext().getString(R.string.post_with_user,
                    sharedTagged.get(0).getFirstName() + " " + sharedTagged.get(0).getLastName()));
            sharedTaggedText.setVisibility(VISIBLE);
        } else {
            sharedTaggedText.setVisibility(GONE);
        }
        // With showMedia, the shared post's media and videoPath replace this view's own.
        if (showMedia) {
            bindMedia(sharedPost);
        }
    }

    public void hideSharedContent() {
        findViewById(R.id.sharedPostContainer).setVisibility(GONE);
    }

    /**
     * Clears both texts before hiding, so a reused view shows no stale shared content when shown
     * again.
     */
    public void clearSharedPost() {
        ((TextView) findViewById(R.id.sharedPostNameText)).setText("");
        ((TextView) findViewById(R.id.sharedPostCaptionText)).setText("");
        hideSharedContent();
    }

    // endregion

    // region Opening screens

    /** Opens the profile of the given user (the owner or a tagged friend). */
    public void showError(String userId) {
        IntentsKt.openContactProfile(getContext(), userId, true);
    }

    public void openVideo(String url, String postId) {
        IntentsKt.openExoPlayerForPost(getContext(), url, postId, true);
    }

    /** Plays the video, or opens the photos at the current page. */
    public void openMedia() {
        if (postData == null) return;
        // A video takes precedence; photos open only when there is no video URL.
        if (!TextUtils.isEmpty(postData.getVideoUrl())) {
            openVideo(postData.getVideoUrl(), postData.get_id());
        } else if (imagePagerAdapter.getImageCount() > 0) {
            // The current pager page is passed so the viewer opens on the photo being shown; the
            // whole set travels as a JSON string.
            PostImages images = new PostImages("", imagePagerAdapter.getImages(), getPager().getCurrentItem(), postData.get_id(), null);
            IntentsKt.openPhotoPost(getContext(), new com.google.gson.Gson().toJson(images), postData.get_id(),
                    privacyFilter, postData.get_id(), fromCommentActivity);
        }
    }

    /** Opens the users who shared the post. */
    public void openLikers(String postId, Integer sharesCount) {
        IntentsKt.openSharer(getContext(), postId, sharesCount);
    }

    /** Lists the post's tagged friends; choosing one opens the profile. */
    public void openSharedUsers(String postId, final ArrayList<String> userIds) {
        // The dialog needs a FragmentActivity's support fragment manager; with an empty list
        // nothing is shown.
        if (!(getContext() instanceof FragmentActivity) || userIds.isEmpty()) return;
        ArrayList<String> names = new ArrayList<>();
        for (String id : userIds) {
            // An id not found among taggedUsers is shown as the raw id.
            String name = id;
            for (User user : taggedUsers) {
                if (id.equals(user.get_id())) name = user.getFirstName() + " " + user.getLastName();
            }
            names.add(name);
        }
        BottomMenuDialog dialog = BottomMenuDialog.Factory.newInstance(names, "", null);
        dialog.setListener(new BottomMenuDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selection) {
                // Any selection outside the list is ignored.
                if (selection > -1 && selection < userIds.size()) showError(userIds.get(selection));
            }
        });
        // The post id serves as the fragment tag.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), postId);
    }

    // endregion

    // region Editor

    /** The post as typed in the editor, for upload or edit. */
    public Post getPost() {
        // A bound post is changed in place and returned; a new Post is built only when none is
        // bound.
        Post post = postData != null ? postData : new Post();
        // Both text and textClean receive the same raw editor text.
        String text = getCaptionEditor().getText().toString();
        post.setText(text);
        post.setTextClean(text);
        post.setPublic(isPublic);
        post.setLocation(location);
        post.setLat(lat);
        post.setLng(lng);
        post.setUnmanagedTaggedUsers(new ArrayList<>(taggedUsers));
        ArrayList<String> taggedIds = new ArrayList<>();
        // Tagged ids are rebuilt from taggedUsers each call, in the same order.
        for (User user : taggedUsers) taggedIds.add(user.get_id());
        post.setTaggedUserIds(taggedIds);
        // Mention ids come from the editor's mention spans, and the users from mentionedUsers.
        post.setUnmanagedMentionUserIds(new ArrayList<>(getCaptionEditor().getPersonMentionsId()));
        post.setUnmanagedMentionedUsers(new ArrayList<>(mentionedUsers));
        // When editing an existing post, its media fields are left as they were.
        if (!editPost) {
            // A video post's pager holds the video's thumbnail: it goes up as the videoThumbnail, not as a photo.
            boolean video = !TextUtils.isEmpty(videoPath);
            post.setUnmanagedImageUrls(video ? new ArrayList<>() : new ArrayList<>(imagePagerAdapter.getImages()));
            // The thumbnail is the first pager entry, or null when the pager is empty.
            post.setVideoThumbnailUrl(video && !imagePagerAdapter.getImages().isEmpty() ? imagePagerAdapter.getImages().get(0) : null);
            // A post without a video gets an empty string, not null.
            post.setVideoUrl(videoPath == null ? "" : videoPath);
        }
        return post;
    }

    /** The local files chosen for upload: the photos, or the video. */
    public List<String> getSelectedFiles() {
        // For a video, the upload is the video file alone, not its thumbnail.
        if (!TextUtils.isEmpty(videoPath)) {
            ArrayList<String> files = new ArrayList<>();
            files.add(videoPath);
            return files;
        }
        return imagePagerAdapter.getImages();
    }

    /**
     * isPublic, the edit flags and currentUserId survive a clear; only the content is reset.
     */
    public void clearPost() {
        postData = null;
        videoPath = null;
        location = null;
        lat = null;
        lng = null;
        taggedUsers.clear();
        mentionedUsers.clear();
        getCaptionEditor().setText("");
        imagePagerAdapter.clearImages();
        findViewById(R.id.mediaPreviewContainer).setVisibility(GONE);
        // Runs after taggedUsers is cleared so the tag row hides.
        bindTaggedUsers();
        // Passing null clears the stored coordinates and hides the location text.
        setLocationData(null, null, null);
    }

    public void setImages(ArrayList<String> images, boolean scrollToEnd, boolean editableImages) {
        // Photos replace any video, so videoPath is dropped first.
        videoPath = null;
        imagePagerAdapter.setImages(images, editableImages, editableImages, MAX_IMAGES);
        findViewById(R.id.playImage).setVisibility(GONE);
        findViewById(R.id.removeVideoView).setVisibility(GONE);
        findViewById(R.id.mediaPreviewContainer).setVisibility(images.isEmpty() ? GONE : VISIBLE);
        PageIndicatorView indicator = (PageIndicatorView) findViewById(R.id.pageIndicatorView);
        indicator.setCount(imagePagerAdapter.getCount());
        indicator.setVisibility(imagePagerAdapter.getCount() > 1 ? VISIBLE : GONE);
        // Lands on the newest photo: with three pages this goes to page 2.
        if (scrollToEnd && imagePagerAdapter.getCount() > 0) {
            getPager().setCurrentItem(imagePagerAdapter.getCount() - 1);
        }
        // Kept in step with postData so a restored post holds the same photos.
        if (postData != null) postData.setUnmanagedImageUrls(new ArrayList<>(images));
        // The handler learns whether there is still content after the change, for example after
        // the last photo is removed.
        if (interactionHandler != null) interactionHandler.onCaptionStateChanged(hasContent());
    }

    public void replaceImage(String path, int position) {
        // Unlike setImages, this does not notify the interaction handler.
        imagePagerAdapter.replaceImage(path, position);
    }

    public void setVideo(String path, String thumb, boolean editableVideo) {
        videoPath = path;
        ArrayList<String> thumbs = new ArrayList<>();
        thumbs.add(thumb);
        // A video always takes one page with a cap of 1.
        imagePagerAdapter.setImages(thumbs, false, editableVideo, 1);
        findViewById(R.id.mediaPreviewContainer).setVisibility(VISIBLE);
        findViewById(R.id.playImage).setVisibility(VISIBLE);
        // The remove button follows the editor mode, not the editableVideo argument.
        findViewById(R.id.removeVideoView).setVisibility(editable ? VISIBLE : GONE);
        ((PageIndicatorView) findViewById(R.id.pageIndicatorView)).setVisibility(GONE);
        // Mirrors the path into postData, as setImages does for photos.
        if (postData != null) postData.setVideoUrl(path);
        if (interactionHandler != null) interactionHandler.onCaptionStateChanged(hasContent());
    }

    public void showVideoLoading() {
        findViewById(R.id.videoLoadingProgressBar).setVisibility(VISIBLE);
    }

    public void hideVideoLoading() {
        findViewById(R.id.videoLoadingProgressBar).setVisibility(GONE);
    }

    public void setLocationData(String location, Double lat, Double lng) {
        this.location = location;
        this.lat = lat;
        // Stored as given, so getPost can send null coordinates.
        this.lng = lng;
        TextView text = (TextView) findViewById(R.id.postLocationText);
        text.setText(location == null ? "" : location);
        // Null and empty locations both hide the text.
        text.setVisibility(TextUtils.isEmpty(location) ? GONE : VISIBLE);
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
        // Also written to postData, so a restored post keeps the choice.
        if (postData != null) postData.setPublic(isPublic);
    }

    public void setShareLabel(String label, int iconRes) {
        TextView shareLabel = (TextView) findViewById(R.id.shareLabel);
        shareLabel.setText(label);
        // The icon goes on the label's start side and on the privacy icon next to the date.
        shareLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        ((ImageView) findViewById(R.id.postShareFilter)).setImageResource(iconRes);
    }

    /** Tags the chosen friends; selectionStart keeps the caption's cursor where it was. */
    public void setTaggedUsers(ArrayList<User> users, int selectionStart) {
        // Null becomes an empty list; otherwise a copy, so the caller's list can change without
        // effect here.
        taggedUsers = users == null ? new ArrayList<User>() : new ArrayList<>(users);
        bindTaggedUsers();
        // The cursor moves only for positions inside the text: -1 is skipped, as is 12 in a
        // caption of length 10.
        if (selectionStart > -1 && selectionStart <= getCaptionEditor().getText().length()) {
            getCaptionEditor().setSelection(selectionStart);
        }
        // Tags alone can make the post count as having content.
        if (interactionHandler != null) interactionHandler.onCaptionStateChanged(hasContent());
    }

    /** Adds a mention picked in MentionActivity to the caption. */
    public void addMention(User user) {
        for (User mentioned : mentionedUsers) {
            // A user whose id already appears is not added again; entries with a null id are
            // skipped in the comparison.
            if (mentioned.get_id() != null && mentioned.get_id().equals(user.get_id())) return;
        }
        // Only the mention list changes; the editor text and the interaction handler are not
        // touched here.
        mentionedUsers.add(user);
    }

    // endregion
}
