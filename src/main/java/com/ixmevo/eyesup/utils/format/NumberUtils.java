/*
 * Turns a count into a short, locale-formatted string with a thousand, million or billion suffix
 * taken from CountUnits.
 */
package com.ixmevo.eyesup.utils.format;

import com.ixmevo.eyesup.labels.CountUnits;

import kotlin.jvm.internal.Intrinsics;

import java.math.RoundingMode;
import java.text.NumberFormat;

public final class NumberUtils {
    /**
     * The tiers switch at 1,000, 100,000, 1,000,000, 100,000,000 and 1,000,000,000. Dividing tiers
     * keep at most one decimal, rounded down. In a locale that uses a dot, 1,999 gives 1.9 plus
     * the thousand unit and 2,500,000 gives 2.5 plus the million unit. The tiers starting at
     * 100,000 and at 100,000,000 append CountUnits.leadingDigits(count, 3) instead. Counts of 999
     * and below, negatives included, are formatted whole with the default formatter.
     */
    public static final String formatCount(int $receiver) {
        NumberFormat formatter = NumberFormat.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(formatter, "formatter");
        formatter.setMaximumFractionDigits(1);
        formatter.setRoundingMode(RoundingMode.FLOOR);
        StringBuilder sb;
        if ($receiver > 999999999) {
            sb = new StringBuilder();
            sb.append(formatter.format($receiver / 1000000000.0));
            sb.append(CountUnits.INSTANCE.getBillionUnit());

            return sb.toString();
        } else if ($receiver > 99999999) {
            sb = new StringBuilder();
            sb.append(CountUnits.INSTANCE.leadingDigits($receiver, 3));
            sb.append(CountUnits.INSTANCE.getMillionUnit());

            return sb.toString();
        } else if ($receiver > 999999) {
            sb = new StringBuilder();
            sb.append(formatter.format($receiver / 1000000.0));
            sb.append(CountUnits.INSTANCE.getMillionUnit());

            return sb.toString();
        } else if ($receiver > 99999) {
            sb = new StringBuilder();
            sb.append(CountUnits.INSTANCE.leadingDigits($receiver, 3));
            sb.append(CountUnits.INSTANCE.getThousandUnit());

            return sb.toString();
        } else if ($receiver > 999) {
            sb = new StringBuilder();
            sb.append(formatter.format($receiver / 1000.0));
            sb.append(CountUnits.INSTANCE.getThousandUnit());

            return sb.toString();
        } else {

            String format = NumberFormat.getInstance().format($receiver);
            Intrinsics.checkExpressionValueIsNotNull((Object) format, "NumberFormat.getInstance().format(this.toLong())");

            return format;
        }
    }
}
