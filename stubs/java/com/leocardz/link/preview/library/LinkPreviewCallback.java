// Stand-in for Android Link Preview (com.leocardz.link.preview.library, not served): the callback
// TextCrawler.makePreview reports to. onPre before the fetch, onPos with the result.
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
