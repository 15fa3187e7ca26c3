/*
 * Pager adapter over a fixed array of BaseFragment pages with optional titles. getCount is the
 * array length, getItem and getFragment index into that array, and getPageTitle indexes the title
 * array. A null fragment array gives zero pages, and a null title array gives null titles.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.ixmevo.eyesup.base.BaseFragment;

import kotlin.jvm.internal.Intrinsics;

public final class TabsPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private BaseFragment[] fragments;
    private String[] titles;

    @Override
    public Fragment getItem(int position) {
        Object object = null;
        // With no fragments null is returned; getCount is 0 in that case.
        if (this.fragments != null) {

            BaseFragment[] fragmentsArray = this.fragments;
            if (fragmentsArray == null) {
                Intrinsics.throwNpe();
            }
            // position must be within the array, otherwise ArrayIndexOutOfBoundsException is
            // thrown.
            object = (Fragment) fragmentsArray[position];
        }
        return (Fragment) object;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (this.fragments != null) {
            BaseFragment[] fragmentsArray = this.fragments;
            if (fragmentsArray == null) {
                Intrinsics.throwNpe();
            }
            result = fragmentsArray.length;
        }
        return result;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        try {
            // Only NullPointerException is caught; any other exception from the superclass still
            // propagates.
            super.finishUpdate(container);
        } catch (NullPointerException ignored) {
            // A NullPointerException from the superclass is deliberately ignored
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence titleSequence = null;
        if (this.titles != null) {
            String[] titlesArray = this.titles;
            if (titlesArray == null) {
                Intrinsics.throwNpe();
            }
            // The titles array must be at least as long as the fragment array to cover every page.
            titleSequence = (CharSequence)titlesArray[position];
        }
        return titleSequence;
    }

    /**
     * Without titles, getPageTitle returns null for every page.
     */
    public TabsPagerAdapter(FragmentManager fm, Context context, BaseFragment[] fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    /**
     * Arrays are stored as given, not copied, so later changes to them show through getItem and
     * getPageTitle.
     */
    public TabsPagerAdapter(FragmentManager fm, Context context, BaseFragment[] fragments, String[] titles) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
        this.titles = titles;
    }

    /** The page's fragment from the array this adapter was built with; null without fragments. */
    public BaseFragment getFragment(int position) {
        return this.fragments != null ? this.fragments[position] : null;
    }
}
