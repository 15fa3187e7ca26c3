/*
 * Glide URL whose cache key, for a valid URL, is only the text after the last slash, so equal file
 * names share one cache entry.
 */
package com.ixmevo.eyesup.utils;

import android.webkit.URLUtil;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Arrays;
import java.util.List;

public final class UrlCacheKey extends GlideUrl {

    public UrlCacheKey(String key) {
        super(key);
    }

    @Override
    public String getCacheKey() {
        String url = toStringUrl();

        if (URLUtil.isValidUrl(url)) {
            // Split on "/" keeping trailing empty segments
            List<String> segments = Arrays.asList(url.split("/", -1));
            if (!segments.isEmpty() && segments.size() >= 3) {
                url = segments.get(segments.size() - 1);
            }
        }

        return url;
    }

}
