package com.ixmevo.eyesup.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat link preview: TextCrawler reads a page's Open Graph tags. */
@RunWith(RobolectricTestRunner.class)
public class LinkPreviewTest {
    @Test
    public void readsOpenGraphTagsOfThePage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = ("<html><head><title>Plain title</title>"
                    + "<meta property=\"og:title\" content=\"Trip &amp; photos\">"
                    + "<meta property='og:description' content='Three days by the sea'>"
                    + "<meta property=\"og:image\" content=\"/img/cover.jpg\"></head>"
                    + "<body><img src=\"a.png\"></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            AtomicReference<SourceContent> result = new AtomicReference<>();
            new TextCrawler().makePreview(new LinkPreviewCallback() {
                @Override
                public void onPre() {
                }

                @Override
                public void onPos(SourceContent sourceContent, boolean isNull) {
                    assertFalse(isNull);
                    result.set(sourceContent);
                }
            }, url, 1);
            for (int i = 0; i < 250 && result.get() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            SourceContent content = result.get();
            assertNotNull(content);
            assertTrue(content.isSuccess());
            assertEquals("Trip & photos", content.getTitle());
            assertEquals("Three days by the sea", content.getDescription());
            assertEquals(url, content.getFinalUrl());
            assertEquals(1, content.getImages().size());
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/img/cover.jpg", content.getImages().get(0));
        } finally {
            server.stop(0);
        }
    }
}
