/*
 * Drives the game pad screen under Robolectric and checks what each of its eight buttons sends
 * over a Bluetooth link from Links. The tests also cover the custom-settings mode, the tour,
 * restoring defaults and the advanced-mode switch. The IDS and TAGS arrays index the same buttons,
 * and TAGS builds the preference keys "press"+tag and "release"+tag. store() seeds those keys with
 * values whose first characters differ, so every byte seen on the link identifies both the button
 * and whether it was a press or a release. Each touch or click is followed by running due
 * main-looper tasks, and tearDown resets Links after every test.
 */
package tech.dalsalor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.dialogs.GamePadListDialog;
import tech.dalsalor.android.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
    /** The buttons in the order of the configuration frame and the summary list. */
    private static final int[] IDS = {R.id.btn_triangle, R.id.btn_circle, R.id.btn_ex, R.id.btn_square,
            R.id.btn_up, R.id.rightBtn, R.id.btn_down, R.id.leftBtn};
    /**
     * Listed in the same order as IDS, so TAGS[i] names the button IDS[i] and forms its press and
     * release preference keys.
     */
    private static final String[] TAGS = {"triangle", "circle", "ex", "square", "up", "right", "down", "left"};

    @After
    public void tearDown() {
        // Runs after every test so a link made in one test cannot carry bytes into the next.
        Links.reset();
    }

    private static SharedPreferences prefs(String name) {
        // The screen keeps its values in "GamePadPreference" and the defaults it restores from in
        // "GamePadPreferenceDefault".
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Stores press "P"+i / release "r"+i for each button (distinct first bytes), past first run. */
    private static void store(boolean advanced) {
        // Clearing is_first_run stops the activity from writing defaults over the seeded values
        // and from starting the tour.
        SharedPreferences.Editor editor = prefs("GamePadPreference").edit()
                .putBoolean("is_first_run", false).putBoolean("advance_mode", advanced);
        for (int i = 0; i < 8; i++) {
            // Press values run 'P' to 'W' and release values 'p' to 'w'. For i = 4 ("up") this
            // stores press "Tx" and release "ty". The trailing letter shows that only the first
            // character is sent.
            editor.putString("press" + TAGS[i], (char) ('P' + i) + "x").putString("release" + TAGS[i], (char) ('p' + i) + "y");
        }
        // commit writes synchronously, so the activity built next reads these values.
        editor.commit();
    }

    private static GamePadActivity open() {
        GamePadActivity activity = Robolectric.buildActivity(GamePadActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock; the tour's delayed start
        // needs an explicit idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        // Down and event time 0 and point (1, 1) place the touch inside the button whatever its
        // size.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    private static void tourClick(Activity activity, int button) {
        // The tour's buttons are looked up under the content view.
        activity.findViewById(android.R.id.content).findViewById(button).performClick();
        idle();
    }

    /**
     * A full press is a DOWN then an UP touch, after which exactly count bytes are read from the
     * link.
     */
    private static byte[] pressAndRelease(Bluetooth bluetooth, Activity activity, int id, int count) throws Exception {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        return Links.sent(bluetooth, count);
    }

    /**
     * In simple mode a press sends only the first character of the stored press value, and a
     * release sends '0' instead of the stored release. Triangle gives 'P', '0'.
     */
    @Test
    public void simpleModeSendsFirstPressByteThenZero() throws Exception {
        store(false);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        for (int i = 0; i < 8; i++) {
            assertArrayEquals(TAGS[i], new byte[]{(byte) ('P' + i), '0'}, pressAndRelease(bluetooth, activity, IDS[i], 2));
        }
        // Nothing is left unread, so the rest of each stored value ("x" or "y") is never sent.
        assertEquals(0, Links.pending(bluetooth));
    }

    /**
     * In advanced mode each press and each release goes out as byte 2, the first character, then
     * byte 3. Circle gives 2, 'Q', 3, 2, 'q', 3.
     */
    @Test
    public void advancedModeFramesPressAndStoredRelease() throws Exception {
        store(true);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        for (int i = 0; i < 8; i++) {
            assertArrayEquals(TAGS[i], new byte[]{2, (byte) ('P' + i), 3, 2, (byte) ('p' + i), 3},
                    pressAndRelease(bluetooth, activity, IDS[i], 6));
        }
    }

    /**
     * Connects after opening, so the link must be found when a button is pressed. A CANCEL touch
     * sends the release frame just as UP does.
     */
    @Test
    public void linkMadeAfterOpeningCarriesPressesAndACancelledPressIsReleased() throws Exception {
        store(true);
        GamePadActivity activity = open();
        Bluetooth bluetooth = Links.connectClassic();
        for (int i = 0; i < 8; i++) {
            ImageButton button = activity.findViewById(IDS[i]);
            touch(button, MotionEvent.ACTION_DOWN);
            touch(button, MotionEvent.ACTION_CANCEL);
            assertArrayEquals(TAGS[i], new byte[]{2, (byte) ('P' + i), 3, 2, (byte) ('p' + i), 3}, Links.sent(bluetooth, 6));
            // Only the first four, the action buttons, have a ShapeDrawable background whose
            // colour the test reads.
            if (i < 4) {
                assertEquals(TAGS[i], Links.buttonColour(activity, TAGS[i], "up"), ((ShapeDrawable) button.getBackground()).getPaint().getColor());
            }
        }
        // After the cancel, the up arrow shows its release image again.
        assertEquals(R.drawable.game_pad_button_up_release,
                shadowOf(((ImageButton) activity.findViewById(R.id.btn_up)).getDrawable()).getCreatedFromResId());
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // The restore frame is 18 bytes: byte 2, two characters for each of the eight buttons,
        // then byte 3.
        assertEquals(2, Links.sent(bluetooth, 18)[0]); // the configuration frame
    }

    /**
     * Each action button is painted in its "down" colour while held and back in its "up" colour
     * after release.
     */
    @Test
    public void heldActionButtonIsDrawnInItsDownColourUntilReleased() {
        store(false);
        GamePadActivity activity = open();
        for (int i = 0; i < 4; i++) {
            ImageButton button = activity.findViewById(IDS[i]);
            // A background tint would repaint whatever colour the fragment gives the button.
            assertNull(TAGS[i], button.getBackgroundTintList());
            touch(button, MotionEvent.ACTION_DOWN);
            assertEquals(TAGS[i], Links.buttonColour(activity, TAGS[i], "down"), ((ShapeDrawable) button.getBackground()).getPaint().getColor());
            touch(button, MotionEvent.ACTION_UP);
            assertEquals(TAGS[i], Links.buttonColour(activity, TAGS[i], "up"), ((ShapeDrawable) button.getBackground()).getPaint().getColor());
        }
    }

    /**
     * At 360 dp wide each button must lie wholly inside its half: action buttons in the action
     * half, arrows in the control half.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bothCrossesShowWholeInTheirHalfOfA360dpWidePhone() {
        store(false);
        GamePadActivity activity = open();
        for (int i = 0; i < 8; i++) {
            Rect half = bounds(activity.findViewById(i < 4 ? R.id.clContentActionButtons : R.id.clContentControlButtons));
            Rect button = bounds(activity.findViewById(IDS[i]));
            assertTrue(TAGS[i] + " " + button + " in " + half, half.contains(button));
        }
    }

    private static Rect bounds(View view) {
        // Both rectangles are in window coordinates, so contains() compares the same frame.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * With no stored values the screen is on its first run. It writes defaults ('A' to 'H' for
     * press, "0" for release), copies them into the live file, opens the drawer and starts the
     * tour after a delay.
     */
    @Test
    public void firstRunWritesDefaultsOpensDrawerAndStartsTour() {
        GamePadActivity activity = open();
        SharedPreferences defaults = prefs("GamePadPreferenceDefault");
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf((char) ('A' + i)), defaults.getString("press" + TAGS[i], null));
            assertEquals("0", defaults.getString("release" + TAGS[i], null));
            assertEquals(String.valueOf((char) ('A' + i)), prefs("GamePadPreference").getString("press" + TAGS[i], null));
        }
        assertFalse(prefs("GamePadPreference").getBoolean("is_first_run", true));
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        // The tour has not appeared yet; it is posted with a delay.
        assertNull(Links.tourTitle(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.game_pad_showcase_item_settings_title), Links.tourTitle(activity));
    }

    /**
     * Walks all eight tour steps. Back goes one step back, the system back key is ignored while
     * the tour shows, and back finishes the activity only once the tour is gone.
     */
    @Test
    public void tourStepsForwardAndBackAndBlocksBack() {
        GamePadActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int[] titles = {R.string.game_pad_showcase_item_settings_title, R.string.game_pad_showcase_item_restore_title,
                R.string.game_pad_showcase_item_preview_title, R.string.game_pad_showcase_item_guide_title,
                R.string.game_pad_showcase_advance_mode_title, R.string.game_pad_showcase_fragment_control_title,
                R.string.game_pad_showcase_fragment_action_title, R.string.game_pad_showcase_button_bluetooth_title};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), Links.tourTitle(activity));
            // From the second step on, the test steps back once and forward again before going on.
            if (i > 0) {
                tourClick(activity, R.id.btn_back);
                assertEquals(activity.getString(titles[i - 1]), Links.tourTitle(activity));
                tourClick(activity, R.id.btn_forward);
            }
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            tourClick(activity, R.id.btn_forward);
        }
        assertNull(Links.tourTitle(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Preview starts the tour from its first step even after first run. Dismissing it ends the
     * tour, and back then finishes the activity.
     */
    @Test
    public void previewRestartsTourAndDismissEndsIt() {
        store(false);
        GamePadActivity activity = open();
        assertNull(Links.tourTitle(activity));
        Links.select(activity, R.id.action_preview);
        assertEquals(activity.getString(R.string.game_pad_showcase_item_settings_title), Links.tourTitle(activity));
        tourClick(activity, R.id.btn_forward);
        tourClick(activity, R.id.btn_dismiss);
        assertNull(Links.tourTitle(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Settings mode hides the toolbar and shows a save button. A button tap opens an editor
     * instead of sending, and an empty value is refused with a toast. Saving stores the new press
     * value, which the summary list and later presses use.
     */
    @Test
    public void customModeEditsPressValueAndShowsSummary() throws Exception {
        store(false);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        Links.select(activity, R.id.action_settings);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.my_toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSaveCustomSettings).getVisibility());
        View up = activity.findViewById(R.id.btn_up);
        // In settings mode the buttons carry an animation.
        assertNotNull(activity.findViewById(R.id.btn_down).getAnimation());
        assertNotNull(activity.findViewById(R.id.btn_ex).getAnimation());

        Links.tap(up);
        assertEquals(0, Links.pending(bluetooth));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Simple mode sends no stored release, so its field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.releaseValue).getVisibility());
        EditText press = dialog.findViewById(R.id.pressValue);
        // "Tx" is the seeded press value of up, the fifth button ('P' + 4).
        assertEquals("Tx", press.getText().toString());
        press.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.msg_enter_a_value), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        press.setText("Zed");
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Zed", prefs("GamePadPreference").getString("pressup", null));

        activity.findViewById(R.id.btnShowResume).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePadListDialog.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(GamePadListDialog.class, intent).setup().get().findViewById(R.id.dialog_list_view);
        assertEquals(8, list.getCount());
        // Row 4 is up. Values are shown after a tab, and the release column is hidden in simple
        // mode.
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("\tZed", ((TextView) row.findViewById(R.id.tvContentPress)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.tvContentRelease).getVisibility());

        // Back leaves settings mode without finishing the activity. Nothing was sent in simple
        // mode, and up now sends 'Z', '0'.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_toolbar).getVisibility());
        assertFalse(activity.isFinishing());
        assertEquals(0, Links.pending(bluetooth));
        assertArrayEquals(new byte[]{'Z', '0'}, pressAndRelease(bluetooth, activity, R.id.btn_up, 2));
    }

    /**
     * Editing the release of circle to "k" and the press of down to "d" in advanced mode, then
     * saving, sends one frame. It holds each button's first press and release characters in IDS
     * order between bytes 2 and 3.
     */
    @Test
    public void advancedCustomSaveSendsChangedFrameInButtonOrder() throws Exception {
        store(true);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        Links.select(activity, R.id.action_settings);
        Links.tap(activity.findViewById(R.id.btn_circle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText release = dialog.findViewById(R.id.releaseValue);
        // "qy" is circle's seeded release value ('p' + 1).
        assertEquals("qy", release.getText().toString());
        release.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(activity.getString(R.string.msg_enter_a_value), ShadowToast.getTextOfLatestToast());
        release.setText("k");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("k", prefs("GamePadPreference").getString("releasecircle", null));
        Links.tap(activity.findViewById(R.id.btn_down));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pressValue)).setText("d");
        dialog.findViewById(R.id.save).performClick();

        activity.findViewById(R.id.btnShowResume).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The summary intent carries the release values in button order, so index 1 is circle's.
        ArrayList<String> releases = intent.getStringArrayListExtra("my_data_release_list");
        assertEquals("k", releases.get(1));
        ListView list = Robolectric.buildActivity(GamePadListDialog.class, intent).setup().get().findViewById(R.id.dialog_list_view);
        assertEquals("\tk", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContentRelease)).getText().toString());

        activity.findViewById(R.id.btnSaveCustomSettings).performClick();
        // Circle contributes 'Q', 'k' and down contributes 'd', 'v'; every other pair is
        // unchanged.
        assertArrayEquals(new byte[]{2, 'P', 'p', 'Q', 'k', 'R', 'r', 'S', 's', 'T', 't', 'U', 'u', 'd', 'v', 'W', 'w', 3},
                Links.sent(bluetooth, 18));
    }

    /**
     * Saving a dialog without changes sends no frame. Back leaves settings mode and hides the save
     * button.
     */
    @Test
    public void savingUnchangedValuesSendsNoFrame() throws Exception {
        store(true);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        Links.select(activity, R.id.action_settings);
        Links.tap(activity.findViewById(R.id.btn_down));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.btnSaveCustomSettings).getVisibility());
        assertEquals(0, Links.pending(bluetooth));
    }

    /**
     * Restore asks first; No keeps the current values. Yes copies the default file into the live
     * one and shows a toast. It also sends the restored frame, but only in advanced mode.
     */
    @Test
    public void restoreAsksCopiesDefaultsAndSendsFrameOnlyInAdvancedMode() throws Exception {
        // The defaults are written here because store() skips first run, which would otherwise
        // create them.
        SharedPreferences.Editor defaults = prefs("GamePadPreferenceDefault").edit();
        for (int i = 0; i < 8; i++) {
            defaults.putString("press" + TAGS[i], String.valueOf((char) ('A' + i))).putString("release" + TAGS[i], "0");
        }
        defaults.commit();
        store(false);
        Bluetooth bluetooth = Links.connectClassic();
        GamePadActivity activity = open();
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals("Px", prefs("GamePadPreference").getString("presstriangle", null));

        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("A", prefs("GamePadPreference").getString("presstriangle", null));
        assertEquals("H", prefs("GamePadPreference").getString("pressleft", null));
        assertEquals(activity.getString(R.string.msg_configuration_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Links.pending(bluetooth));

        Links.drawerSwitch(activity, R.id.action_advance_mode).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // The frame holds each default press letter followed by its release "0", in button order.
        assertArrayEquals(new byte[]{2, 'A', '0', 'B', '0', 'C', '0', 'D', '0', 'E', '0', 'F', '0', 'G', '0', 'H', '0', 3},
                Links.sent(bluetooth, 18));
    }

    /**
     * copyPreferences carries string sets across, not only strings.
     */
    @Test
    public void copyingPreferencesKeepsStringSets() {
        prefs("GamePadPreferenceDefault").edit().putString("presstriangle", "A").putStringSet("tags", Set.of("a", "b")).commit();
        AppUtils.copyPreferences(prefs("GamePadPreferenceDefault"), prefs("GamePadPreference"));
        assertEquals("A", prefs("GamePadPreference").getString("presstriangle", null));
        assertEquals(Set.of("a", "b"), prefs("GamePadPreference").getStringSet("tags", null));
    }

    /**
     * Turning advanced mode on asks first: No keeps it off and Yes turns it on. Both the static
     * isAdvanceMode and the stored flag follow. Turning it off takes effect at once, with no
     * dialog answered.
     */
    @Test
    public void advancedModeSwitchAsksAndIsKept() {
        store(false);
        GamePadActivity activity = open();
        Switch toggle = Links.drawerSwitch(activity, R.id.action_advance_mode);
        toggle.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(GamePadActivity.isAdvanceMode());
        assertFalse(prefs("GamePadPreference").getBoolean("advance_mode", true));

        toggle.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(toggle.isChecked());
        assertTrue(GamePadActivity.isAdvanceMode());
        assertTrue(prefs("GamePadPreference").getBoolean("advance_mode", false));

        toggle.performClick();
        assertFalse(GamePadActivity.isAdvanceMode());
        assertFalse(prefs("GamePadPreference").getBoolean("advance_mode", true));
    }

    /**
     * The Guide item starts an ACTION_VIEW intent whose data is the guide address.
     */
    @Test
    public void guideItemOpensItsAddress() {
        store(false);
        GamePadActivity activity = open();
        Links.select(activity, R.id.action_guide);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://docs.example/tutorials/app"), intent.getData());
    }
}
