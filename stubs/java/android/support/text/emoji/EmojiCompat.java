// Stand-in for support-emoji's EmojiCompat (not served): text passes through unchanged (the system font draws emoji).
package android.support.text.emoji;

public class EmojiCompat {
    public static abstract class Config { }
    private static volatile EmojiCompat instance;
    private final Config config;
    private EmojiCompat(Config config) { this.config = config; }
    public static EmojiCompat init(Config config) {
        synchronized (EmojiCompat.class) { if (instance == null) instance = new EmojiCompat(config); }
        return instance;
    }
    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        return instance;
    }
    /**
     * Text comes back unchanged, unlike the library, which replaces known emoji with EmojiSpans.
     */
    public CharSequence process(CharSequence text) { return text; }
    public CharSequence process(CharSequence text, int start, int end, int maxEmojiCount, int replaceStrategy) { return text; }
}
