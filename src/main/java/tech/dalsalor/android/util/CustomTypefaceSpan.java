/*
 * A span that applies a given Typeface object instead of a font family name. Drawing and measuring
 * both go through the same helper, so measured widths match the drawn text. Bold or italic that
 * the paint asked for but the new face lacks is simulated.
 */
package tech.dalsalor.android.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span que aplica un tipo de letra personalizado al texto.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    /**
     * Only the typeface is used for rendering; the family name is passed to the superclass alone.
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        this.typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, this.typeface);
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        // A paint without a typeface counts as NORMAL, so nothing is faked.
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        // For example, an old style of BOLD_ITALIC (3) with a NORMAL face (0) gives fake 3, so
        // both bold and skew are faked. With a BOLD face (1), fake is 2, so only the skew is
        // faked. A null typeface throws a NullPointerException here.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew leans the tops of the glyphs to the right.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
