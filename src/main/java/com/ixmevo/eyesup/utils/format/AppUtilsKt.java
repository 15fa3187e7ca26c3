/*
 * Small helpers on Context, strings and resource ids: an observable-property factory that runs
 * callbacks around each write, a resource URI builder, a media duration reader, a current-locale
 * lookup, a file existence check and an emoji counter. The Intrinsics checks throw on a null
 * argument before any work starts. observable$default fills in omitted callbacks with this
 * package's no-op actions, chosen by bits in the mask.
 */
package com.ixmevo.eyesup.utils.format;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.text.emoji.EmojiCompat;
import android.text.Spannable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.Locale;

public final class AppUtilsKt {

    /**
     * willSet runs before each assignment but cannot veto it, because beforeChange always returns
     * true. didSet runs after the new value is stored. Neither callback receives the old or the
     * new value.
     */
    public static final <T> ObservableProperty<T> observable(final T initialValue, final Function0<Unit> willSet, final Function0<Unit> didSet) {
        Intrinsics.checkParameterIsNotNull(willSet, "willSet");
        Intrinsics.checkParameterIsNotNull(didSet, "didSet");
        return new ObservableProperty<T>(initialValue) {
            @Override
            protected boolean beforeChange(KProperty<?> property, T oldValue, T newValue) {
                Intrinsics.checkParameterIsNotNull(property, "property");
                willSet.invoke();
                return true;
            }

            @Override
            protected void afterChange(KProperty<?> property, T oldValue, T newValue) {
                Intrinsics.checkParameterIsNotNull(property, "property");
                didSet.invoke();
            }
        };
    }

    // Bit 2 of the mask selects the default willSet, bit 4 the default didSet; both defaults do nothing.
    public static ObservableProperty observable$default(Object initialValue, Function0 willSet, Function0 didSet, int mask, Object marker) {
        return observable(initialValue, (mask & 2) != 0 ? (Function0) NoOpAction.INSTANCE : willSet, (mask & 4) != 0 ? (Function0) NoOpAction2.INSTANCE : didSet);
    }

    public static final Uri getResourceUri(int $receiver, String packageName) {
        Intrinsics.checkParameterIsNotNull(packageName, "packageName");
        Uri parse = Uri.parse("android.resource://" + packageName + "/" + $receiver);
        Intrinsics.checkExpressionValueIsNotNull(parse, "Uri.parse(Consts.LOCAL_R…packageName + \"/\" + this)");
        return parse;
    }

    /**
     * Returns whole seconds, truncated. It returns 0 when the file is missing, when the metadata
     * cannot be read or when the value does not parse, because every exception is swallowed.
     */
    public static final int getMediaDuration(Context context, String path) {
        Intrinsics.checkParameterIsNotNull(context, "$receiver");
        Intrinsics.checkParameterIsNotNull(path, "path");
        File videoFile = new File(path);
        int seconds = 0;
        if (videoFile.exists()) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, Uri.fromFile(videoFile));
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // A null duration makes this check throw, and the catch below turns that into
                    // 0.
                    Intrinsics.checkExpressionValueIsNotNull((Object) time, "time");
                    // The duration metadata is given in milliseconds
                    Long parsed = StringsKt.toLongOrNull(time);
                    // For example, a duration of 125999 gives 125 seconds, since integer division
                    // drops the remainder.
                    long toLong = parsed != null ? parsed.longValue() : 0;
                    seconds = (int) (toLong / 1000);
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource or
                    // extraction throws.
                    retriever.release();
                }
            } catch (Exception ignored) {
            }
        }
        return seconds;
    }

    public static final Locale getCurrentLocale(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "$receiver");
        // From API level 24 the configuration holds a locale list, and its first entry is used.
        // Older versions expose a single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull((Object) resources, "this.resources");
            Configuration configuration = resources.getConfiguration();
            Intrinsics.checkExpressionValueIsNotNull((Object) configuration, "this.resources.configuration");
            Locale locale = configuration.getLocales().get(0);
            Intrinsics.checkExpressionValueIsNotNull((Object) locale, "this.resources.configuration.locales.get(0)");
            return locale;
        } else {
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull((Object) resources, "this.resources");
            Locale locale = resources.getConfiguration().locale;
            Intrinsics.checkExpressionValueIsNotNull((Object) locale, "this.resources.configuration.locale");
            return locale;
        }
    }

    public static final boolean fileExists(String $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        return new File($receiver).exists();
    }

    /**
     * Counts the EmojiSpans that EmojiCompat places over the whole string, with no limit on how
     * many emojis are processed. EmojiCompat.get throws if EmojiCompat was not initialised first.
     */
    public static final int countEmojis(String $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        EmojiCompat emojiCompat = EmojiCompat.get();
        CharSequence text = emojiCompat.process($receiver, 0, $receiver.length(), Integer.MAX_VALUE, 1);
        // When processing yields a non-Spannable result, no spans can be counted, so the count is
        // zero.
        if (!(text instanceof Spannable)) {
            return 0;
        } else {
            Spannable spannable = (Spannable) text;
            return spannable.getSpans(0, spannable.length(), android.support.text.emoji.EmojiSpan.class).length;
        }
    }
}
