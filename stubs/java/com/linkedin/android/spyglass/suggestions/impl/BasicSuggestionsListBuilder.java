// Stand-in for Spyglass's BasicSuggestionsListBuilder (not served): joins the results for the current token, bucket by
// bucket, without repeats; a row is a plain text line with the suggestion's primary text.
package com.linkedin.android.spyglass.suggestions.impl;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linkedin.android.spyglass.suggestions.SuggestionsResult;
import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsListBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BasicSuggestionsListBuilder implements SuggestionsListBuilder {
    @Override
    public List<Suggestible> buildSuggestions(Map<String, SuggestionsResult> latestResults, String currentTokenString) {
        List<Suggestible> list = new ArrayList<>();
        for (SuggestionsResult result : latestResults.values()) {
            if (result == null || result.getSuggestions() == null) continue;
            if (currentTokenString != null && result.getQueryToken() != null
                    && !currentTokenString.equals(result.getQueryToken().getTokenString())) continue;
            for (Suggestible s : result.getSuggestions()) {
                if (s != null && !list.contains(s)) list.add(s);
            }
        }
        return list;
    }

    @Override
    public View getView(Suggestible suggestion, View convertView, ViewGroup parent, Context context,
                        LayoutInflater inflater, Resources resources) {
        TextView row = convertView instanceof TextView ? (TextView) convertView
                : (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        row.setText(suggestion.getSuggestiblePrimaryText());
        return row;
    }
}
