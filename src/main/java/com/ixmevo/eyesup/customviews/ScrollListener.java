/*
 * Forwards RecyclerView scroll events to the owning EyesUpRecyclerView. It estimates scroll speed
 * from how often the first visible position changes, asks the owner to check for auto load more,
 * and reports top, bottom and scroll direction to the owner's OnVerticalScrollListener. It also
 * shows or hides the owner's two load-more bars when the list settles at an edge or is dragged
 * sharply back. The load check runs only while no refresh or load is active and the network and
 * server checks pass, or once the owner's loadFinished flag is set.
 */
package com.ixmevo.eyesup.customviews;

import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ServerManager2;
import com.ixmevo.eyesup.service.ConnectivityReceiver;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

public final class ScrollListener extends RecyclerView.OnScrollListener {
   /**
    * Position and time of the last change in first visible position; lastScrollTime starts at 0,
    * so the first estimate gives speed 0.
    */
   private int lastPosition;
   private long lastScrollTime;
   private int scrollSpeed;
   final EyesUpRecyclerView owner;

   ScrollListener(EyesUpRecyclerView owner) {
      super();
      this.owner = owner;
   }

   @Override
   public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      ProgressBar progressBar;
      // canScrollVertically(1) is false at the bottom edge; there, a non-reversed list with a load
      // running and loading enabled shows the bottom bar.
      if(!recyclerView.canScrollVertically(1)) {
         if(EyesUpRecyclerView.isReverseOf(this.owner) || !EyesUpRecyclerView.isLoadingMoreOf(this.owner) || !EyesUpRecyclerView.isLoadingMoreEnabledOf(this.owner)) {
            return;
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMore);
         if(progressBar != null) {
            ViewUtilsKt.show(progressBar);
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMoreReverse);
         if(progressBar != null) {
            ViewUtilsKt.hide(progressBar);
         }
      } else {
         // Reached while the list can still scroll down; the reverse bar appears only at the top
         // edge of a reversed list with a load running and loading enabled.
         if(recyclerView.canScrollVertically(-1) || !EyesUpRecyclerView.isReverseOf(this.owner) || !EyesUpRecyclerView.isLoadingMoreOf(this.owner) || !EyesUpRecyclerView.isLoadingMoreEnabledOf(this.owner)) {
            return;
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMoreReverse);
         if(progressBar != null) {
            ViewUtilsKt.show(progressBar);
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMore);
         if(progressBar != null) {
            ViewUtilsKt.hide(progressBar);
         }
      }

   }

   @Override
   public void onScrolled(RecyclerView eyesUpRecycler, int dx, int dy) {
      super.onScrolled(eyesUpRecycler, dx, dy);
      // When this gate fails, the else-if below ends a running load-more only on refresh or lost
      // network, not on a failed server check.
      if(!this.owner.isRefreshing() && !EyesUpRecyclerView.isLoadingMoreOf(this.owner) && (ConnectivityReceiver.INSTANCE.isNetworkReady() || EyesUpRecyclerView.isLoadFinishedOf(this.owner)) && (ServerManager.instance.getState() == ServerManager2.CheckState.CHECKED || EyesUpRecyclerView.isLoadFinishedOf(this.owner))) {
         Integer position = null;
         if(this.owner.getLinearLayoutManager() != null) {
            EyesUpLinearLayoutManager linearManager = this.owner.getLinearLayoutManager();
            if(linearManager != null) {
               position = Integer.valueOf(linearManager.findFirstVisibleItemPosition());
            }
         } else if(this.owner.getGridLayoutManager() != null) {
            EyesUpGridLayoutManager gridManager = this.owner.getGridLayoutManager();
            if(gridManager != null) {
               position = Integer.valueOf(gridManager.findFirstVisibleItemPosition());
            }
         } else {
            position = Integer.valueOf(0);
         }

         // Estimate the scroll speed from how quickly the first visible position changes.
         int lastPos = this.lastPosition;
         if(position == null || lastPos != position.intValue()) {
            long currentTime = System.currentTimeMillis();
            // Speed is 1000 divided by the milliseconds since the last position change, with a
            // floor of 1 ms. 250 ms gives 4, for look-ahead multiplier 4 in checkAutoLoadMore. 500
            // ms gives 2, for multiplier 3. 1000 ms or more gives 1 or 0, for multiplier 1.
            int speed = (int)(1000L / Math.max(1L, currentTime - this.lastScrollTime));
            this.scrollSpeed = speed;
            this.lastPosition = position != null?position.intValue():0;
            this.lastScrollTime = currentTime;
         }

         if(!this.owner.getForceLoadMore()) {
            this.owner.checkAutoLoadMore(this.scrollSpeed);
         }

         EyesUpRecyclerView.OnVerticalScrollListener listener = this.owner.getOnVerticalScrollListener();
         if(listener != null) {
            // Only one edge callback fires per event, and top wins when the list cannot scroll
            // either way.
            if(!eyesUpRecycler.canScrollVertically(-1)) {
               listener.onReachTop();
            } else if(!eyesUpRecycler.canScrollVertically(1)) {
               listener.onReachBottom();
            }
         }
      } else if(this.owner.isRefreshing() || !ConnectivityReceiver.INSTANCE.isNetworkReady()) {
         this.owner.setLoadingMore(false);
      }

      EyesUpRecyclerView.OnVerticalScrollListener scrollListener = this.owner.getOnVerticalScrollListener();
      if(scrollListener != null) {
         if(dy < 0) {
            scrollListener.onScrolledUp(dy);
         } else if(dy > 0) {
            scrollListener.onScrolledDown(dy);
         }

         // Hide the load-more indicators on a fast upward scroll while shown, or when loading more is disabled.
         ProgressBar progressBar;
         // This block needs a registered OnVerticalScrollListener; without one, the bars are never
         // hidden here. A dy below -15 means more than 15 pixels upward in this event.
         if((dy >= -15 || (progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMore)) == null || !ViewUtilsKt.isVisible(progressBar)) && EyesUpRecyclerView.isLoadingMoreEnabledOf(this.owner)) {
            return;
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMore);
         if(progressBar != null) {
            ViewUtilsKt.hide(progressBar);
         }

         progressBar = (ProgressBar)this.owner.findCachedView(R.id.progressBarLoadMoreReverse);
         if(progressBar != null) {
            ViewUtilsKt.hide(progressBar);
         }
      }

   }
}
