/*
 * Drives a searchable, paged list of users for userId, where listMode chooses the repository call
 * that fills the list and the title that is shown. updateFilterButtons loads the first page,
 * onPullLoad loads more, and onSearchQueryChanged runs search 500 ms later on the main thread. The
 * totalCount counter is raised before every search or reload and is sent with each search request.
 * searchCallback applies a paged reply only if its page value has not fallen behind that counter.
 * Block, unblock and remove actions go through the repository and come back through displayUser,
 * and socket events reset and reload the list.
 */
package com.ixmevo.eyesup.presenters;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.FriendsAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.labels.TimerConfig;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.repository.SocialFacade;
import com.ixmevo.eyesup.screens.views.UserDetailView;
import com.ixmevo.eyesup.screens.views.UserPickerView;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class UserListPresenter extends NearbyPresenter implements FriendsAdapter.MenuListener, FriendsAdapter.UnblockListener, EyesUpRecyclerView.RefreshEventListener, EyesUpSearchView.SearchListener, AlertDialogFragment.ButtonListener, Callbacks.ResultCallback {
   /**
    * The current search text is never null; an empty value means the mode's normal list is shown
    * instead of search results.
    */
   private String query;
   private final String extra;
   private final BaseActivity hostActivity;
   private boolean timedOut;
   private final CountDownTimer spamTimer;
   private final Callbacks.PagedListChangeListener<User> searchCallback;
   private final DelayedTaskScheduler executor;
   /**
    * It is only read back through restartLocation and is set from outside through
    * setPendingRefresh.
    */
   private boolean pendingRefresh;
   /**
    * The mode selects the data source: 1 and 3 load nearby users, 2, 6 and 7 load paged lists, and
    * 9 shows a fixed list fetched from initialQuery and filtered locally.
    */
   private final int listMode;
   private final String userId;
   private final Callbacks.ResultCallback<List<? extends User>> listCallback;
   private ArrayList<User> users;
   /**
    * This query is used only in mode 9 to fetch the fixed list; when it is null, nothing is
    * fetched.
    */
   private final String initialQuery;
   private Lifecycle lifecycle;
   private final UserDetailView userView;

   /**
    * This one-shot fetch is used by mode 9; listCallback shows the full result and turns off
    * loading more.
    */
   private final void fetchUsers(String query, String extra) {
      this.getRepository().fetchPostUsers(query, (Callbacks.ResultCallback)(this.listCallback), extra);
   }

   /**
    * The three page loaders share one shape: userId, the current offset and the page number go to
    * the repository, and the results come back to this presenter as its ListChangeListener.
    */
   private final void loadRecentPage(int page) {
      this.getRepository().fetchUserBlocks(this.userId, this.getOffset(), page, (Callbacks.ListChangeListener)this);
   }

   private final void loadFollowingPage(int page) {
      this.getRepository().fetchUserPage(this.userId, this.getOffset(), page, (Callbacks.ListChangeListener)this);
   }

   private final void loadNearbyPage(int page) {
      this.getRepository().fetchUserRelations(this.userId, this.getOffset(), page, (Callbacks.ListChangeListener)this);
   }

   @Override
   public void onPullLoad() {
      this.setAppendMode(true);
      // The constructor and setQuery keep query non-null, so length() cannot throw here.
      boolean hasQuery = ((CharSequence)this.query).length() > 0;

      if(hasQuery) {
         this.getUserView().startLoading();
         // resetList false keeps the offset and the rows already shown, so the next page of search
         // results is appended.
         this.search(this.query, Boolean.valueOf(false));
      } else {
         super.onPullLoad();
         // The page is always 0 here, and which slice arrives depends on getOffset(); modes 1 and
         // 9 load nothing more.
         switch(this.listMode) {
         case 2:
            this.getUserView().startLoading();
            this.loadFollowingPage(0);
            break;
         case 3:
            this.getUserView().startLoading();
            this.loadNearbyUsers(this.userId);
            break;
         case 6:
            this.getUserView().startLoading();
            this.loadNearbyPage(0);
            break;
         case 7:
            this.getUserView().startLoading();
            this.loadRecentPage(0);
            break;
         default:
            break;
         }
      }

   }

   public final void updateFilterButtons(int page) {
      this.setMode(this.listMode);
      this.setAppendMode(false);
      this.getUserView().setSearchTypingState(1);
      // With a search active, the reload goes through onSearchQueryChanged, so it arrives 500 ms
      // later and always resets the list.
      if(!TextUtils.isEmpty((CharSequence)this.query)) {
         this.onSearchQueryChanged(this.query, false);
      } else {
         this.setLoadedCount(this.getTotalCount());
         this.users = new ArrayList<User>();
         this.getUserView().clearUsers();
         // Modes 1, 3 and 9 break out to turn loading more off, modes 2, 6 and 7 return with it
         // on, and any other mode returns without touching canLoadMore. For example, mode 7 with
         // page 0 shows the blocked title, calls loadRecentPage(0) and enables loading more.
         switch(this.listMode) {
         case 1:
         case 3:
            this.getUserView().setSearchTypingState(0);
            this.getUserView().setAdapterLoading(true);
            this.getUserView().setFriendsTitle();
            this.loadNearbyUsers(this.userId);
            break;
         case 2:
            this.getUserView().setAdapterLoading(true);
            this.getUserView().setFollowersTitle();
            this.loadFollowingPage(page);
            this.setCanLoadMore(true);
            return;
         case 6:
            this.getUserView().setAdapterLoading(true);
            this.getUserView().setFollowingTitle();
            this.loadNearbyPage(page);
            this.setCanLoadMore(true);
            return;
         case 7:
            this.getUserView().setAdapterLoading(true);
            this.getUserView().setBlockedTitle();
            this.loadRecentPage(page);
            this.setCanLoadMore(true);
            return;
         case 9:
            this.getUserView().setSearchTypingState(0);
            this.getUserView().setAdapterLoading(true);
            this.getUserView().showTaggedUsersTitle();
            this.getUserView().setLoadingMoreEnabled(false);
            String initial = this.initialQuery;
            // Without an initial query, mode 9 stays empty with the adapter loading flag set.
            if(initial != null) {
               this.fetchUsers(initial, this.extra);
            }
            break;
         default:
            return;
         }

         this.setCanLoadMore(false);
      }

   }

   @Override
   public void onMenuClick(User user) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      this.getUserView().showUserOptions(user);
   }

   public final void onUserAction(User user, int action) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      // Only action 0 is handled; any other value is ignored.
      if(action == 0) {
         this.getUserView().showRemoveFollowerConfirmation(user);
      }

   }

   @Override
   public void onResult(Object result) {
      // The raw result is cast to User, so a reply of any other type throws ClassCastException.
      this.refreshUserView((User)result);
   }

   // Uses a reset flag of true when bit 1 of the mask is set.
   public static void search$default(UserListPresenter presenter, String query, Boolean resetList, int mask, Object unused) {
      // With mask 0 the given resetList is passed through unchanged and may be null, which search
      // then rejects.
      presenter.search(query, (mask & 2) != 0 ? Boolean.valueOf(true) : resetList);
   }

   public final void search(String query, Boolean resetList) {
      Intrinsics.checkParameterIsNotNull(query, "query");
      this.getUserView().setAdapterLoading(false);
      // resetList must be non-null; the default wrapper supplies true when called with mask 2.
      if(resetList == null) {
         Intrinsics.throwNpe();
      }

      boolean reset = resetList.booleanValue();
      this.setAppendMode(!reset);
      // The counter is raised on every call, even in mode 9 where nothing is requested, and its
      // new value goes with any fetchUsersPage request.
      this.setTotalCount(this.getTotalCount() + 1);
      this.getTotalCount();
      // Each mode clears the list on reset and, for an empty query, falls back to its normal
      // loader. A non-empty query calls fetchUsersPage with a first argument that depends on the
      // mode: 0 for mode 2, 1 for mode 6, 10 for mode 7, and 7 for modes 1 and 3 through the
      // break. For example, mode 6 with query "an", reset true and counter 4 clears the list, sets
      // offset 0 and calls fetchUsersPage(1, "an", userId, 0, searchCallback, 5).
      switch(this.listMode) {
      case 1:
         if(reset) {
            this.getUserView().clearUsers();
            this.setOffset(0);
         }

         if(((CharSequence)query).length() == 0) {
            this.setLoadedCount(this.getTotalCount());
            this.loadNearbyUsers(this.userId);
            return;
         }
         break;
      case 2:
         if(reset) {
            this.getUserView().clearUsers();
            this.setOffset(0);
         }

         if(((CharSequence)query).length() == 0) {
            this.setLoadedCount(this.getTotalCount());
            this.loadFollowingPage(0);
            return;
         }

         this.getRepository().fetchUsersPage(0, query, this.userId, this.getOffset(), (Callbacks.ListChangeListener)this.searchCallback, Integer.valueOf(this.getTotalCount()));
         return;
      case 3:
         if(reset) {
            this.getUserView().clearUsers();
            this.setOffset(0);
         }

         if(((CharSequence)query).length() == 0) {
            this.setLoadedCount(this.getTotalCount());
            this.loadNearbyUsers(this.userId);
            return;
         }
         break;
      case 6:
         if(reset) {
            this.getUserView().clearUsers();
            this.setOffset(0);
         }

         if(((CharSequence)query).length() == 0) {
            this.setLoadedCount(this.getTotalCount());
            this.loadNearbyPage(0);
            return;
         }

         this.getRepository().fetchUsersPage(1, query, this.userId, this.getOffset(), (Callbacks.ListChangeListener)this.searchCallback, Integer.valueOf(this.getTotalCount()));
         return;
      case 7:
         if(reset) {
            this.getUserView().clearUsers();
            this.setOffset(0);
         }

         if(((CharSequence)query).length() == 0) {
            this.setLoadedCount(this.getTotalCount());
            this.loadRecentPage(0);
            return;
         }

         this.getRepository().fetchUsersPage(10, query, this.userId, this.getOffset(), (Callbacks.ListChangeListener)this.searchCallback, Integer.valueOf(this.getTotalCount()));
         return;
      case 9:
         // Mode 9 filters the rows it has already loaded in the view and sends no request.
         this.getUserView().filterUsers(query);
         return;
      default:
         return;
      }

      // This line is reached only from modes 1 and 3 with a non-empty query.
      this.getRepository().fetchUsersPage(7, query, this.userId, this.getOffset(), (Callbacks.ListChangeListener)this.searchCallback, Integer.valueOf(this.getTotalCount()));
   }

   public final void setPendingRefresh(boolean pendingRefresh) {
      this.pendingRefresh = pendingRefresh;
   }

   @Override
   public void onRefresh2() {
      // The counter is bumped so pending replies are dropped, and offset goes back to 0 before the
      // reload, so the list starts again from the first page.
      this.setTotalCount(this.getTotalCount() + 1);
      this.setOffset(0);
      this.updateFilterButtons(0);
   }

   @Override
   public void onPositiveClick(String tag) {
      // The user was stored by onUnblock through assignUser, and the tag is not consulted. If no
      // user is stored, nothing happens and the dialog stays open.
      User user = this.getRepository().getUser();
      if(user != null) {
         this.getRepository().fetchUserWithFlag(user, false, (Callbacks.ResultCallback)(new UnblockCallback(user, this)));
         // The dialog closes right after the request is sent, without waiting for UnblockCallback.
         this.getUserView().dismissUnblockDialog();
      }

   }

   @Override
   public void onSearchQueryChanged(final String query, boolean submitted) {
      Intrinsics.checkParameterIsNotNull(query, "query");
      // The search runs 500 ms after each change, and the submitted flag is ignored. query is
      // stored only when the task runs, so getQuery returns the previous text during the delay.
      this.executor.schedule(Void.class, (Runnable)(new Runnable() {
         @Override
         public final void run() {
            BaseActivity activity = UserListPresenter.this.getHostActivity();
            // If the activity is gone, the task is dropped; otherwise runOnUiThread moves the
            // query update and the search onto the main thread, where view changes must happen.
            if(activity != null) {
               activity.runOnUiThread((Runnable)(new Runnable() {
                  @Override
                  public final void run() {
                     UserListPresenter.this.setQuery(query);
                     // Mask 2 makes resetList true, so every typed query clears the list and
                     // restarts at offset 0.
                     UserListPresenter.search$default(UserListPresenter.this, query, (Boolean)null, 2, (Object)null);
                  }
               }));
            }
         }
      }), 500L, TimeUnit.MILLISECONDS);
   }

   @Override
   public void onUnblock(User user) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      // This must come before the confirmation, because onPositiveClick reads this user back from
      // the repository.
      this.getRepository().assignUser(user);
      this.getUserView().showUnblockConfirmation(user);
   }

   public final void onUserStateChanged(User user, int action) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      // As in onUserAction, only action 0 does anything.
      if(action == 0) {
         this.getUserView().showUnfollowConfirmation(user, false);
      }

   }

   @Override
   public void onNegativeClick(String tag) {
      this.getUserView().dismissUnblockDialog();
   }

   public final CountDownTimer getSpamTimer() {
      return this.spamTimer;
   }

   public final boolean isTimedOut() {
      return this.timedOut;
   }

   public final void setTimedOut(boolean timedOut) {
      this.timedOut = timedOut;
   }

   public UserDetailView getUserView() {
      return this.userView;
   }

   @Override
   public UserPickerView getView() {
      return (UserPickerView)this.getUserView();
   }

   @Override
   public Lifecycle getLifecycle() {
      return this.lifecycle;
   }

   public final String getUserId() {
      return this.userId;
   }

   public final String getQuery() {
      return this.query;
   }

   public final void setQuery(String query) {
      Intrinsics.checkParameterIsNotNull(query, "<set-?>");
      this.query = query;
   }

   public final void blockUser(final User user) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      // This is the same call as the unblock in onPositiveClick, but with the flag set to true.
      this.getRepository().fetchUserWithFlag(user, true, (Callbacks.ResultCallback)(new Callbacks.ResultCallback<User>() {
         @Override
         public void onResult(User blockedUser) {
            // displayUser removes the row in modes 2, 6 and 7 and updates it in the other modes.
            UserListPresenter.this.displayUser(blockedUser);
         }

         @Override
         public void onError2(String error) {
            String message = UserListPresenter.this.getHostActivity().getString(R.string.error_block_message);
            UserDetailView view = UserListPresenter.this.getUserView();
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Intrinsics.checkExpressionValueIsNotNull(message, "msg");
            Object[] args = new Object[]{user.getFirstName()};
            // The localized message takes the blocked user's first name as its format argument.
            String text = String.format(message, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
            view.showError(text);
         }
      }));
   }

   public final void removeUser(final User user) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      SocialFacade repository = this.getRepository();
      User currentUser = this.getCurrentUser();
      // A current user is required; without one, this throws NullPointerException before any
      // request is sent.
      if(currentUser == null) {
         Intrinsics.throwNpe();
      }

      repository.fetchMutualUsers(user, currentUser, false, (Callbacks.ResultCallback)(new Callbacks.ResultCallback<User>() {
         @Override
         public void onResult(User updatedUser) {
            // The row changes only when the list shown is the current user's own, so not while
            // viewing a list for another user id.
            if(UserListPresenter.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)
                  && Intrinsics.areEqual((Object)UserListPresenter.this.getCurrentUserId(), (Object)UserListPresenter.this.getUserId())) {
               UserListPresenter.this.displayUser(updatedUser);
            }
         }

         @Override
         public void onError2(String error) {
            if(UserListPresenter.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               String message = UserListPresenter.this.getHostActivity().getString(R.string.error_remove_message);
               UserDetailView view = UserListPresenter.this.getUserView();
               StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
               Intrinsics.checkExpressionValueIsNotNull(message, "msg");
               Object[] args = new Object[]{user.getFirstName()};
               String text = String.format(message, Arrays.copyOf(args, args.length));
               Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
               view.showError(text);
            }
         }
      }));
   }

   @Override
   public void onSearchSubmitted(String query) {
      Intrinsics.checkParameterIsNotNull(query, "query");
   }

   @Override
   public void onClearClicked() {
   }

   public final void onUserMenuAction(final User user, int action) {
      Intrinsics.checkParameterIsNotNull(user, "user");
      switch(action) {
      case 0:
         this.getUserView().showBlockConfirmation(user);
         break;
      case 1:
         // Action 1 checks connectivity first; when offline, it shows a toast with the formatted
         // remove error instead of the confirmation. Action 0 opens the block dialog without a
         // connectivity check.
         if(NetworkUtils.hasNetworkConnection((Context)this.hostActivity)) {
            this.getUserView().showRemoveFollowerConfirmation(user);
         } else {
            String message = this.hostActivity.getString(R.string.error_remove_message);
            Activity activity = (Activity)this.hostActivity;
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Intrinsics.checkExpressionValueIsNotNull(message, "msg");
            Object[] args = new Object[]{user.getFirstName()};
            String text = String.format(message, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
            IntentsKt.showToast(activity, text);
         }
         break;
      default:
         break;
      }
   }

   public final boolean isOwnProfile() {
      // Modes 1 and 9 never count as the user's own list; in other modes the ids are compared. For
      // example, mode 2 with userId equal to the current user's id gives true.
      return this.listMode != 1 && this.listMode != 9 && Intrinsics.areEqual((Object)this.getCurrentUserId(), (Object)this.userId);
   }

   public final void displayUser(User user) {
      // In modes 2, 6 and 7 the changed user leaves the list, and in other modes the row is
      // updated in place. For example, after a remove in mode 2 the row disappears.
      if(this.listMode != 2 && this.listMode != 6 && this.listMode != 7) {
         this.getUserView().onUserUpdated(user);
      } else {
         this.getUserView().onUserRemoved(user);
      }

   }

   public void refreshUserView(User user) {
      if(this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
         this.getUserView().onUserUpdated(user);
      }

   }

   public final boolean restartLocation() {
      // This reports the flag set through setPendingRefresh; nothing in this class clears it.
      return this.pendingRefresh;
   }

   public final void resetState() {
      // This rebuilds the views and rewinds the offset without loading anything.
      this.getUserView().setupViews();
      this.setOffset(0);
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN_ORDERED
   )
   public final void onSocketCompletelyConnected(TelemetryTag event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // This repeats the reset and reload of onRefresh2, but only from CREATED on and after the
      // connected state is shown.
      if(this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
         this.getUserView().showConnectedState();
         this.setTotalCount(this.getTotalCount() + 1);
         this.setOffset(0);
         this.updateFilterButtons(0);
      }

   }

   @Subscribe(
      threadMode = ThreadMode.MAIN_ORDERED
   )
   public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
      Intrinsics.checkParameterIsNotNull(event, "event");
      // Unlike CountryCodePresenter, this shows the disconnected state when the flag is not
      // enabled.
      if(!event.isEnabled()) {
         this.getUserView().showDisconnectedState();
      }

   }

   public final BaseActivity getHostActivity() {
      return this.hostActivity;
   }

   public UserListPresenter(UserDetailView view, Lifecycle lifecycle, String userId, int mode, BaseActivity activity, String initialQuery, String extra) {
      // The parent receives the same view cast to UserPickerView, with null as its last argument.
      super((UserPickerView)view, lifecycle, activity, null);
      Intrinsics.checkParameterIsNotNull(view, "view");
      Intrinsics.checkParameterIsNotNull(lifecycle, "lifecycle");
      Intrinsics.checkParameterIsNotNull(userId, "userId");
      Intrinsics.checkParameterIsNotNull(activity, "activity");
      this.userView = view;
      this.lifecycle = lifecycle;
      this.userId = userId;
      this.listMode = mode;
      this.hostActivity = activity;
      this.initialQuery = initialQuery;
      this.extra = extra;
      // query starts empty, so pull loading and updateFilterButtons treat the list as not being
      // searched.
      this.query = "";
      this.users = new ArrayList<User>();
      this.executor = new DelayedTaskScheduler();
      // This callback is used only by fetchUsers for mode 9: the whole list is shown at once and
      // loading more is switched off.
      this.listCallback = new Callbacks.ResultCallback<List<? extends User>>() {
         @Override
         public void onResult(List<? extends User> list) {
            if(UserListPresenter.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               UserPickerView.DefaultImpls.showUsers(UserListPresenter.this.getUserView(), list, true, 0, 4, (Object)null);
               UserListPresenter.this.getUserView().setLoadingMoreEnabled(false);
               UserListPresenter.this.getUserView().updateRecyclerState();
            }

         }

         @Override
         public void onError2(String error) {
            if(UserListPresenter.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
               UserPickerView.DefaultImpls.onLoadError(UserListPresenter.this.getUserView(), true, (String)null, 2, (Object)null);
            }

         }
      };
      // This callback receives search pages; its other three methods forward to this presenter's
      // own list handlers.
      this.searchCallback = new Callbacks.PagedListChangeListener<User>() {
         @Override
         public void onItemsPaged(List<? extends User> list, Integer page) {
            // A missing page counts as 0, and a page below the current counter is dropped. For
            // example, with the counter at 5, a reply tagged 4 is ignored and a reply tagged 5
            // replaces the list.
            int pageNumber = page != null ? page.intValue() : 0;

            if(pageNumber >= UserListPresenter.this.getTotalCount()) {
               UserListPresenter.this.setAppending(true);
               UserListPresenter.this.onItemsReplaced(list);
            }

         }

         @Override
         public void onItemsAdded(List<? extends User> list) {
            UserListPresenter.this.onItemsAdded(list);
         }

         @Override
         public void onItemsReplaced(List<? extends User> list) {
            UserListPresenter.this.onItemsReplaced(list);
         }

         @Override
         public void onError2(String error) {
            UserListPresenter.this.onError2(error);
         }
      };
      // If either timer constant is null, the checks below throw at construction.
      Long timerLength = TimerConfig.MID_TIMER_SPAM_FOLLOW;
      Intrinsics.checkExpressionValueIsNotNull(timerLength, "Consts.MID_TIMER_SPAM_FOLLOW");
      long millisInFuture = timerLength.longValue();
      Long timerInterval = TimerConfig.TIMER_INTEVAL;
      Intrinsics.checkExpressionValueIsNotNull(timerInterval, "Consts.TIMER_INTEVAL");
      // Only the finish matters: onFinish clears timedOut, and ticks do nothing.
      this.spamTimer = (CountDownTimer)(new CountDownTimer(millisInFuture, timerInterval.longValue()) {
         @Override
         public void onFinish() {
            UserListPresenter.this.setTimedOut(false);
         }

         @Override
         public void onTick(long millisUntilFinished) {
         }
      });
   }
}
