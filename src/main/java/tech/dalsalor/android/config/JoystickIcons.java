/*
 * Switch icon ids: the on icon at index 0, off at 1.
 */
package tech.dalsalor.android.config;

import tech.dalsalor.android.R;

public interface JoystickIcons {
    int[] switchIconIds = new int[]{
            R.drawable.ic_fragment_swicth_on,
            R.drawable.ic_fragment_switch_off
    };
}
