/*
 * Small stand-in for an unserved tooltip library, written from the one call the app makes
 * (BluetoothListActivity's search hint), under the shrunk names it uses. It is not that
 * library's code.
 *
 * a_2.a(anchor) starts a tooltip for a view; then
 *   a(unit, size)        the text size, in a TypedValue unit (2 is sp);
 *   a(autoHide, millis)  when autoHide, hide it after that many milliseconds;
 *   a(Typeface)          the text's typeface;
 *   b(padding)           the padding around the text, in pixels;
 *   a(color)             the bubble's colour (the text is white);
 *   a(f)                 the side of the view it shows on;
 *   a(String)            the text;
 *   a(b_2)               an animation that floats it toward and away from the view;
 *   a()                  shows it. A tap on it hides it at once.
 */
package com.a.a.a;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class a_2 {

    /**
     * The side of the anchor the tooltip shows on.
     */
    public enum f {
        LEFT
    }

    /**
     * A float animation: the tooltip drifts a few dp away from the view and back, over and over,
     * while it shows.
     */
    public static class b_2 {
        final float distanceDp = 6f;
        final long durationMs = 600;
    }

    /**
     * Gap in dp between the tooltip and the view.
     */
    private static final float GAP_DP = 4f;

    private final View anchor;
    private String text = "";
    private int textUnit = TypedValue.COMPLEX_UNIT_SP;
    private float textSize = 14f;
    private Typeface typeface;
    private int padding = 0;
    private int color = Color.DKGRAY;
    private f side = f.LEFT;
    private boolean autoHide = false;
    private long hideAfterMs;
    private b_2 animation;

    private a_2(View anchor) {
        this.anchor = anchor;
    }

    public static a_2 a(View anchor) {
        return new a_2(anchor);
    }

    public a_2 a(int unit, float size) {
        textUnit = unit;
        textSize = size;
        return this;
    }

    public a_2 a(boolean autoHide, long millis) {
        this.autoHide = autoHide;
        hideAfterMs = millis;
        return this;
    }

    public a_2 a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public a_2 b(int padding) {
        this.padding = padding;
        return this;
    }

    public a_2 a(int color) {
        this.color = color;
        return this;
    }

    public a_2 a(f side) {
        this.side = side;
        return this;
    }

    public a_2 a(String text) {
        this.text = text;
        return this;
    }

    public a_2 a(b_2 animation) {
        this.animation = animation;
        return this;
    }

    /**
     * Shows the tooltip beside the anchor, vertically centred on it. Nothing shows while the
     * anchor is not attached to a window (for example once its screen has closed).
     */
    public void a() {
        if (!anchor.isAttachedToWindow() || anchor.getWindowToken() == null) {
            return;
        }
        float density = anchor.getResources().getDisplayMetrics().density;
        final int gap = Math.round(GAP_DP * density);

        TextView textView = new TextView(anchor.getContext());
        textView.setText(text);
        textView.setTextSize(textUnit, textSize);
        textView.setTextColor(Color.WHITE);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(color);
        bubble.setCornerRadius(8 * density);
        textView.setBackground(bubble);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // On the left the text may use the width between the screen's edge and the view.
        int maxWidth = Math.max(gap, location[0] - 2 * gap);
        textView.setMaxWidth(maxWidth);
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int x = location[0] - gap - textView.getMeasuredWidth();
        final int y = location[1] + (anchor.getHeight() - textView.getMeasuredHeight()) / 2;

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        final ValueAnimator floating;
        if (animation != null) {
            floating = ValueAnimator.ofFloat(0f, animation.distanceDp * density);
            floating.setDuration(animation.durationMs);
            floating.setRepeatMode(ValueAnimator.REVERSE);
            floating.setRepeatCount(ValueAnimator.INFINITE);
            floating.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    // Drifts away from the view, which is on the right of the tooltip.
                    if (popup.isShowing()) {
                        popup.update(x - Math.round((float) a.getAnimatedValue()), y, -1, -1);
                    }
                }
            });
            floating.start();
        } else {
            floating = null;
        }

        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                // The window may already be gone with its screen; then there is nothing to hide.
                if (popup.isShowing() && anchor.isAttachedToWindow()) {
                    popup.dismiss();
                }
            }
        };
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (floating != null) {
                    floating.cancel();
                }
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide.run();
            }
        });
        if (autoHide) {
            new Handler(Looper.getMainLooper()).postDelayed(hide, hideAfterMs);
        }
    }
}
