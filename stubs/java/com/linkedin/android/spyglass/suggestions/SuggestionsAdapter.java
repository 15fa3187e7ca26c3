// Stand-in for Spyglass's SuggestionsAdapter (not served): the list adapter of the suggestions popup. It keeps the
// latest result of each bucket, drops results for a token that is no longer being typed, asks the list builder for
// the rows, and shows the list while there is something to show (or hides it once every awaited bucket answered empty).
package com.linkedin.android.spyglass.suggestions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsListBuilder;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.TokenSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SuggestionsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private SuggestionsVisibilityManager manager;
    private SuggestionsListBuilder builder;
    private final Map<String, SuggestionsResult> results = new LinkedHashMap<>();
    private final Map<QueryToken, Set<String>> awaited = new HashMap<>();
    private List<Suggestible> items = new ArrayList<>();

    public SuggestionsAdapter(Context context, SuggestionsVisibilityManager manager, SuggestionsListBuilder builder) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.manager = manager;
        this.builder = builder;
    }

    public void setSuggestionsListBuilder(SuggestionsListBuilder builder) { this.builder = builder; }

    public void setSuggestionsManager(SuggestionsVisibilityManager manager) { this.manager = manager; }

    /** Records which buckets will answer this token. */
    public void notifyQueryTokenReceived(QueryToken token, List<String> buckets) {
        if (token != null && buckets != null && !buckets.isEmpty()) awaited.put(token, new HashSet<>(buckets));
    }

    public void addSuggestions(SuggestionsResult result, String bucket, TokenSource source) {
        String current = source != null ? source.getCurrentTokenString() : null;
        QueryToken token = result.getQueryToken();
        Set<String> pending = awaited.get(token);
        if (pending != null) {
            pending.remove(bucket);
            if (pending.isEmpty()) awaited.remove(token);
        }
        results.put(bucket, result);
        if (current != null) {
            for (Iterator<SuggestionsResult> it = results.values().iterator(); it.hasNext(); ) {
                QueryToken t = it.next().getQueryToken();
                if (t != null && !current.equals(t.getTokenString())) it.remove();
            }
            for (Iterator<QueryToken> it = awaited.keySet().iterator(); it.hasNext(); ) {
                if (!current.equals(it.next().getTokenString())) it.remove();
            }
        }
        items = builder != null ? builder.buildSuggestions(results, current) : new ArrayList<>();
        notifyDataSetChanged();
        if (manager != null) {
            if (!items.isEmpty()) manager.displaySuggestions(true);
            else if (awaited.isEmpty()) manager.displaySuggestions(false);
        }
    }

    public void clear() {
        results.clear();
        awaited.clear();
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }

    @Override public Suggestible getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return builder.getView(items.get(position), convertView, parent, context, inflater, context.getResources());
    }
}
