/*
 * Shows the greetings conversation list. On view creation it sets the adapter to list type 2 with
 * online status hidden and attaches a ConversationListPresenter for type 2 tied to the fragment
 * lifecycle. setupContent then fills in the recycler's empty-state and slow-connection views.
 * Unlike the friends and groups fragments, it does not implement OnEmptyListener and registers no
 * empty action. Views come from an id cache that fills lazily and is emptied in onDestroyView.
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

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class GreetingsFragment
  extends BaseConversationsFragment
{
  private HashMap viewCache3;
  
  /**
   * Checks the cache first and otherwise the current root view, storing what it finds. It returns
   * null while getView is null, and a cached null is looked up again on the next call.
   */
  public View findCachedView(int id)
  {
    if (this.viewCache3 == null) {
      this.viewCache3 = new HashMap();
    }
    View view = (View)this.viewCache3.get(Integer.valueOf(id));
    if (view == null)
    {
      View rootView = getView();
      if (rootView == null) {
        return null;
      }
      view = rootView.findViewById(id);
      this.viewCache3.put(Integer.valueOf(id), view);
    }
    return view;
  }
  
  public void clearViewCache()
  {
    if (this.viewCache3 != null) {
      this.viewCache3.clear();
    }
  }
  
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Drops cached views once the view hierarchy is destroyed, so a recreated view is looked up
    // fresh.
    clearViewCache();
  }
  
  @Override
  public void onViewCreated(View view, Bundle bundle)
  {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, bundle);
    ConversationAdapter adapter = getAdapter();
    if (adapter != null) {
      adapter.setListType(2);
    }
    adapter = getAdapter();
    if (adapter != null) {
      // This list hides online status. The friends and groups fragments do not set this flag.
      adapter.setOnlineStatusHidden(true);
    }
    ConversationListView conversationListView = (ConversationListView)this;
    Lifecycle lifecycle = getLifecycle();
    Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
    setPresenter(new ConversationListPresenter(conversationListView, 2, lifecycle));
    ConversationListPresenter presenter = getPresenter();
    // Unlike the friends fragment, a missing presenter here fails with a NullPointerException
    // instead of being skipped. The setPresenter call just above is what makes it non-null.
    if (presenter == null) {
      Intrinsics.throwNpe();
    }
    presenter.stopRefreshing();
  }
  
  @Override
  public void setupContent()
  {
    EyesUpRecyclerView recyclerView = (EyesUpRecyclerView)findCachedView(R.id.recycler);
    if (recyclerView != null)
    {
      String title = getString(R.string.empty_greetings_title);
      Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.empty_greetings_title)");
      String description = getString(R.string.empty_greetings_description);
      Intrinsics.checkExpressionValueIsNotNull(description, "getString(R.string.empty_greetings_description)");
      String buttonTitle = getString(R.string.empty_greetings_button_title);
      Intrinsics.checkExpressionValueIsNotNull(buttonTitle, "getString(R.string.empty_greetings_button_title)");
      // the bit mask marks the parameters that take their default values
      EyesUpRecyclerView.configureEmptyViewDefault(recyclerView, "greetings.json", title, description, buttonTitle, 0, 0, false, false, false, false, 944, null);
    }
    // The slow-connection view gets the same texts, empty first string, zero resource ids and mask
    // as in the friends and groups fragments.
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
  }
}
