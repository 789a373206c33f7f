/*
 * Draws an endless ripple using one ValueAnimator and a shared Paint. The animator moves phase
 * from 0 to 1 and invalidates the view, and onDraw turns that phase into several circles, each at
 * a different point in its grow-and-fade cycle. The animator field doubles as the running flag,
 * since onDraw draws only while it is set and stopRippleAnimation clears it.
 */
package tech.dalsalor.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import tech.dalsalor.android.R;

/**
 * A layout that draws circles growing out from its centre behind its children, each fading as it
 * grows, over and over until stopRippleAnimation. BluetoothListActivity wraps the search logo in
 * it and runs it while discovery is on. Children are placed as in a FrameLayout.
 */
public class RippleEffect extends FrameLayout {

    /**
     * Circles on screen at once, evenly spaced in time.
     */
    private static final int RIPPLE_COUNT = 3;
    /**
     * Time for one circle to grow from the smallest to the largest radius.
     */
    private static final long RIPPLE_DURATION_MS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /**
     * Runs from 0 to 1 once per RIPPLE_DURATION_MS; each circle is this phase shifted by its
     * index over RIPPLE_COUNT.
     */
    private float phase = 0f;

    public RippleEffect(Context context) {
        this(context, null);
    }

    public RippleEffect(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleEffect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        // The colour's alpha becomes the paint's starting alpha, which onDraw fades from.
        paint.setColor(ContextCompat.getColor(context, R.color.ripple_effect_color));
        // A layout draws nothing of its own unless told to.
        setWillNotDraw(false);
    }

    /**
     * Starts the circles; a call while they already run changes nothing.
     */
    public void startRippleAnimation() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION_MS);
        // With the default restart mode, phase jumps from 1 back to 0 on each repeat, and the
        // modulo in onDraw makes that jump invisible.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Stops the circles and clears them; safe to call when they are not running.
     */
    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field stops onDraw from drawing circles and lets the next start build a
            // new animator.
            animator = null;
        }
        // Redraws once so the last frame of circles is removed.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // An endless animator would otherwise keep this view alive after the screen closes.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Circles start at a third of the full size, about the size of the logo they surround.
        float minRadius = maxRadius / 3f;
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Each circle is offset by a third of a cycle and wraps past 1. For example, at phase
            // 0.8 the circles are at 0.8, 0.133 and 0.467. In a 300-pixel square view the second
            // circle has radius 50 + 100 × 0.133 ≈ 63, and from a base alpha of 255 its alpha is
            // about 221.
            float progress = (phase + (float) i / RIPPLE_COUNT) % 1f;
            paint.setAlpha((int) (baseAlpha * (1f - progress)));
            canvas.drawCircle(centerX, centerY, minRadius + (maxRadius - minRadius) * progress, paint);
        }
        // Restores the alpha so the next frame starts from the colour's own alpha, not the last
        // circle's faded one.
        paint.setAlpha(baseAlpha);
    }
}
