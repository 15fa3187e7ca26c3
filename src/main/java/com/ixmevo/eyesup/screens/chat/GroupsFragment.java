/*
 * Shows the groups conversation list. On view creation it marks the adapter as list type 1 and
 * attaches a ConversationListPresenter for type 1 bound to the fragment lifecycle. setupContent
 * configures the recycler's empty-state and slow-connection views and registers this fragment as
 * the empty listener. Pressing the empty-state action schedules, 200 ms later, a switch of the
 * presenter's list position to 2. Views are looked up through an id cache that fills on demand and
 * is emptied in onDestroyView.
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

public final class GroupsFragment
  extends BaseConversationsFragment
  implements EyesUpRecyclerView.OnEmptyListener
{
  /**
   * Maps view ids to the views found for them. Created on the first lookup and cleared when the
   * view is destroyed.
   */
  private HashMap viewCache4;
  private final DelayedTaskScheduler handler = new DelayedTaskScheduler();
  
  /**
   * Returns a cached view if present, or else finds it in the current root view and caches it.
   * Returns null without caching while getView is null, and retries ids whose cached entry is
   * null.
   */
  public View findCachedView(int id)
  {
    if (this.viewCache4 == null) {
      this.viewCache4 = new HashMap();
    }
    View view = (View)this.viewCache4.get(Integer.valueOf(id));
    if (view == null)
    {
      View rootView = getView();
      if (rootView == null) {
        return null;
      }
      view = rootView.findViewById(id);
      this.viewCache4.put(Integer.valueOf(id), view);
    }
    return view;
  }
  
  @Override
  public void onEmptyAction()
  {
    // The presenter is fetched only when the task runs 200 milliseconds later, so a presenter that
    // is absent at that moment is simply skipped.
    this.handler.schedule(Void.class, new Runnable()
    {
      @Override
      public final void run()
      {
        ConversationListPresenter presenter = GroupsFragment.this.getPresenter();
        if (presenter != null) {
          presenter.setListPosition(2);
        }
      }
    }, 200L, TimeUnit.MILLISECONDS);
  }
  
  public void clearViewCache()
  {
    if (this.viewCache4 != null) {
      this.viewCache4.clear();
    }
  }
  
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Runs after the superclass teardown so the cache holds no views of the destroyed hierarchy
    // when the view is recreated.
    clearViewCache();
  }
  
  @Override
  public void onViewCreated(View view, Bundle bundle)
  {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, bundle);
    ConversationAdapter adapter = getAdapter();
    if (adapter != null) {
      // List type 1 matches the type given to the presenter below, as in the friends fragment with
      // 0 and the greetings fragment with 2.
      adapter.setListType(1);
    }
    ConversationListView conversationListView = (ConversationListView)this;
    Lifecycle lifecycle = getLifecycle();
    Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
    // Each view creation builds a fresh presenter that replaces the previous one.
    setPresenter(new ConversationListPresenter(conversationListView, 1, lifecycle));
    ConversationListPresenter presenter = getPresenter();
    // A null presenter ends in a NullPointerException here, whereas the friends fragment skips
    // stopRefreshing in that case.
    if (presenter == null) {
      Intrinsics.throwNpe();
    }
    presenter.stopRefreshing();
  }
  
  @Override
  public void setupContent()
  {
    // Each block fetches the recycler through the cache again and does nothing if the view is not
    // available.
    EyesUpRecyclerView recyclerView = (EyesUpRecyclerView)findCachedView(R.id.recycler);
    if (recyclerView != null)
    {
      String title = getString(R.string.empty_groups_title);
      Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.empty_groups_title)");
      String description = getString(R.string.empty_groups_description);
      Intrinsics.checkExpressionValueIsNotNull(description, "getString(R.string.empty_groups_description)");
      String buttonTitle = getString(R.string.empty_groups_button_title);
      Intrinsics.checkExpressionValueIsNotNull(buttonTitle, "getString(R.string.empty_groups_button_title)");
      // the bit mask marks the parameters that take their default values
      EyesUpRecyclerView.configureEmptyViewDefault(recyclerView, "empty_group_message.json", title, description, buttonTitle, R.drawable.shape_round_empty_purple, R.color.text_empty_purple_selector, false, false, false, false, 960, null);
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
      // Registering here routes empty-state button presses to onEmptyAction, which moves the
      // presenter to position 2.
      recyclerView.setOnEmptyListener((EyesUpRecyclerView.OnEmptyListener)this);
    }
  }
}
