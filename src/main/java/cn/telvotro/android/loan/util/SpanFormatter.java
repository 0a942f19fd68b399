/*
 * Turns a text with paired markers into a styled CharSequence. of() takes the text; marker(),
 * color() and size() set options on the same object and return it for chaining; build() makes the
 * result. build() needs a marker set first, while color and size are each optional. Each build()
 * starts again from the original text, so one formatter can be built more than once.
 */
package cn.telvotro.android.loan.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Styles the parts of a text that sit between a pair of markers, e.g. with marker "{}" the text
 * "金额：{}100元{}" becomes "金额：100元" with "100元" coloured (and sized). The markers are removed;
 * text outside them stays plain. A marker without a closing partner is left as it is.
 */
public class SpanFormatter {

    private CharSequence text;
    private String marker;
    /**
     * Boxed so that null means the style was never set; build() then adds no span of that kind.
     */
    private Integer color;
    private Integer size;

    private SpanFormatter(CharSequence text) {
        this.text = text;
    }

    public static SpanFormatter of(CharSequence text) {
        return new SpanFormatter(text);
    }

    public SpanFormatter marker(String marker) {
        this.marker = marker;
        return this;
    }

    public SpanFormatter color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Text size of the marked parts, in pixels.
     */
    public SpanFormatter size(int size) {
        this.size = size;
        return this;
    }

    /**
     * Works on a copy of the text in a SpannableStringBuilder. It pairs each opening marker with
     * the next one after it, deletes both and spans what lay between. With "{}" and "金额：{}100元{}",
     * start is 3 and end is 9. After both deletions end becomes 7, so the span covers 3 to 7,
     * exactly "100元".
     */
    public CharSequence build() {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = builder.toString().indexOf(marker);
        while (start >= 0) {
            // Searching from just past the opening marker keeps it from matching itself as its own
            // closing partner.
            int end = builder.toString().indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            // Remove the closing marker first, so the start index stays valid.
            builder.delete(end, end + marker.length());
            builder.delete(start, start + marker.length());
            // Deleting the opening marker moved everything after it left by one marker length, so
            // end is moved back to sit just after the styled part.
            end -= marker.length();
            if (color != null) {
                builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (size != null) {
                builder.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The next search starts after the styled part, which can hold no marker because end
            // was the first one found.
            start = builder.toString().indexOf(marker, end);
        }
        return builder;
    }
}
