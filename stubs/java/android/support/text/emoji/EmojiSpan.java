// Stand-in for support-emoji's EmojiSpan (not served): the span type EmojiCompat would add (the stand-in adds none).
package android.support.text.emoji;

import android.text.style.ReplacementSpan;

public abstract class EmojiSpan extends ReplacementSpan { }
