/*
 * Formats doubles as yuan or plain number strings, and as a size-spanned SpannableString. Each
 * method adds 0.00001, rounds half-up with BigDecimal, and formats the result with one of two
 * shared static NumberFormat instances set up in the static block. Some methods change those
 * shared formatters' fraction-digit limits for one call and then reset them to a maximum of 2 and
 * a minimum of 1, which the other methods rely on.
 */
package com.bratatro.citygroup.utilitie.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

import com.github.carecluse.superutil.ConvertUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class MoneyTextUtil {
    /**
     * Currency formatter for Locale.CHINA, so its output carries that locale's currency symbol.
     */
    public static NumberFormat numberFormat;
    /**
     * Plain number formatter in the device's default locale, with no currency symbol.
     */
    public static NumberFormat numberFormat_normal;

    public static String YUAN = "¥";

    static {
        numberFormat = NumberFormat.getCurrencyInstance(Locale.CHINA);
        numberFormat.setMaximumFractionDigits(2);
        // A minimum of one fraction digit shows a whole amount such as 3 as "3.0", not "3" or
        // "3.00".
        numberFormat.setMinimumFractionDigits(1);
        numberFormat_normal = NumberFormat.getNumberInstance();
        numberFormat_normal.setMaximumFractionDigits(2);
        numberFormat_normal.setMinimumFractionDigits(1);
        // With grouping off, 12345.6 prints as "12345.6" with no separators.
        numberFormat.setGroupingUsed(false);
        numberFormat_normal.setGroupingUsed(false);
    }

    /**
     * 格式化文本
     *
     * @param result
     * @param textView
     */
    public static void setText(double result, TextView textView) {
        // The 0.00001 offset is added before rounding half-up to two places, so 1.005 becomes
        // 1.00501 and rounds to 1.01.
        textView.setText(numberFormat.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP)));
    }
    public static void setText2(double result, TextView textView) {
        // Forces two fraction digits for this call, so 3 shows as "3.00", then restores the shared
        // minimum of 1.
        numberFormat.setMinimumFractionDigits(2);
        textView.setText(numberFormat.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP)));
        numberFormat.setMinimumFractionDigits(1);
    }
    /**
     * 格式化文本
     *
     * @param result
     * @return
     */
    public static String getMoneyText(double result) {
        return numberFormat.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP));
    }
    /**
     * 格式化文本
     *
     * @param result
     * @return
     */
    public static String getText(double result) {
        return numberFormat_normal.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * 格式化文本
     *
     * @param result
     * @return
     */
    public static String getText(double result,int dig) {
        // dig is both the rounding scale and the maximum digit count, with a minimum of 0, so
        // getText(2.5, 0) rounds 2.50001 to 3 and prints "3"; the defaults are restored
        // afterwards.
        numberFormat_normal.setMaximumFractionDigits(dig);
        numberFormat_normal.setMinimumFractionDigits(0);
        String s = numberFormat_normal.format(BigDecimal.valueOf(result + 0.00001).setScale(dig, BigDecimal.ROUND_HALF_UP));
        numberFormat_normal.setMaximumFractionDigits(2);
        numberFormat_normal.setMinimumFractionDigits(1);
        return s;
    }

    /**
     * 格式化文本,添加单位高亮
     *
     * @param result
     * @param smallSize
     * @param largeSize
     * @return
     */
    public static SpannableString getMoneyText(double result, int smallSize, int largeSize) {
        // The symbol is prepended to plain formatter output, so 12.35 gives "¥12.35" and 12.5
        // gives "¥12.5".
        String text = YUAN + numberFormat_normal.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP));
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new AbsoluteSizeSpan(ConvertUtils.dp2px(smallSize)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (text.length() > 2) {
            // The symbol and the last two characters get smallSize and the rest gets largeSize:
            // "¥12.35" makes "12." large and "35" small, while "¥12.5" makes "12" large and ".5"
            // small. Sizes are dp converted to pixels.
            spannableString.setSpan(new AbsoluteSizeSpan(ConvertUtils.dp2px(largeSize)), 1, text.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(ConvertUtils.dp2px(smallSize)), text.length() - 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }


    /**
     * 格式化文本,数字省略0
     *
     * @param result
     * @return
     */
    public static String getNoZeroText(double result) {
        // With the minimum at zero, trailing zeros drop: 4.50 prints "4.5" and 4.00 prints "4".
        numberFormat_normal.setMinimumFractionDigits(0);
        String s = numberFormat_normal.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP));
        numberFormat_normal.setMinimumFractionDigits(1);
        return s;
    }

    /**
     * 格式化文本,数字省略0
     *
     * @param result
     * @param dig
     * @return
     */
    public static String getNoZeroText(double result, int dig) {
        numberFormat_normal.setMaximumFractionDigits(dig);
        numberFormat_normal.setMinimumFractionDigits(0);
        String s = numberFormat_normal.format(BigDecimal.valueOf(result + 0.00001).setScale(dig, BigDecimal.ROUND_HALF_UP));
        numberFormat_normal.setMaximumFractionDigits(2);
        numberFormat_normal.setMinimumFractionDigits(1);
        return s;
    }

    /**
     * 格式化文本,数字省略0
     *
     * @param result
     * @return
     */
    public static String getNoZeroMoneyText(double result) {
        // Same trimming as getNoZeroText but with the currency formatter, so 4.00 prints as the
        // symbol followed by "4".
        numberFormat.setMinimumFractionDigits(0);
        String s = numberFormat.format(BigDecimal.valueOf(result + 0.00001).setScale(2, BigDecimal.ROUND_HALF_UP));
        numberFormat.setMinimumFractionDigits(1);
        return s;
    }
}
