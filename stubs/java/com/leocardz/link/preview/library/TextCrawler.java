// Stand-in for Android Link Preview (com.leocardz.link.preview.library, not served): fetches a page
// over OkHttp and reads og:title / og:description / og:image (else <title>, meta description and
// <img> sources), reporting to the callback on the main thread.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TextCrawler {
    public static final int ALL = -1;
    public static final int NONE = -2;

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Call call;
    private volatile boolean cancelled;

    /**
     * Fetches url in the background; imageQuantity caps the images kept (ALL keeps every one,
     * NONE none).
     */
    public void makePreview(final LinkPreviewCallback callback, final String url, final int imageQuantity) {
        cancelled = false;
        callback.onPre();
        final String target = url.matches("(?i)^https?://.*") ? url : "http://" + url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SourceContent content = new SourceContent();
                content.setUrl(url);
                content.setFinalUrl(target);
                try {
                    Call current = CLIENT.newCall(new Request.Builder().url(target).build());
                    call = current;
                    Response response = current.execute();
                    try {
                        content.setFinalUrl(response.request().url().toString());
                        ResponseBody body = response.body();
                        if (response.isSuccessful() && body != null) {
                            read(body.string(), content, imageQuantity);
                            content.setSuccess(true);
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception ignored) {
                    content.setSuccess(false);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            callback.onPos(content, !content.isSuccess());
                        }
                    }
                });
            }
        }, "TextCrawler").start();
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Scans the page with regular expressions instead of an HTML parser, so meta tags with
     * unquoted attributes are skipped and only the five entities in unescape are decoded.
     */
    private static void read(String html, SourceContent content, int imageQuantity) {
        String title = null;
        String description = null;
        String ogImage = null;
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String key = null;
            String value = null;
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                String name = attr.group(1).toLowerCase();
                String text = attr.group(3) != null ? attr.group(3) : attr.group(4);
                if (name.equals("property") || name.equals("name")) {
                    key = text.toLowerCase();
                } else if (name.equals("content")) {
                    value = unescape(text);
                }
            }
            if (key == null || value == null) {
                continue;
            }
            if (key.equals("og:title")) {
                title = value;
            } else if (key.equals("og:description") || (key.equals("description") && description == null)) {
                description = value;
            } else if (key.equals("og:image") && ogImage == null) {
                ogImage = value;
            }
        }
        if (title == null) {
            Matcher titleTag = TITLE.matcher(html);
            if (titleTag.find()) {
                title = unescape(titleTag.group(1).trim());
            }
        }
        List<String> images = new ArrayList<>();
        if (imageQuantity != NONE) {
            if (ogImage != null) {
                images.add(resolve(content.getFinalUrl(), ogImage));
            }
            Matcher img = IMG.matcher(html);
            while (img.find() && (imageQuantity == ALL || images.size() < imageQuantity)) {
                String src = resolve(content.getFinalUrl(), img.group(1));
                if (!images.contains(src)) {
                    images.add(src);
                }
            }
            if (imageQuantity != ALL && images.size() > imageQuantity) {
                images = new ArrayList<>(images.subList(0, imageQuantity));
            }
        }
        content.setTitle(title == null ? "" : title);
        content.setDescription(description == null ? "" : description);
        content.setImages(images);
    }

    private static String resolve(String base, String src) {
        try {
            return URI.create(base).resolve(src.trim()).toString();
        } catch (Exception e) {
            return src;
        }
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }
}
