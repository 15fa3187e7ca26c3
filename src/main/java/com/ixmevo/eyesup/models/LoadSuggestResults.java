package com.ixmevo.eyesup.models;

import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.tokenization.QueryToken;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Suggestions loaded for a query token.
 * @param queryToken the token that initiated this request
 * @param suggestions the [List] of suggestions that matched the query
 */
public final class LoadSuggestResults extends SuggestionsResult {
    /**
     * Starts true for every new result; callers clear it through setInitialLoad.
     */
    private boolean isInitialLoad;


    public LoadSuggestResults(QueryToken queryToken, List<? extends com.linkedin.android.spyglass.suggestions.interfaces.Suggestible> suggestions) {
        // Java requires the super call first, so the argument checks below run after the parent
        // has received them.
        super(queryToken, suggestions);
        Intrinsics.checkParameterIsNotNull(queryToken, "queryToken");
        Intrinsics.checkParameterIsNotNull(suggestions, "suggestions");
        this.isInitialLoad = true;
    }

    public final boolean isInitialLoad() {
        return this.isInitialLoad;
    }

    public final void setInitialLoad(boolean isInitialLoad) {
        this.isInitialLoad = isInitialLoad;
    }
}
