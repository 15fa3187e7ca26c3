/*
 * Handles the reply to an unblock request for one user on behalf of a UserListPresenter. Both
 * outcomes are ignored unless the presenter's lifecycle is at least CREATED. A failure shows the
 * localized unblock error with the user's first name filled in. A success reaches displayUser only
 * when the list belongs to the current user.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.screens.views.UserDetailView;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class UnblockCallback implements Callbacks.ResultCallback<User> {
   final UserListPresenter presenter;
   final User user;

   @Override
   public void onError2(String error) {
      if(this.presenter.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
         String message = this.presenter.getHostActivity().getString(R.string.error_unblock_message);
         UserDetailView view = this.presenter.getUserView();
         StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
         Intrinsics.checkExpressionValueIsNotNull(message, "msg");
         Object[] args = new Object[]{this.user.getFirstName()};
         // The message is filled from the user given at construction, because an error reply
         // carries no user.
         String text = String.format(message, Arrays.copyOf(args, args.length));
         Intrinsics.checkExpressionValueIsNotNull(text, "java.lang.String.format(format, *args)");
         view.showError(text);
      }

   }

   @Override
   public void onResult(User result) {
      if(this.presenter.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
         // For example, while a list for another user id is shown, the ids differ and the result
         // is not displayed.
         if(Intrinsics.areEqual((Object)this.presenter.getCurrentUserId(), (Object)this.presenter.getUserId())) {
            this.presenter.displayUser(result);
         }
      }

   }

   UnblockCallback(User user, UserListPresenter presenter) {
      this.user = user;
      this.presenter = presenter;
   }
}
