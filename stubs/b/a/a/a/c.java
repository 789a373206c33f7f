/*
 * Stand-in for the listener of an unserved guided-tour overlay library, written from the calls
 * the app makes (see b.a.a.c). It keeps the shrunk name the callers use.
 */
package b.a.a.a;

import android.view.View;

/**
 * Hands the tour's inflated layout to the caller so it can fill in the texts and wire the
 * buttons.
 */
public interface c {

    /**
     * @param view the layout given to the builder's a(int, c), already inflated over the
     *             activity.
     */
    void a(View view);
}
