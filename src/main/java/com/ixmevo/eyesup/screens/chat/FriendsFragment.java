/*
 * Shows the friends conversation list. On view creation it marks the adapter as list type 0 and
 * attaches a ConversationListPresenter for type 0 bound to the fragment lifecycle. setupContent
 * then configures the recycler's empty-state and slow-connection views and registers the fragment
 * as its empty listener. A press on the empty-state action schedules a switch of the presenter's
 * list position to 1 after 200 ms. Views are found through a per-fragment id cache that fills
 * lazily and is emptied in onDestroyView, so a rebuilt view never gets views from the destroyed
 * hierarchy.
 */
package com.ixmevo.eyesup.screens.chat;

import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.view.View;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ConversationAdapter;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.presenters.ConversationListPresenter;
import com.ixmevo.eyesup.screens.views.ConversationListView;
import com.ixmevo.eyesup.utils.DelayedTaskScheduler;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class FriendsFragment
  extends BaseConversationsFragment
  implements EyesUpRecyclerView.OnEmptyListener
{
  /**
   * Maps view ids to the views found for them. Created on the first lookup.
   */
  private HashMap viewCache5;
  private final DelayedTaskScheduler handler = new DelayedTaskScheduler();
  
  /**
   * Returns the cached view for the id, or else searches the current root view and stores the
   * result. While getView is null, before the view exists or after it is gone, it returns null and
   * caches nothing. A null from findViewById is stored as well, but because the map then yields
   * null, the lookup is retried on the next call.
   */
  public View findCachedView(int id)
  {
    if (this.viewCache5 == null) {
      this.viewCache5 = new HashMap();
    }
    View view = (View)this.viewCache5.get(Integer.valueOf(id));
    if (view == null)
    {
      View rootView = getView();
      if (rootView == null) {
        return null;
      }
      view = rootView.findViewById(id);
      this.viewCache5.put(Integer.valueOf(id), view);
    }
    return view;
  }
  
  @Override
  public void onEmptyAction()
  {
    // The presenter is read when the task runs 200 milliseconds later. If no presenter exists by
    // then, the switch is skipped rather than throwing.
    this.handler.schedule(Void.class, new Runnable()
    {
      @Override
      public final void run()
      {
        ConversationListPresenter presenter = FriendsFragment.this.getPresenter();
        if (presenter != null) {
          presenter.setListPosition(1);
        }
      }
    }, 200L, TimeUnit.MILLISECONDS);
  }
  
  public void clearViewCache()
  {
    if (this.viewCache5 != null) {
      this.viewCache5.clear();
    }
  }
  
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Cleared after the superclass teardown so cached views of the destroyed hierarchy are neither
    // kept nor reused.
    clearViewCache();
  }
  
  @Override
  public void onViewCreated(View view, Bundle bundle)
  {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, bundle);
    ConversationAdapter adapter = getAdapter();
    if (adapter != null) {
      // List type 0 matches the type passed to the presenter below. The greetings and groups
      // fragments use 2 and 1.
      adapter.setListType(0);
    }
    ConversationListView conversationListView = (ConversationListView)this;
    Lifecycle lifecycle = getLifecycle();
    Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
    // A new presenter is created each time the view is created, replacing the previous one.
    setPresenter(new ConversationListPresenter(conversationListView, 0, lifecycle));
    ConversationListPresenter presenter = getPresenter();
    if (presenter != null) {
      presenter.stopRefreshing();
    }
  }
  
  @Override
  public void setupContent()
  {
    // Each block looks the recycler up again through the cache and is skipped when the view is
    // unavailable.
    EyesUpRecyclerView recyclerView = (EyesUpRecyclerView)findCachedView(R.id.recycler);
    if (recyclerView != null)
    {
      String title = getString(R.string.empty_friends_title);
      Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.empty_friends_title)");
      String description = getString(R.string.empty_friends_description);
      Intrinsics.checkExpressionValueIsNotNull(description, "getString(R.string.empty_friends_description)");
      String buttonTitle = getString(R.string.empty_friends_button_title);
      Intrinsics.checkExpressionValueIsNotNull(buttonTitle, "getString(R.string.empty_friends_button_title)");
      // the bit mask marks the parameters that take their default values
      EyesUpRecyclerView.configureEmptyViewDefault(recyclerView, "empty_messages.json", title, description, buttonTitle, R.drawable.shape_round_blue_normal, R.color.text_empty_blue_selector, false, false, false, false, 960, null);
    }
    recyclerView = (EyesUpRecyclerView)findCachedView(R.id.recycler);
    if (recyclerView != null)
    {
      String title = getString(R.string.slow_connection_title);
      Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.slow_connection_title)");
      String description = getString(R.string.slow_connection_description);
      Intrinsics.checkExpressionValueIsNotNull(description, "getString(R.string.slow_connection_description)");
      String buttonTitle = getString(R.string.nearby_connection_button_title);
      Intrinsics.checkExpressionValueIsNotNull(buttonTitle, "getString(R.string.nearby_connection_button_title)");
      EyesUpRecyclerView.configureCustomizeViewDefault(recyclerView, "", title, description, buttonTitle, 0, 0, false, false, false, 384, null);
    }
    recyclerView = (EyesUpRecyclerView)findCachedView(R.id.recycler);
    if (recyclerView != null) {
      // Registering this fragment routes empty-state button presses to onEmptyAction.
      recyclerView.setOnEmptyListener((EyesUpRecyclerView.OnEmptyListener)this);
    }
  }
}
