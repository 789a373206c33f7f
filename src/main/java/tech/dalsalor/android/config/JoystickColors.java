/*
 * Released tint colors for the four face buttons, in the same order as the game-pad tints.
 */
package tech.dalsalor.android.config;

import tech.dalsalor.android.R;

public interface JoystickColors {

    int[] upTintIds = new int[] {
            R.color.module_button_triangle_up_tint,
            R.color.module_button_circle_up_tint,
            R.color.module_button_ex_up_tint,
            R.color.module_button_square_up_tint
    };
}
