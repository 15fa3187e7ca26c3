package com.ixmevo.eyesup.models;

import com.linkedin.android.spyglass.b.b_2;
import com.linkedin.android.spyglass.c.a_2;

import f.f.b.j_2;

import java.util.List;

/**
 * Suggestions loaded for a query token.
 * @param queryToken the token that initiated this request
 * @param suggestions the [List] of suggestions that matched the query
 */
public final class LoadSuggestResults extends b_2 {
    /**
     * Starts true for every new result; callers clear it through setInitialLoad.
     */
    private boolean isInitialLoad;


    public LoadSuggestResults(a_2 queryToken, List<? extends com.linkedin.android.spyglass.b.b.b_2> suggestions) {
        // Java requires the super call first, so the argument checks below run after the parent
        // has received them.
        super(queryToken, suggestions);
        j_2.b(queryToken, "queryToken");
        j_2.b(suggestions, "suggestions");
        this.isInitialLoad = true;
    }

    public final boolean isInitialLoad() {
        return this.isInitialLoad;
    }

    public final void setInitialLoad(boolean isInitialLoad) {
        this.isInitialLoad = isInitialLoad;
    }
}
