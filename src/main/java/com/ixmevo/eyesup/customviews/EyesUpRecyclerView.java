/*
 * Wraps a RecyclerView in a RelativeLayout along with a SwipeRefreshLayout, two load-more progress
 * bars (one for each end of the list) and several overlay containers for empty, error and
 * customizable states, all inflated from one layout and looked up through a per-id view cache.
 * ScrollListener reports each scroll back into checkAutoLoadMore. That method compares the last
 * visible position with the item count and calls the PullEventListener once, then waits until
 * isLoadingMore is cleared again. updateViewState picks which overlays show for an integer state
 * code, and configureEmptyView and configureCustomizeView fill those overlays in beforehand.
 * Refresh and load-more flags are plain fields read on the calling thread, while the matching
 * spinner changes are posted to the view's message queue.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.HashMap;

/**
 * Implements OnClickListener only to receive clicks from the createButton and nearbyButton inside
 * the overlays, which configureEmptyView and configureCustomizeView register with this view.
 */
public final class EyesUpRecyclerView
  extends RelativeLayout
  implements View.OnClickListener
{
  /**
   * SystemClock.elapsedRealtime value of the last accepted click; it starts at 0, so the first
   * click is accepted.
   */
  private long lastClickTime;
  /**
   * Set to true by configureEmptyView when isCenter is passed with a non-empty animation name, and
   * never set back to false; state 3 in updateViewState uses it to choose the centered empty
   * container over the top-aligned one.
   */
  private boolean centerEmpty;
  /**
   * Copied from the active layout manager's getReverseLayout when a manager is set and again on
   * each checkAutoLoadMore; it decides which end's progress bar shows and which load-more test
   * runs.
   */
  private boolean isReverse;
  /**
   * When true, ScrollListener skips checkAutoLoadMore, so scrolling starts no load-more request.
   */
  private boolean forceLoadMore;
  /**
   * Both manager fields can be non-null at once, since neither setter clears the other;
   * checkAutoLoadMore and ScrollListener then use the linear one, while scrollToPosition and
   * jumpToPosition drive both.
   */
  private EyesUpLinearLayoutManager linearLayoutManager;
  private EyesUpGridLayoutManager gridLayoutManager;
  /**
   * Set to true right before PullEventListener.onPullLoad fires and cleared only through
   * setLoadingMore(false); while it is true, checkAutoLoadMore and the swipe refresh listener do
   * nothing, so each page load sends one request until it is cleared.
   */
  private boolean isLoadingMore;
  /**
   * Read by setupListeners at inflate time; it is false by default, so swiping stays disabled
   * until setPullToRefreshEnabled or setRefreshEventListener turns it on.
   */
  private boolean pullToRefreshEnabled;
  private boolean isRefreshing;
  /**
   * Set by markLoadFinished and never reset; once true, ScrollListener lets scrolling reach
   * checkAutoLoadMore without the network and server checks.
   */
  private boolean loadFinished;
  private PullEventListener pullEventListener;
  private RefreshEventListener refreshEventListener;
  private OnVerticalScrollListener onVerticalScrollListener;
  private OnEmptyListener onEmptyListener;
  /**
   * Raw map from boxed view id to the view found for it, created on first use by findCachedView.
   */
  private HashMap viewCache;
  /**
   * Stays -1 until the first updateViewState call, which stores the state even when it changes
   * nothing on screen.
   */
  private int viewState = -1;
  /**
   * The true default is overwritten with false in initView, so auto load more stays off until
   * setLoadingMoreEnable(true) is called.
   */
  private boolean loadingMoreEnable = true;
  /**
   * When false, the non-reversed load-more test fires only once the very last adapter item is the
   * last visible one.
   */
  private boolean enablePrefetch = true;
  /**
   * Built during field initialization, right after the superclass constructor and before initView,
   * and attached to the inner RecyclerView in setupListeners.
   */
  private RecyclerView.OnScrollListener scrollListener = ((RecyclerView.OnScrollListener)(new ScrollListener(this)));
  
  public EyesUpRecyclerView(Context context)
  {
    super(context);
    // isInEditMode is true in a layout editor preview; skipping initView there leaves this view
    // without its inflated children.
    if (!this.isInEditMode()) {
      this.initView(context, (AttributeSet)null);
    }
    
  }
  
  public EyesUpRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    if (!this.isInEditMode()) {
      this.initView(context, attrs);
    }
    
  }
  
  public EyesUpRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    if (!this.isInEditMode()) {
      this.initView(context, attrs);
    }
    
  }
  
  public EyesUpRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    if (!this.isInEditMode()) {
      this.initView(context, attrs);
    }
    
  }
  
  private final void initView(Context context, AttributeSet attrs)
  {
    // Inflates the child layout directly into this view, so findViewById on this view reaches the
    // swipe layout, recycler, progress bars and overlay containers.
    LayoutInflater.from(context).inflate(R.layout.eyesup_recyclerview, (ViewGroup)this);
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayout);
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setColorSchemeResources(new int[]{R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimaryLight, R.color.purple});
    }
    
    // Turns auto load more off right after inflation; callers opt in with
    // setLoadingMoreEnable(true).
    this.setLoadingMoreEnable(false);
    ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMore);
    if (progressBar != null) {
      ViewUtilsKt.hide(progressBar);
    }
    
    progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMoreReverse);
    if (progressBar != null) {
      ViewUtilsKt.hide(progressBar);
    }
    
    // With a null context there is no TypedArray, and both paddings below fall back to 0.
    TypedArray ta = context != null ? context.obtainStyledAttributes(attrs, R.styleable.EyesUpRecyclerView, 0, 0) : null;
    
    try {
      // Index 0 of the EyesUpRecyclerView styleable is read as bottom padding and index 1 as top
      // padding, both in pixels with a default of 0; the recycler's left and right padding are set
      // to 0.
      int paddingBottom = ta != null ? ta.getDimensionPixelSize(0, 0) : 0;
      int paddingTop = ta != null ? ta.getDimensionPixelSize(1, 0) : 0;
      RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
      if (recycler != null) {
        recycler.setPadding(0, paddingTop, 0, paddingBottom);
      }
    } finally {
      // recycle hands the TypedArray back to the framework; the finally block runs it even when a
      // lookup throws.
      if (ta != null) {
        ta.recycle();
      }
      
    }
    
  }
  
  // Applies the default arguments selected by the mask bits.
  public static void updateViewStateDefault(EyesUpRecyclerView view, int state, boolean forceSetState, int emptyDescription, int mask, Object unused) {
    // Only the value-2 bit is read: mask 2 turns forceSetState on, which is what lets
    // updateViewState act when emptyDescription is 0 or less.
    if ((mask & 2) != 0) {
      forceSetState = true;
    }
    
    view.updateViewState(state, forceSetState, emptyDescription);
  }
  
  // Applies the default arguments selected by the mask bits.
  public static void configureCustomizeViewDefault(EyesUpRecyclerView view, String animationViewFile, String title, String description, String titleButton, int buttonBackground, int buttonTextColor, boolean withButton, boolean repeatAni, boolean withText, int mask, Object unused) {
    // Each bit from 2 to 256 replaces one argument, in order from title to withText, while
    // animationViewFile is always used as passed; for example mask 6 (2 | 4) blanks title and
    // description and keeps the rest as given.
    if ((mask & 2) != 0) {
      title = "";
    }

    if ((mask & 4) != 0) {
      description = "";
    }

    if ((mask & 8) != 0) {
      titleButton = "";
    }

    if ((mask & 16) != 0) {
      buttonBackground = R.drawable.shape_round_blue;
    }

    if ((mask & 32) != 0) {
      buttonTextColor = R.color.text_empty_blue_selector;
    }

    if ((mask & 64) != 0) {
      withButton = true;
    }

    if ((mask & 128) != 0) {
      repeatAni = false;
    }

    if ((mask & 256) != 0) {
      withText = true;
    }

    view.configureCustomizeView(animationViewFile, title, description, titleButton, buttonBackground, buttonTextColor, withButton, repeatAni, withText);
  }
  
  // Applies the default arguments selected by the mask bits.
  public static void configureEmptyViewDefault(EyesUpRecyclerView view, String animationViewFile, String title, String description, String titleButton, int buttonBackground, int buttonTextColor, boolean withButton, boolean repeatAni, boolean withText, boolean isCenter, int mask, Object unused) {
    // Same bit layout as configureCustomizeViewDefault plus bit 512, which forces isCenter to
    // false; mask 576 (64 | 512) shows the create button in the top-aligned empty container.
    if ((mask & 2) != 0) {
      title = "";
    }

    if ((mask & 4) != 0) {
      description = "";
    }

    if ((mask & 8) != 0) {
      titleButton = "";
    }

    if ((mask & 16) != 0) {
      buttonBackground = R.drawable.shape_round_blue;
    }

    if ((mask & 32) != 0) {
      buttonTextColor = R.color.text_empty_blue_selector;
    }

    if ((mask & 64) != 0) {
      withButton = true;
    }

    if ((mask & 128) != 0) {
      repeatAni = false;
    }

    if ((mask & 256) != 0) {
      withText = true;
    }

    if ((mask & 512) != 0) {
      isCenter = false;
    }

    view.configureEmptyView(animationViewFile, title, description, titleButton, buttonBackground, buttonTextColor, withButton, repeatAni, withText, isCenter);
  }
  
  /**
   * Static accessors such as this one let ScrollListener and the anonymous listeners read private
   * flags.
   */
  public static final boolean isLoadingMoreOf(EyesUpRecyclerView view) {
    return view.isLoadingMore;
  }
  
  public static final boolean isLoadFinishedOf(EyesUpRecyclerView view) {
    return view.loadFinished;
  }
  
  /**
   * Runs from onFinishInflate. The swipe gesture is enabled or disabled from the current flag, and
   * the shared scroll listener is added to the recycler here, so scroll-driven load more depends
   * on this call.
   */
  private final void setupListeners() {
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayout);
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setEnabled(this.pullToRefreshEnabled);
    }
    
    if (this.pullToRefreshEnabled) {
      swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayout);
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)(new SwipeRefreshLayout.OnRefreshListener() {
          public final void onRefresh() {
            // A swipe is ignored while a refresh or a load-more is already in progress, so a swipe
            // cannot start a refresh while a page load is pending; isRefreshing itself is not set
            // here.
            if (!EyesUpRecyclerView.this.isRefreshing() && !EyesUpRecyclerView.isLoadingMoreOf(EyesUpRecyclerView.this)) {
              EyesUpRecyclerView.RefreshEventListener listener = EyesUpRecyclerView.this.getRefreshEventListener();
              if (listener != null) {
                listener.onRefresh2();
              }
            }
            
          }
        }));
      }
    }
    
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    if (recycler != null) {
      recycler.addOnScrollListener(this.scrollListener);
    }
    
  }
  
  public static final boolean isLoadingMoreEnabledOf(EyesUpRecyclerView view) {
    return view.loadingMoreEnable;
  }
  
  /**
   * Leaves isLoadingMore alone; checkAutoLoadMore sets it before calling here.
   */
  private final void triggerLoadMore() {
    if (this.pullEventListener != null) {
      PullEventListener listener = this.pullEventListener;
      if (listener != null) {
        listener.onPullLoad();
      }
    }
    
  }
  
  public static final boolean isReverseOf(EyesUpRecyclerView view) {
    return view.isReverse;
  }
  
  /**
   * Called from ScrollListener.onScrolled with its speed estimate. It reads the visible range from
   * the linear manager first, else from the grid manager, and refreshes isReverse. It then works
   * out how many items ahead to start loading, and on a hit sets isLoadingMore and calls the
   * PullEventListener. With loadingMoreEnable off it clears loading more instead, which also
   * clears refreshing through updateLoadMoreProgress.
   */
  public final void checkAutoLoadMore(int scrollSpeed) {
    if (this.loadingMoreEnable) {
      RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
      // childCount counts the views attached to the recycler, roughly the items on screen, not the
      // adapter size.
      double childCount;
      if (recycler != null) {
        childCount = (double)recycler.getChildCount();
      } else {
        childCount = 0.0D;
      }

      int prefetchCount;
      int firstVisibleItemPosition;
      int lastVisibleItemPosition;
      int itemCount;
      if (this.linearLayoutManager != null) {
        EyesUpLinearLayoutManager layoutManager = this.linearLayoutManager;
        firstVisibleItemPosition = layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
        lastVisibleItemPosition = layoutManager != null ? layoutManager.findLastVisibleItemPosition() : 0;
        itemCount = layoutManager != null ? layoutManager.getItemCount() : 0;
        // Refreshed from the manager on every check, so a later setReverseLayout on the manager is
        // picked up here.
        this.isReverse = layoutManager != null ? layoutManager.getReverseLayout() : false;
        // This is last minus first, one less than the visible count; when it is 0 or below, for a
        // single visible row, the division below falls back to childCount alone.
        int visibleItemCount = lastVisibleItemPosition - firstVisibleItemPosition;
        // The faster the list scrolls, the further ahead the next page is requested.
        double prefetchMultiplier = scrollSpeed <= 1 ? 1.0D : (scrollSpeed <= 3 ? 3.0D : 4.0D);
        // Example: 10 attached views with first 5 and last 9 give 10 / 4 = 2.5; at scrollSpeed 2
        // the multiplier is 3, so prefetchCount is ceil(7.5) = 8. With 20 items, 9 + 8 = 17 stays
        // below 20 and nothing loads yet, while with 17 items it would load.
        prefetchCount = (int)Math.ceil((visibleItemCount > 0 ? childCount / visibleItemCount : childCount) * prefetchMultiplier);
      } else if (this.gridLayoutManager != null) {
        EyesUpGridLayoutManager layoutManager = this.gridLayoutManager;
        firstVisibleItemPosition = layoutManager != null ? layoutManager.findFirstVisibleItemPosition() : 0;
        lastVisibleItemPosition = layoutManager != null ? layoutManager.findLastVisibleItemPosition() : 0;
        itemCount = layoutManager != null ? layoutManager.getItemCount() : 0;
        this.isReverse = layoutManager != null ? layoutManager.getReverseLayout() : false;
        // For a grid the look-ahead is one row's worth of items, the span count, with no speed
        // scaling.
        prefetchCount = layoutManager != null ? layoutManager.getSpanCount() : 0;
      } else {
        // With no layout manager every value is 0, and itemCount 0 blocks both load tests below.
        prefetchCount = 0;
        lastVisibleItemPosition = 0;
        itemCount = 0;
        firstVisibleItemPosition = 0;
      }

      // In a reversed layout the first and last visible positions must both be above 0, so no load
      // starts while item 0 is the first visible; an empty recycler passes the distance test.
      if (this.isReverse) {
        if ((childCount <= 0 || prefetchCount + lastVisibleItemPosition >= itemCount) && !this.isRefreshing && !this.isLoadingMore && itemCount != 0 && firstVisibleItemPosition > 0 && lastVisibleItemPosition > 0) {
          this.isLoadingMore = true;
          this.triggerLoadMore();
        }
      } else if (!this.isRefreshing && !this.isLoadingMore && itemCount != 0 && (!this.enablePrefetch && lastVisibleItemPosition == itemCount - 1 || this.enablePrefetch && (childCount <= 0 || lastVisibleItemPosition + prefetchCount >= itemCount))) {
        this.isLoadingMore = true;
        this.triggerLoadMore();
      }
    } else {
      // Hides both load-more bars and posts setRefreshing(false) through updateLoadMoreProgress.
      this.setLoadingMore(false);
    }

  }
  
  /**
   * emptyDescription doubles as the empty flag: 0 or below counts as an empty adapter, and the
   * codes -1 to -4 pick the text in state 5. The state is always stored, but with an empty adapter
   * nothing else happens unless forceSetState is true, so updateViewState(3, false, 0) only
   * records 3. With emptyDescription above 0, the branches that need an empty adapter are skipped,
   * and only states 6 and 8 differ from the final branch.
   */
  public final void updateViewState(int state, boolean forceSetState, int emptyDescription) {
    boolean isAdapterEmpty = emptyDescription <= 0;
    this.viewState = state;
    // The test is false only for an empty adapter without forceSetState.
    if (!isAdapterEmpty && !forceSetState || forceSetState) {
      if (isAdapterEmpty && state == 1) {
        // setLoadingMore(false) posts setRefreshing(false) through updateLoadMoreProgress, so
        // setRefreshing(true) has to come after it; the posted runnables run in order and the true
        // one lands last.
        this.setLoadingMore(false);
        this.setRefreshing(true);
        return;
      } else if (isAdapterEmpty && state == 2) {
        this.setRefreshing(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        this.setLoadingMore(false);
        this.setLoadingMoreEnable(false);
        container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.show(container);
        return;
      } else if (isAdapterEmpty && state == 7 && !NetworkUtils.hasNetworkConnection(this.getContext())) {
        this.setRefreshing(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        this.setLoadingMore(false);
        this.setLoadingMoreEnable(false);
        RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
        ViewUtilsKt.makeInvisible(recycler);
        container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.show(container);
        return;
      } else if (isAdapterEmpty && state == 4) {
        this.setRefreshing(false);
        this.setLoadingMore(false);
        this.setLoadingMoreEnable(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        TextView inlineText = (TextView)this.findCachedView(R.id.emptyInlineText);
        ViewUtilsKt.hide(inlineText);
        ViewUtilsKt.show(this.findCachedView(R.id.constraintLayout));
        View container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.show(container);
        container = this.findCachedView(R.id.emptyViewContainer);
        LottieAnimationView animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        ViewUtilsKt.show(animationView);
        container = this.findCachedView(R.id.emptyViewContainer);
        TextView titleText = (TextView)container.findViewById(R.id.emptyTitleText);
        ViewUtilsKt.show(titleText);
        container = this.findCachedView(R.id.emptyViewContainer);
        ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).setAnimation("empty_search.json");
        container = this.findCachedView(R.id.emptyViewContainer);
        ((TextView)container.findViewById(R.id.emptyTitleText)).setText((CharSequence)this.getContext().getString(R.string.empty_search_title));
        container = this.findCachedView(R.id.emptyViewContainer);
        ((TextView)container.findViewById(R.id.emptyDescriptionText)).setText((CharSequence)this.getContext().getString(R.string.empty_search_description));
        container = this.findCachedView(R.id.emptyViewContainer);
        Button createButton = (Button)container.findViewById(R.id.createButton);
        ViewUtilsKt.hide(createButton);
        container = this.findCachedView(R.id.emptyViewContainer);
        animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        // Checking isAnimating keeps a repeated call from restarting an animation that is already
        // playing.
        if (!animationView.isAnimating()) {
          container = this.findCachedView(R.id.emptyViewContainer);
          ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).playAnimation();
        }
        return;
      } else if (isAdapterEmpty && state == 5) {
        this.setRefreshing(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        ConstraintLayout constraintLayout = (ConstraintLayout)this.findCachedView(R.id.constraintLayout);
        ViewUtilsKt.makeInvisible(constraintLayout);
        container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.show(container);
        TextView inlineText = (TextView)this.findCachedView(R.id.emptyInlineText);
        ViewUtilsKt.show(inlineText);
        this.setLoadingMore(false);
        container = this.findCachedView(R.id.emptyViewContainer);
        LottieAnimationView animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        ViewUtilsKt.makeInvisible(animationView);
        container = this.findCachedView(R.id.emptyViewContainer);
        TextView titleText = (TextView)container.findViewById(R.id.emptyTitleText);
        ViewUtilsKt.makeInvisible(titleText);
        // emptyDescription -1 to -4 each pick a fixed string; any other value, such as 0 under
        // forceSetState, returns with the description text unchanged.
        if (emptyDescription == -1) {
          container = this.findCachedView(R.id.emptyViewContainer);
          ((TextView)container.findViewById(R.id.emptyDescriptionText)).setText((CharSequence)this.getContext().getString(R.string.no_followed_users));
        } else if (emptyDescription == -2) {
          container = this.findCachedView(R.id.emptyViewContainer);
          ((TextView)container.findViewById(R.id.emptyDescriptionText)).setText((CharSequence)this.getContext().getString(R.string.no_blocked_users));
        } else if (emptyDescription == -3) {
          container = this.findCachedView(R.id.emptyViewContainer);
          ((TextView)container.findViewById(R.id.emptyDescriptionText)).setText((CharSequence)this.getContext().getString(R.string.no_friends));
        } else {
          if (emptyDescription != -4) {
            return;
          }

          container = this.findCachedView(R.id.emptyViewContainer);
          ((TextView)container.findViewById(R.id.emptyDescriptionText)).setText((CharSequence)this.getContext().getString(R.string.no_followers));
        }
        return;
      } else if (state == 6) {
        this.setRefreshing(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        ViewUtilsKt.hide(container);
        RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
        ViewUtilsKt.hide(recycler);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.show(container);
        this.setLoadingMore(false);
        container = this.findCachedView(R.id.customizeViewContainer);
        LottieAnimationView animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        if (!animationView.isAnimating()) {
          container = this.findCachedView(R.id.customizeViewContainer);
          ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).playAnimation();
        }
        return;
      } else if (state == 8) {
        // Only posts the refresh spinner and shows the customize container; no other view is
        // hidden, and isLoadingMore is left as it was.
        this.setRefreshing(true);
        View container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.show(container);
        return;
      } else if (isAdapterEmpty && state == 3) {
        this.setRefreshing(false);
        ViewUtilsKt.show(this.findCachedView(R.id.constraintLayout));
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        if (this.centerEmpty) {
          container = this.findCachedView(R.id.emptyViewContainerCenter);
          ViewUtilsKt.show(container);
          container = this.findCachedView(R.id.emptyViewContainer);
          ViewUtilsKt.hide(container);
          container = this.findCachedView(R.id.emptyViewContainerCenter);
          LottieAnimationView animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationViewCenter);
          if (!animationView.isAnimating()) {
            container = this.findCachedView(R.id.emptyViewContainerCenter);
            ((LottieAnimationView)container.findViewById(R.id.emptyAnimationViewCenter)).playAnimation();
          }
        } else {
          container = this.findCachedView(R.id.emptyViewContainer);
          ViewUtilsKt.show(container);
          container = this.findCachedView(R.id.emptyViewContainerCenter);
          ViewUtilsKt.hide(container);
          container = this.findCachedView(R.id.emptyViewContainer);
          LottieAnimationView animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
          if (!animationView.isAnimating()) {
            container = this.findCachedView(R.id.emptyViewContainer);
            ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).playAnimation();
          }
        }
      } else {
        // Default for every other state, and for any state when the adapter is not empty: all
        // overlays are hidden and the list and constraint layout are shown.
        this.setRefreshing(false);
        ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.emptyLoadingProgressBar);
        ViewUtilsKt.hide(progressBar);
        View container = this.findCachedView(R.id.emptyViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.emptyErrorViewContainer);
        ViewUtilsKt.hide(container);
        container = this.findCachedView(R.id.customizeViewContainer);
        ViewUtilsKt.hide(container);
        RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
        ViewUtilsKt.show(recycler);
        ViewUtilsKt.show(this.findCachedView(R.id.constraintLayout));
      }

      // Only the state 3 branch and the last branch reach this line. Every
      // other branch returns early and leaves isLoadingMore as it was.
      this.setLoadingMore(false);
    }

  }
  
  public final void addItemDecoration(RecyclerView.ItemDecoration decor) {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    if (recycler != null) {
      recycler.addItemDecoration(decor);
    }
    
  }
  
  /**
   * Fills the customize container that states 6 and 8 show. An empty animationViewFile leaves the
   * current animation and its loop setting untouched, while the description is always replaced.
   * The title is shown with the new text or hidden according to withText. With withButton, the
   * nearby button gets its text, background, text colors and this view as click handler.
   * buttonBackground is used as a drawable resource and buttonTextColor as a color resource read
   * as a ColorStateList.
   */
  public final void configureCustomizeView(String animationViewFile, String title, String description, String titleButton, int buttonBackground, int buttonTextColor, boolean withButton, boolean repeatAni, boolean withText) {
    LottieAnimationView animationView;
    View container;
    if (animationViewFile.length() > 0) {
      container = this.findCachedView(R.id.customizeViewContainer);
      animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
      if (animationView != null) {
        ViewUtilsKt.show(animationView);
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
      if (animationView != null) {
        animationView.setAnimation(animationViewFile);
      }
      container = this.findCachedView(R.id.customizeViewContainer);
      ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).loop(repeatAni);
    }

    container = this.findCachedView(R.id.customizeViewContainer);
    TextView descriptionText = (TextView)container.findViewById(R.id.emptyDescriptionText);
    if (descriptionText != null) {
      descriptionText.setText((CharSequence)description);
    }

    TextView titleText;
    if (withText) {
      container = this.findCachedView(R.id.customizeViewContainer);
      titleText = (TextView)container.findViewById(R.id.emptyTitleText);
      if (titleText != null) {
        ViewUtilsKt.show(titleText);
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      titleText = (TextView)container.findViewById(R.id.emptyTitleText);
      if (titleText != null) {
        titleText.setText((CharSequence)title);
      }
    } else {
      container = this.findCachedView(R.id.customizeViewContainer);
      titleText = (TextView)container.findViewById(R.id.emptyTitleText);
      if (titleText != null) {
        ViewUtilsKt.hide(titleText);
      }
    }

    Button button;
    if (withButton) {
      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      if (button != null) {
        ViewUtilsKt.show(button);
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      if (button != null) {
        button.setText((CharSequence)titleButton);
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      if (button != null) {
        button.setBackgroundResource(buttonBackground);
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      if (button != null) {
        button.setTextColor(ContextCompat.getColorStateList(this.getContext(), buttonTextColor));
      }

      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      if (button != null) {
        button.setOnClickListener((View.OnClickListener)this);
      }
    } else {
      container = this.findCachedView(R.id.customizeViewContainer);
      button = (Button)container.findViewById(R.id.nearbyButton);
      ViewUtilsKt.hide(button);
    }

  }
  
  /**
   * With isCenter, only the centered container changes, and only when animationViewFile is
   * non-empty: it gets the animation, loop setting and description, and centerEmpty is set, while
   * the title, button and color arguments go unused. Without isCenter, the top-aligned container
   * gets the animation and description only for a non-empty file, but its title and create button
   * are applied on every call. State 3 in updateViewState decides which container is shown.
   */
  public final void configureEmptyView(String animationViewFile, String title, String description, String titleButton, int buttonBackground, int buttonTextColor, boolean withButton, boolean repeatAni, boolean withText, boolean isCenter) {
    LottieAnimationView animationView;
    View container;
    if (isCenter) {
      if (animationViewFile.length() > 0) {
        this.centerEmpty = true;
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationViewCenter);
        ViewUtilsKt.show(animationView);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationViewCenter);
        if (animationView != null) {
          animationView.setAnimation(animationViewFile);
        }

        container = this.findCachedView(R.id.emptyViewContainerCenter);
        ((LottieAnimationView)container.findViewById(R.id.emptyAnimationViewCenter)).loop(repeatAni);
        container = this.findCachedView(R.id.emptyViewContainerCenter);
        TextView descriptionText = (TextView)container.findViewById(R.id.emptyDescriptionTextCenter);
        if (descriptionText != null) {
          descriptionText.setText((CharSequence)description);
        }
      }
    } else {
      if (animationViewFile.length() > 0) {
        container = this.findCachedView(R.id.emptyViewContainer);
        animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        if (animationView != null) {
          ViewUtilsKt.show(animationView);
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        animationView = (LottieAnimationView)container.findViewById(R.id.emptyAnimationView);
        if (animationView != null) {
          animationView.setAnimation(animationViewFile);
        }
        container = this.findCachedView(R.id.emptyViewContainer);
        ((LottieAnimationView)container.findViewById(R.id.emptyAnimationView)).loop(repeatAni);
        container = this.findCachedView(R.id.emptyViewContainer);
        TextView descriptionText = (TextView)container.findViewById(R.id.emptyDescriptionText);
        if (descriptionText != null) {
          descriptionText.setText((CharSequence)description);
        }
      }

      TextView titleText;
      if (withText) {
        container = this.findCachedView(R.id.emptyViewContainer);
        titleText = (TextView)container.findViewById(R.id.emptyTitleText);
        if (titleText != null) {
          ViewUtilsKt.show(titleText);
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        titleText = (TextView)container.findViewById(R.id.emptyTitleText);
        if (titleText != null) {
          titleText.setText((CharSequence)title);
        }
      } else {
        container = this.findCachedView(R.id.emptyViewContainer);
        titleText = (TextView)container.findViewById(R.id.emptyTitleText);
        if (titleText != null) {
          ViewUtilsKt.hide(titleText);
        }
      }

      Button button;
      if (withButton) {
        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        if (button != null) {
          ViewUtilsKt.show(button);
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        if (button != null) {
          button.setText((CharSequence)titleButton);
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        if (button != null) {
          button.setBackgroundResource(buttonBackground);
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        if (button != null) {
          button.setTextColor(ContextCompat.getColorStateList(this.getContext(), buttonTextColor));
        }

        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        if (button != null) {
          button.setOnClickListener((View.OnClickListener)this);
        }
      } else {
        container = this.findCachedView(R.id.emptyViewContainer);
        button = (Button)container.findViewById(R.id.createButton);
        ViewUtilsKt.hide(button);
      }
    }

  }
  
  /**
   * Shows the bar at the end picked by isReverse and hides the other. Hiding both also posts
   * setRefreshing(false), so setLoadingMore(false) ends a refresh spinner as well.
   */
  public final void updateLoadMoreProgress(boolean show) {
    ProgressBar progressBar;
    if (show) {
      if (this.isReverse) {
        progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMoreReverse);
        if (progressBar != null) {
          ViewUtilsKt.show(progressBar);
        }

        progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMore);
        if (progressBar != null) {
          ViewUtilsKt.hide(progressBar);
        }
      } else {
        progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMore);
        if (progressBar != null) {
          ViewUtilsKt.show(progressBar);
        }

        progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMoreReverse);
        if (progressBar != null) {
          ViewUtilsKt.hide(progressBar);
        }
      }
    } else {
      progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMore);
      if (progressBar != null) {
        ViewUtilsKt.hide(progressBar);
      }

      progressBar = (ProgressBar)this.findCachedView(R.id.progressBarLoadMoreReverse);
      if (progressBar != null) {
        ViewUtilsKt.hide(progressBar);
      }

      this.setRefreshing(false);
    }

  }
  
  public final boolean isRefreshing() {
    return this.isRefreshing;
  }
  
  /**
   * Once set, the flag stays set, and ScrollListener.onScrolled no longer waits for the network
   * and server checks before handling a scroll.
   */
  public final void markLoadFinished() {
    this.loadFinished = true;
  }
  
  /**
   * Animates through each manager's smoothScrollToPosition with a fresh empty RecyclerView.State;
   * if both managers are set, both are asked to scroll.
   */
  public final void scrollToPosition(int position) {
    EyesUpLinearLayoutManager linearManager = this.linearLayoutManager;
    if (linearManager != null) {
      RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
      linearManager.smoothScrollToPosition(recycler, new RecyclerView.State(), position);
    }

    EyesUpGridLayoutManager gridManager = this.gridLayoutManager;
    if (gridManager != null) {
      RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
      gridManager.smoothScrollToPosition(recycler, new RecyclerView.State(), position);
    }
  }
  
  public final void setEmptyErrorVisible(boolean isVisible) {
    View container = this.findCachedView(R.id.emptyErrorViewContainer);
    ViewUtilsKt.setVisibleIf(container, isVisible);
  }
  
  /**
   * Moves at once, without animation, through whichever managers are set.
   */
  public final void jumpToPosition(int position) {
    EyesUpLinearLayoutManager linearManager = this.linearLayoutManager;
    if (linearManager != null) {
      linearManager.scrollToPosition(position);
    }

    EyesUpGridLayoutManager gridManager = this.gridLayoutManager;
    if (gridManager != null) {
      gridManager.scrollToPosition(position);
    }

  }
  
  /**
   * Returns the first view found for each id and keeps it for the life of this object, so a view
   * swapped into the hierarchy later is not seen. A failed lookup stores null, which the next call
   * treats as a miss and searches again.
   */
  public View findCachedView(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    
    View view = (View)this.viewCache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      this.viewCache.put(id, view);
    }
    
    return view;
  }
  
  public final RecyclerView.Adapter<?> getAdapter() {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    return recycler.getAdapter();
  }
  
  /**
   * Counts views currently attached to the recycler, not adapter items.
   */
  public final int getCount() {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    return recycler != null ? recycler.getChildCount() : 0;
  }
  
  public final boolean getForceLoadMore() {
    return this.forceLoadMore;
  }
  
  public final EyesUpGridLayoutManager getGridLayoutManager() {
    return this.gridLayoutManager;
  }
  
  public final RecyclerView.ItemAnimator getItemAnimator() {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    return recycler != null ? recycler.getItemAnimator() : null;
  }
  
  public final EyesUpLinearLayoutManager getLinearLayoutManager() {
    return this.linearLayoutManager;
  }
  
  public final OnEmptyListener getOnEmptyListener() {
    return this.onEmptyListener;
  }
  
  public final OnVerticalScrollListener getOnVerticalScrollListener() {
    return this.onVerticalScrollListener;
  }
  
  public final PullEventListener getPullEventListener() {
    return this.pullEventListener;
  }
  
  public final RefreshEventListener getRefreshEventListener() {
    return this.refreshEventListener;
  }
  
  public final int getViewState() {
    return this.viewState;
  }
  
  /**
   * lastClickTime is updated for any click that passes the one-second gap, even on views other
   * than the two buttons; only createButton and nearbyButton reach OnEmptyListener.onEmptyAction.
   */
  public void onClick(View view) {
    // Ignore clicks that come within one second of the previous one.
    if (SystemClock.elapsedRealtime() - this.lastClickTime >= 1000) {
      this.lastClickTime = SystemClock.elapsedRealtime();
      Integer id = view != null ? Integer.valueOf(view.getId()) : null;
      if (id != null && (id.intValue() == R.id.createButton || id.intValue() == R.id.nearbyButton)) {
        OnEmptyListener listener = this.onEmptyListener;
        if (listener != null) {
          listener.onEmptyAction();
        }
      }

    }
  }
  
  /**
   * The framework calls this once the view's XML children are inflated, and the refresh and scroll
   * listeners are wired at this point.
   */
  protected void onFinishInflate() {
    super.onFinishInflate();
    this.setupListeners();
  }
  
  public final void setAdapter(RecyclerView.Adapter<?> adapter) {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    if (recycler != null) {
      recycler.setAdapter(adapter);
    }
    
  }
  
  public final void setEnablePrefetch(boolean enablePrefetch) {
    this.enablePrefetch = enablePrefetch;
  }
  
  public final void setForceLoadMore(boolean forceLoadMore) {
    this.forceLoadMore = forceLoadMore;
  }
  
  /**
   * Enables item prefetch on the manager, installs it on the recycler and caches its reverse flag;
   * the linear manager field is not cleared. A null manager removes the recycler's manager and
   * sets isReverse to false.
   */
  public final void setGridLayoutManager(EyesUpGridLayoutManager layoutManager) {
    if (layoutManager != null) {
      layoutManager.setItemPrefetchEnabled(true);
    }

    this.gridLayoutManager = layoutManager;
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    recycler.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
    this.isReverse = layoutManager != null ? layoutManager.getReverseLayout() : false;
  }
  
  public final void setHasFixedSize(boolean hasFixedSize) {
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    if (recycler != null) {
      recycler.setHasFixedSize(hasFixedSize);
    }
    
  }
  
  /**
   * A manager that is neither EyesUp type is ignored, and so is null.
   */
  public final void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
    if (layoutManager instanceof EyesUpLinearLayoutManager) {
      this.setLinearLayoutManager((EyesUpLinearLayoutManager)layoutManager);
    } else if (layoutManager instanceof EyesUpGridLayoutManager) {
      this.setGridLayoutManager((EyesUpGridLayoutManager)layoutManager);
    }
    
  }
  
  public final void setLinearLayoutManager(EyesUpLinearLayoutManager layoutManager) {
    if (layoutManager != null) {
      layoutManager.setItemPrefetchEnabled(true);
    }

    this.linearLayoutManager = layoutManager;
    RecyclerView recycler = (RecyclerView)this.findCachedView(R.id.eyesUpRecycler);
    recycler.setLayoutManager((RecyclerView.LayoutManager)layoutManager);
    this.isReverse = layoutManager != null ? layoutManager.getReverseLayout() : false;
  }
  
  /**
   * Passing false also posts setRefreshing(false) through updateLoadMoreProgress.
   */
  public final void setLoadingMore(boolean isLoadingMore) {
    this.isLoadingMore = isLoadingMore;
    this.updateLoadMoreProgress(isLoadingMore);
  }
  
  public final boolean getLoadingMoreEnable() {
    return this.loadingMoreEnable;
  }
  
  public final void setLoadingMoreEnable(boolean loadingMoreEnable) {
    this.loadingMoreEnable = loadingMoreEnable;
  }
  
  public final void setOnEmptyListener(OnEmptyListener onEmptyListener) {
    this.onEmptyListener = onEmptyListener;
  }
  
  public final void setOnVerticalScrollListener(OnVerticalScrollListener onVerticalScrollListener) {
    this.onVerticalScrollListener = onVerticalScrollListener;
  }
  
  public final void setPullEventListener(PullEventListener pullEventListener) {
    this.pullEventListener = pullEventListener;
  }
  
  /**
   * The flag changes at once, but the swipe layout is enabled inside a post, so that change lands
   * after the current message finishes. Turning it off keeps the existing refresh listener and
   * only disables the gesture.
   */
  public final void setPullToRefreshEnabled(final boolean enabled) {
    this.pullToRefreshEnabled = enabled;
    this.post((Runnable)(new Runnable() {
      public final void run() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)EyesUpRecyclerView.this.findCachedView(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
          swipeRefreshLayout.setEnabled(enabled);
        }

      }
    }));
    if (enabled) {
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)this.findCachedView(R.id.swipeRefreshLayout);
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)(new SwipeRefreshLayout.OnRefreshListener() {
          public final void onRefresh() {
            if (!EyesUpRecyclerView.this.isRefreshing() && !EyesUpRecyclerView.isLoadingMoreOf(EyesUpRecyclerView.this)) {
              EyesUpRecyclerView.RefreshEventListener listener = EyesUpRecyclerView.this.getRefreshEventListener();
              if (listener != null) {
                listener.onRefresh2();
              }
            }

          }
        }));
      }
    }

  }
  
  /**
   * Setting any listener, even null, also turns pull-to-refresh on.
   */
  public final void setRefreshEventListener(RefreshEventListener refreshEventListener) {
    this.refreshEventListener = refreshEventListener;
    this.setPullToRefreshEnabled(true);
  }
  
  /**
   * isRefreshing changes at once for checks such as checkAutoLoadMore and the swipe listener,
   * while the spinner and progress bars update later from the message queue.
   */
  public final void setRefreshing(final boolean refreshing) {
    this.isRefreshing = refreshing;
    this.post((Runnable)(new Runnable() {
      public final void run() {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)EyesUpRecyclerView.this.findCachedView(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
          swipeRefreshLayout.setRefreshing(refreshing);
        }
        
        // Only starting a refresh hides the load-more bars; stopping one leaves them as they are.
        if (refreshing) {
          ProgressBar progressBar = (ProgressBar)EyesUpRecyclerView.this.findCachedView(R.id.progressBarLoadMore);
          if (progressBar != null) {
            ViewUtilsKt.hide(progressBar);
          }
          
          progressBar = (ProgressBar)EyesUpRecyclerView.this.findCachedView(R.id.progressBarLoadMoreReverse);
          if (progressBar != null) {
            ViewUtilsKt.hide(progressBar);
          }
        }
        
      }
    }));
  }
  
  /**
   * Called once per auto load from checkAutoLoadMore, after isLoadingMore has been set; no further
   * load request follows until isLoadingMore is cleared through setLoadingMore(false), directly or
   * through updateViewState.
   */
  public interface PullEventListener {
    void onPullLoad();
  }
  
  /**
   * Called from the swipe refresh listener only when neither a refresh nor a load-more is in
   * progress; the view does not set isRefreshing itself before the call.
   */
  public interface RefreshEventListener {
    void onRefresh2();
  }
  
  /**
   * Driven by ScrollListener: the scrolled callbacks fire for each nonzero dy, while onReachTop
   * and onReachBottom fire only when its load-check gate passes.
   */
  public interface OnVerticalScrollListener {
    void onReachTop();
    
    void onScrolledUp(int dy);
    
    void onScrolledDown(int dy);
    
    void onReachBottom();
  }
  
  /**
   * Fired from onClick when the create or nearby button in an overlay is tapped.
   */
  public interface OnEmptyListener {
    void onEmptyAction();
  }
}
