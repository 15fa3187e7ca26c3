/*
 * Hosts the search results as three pager tabs: people, hashtags and chat, each built with the
 * query taken from the fragment arguments. A query that starts with '#' loses that character and
 * opens on the hashtags tab. Views are looked up through a per-id cache that is cleared when the
 * view is destroyed. Companion.newInstance writes the query argument that onViewCreated later
 * reads.
 */
package com.ixmevo.eyesup.screens.search.results;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.TabsPagerAdapter;
import com.ixmevo.eyesup.base.BaseFragment;
import com.ixmevo.eyesup.customviews.EyesUpBadgeTabLayout;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class SearchTabsFragment extends BaseFragment {

    public static final Companion Companion;

    /**
     * Simple class name, returned by Companion.getBackStackTag.
     */
    private static final String TAG;

    /**
     * Pager adapter built in onViewCreated and attached to viewPager.
     */
    private TabsPagerAdapter adapter;

    private HashMap viewCache;

    public static final String accessTag() {
        return SearchTabsFragment.TAG;
    }

    /**
     * Returns null while there is no fragment view. Results are cached by id until clearViewCache,
     * so the cache is only valid for the current view hierarchy.
     */
    public View findView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View res = (View)this.viewCache.get(resId);
        if (res == null) {
            View view = this.getView();
            if (view == null) {
                return null;
            }
            res = view.findViewById(resId);
            this.viewCache.put(resId, res);
        }
        return res;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.tab_viewpager_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache keeps views from the destroyed hierarchy from being returned after
        // the view is recreated.
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        String searchQuery;
        boolean queryIsTag;
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        ViewPager viewPager = (ViewPager)this.findView(R.id.viewPager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager, "viewPager");
        // A limit of 2 around any page covers all three tabs, so none of the fragments are torn
        // down when swiping.
        viewPager.setOffscreenPageLimit(2);
        ViewPager viewPager2 = (ViewPager)this.findView(R.id.viewPager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager2, "viewPager");
        viewPager2.setBackground(ContextCompat.getDrawable((Context)this.requireContext(), R.drawable.background));
        Bundle bundle = this.getArguments();
        // Missing arguments or a missing "EXTRA_SEARCHED" key both give an empty query.
        if (bundle == null || (searchQuery = bundle.getString("EXTRA_SEARCHED")) == null) {
            searchQuery = "";
        }
        // A leading '#' means a hashtag search: strip it and open the hashtags tab
        if (TextUtils.isEmpty((CharSequence)searchQuery) || searchQuery.charAt(0) != '#') {
            queryIsTag = false;
        } else {
            // Strips up to the first '#': "#news" becomes "news" and "##a" becomes "#a". A lone
            // "#" gives an empty query that still opens the hashtags tab.
            searchQuery = StringsKt.substringAfter(searchQuery, '#', searchQuery);
            queryIsTag = true;
        }
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(childFragmentManager, "childFragmentManager");
        Context context = this.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");
        // Page index follows array order: people is 0, hashtags is 1 and chat is 2, with titles in
        // the same order.
        this.adapter = new TabsPagerAdapter(childFragmentManager, context, new BaseFragment[]{SearchResultsFragment2.Companion.newInstance(searchQuery, 8), SearchHashtagResultsFragment.Companion.newInstance(searchQuery), SearchResultsFragment.Companion.newInstance(searchQuery)}, new String[]{this.getString(R.string.people), this.getString(R.string.hashtags), this.getString(R.string.chat)});
        ViewPager viewPager3 = (ViewPager)this.findView(R.id.viewPager);
        Intrinsics.checkExpressionValueIsNotNull(viewPager3, "viewPager");
        viewPager3.setAdapter(this.adapter);
        ((EyesUpBadgeTabLayout)this.findView(R.id.tabLayout)).setupWithViewPager((ViewPager)this.findView(R.id.viewPager));
        if (queryIsTag) {
            ViewPager viewPager4 = (ViewPager)this.findView(R.id.viewPager);
            if (viewPager4 == null) {
                Intrinsics.throwNpe();
            }
            // Index 1 is the hashtags page.
            viewPager4.setCurrentItem(1);
        }
    }

    static {
        Companion = new Companion(null);
        TAG = SearchTabsFragment.class.getSimpleName();
    }

    public static final class Companion {
        /**
         * Stores the query under "EXTRA_SEARCHED", the key that onViewCreated reads.
         */
        public final SearchTabsFragment newInstance(String searchQuery) {
            Intrinsics.checkParameterIsNotNull(searchQuery, "searchQuery");
            SearchTabsFragment fragment = new SearchTabsFragment();
            Bundle args = new Bundle();
            args.putString("EXTRA_SEARCHED", searchQuery);
            fragment.setArguments(args);
            return fragment;
        }

        public final String getBackStackTag() {
            return SearchTabsFragment.accessTag();
        }


        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
