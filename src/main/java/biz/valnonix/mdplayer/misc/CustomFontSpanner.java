/*
 * Applies one of three bundled Roboto typefaces to text by wrapping it in a SpannableString or
 * SpannableStringBuilder with a span that swaps the paint's typeface. The typefaces are loaded
 * from the application's assets once, when the class is first initialised, and are shared by every
 * span. All public helpers share one path: getTypeface maps the enum to a loaded Typeface and
 * CustomTypefaceSpan installs it on the paint used for both measuring and drawing. The TextView
 * helpers replace the view's text with a spanned copy.
 */
package biz.valnonix.mdplayer.misc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import biz.valnonix.mdplayer.MDPlayerApplication;

/**
 * Set Custom Font to TextView
 */
public class CustomFontSpanner {

    /**
     * Family name handed to the TypefaceSpan constructor; the overrides below decide the typeface
     * that is actually used.
     */
    private static final String SANS = "sans";
    /**
     * Horizontal skew used to imitate italics when the chosen typeface has no italic style.
     */
    private static final float SKEW_X = -0.25f;
    /**
     * Created during class initialisation, so the application instance and its assets are needed
     * the first time this class is used.
     */
    private static final Typeface RobotoLight = Typeface.createFromAsset(
            MDPlayerApplication.getInstance().getAssets(), "fonts/Roboto-Light.ttf");
    private static final Typeface RobotoCondencedRegular = Typeface.createFromAsset(
            MDPlayerApplication.getInstance().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
    private static final Typeface RobotoCondencedLight = Typeface.createFromAsset(
            MDPlayerApplication.getInstance().getAssets(), "fonts/RobotoCondensed-Light.ttf");

    /**
     * Span that installs a fixed Typeface instead of looking one up by family name.
     */
    private static class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        public CustomTypefaceSpan(Typeface type) {
            super(SANS);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Drawing and measuring both apply the same typeface, so the measured width matches
            // what is drawn.
            applyCustomTypeFace(paint, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Without this override, layout would measure glyphs with the old typeface.
            applyCustomTypeFace(paint, newType);
        }

        /**
         * Keeps bold and italic that the text already had, faking them when the new typeface lacks
         * them.
         */
        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            final Typeface old = paint.getTypeface();
            // A paint with no typeface counts as plain style, so nothing gets faked.
            final int oldStyle = old == null ? 0 : old.getStyle();
            // Style bits the old typeface had and the new one lacks. Old BOLD_ITALIC (3) with a
            // plain new face gives 3, so both are faked; a bold new face gives 3 & ~1 = 2, so only
            // italic is faked.
            final int fakeStyle = oldStyle & ~tf.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fakeStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(SKEW_X);
            }
            paint.setTypeface(tf);
        }
    }

    /**
     * Set custom font
     * @param text the text to wrap with the Roboto Light span
     */
    public static SpannableString getFontSpannedCharSequence(CharSequence text) {
        // Null in gives null out; any other text, even empty, gets a Roboto Light span across its
        // whole length.
        if (text == null) {
            return null;
        }

        SpannableString s = new SpannableString(text);
        setFontSpan(s, CustomTypeface.TYPEFACE_ROBOTO_LIGHT);
        return s;
    }

    public static void setFontSpan(SpannableString spannableString, CustomTypeface typeface) {
        // Null typeface or text leaves the string without a span.
        if (spannableString == null || typeface == null) {
            return;
        }

        // The span covers the whole string, and EXCLUSIVE_EXCLUSIVE means it does not grow over
        // text inserted at either edge.
        spannableString.setSpan(
                new CustomTypefaceSpan(getTypeface(typeface)),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setFontSpan(SpannableString spannableString, int start, int end) {
        if (spannableString == null) {
            return;
        }

        // start and end reach setSpan unchecked, so the caller must keep them within the string
        // and in order.
        spannableString.setSpan(
                new CustomTypefaceSpan(getTypeface(CustomTypeface.TYPEFACE_ROBOTO_LIGHT)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setFontSpan(SpannableStringBuilder spannableStringBuilder) {
        if (spannableStringBuilder == null) {
            return;
        }

        spannableStringBuilder.setSpan(
                new CustomTypefaceSpan(getTypeface(CustomTypeface.TYPEFACE_ROBOTO_LIGHT)),
                0,
                spannableStringBuilder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setFontSpan(CustomTypeface typeface, TextView... textViews) {
        // A null or empty array does nothing; null elements are skipped by the single-view
        // overload.
        if (textViews == null || textViews.length == 0) {
            return;
        }

        for (final TextView textView : textViews) {
            setFontSpan(typeface, textView);
        }
    }

    public static void setFontSpan(CustomTypeface typeface, TextView textView) {
        if (textView == null) {
            return;
        }
        final CharSequence text = textView.getText();
        // Views with null or empty text are left untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final SpannableString spannableString = new SpannableString(text);
        setFontSpan(spannableString, typeface);
        // The text is replaced even when typeface is null; the copy then has no span.
        textView.setText(spannableString);
    }

    public enum CustomTypeface {
        TYPEFACE_ROBOTO_LIGHT,
        TYPEFACE_ROBOTO_CONDENCED_REGULAR,
        TYPEFACE_ROBOTO_CONDENCED_LIGHT
    }

    private static Typeface getTypeface(CustomTypeface type) {
        // A null type makes the enum switch throw NullPointerException.
        switch (type) {
            case TYPEFACE_ROBOTO_LIGHT:
                return RobotoLight;
            case TYPEFACE_ROBOTO_CONDENCED_REGULAR:
                return RobotoCondencedRegular;
            case TYPEFACE_ROBOTO_CONDENCED_LIGHT:
                return RobotoCondencedLight;
        }
        // Reached only if a constant is added to CustomTypeface without a matching case.
        throw new IllegalArgumentException("Unknown typeface");
    }
}
