/*
 * Describes the main menu's cards as parallel arrays indexed by card position, together with
 * methods an implementer provides for each card's view, elevation and grid span count. Index i of
 * each array gives card i its icon, title, color, target activity class and enabled and visible
 * flags, so every array must keep the same length and order.
 */
package tech.dalsalor.android.config;

import androidx.cardview.widget.CardView;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.ConsoleActivity;
import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.activities.JoystickActivity;
import tech.dalsalor.android.activities.SwitchActivity;
import tech.dalsalor.android.activities.WebViewActivity;

public interface CardConfig {

    CardView getCardView(int position);

    float getCardElevation();

    int getSpanCount();

    int[] iconIds = new int[]{
            R.drawable.main_button_game_pad,
            R.drawable.main_button_joystick,
            R.drawable.main_button_switch,
            R.drawable.main_button_terminal,
            R.drawable.main_button_shop
    };

    int[] titleIds = new int[]{
            R.string.activity_menu_action_game_pad,
            R.string.activity_menu_action_joystick,
            R.string.activity_menu_action_switch,
            R.string.activity_menu_action_console,
            R.string.activity_menu_action_shop
    };

    int[] colorIds = new int[] {
            R.color.activity_main_card_view_game_pad_color,
            R.color.module_button_square_down_tint,
            R.color.activity_main_card_view_switch_color,
            R.color.activity_main_card_view_console_color,
            R.color.activity_main_card_view_shop_color
    };

    /**
     * Holds the Class of the activity each card opens.
     */
    Object[] activities = new Object[] {
            GamePadActivity.class,
            JoystickActivity.class,
            SwitchActivity.class,
            ConsoleActivity.class,
            WebViewActivity.class
    };

    boolean[] enabledFlags = new boolean[] {
            true,
            true,
            true,
            true,
            true
    };

    /**
     * Only the fifth card, the one that opens WebViewActivity, is hidden.
     */
    boolean[] visibleFlags = new boolean[] {
            true,
            true,
            true,
            true,
            false
    };

    /**
     * Taken from iconIds alone, so adding a card means extending every array, not just one.
     */
    int itemCount = iconIds.length;

}
