/*
 * Robolectric tests of SwitchActivity over a live classic link, covering taps on the switch
 * fragment's button, the drawer's advanced-mode switch, custom values, restore and the first-run
 * tour. Each is checked by the bytes the peer receives through Links. In advanced mode values go
 * out framed between a 2 byte and a 3 byte, while simple mode sends the bare byte. The fields hold
 * the current test's link and screen, set by open() or by the test itself; tearDown resets the
 * links so a live connection does not reach the next test.
 */
package tech.dalsalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tech.dalsalor.android.activities.SwitchActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.dialogs.SwitchListDialog;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    private Bluetooth link;
    private SwitchActivity activity;
    /**
     * Read right after setup, before the idle; the first-run test expects it open then and closed
     * afterwards.
     */
    private boolean drawerOpenedOnResume;

    @After
    public void tearDown() {
        Links.reset();
    }

    /** Connects the link, opens the screen (first run) and lets its tour show. */
    private void open() {
        link = Links.connectClassic();
        activity = Robolectric.buildActivity(SwitchActivity.class).setup().get();
        drawerOpenedOnResume = drawer().isDrawerOpen(GravityCompat.START);
        // 600 ms of looper time is enough for the first-run drawer to close and the tour to show,
        // as the first-run test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    private ImageButton switchButton() {
        // The button lives in the fragment held by clContent; requireView throws if that fragment
        // has no view yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.clContent).requireView()
                .findViewById(R.id.fragment_switch_image_button_switch);
    }

    private View tour() {
        // Looks only under the content view for the tour's dismiss button, so it is null once the
        // tour is gone.
        return activity.findViewById(android.R.id.content).findViewById(R.id.btn_dismiss);
    }

    private Switch advanceSwitch() {
        return Links.drawerSwitch(activity, R.id.action_advance_mode);
    }

    /** Turns advanced mode on through the drawer's switch and its confirmation. */
    private void advancedModeOn() {
        advanceSwitch().performClick();
        // The switch asks first; yes in the newest dialog confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    }

    private int shownIcon() {
        // Compares by the resource id the shadow records for the drawable.
        return shadowOf(switchButton().getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapTogglesIconAndSendsOneByteInSimpleMode() throws Exception {
        open();
        tour().performClick();
        assertEquals(R.drawable.ic_fragment_switch_off, shownIcon());
        // Each tap flips the icon and sends one bare byte, A for on and 0 for off, the default
        // values.
        Links.tap(switchButton());
        assertEquals(R.drawable.ic_fragment_swicth_on, shownIcon());
        Links.assertSent(link, 'A');
        Links.tap(switchButton());
        assertEquals(R.drawable.ic_fragment_switch_off, shownIcon());
        Links.assertSent(link, '0');
    }

    @Test
    public void linkMadeAfterOpeningCarriesTaps() throws Exception {
        activity = Robolectric.buildActivity(SwitchActivity.class).setup().get();
        // The screen opens before the link exists, and taps made after connecting still reach the
        // peer.
        link = Links.connectClassic();
        Links.tap(switchButton());
        Links.assertSent(link, 'A');
        advancedModeOn();
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Restore in advanced mode sends both values in one frame: 2, the on value, the off value,
        // 3.
        Links.assertSent(link, 2, 'A', '0', 3);
    }

    @Test
    public void advancedModeAsksIsKeptAndFramesEachTap() throws Exception {
        open();
        tour().performClick();
        advanceSwitch().performClick();
        // No in the dialog leaves both the switch and the static mode off.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertFalse(advanceSwitch().isChecked());
        assertFalse(SwitchActivity.isAdvanceMode());

        advancedModeOn();
        assertTrue(advanceSwitch().isChecked());
        // The choice is kept in the SwitchPreference file under advance_mode.
        assertTrue(activity.getSharedPreferences("SwitchPreference", Context.MODE_PRIVATE)
                .getBoolean("advance_mode", false));
        Links.tap(switchButton());
        Links.assertSent(link, 2, 'A', 3);

        // Kept: the screen opened again is still in advanced mode.
        activity = Robolectric.buildActivity(SwitchActivity.class).setup().get();
        assertTrue(advanceSwitch().isChecked());
        Links.tap(switchButton());
        Links.assertSent(link, 2, 'A', 3);
    }

    @Test
    public void firstRunWritesDefaultsOpensDrawerAndShowsTourThatBlocksBack() {
        open();
        // Both preference files get the same defaults, A for on and 0 for off.
        for (String file : new String[]{"SwitchPreference", "SwitchPreferenceDefault"}) {
            SharedPreferences p = activity.getSharedPreferences(file, Context.MODE_PRIVATE);
            assertEquals("A", p.getString("on", null));
            assertEquals("0", p.getString("off", null));
        }
        assertTrue(drawerOpenedOnResume);
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertEquals("Switch", Links.tourTitle(activity));
        // Back while the tour shows does not finish the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        tour().performClick();
        assertEquals(null, tour());
        // The preview item shows the tour again after it was dismissed.
        Links.select(activity, R.id.action_preview);
        assertTrue(tour() != null);
    }

    @Test
    public void customModeEditsValuesShowsSummaryAndSaveSendsFrameInAdvancedMode() throws Exception {
        open();
        tour().performClick();
        advancedModeOn();
        Links.select(activity, R.id.action_settings);
        Links.tap(switchButton());
        // In settings mode a tap opens the edit dialog instead of sending.
        assertEquals(0, Links.pending(link));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText on = dialog.findViewById(R.id.pressValue);
        EditText off = dialog.findViewById(R.id.releaseValue);
        assertEquals("A", on.getText().toString());
        // Saving an empty value keeps the dialog open and shows a toast.
        on.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter a value", ShadowToast.getTextOfLatestToast());
        on.setText("N");
        off.setText("F");
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.btnShowResume).performClick();
        Intent summary = shadowOf(activity).getNextStartedActivity();
        // The summary lists the two values, press first: row 0 shows a tab and N with the on icon,
        // row 1 a tab and F with the off icon.
        SwitchListDialog list = Robolectric.buildActivity(SwitchListDialog.class, summary).setup().get();
        ListView rows = list.findViewById(R.id.dialog_list_view);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals("\t" + "NF".charAt(i), ((TextView) row.findViewById(R.id.tvContentPress)).getText().toString());
            assertEquals(i == 0 ? R.drawable.ic_fragment_swicth_on : R.drawable.ic_fragment_switch_off,
                    shadowOf(((ImageView) row.findViewById(R.id.ivButton)).getDrawable()).getCreatedFromResId());
        }

        activity.onBackPressed();   // back saves
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Back leaves settings mode without finishing the screen, hides the save button and sends
        // the new pair as one frame.
        assertEquals(View.GONE, activity.findViewById(R.id.btnSaveCustomSettings).getVisibility());
        Links.assertSent(link, 2, 'N', 'F', 3);
        Links.tap(switchButton());
        // The next tap sends the new on value, framed.
        Links.assertSent(link, 2, 'N', 3);
    }

    @Test
    public void saveSendsNothingWithoutChangeOrInSimpleMode() throws Exception {
        open();
        tour().performClick();
        Links.select(activity, R.id.action_settings);
        Links.tap(switchButton());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pressValue)).setText("N");
        dialog.findViewById(R.id.save).performClick();
        // In simple mode saving a changed value sends nothing.
        activity.findViewById(R.id.btnSaveCustomSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        advancedModeOn();
        Links.select(activity, R.id.action_settings);
        // After advanced mode is on, a save with no change sends nothing either, so the sink stays
        // empty.
        activity.findViewById(R.id.btnSaveCustomSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Links.pending(link));
    }

    @Test
    public void restoreAsksCopiesDefaultsAndSendsFrameInAdvancedMode() throws Exception {
        open();
        tour().performClick();
        SharedPreferences prefs = activity.getSharedPreferences("SwitchPreference", Context.MODE_PRIVATE);
        prefs.edit().putString("on", "Z").apply();
        // Restore overwrites the changed on value with the default; in simple mode nothing is
        // sent.
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("A", prefs.getString("on", null));
        assertEquals(0, Links.pending(link));

        advancedModeOn();
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // In advanced mode the same restore sends the defaults as one frame.
        Links.assertSent(link, 2, 'A', '0', 3);
    }

    @Test
    public void guideItemOpensItsAddress() {
        open();
        // The guide item starts an ACTION_VIEW intent carrying a fixed address.
        Links.select(activity, R.id.action_guide);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://docs.example/tutorials/app", intent.getDataString());
    }
}
