/*
 * Game-pad resource ids: four released tint colors for the triangle, circle, ex and square
 * buttons, and four release drawables in up, right, down, left order.
 */
package tech.dalsalor.android.config;

import tech.dalsalor.android.R;

public interface GamePadResources {

    int[] upTintIds = new int[]{
            R.color.module_button_triangle_up_tint,
            R.color.module_button_circle_up_tint,
            R.color.module_button_ex_up_tint,
            R.color.module_button_square_up_tint
    };

    int[] releaseDrawableIds = new int[]{
            R.drawable.game_pad_button_up_release,
            R.drawable.game_pad_button_right_release,
            R.drawable.game_pad_button_down_release,
            R.drawable.game_pad_button_left_release
    };
}
