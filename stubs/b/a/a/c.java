/*
 * Small stand-in for an unserved guided-tour overlay library, written from the calls the app
 * makes (ConsoleActivity, GamePadActivity, JoystickActivity and SwitchActivity), under the
 * shrunk names they use. It is not that library's code.
 *
 * Builder, new c.a_2(activity):
 *   a(x, y, width, height)   focus on a rectangle centred on x, y (window coordinates, as from
 *                            getGlobalVisibleRect), drawn as a rounded rectangle;
 *   a(View)                  focus on a view, drawn as a circle around it;
 *   a(layoutId, listener)    the layout shown over the activity, handed to the listener;
 *   a(boolean)               whether a touch anywhere on the overlay closes it;
 *   b(boolean)               whether the overlay stays inside the system bars (over the
 *                            activity's content) instead of covering the whole window;
 *   a(double)                the focus circle's radius as a share of the view's half diagonal
 *                            (1 encloses the whole view, the default);
 *   a()                      builds the overlay.
 * On the built overlay, a() shows it and c() removes it. Both focus kinds may be given together;
 * each is left clear of the dimming.
 */
package b.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class c {

    /**
     * The colour laid over everything outside the focus.
     */
    private static final int DIM_COLOR = Color.argb(0xB3, 0, 0, 0);

    private final Activity activity;
    private final Rect focusRect;
    private final View focusView;
    private final double focusFactor;
    private final int layoutId;
    private final b.a.a.a.c listener;
    private final boolean closeOnTouch;
    private final boolean fitSystemWindows;
    private Overlay overlay;

    private c(a_2 builder) {
        activity = builder.activity;
        focusRect = builder.focusRect;
        focusView = builder.focusView;
        focusFactor = builder.focusFactor;
        layoutId = builder.layoutId;
        listener = builder.listener;
        closeOnTouch = builder.closeOnTouch;
        fitSystemWindows = builder.fitSystemWindows;
    }

    /**
     * Shows the overlay over the activity and hands its layout to the listener. A second call
     * while it shows does nothing.
     */
    public void a() {
        if (overlay != null) {
            return;
        }
        ViewGroup parent = fitSystemWindows
                ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        overlay = new Overlay(activity);
        // Clickable, so touches stop here instead of reaching the screen underneath.
        overlay.setClickable(true);
        if (closeOnTouch) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c();
                }
            });
        }
        if (layoutId != 0) {
            View content = LayoutInflater.from(activity).inflate(layoutId, overlay, false);
            overlay.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (listener != null) {
                listener.a(content);
            }
        }
        parent.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay; safe to call when it is not showing.
     */
    public void c() {
        if (overlay == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        overlay = null;
    }

    /**
     * Dims its whole area except the focus, then draws the tour's layout on top.
     */
    private class Overlay extends FrameLayout {

        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] ownLocation = new int[2];
        private final int[] viewLocation = new int[2];
        private final RectF shape = new RectF();

        Overlay(Context context) {
            super(context);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The holes are cut in a layer of their own, so they clear only the dimming.
            int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(DIM_COLOR);
            // The focus is given in window coordinates; this view may sit lower in the window.
            getLocationInWindow(ownLocation);
            if (focusRect != null) {
                shape.set(focusRect);
                shape.offset(-ownLocation[0], -ownLocation[1]);
                float corner = Math.min(shape.width(), shape.height()) / 4f;
                canvas.drawRoundRect(shape, corner, corner, clearPaint);
            }
            if (focusView != null && focusView.getWidth() > 0) {
                focusView.getLocationInWindow(viewLocation);
                float cx = viewLocation[0] - ownLocation[0] + focusView.getWidth() / 2f;
                float cy = viewLocation[1] - ownLocation[1] + focusView.getHeight() / 2f;
                float radius = (float) (focusFactor * Math.hypot(focusView.getWidth(), focusView.getHeight()) / 2);
                canvas.drawCircle(cx, cy, radius, clearPaint);
            }
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Collects the overlay's settings; every setter returns the builder.
     */
    public static class a_2 {

        private final Activity activity;
        private Rect focusRect;
        private View focusView;
        private double focusFactor = 1.0;
        private int layoutId;
        private b.a.a.a.c listener;
        private boolean closeOnTouch = true;
        private boolean fitSystemWindows = false;

        public a_2(Activity activity) {
            this.activity = activity;
        }

        /**
         * Focus on a rectangle of the given size centred on x, y, in window coordinates.
         */
        public a_2 a(int x, int y, int width, int height) {
            focusRect = new Rect(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);
            return this;
        }

        /**
         * Focus on a view. Its place is read each time the overlay draws, so it may still be
         * laid out when the overlay is built.
         */
        public a_2 a(View view) {
            focusView = view;
            return this;
        }

        /**
         * The layout to show over the activity, and the listener it is handed to once inflated.
         */
        public a_2 a(int layoutId, b.a.a.a.c listener) {
            this.layoutId = layoutId;
            this.listener = listener;
            return this;
        }

        /**
         * @param closeOnTouch true to close the overlay on any touch; false leaves closing to the
         *                     layout's own buttons. Default true.
         */
        public a_2 a(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        /**
         * @param fitSystemWindows true to keep the overlay over the activity's content, inside
         *                         the status and navigation bars. Default false.
         */
        public a_2 b(boolean fitSystemWindows) {
            this.fitSystemWindows = fitSystemWindows;
            return this;
        }

        /**
         * @param factor the focus circle's radius as a share of the focus view's half diagonal.
         */
        public a_2 a(double factor) {
            focusFactor = factor;
            return this;
        }

        public c a() {
            return new c(this);
        }
    }
}
