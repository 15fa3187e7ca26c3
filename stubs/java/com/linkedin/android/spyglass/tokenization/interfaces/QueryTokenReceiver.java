// Stand-in for Spyglass's QueryTokenReceiver (not served): handed each valid query token; answers the buckets that will return results.
package com.linkedin.android.spyglass.tokenization.interfaces;

import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.List;

public interface QueryTokenReceiver {
    List<String> onQueryReceived(QueryToken queryToken);
}
