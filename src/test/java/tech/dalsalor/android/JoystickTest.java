/*
 * Robolectric tests of the joystick screen: the pad and four action buttons send framed values
 * over a connected Bluetooth link, first-run setup stores default values and starts a two-step
 * tour, settings mode edits the stored press and release values, and a restore action brings back
 * the defaults. open() connects the link through Links before building the activity, then advances
 * the clock far enough for the delayed tour to begin. Every expected frame passed to
 * Links.assertSent begins with 2 and ends with 3. A full configuration frame lists the press and
 * release values of the four buttons in TAGS order.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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

import tech.dalsalor.android.activities.JoystickActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.dialogs.JoystickListDialog;

@RunWith(RobolectricTestRunner.class)
public class JoystickTest {

    /** The action buttons' tags, which name their stored values, in the config frame's order. */
    private static final String[] TAGS = {"triangle", "circle", "ex", "square"};

    /**
     * Set by open(), or in the late-link test only after the activity exists; checked with
     * Links.assertSent and Links.pending.
     */
    private Bluetooth link;
    private JoystickActivity activity;
    /**
     * Read straight after setup(), because 500 ms later the tour closes the drawer again.
     */
    private boolean drawerOpenedOnResume;

    @After
    public void tearDown() {
        Links.reset();
    }

    /** Connects the link, opens the screen (first run) and lets its tour start. */
    private void open() {
        link = Links.connectClassic();
        activity = Robolectric.buildActivity(JoystickActivity.class).setup().get();
        drawerOpenedOnResume = ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
        // 600 ms covers the 500 ms delay before the tour starts, so tests begin with the tour
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0; the event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void joystickSendsPositionAndReleaseSendsCentre() throws Exception {
        open();
        View pad = activity.findViewById(R.id.fragment_joystick_pad);
        View knob = activity.findViewById(R.id.fragment_joystick_knob);
        // radius is how far the knob centre can travel: the half-width of the pad minus the
        // half-width of the knob.
        float w = pad.getWidth(), h = pad.getHeight(), radius = (w - knob.getWidth()) / 2f;
        // The touch is r/2 left and r/4 below the centre; as a percentage of the radius that gives
        // x -50, and y -25 because downward counts as negative.
        touch(pad, MotionEvent.ACTION_DOWN, w / 2 - radius / 2, h / 2 + radius / 4);  // inside
        Links.assertSent(link, 2, -50, -25, 3);
        assertEquals(-radius / 2, knob.getTranslationX(), 0.01f);
        // Touching the right edge is w/2 from the centre, which is more than the radius, so x is
        // held at 100.
        touch(pad, MotionEvent.ACTION_MOVE, w, h / 2);        // right edge
        Links.assertSent(link, 2, 100, 0, 3);
        touch(pad, MotionEvent.ACTION_MOVE, w / 2, 0);        // top edge: up is positive
        Links.assertSent(link, 2, 0, 100, 3);
        // The corner lies beyond the rim at 45°, so the knob is held on the rim and both axes read
        // 100 × cos 45° ≈ 70.7, sent as -71 and -71.
        touch(pad, MotionEvent.ACTION_MOVE, 0, h);            // far down-left: held on the rim
        Links.assertSent(link, 2, -71, -71, 3);
        touch(pad, MotionEvent.ACTION_UP, 0, h);
        Links.assertSent(link, 2, 0, 0, 3);
        // Releasing sends the centre and puts the knob back where it started.
        assertEquals(0f, knob.getTranslationX(), 0f);
    }

    @Test
    public void actionButtonsSendPressAndReleaseValuesTintedWhilePressed() throws Exception {
        open();
        for (int i = 0; i < 4; i++) {
            View button = activity.findViewById(R.id.content).findViewWithTag(TAGS[i]);
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            // Button i sends the i-th letter of ABCD on press and '0' on release, each as its own
            // frame.
            Links.assertSent(link, 2, "ABCD".charAt(i), 3);
            assertEquals(tint(TAGS[i], "down"), button.getBackground().getColorFilter());
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            Links.assertSent(link, 2, '0', 3);
            assertEquals(tint(TAGS[i], "up"), button.getBackground().getColorFilter());
        }
    }

    @Test
    public void linkMadeAfterOpeningCarriesPressesAndACancelledPressIsReleased() throws Exception {
        activity = Robolectric.buildActivity(JoystickActivity.class).setup().get();
        // The link is connected after the activity is built, showing that later presses still go
        // out over it.
        link = Links.connectClassic();
        for (int i = 0; i < 4; i++) {
            View button = activity.findViewById(R.id.content).findViewWithTag(TAGS[i]);
            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            touch(button, MotionEvent.ACTION_CANCEL, 1, 1);
            // A cancel is handled like a release, so one press produces its letter frame followed
            // by a '0' frame.
            Links.assertSent(link, 2, "ABCD".charAt(i), 3, 2, '0', 3);
            assertEquals(tint(TAGS[i], "up"), button.getBackground().getColorFilter());
        }
        // An up with no earlier down on the pad still sends the centre frame.
        touch(activity.findViewById(R.id.fragment_joystick_pad), MotionEvent.ACTION_UP, 0, 0);
        Links.assertSent(link, 2, 0, 0, 3);
        Links.select(activity, R.id.action_restore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Links.assertSent(link, 2, 'A', '0', 'B', '0', 'C', '0', 'D', '0', 3);
    }

    private PorterDuffColorFilter tint(String tag, String state) {
        return new PorterDuffColorFilter(Links.buttonColour(activity, tag, state), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void firstRunWritesDefaultsOpensDrawerAndStartsTwoStepTour() {
        open();
        SharedPreferences prefs = activity.getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE);
        SharedPreferences defaults = activity.getSharedPreferences("JoystickPreferenceDefault", Context.MODE_PRIVATE);
        for (SharedPreferences p : new SharedPreferences[]{prefs, defaults}) {
            for (int i = 0; i < 4; i++) {
                // Defaults go into both files; keys are "press" or "release" followed by the
                // button tag, for example pressex = C.
                assertEquals("ABCD".substring(i, i + 1), p.getString("press" + TAGS[i], null));
                assertEquals("0", p.getString("release" + TAGS[i], null));
            }
        }
        assertFalse(prefs.getBoolean("is_first_run", true));
        // The drawer was opened, then closed by the tour it started 500 ms later.
        assertTrue(drawerOpenedOnResume);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("Joystick", Links.tourTitle(activity));

        View content = activity.findViewById(android.R.id.content);
        content.findViewById(R.id.btn_forward).performClick();
        assertEquals("Action buttons", Links.tourTitle(activity));
        content.findViewById(R.id.btn_back).performClick();
        assertEquals("Joystick", Links.tourTitle(activity));
        content.findViewById(R.id.btn_forward).performClick();
        // While the tour is showing, back does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        content.findViewById(R.id.btn_dismiss).performClick();
        assertEquals(null, Links.tourTitle(activity));

        // After the tour is dismissed, the preview item starts it again from the first step.
        Links.select(activity, R.id.action_preview);
        assertEquals("Joystick", Links.tourTitle(activity));
    }

    @Test
    public void customModeEditsButtonShowsSummaryAndSaveSendsConfig() throws Exception {
        open();
        activity.findViewById(android.R.id.content).findViewById(R.id.btn_dismiss).performClick();
        Links.select(activity, R.id.action_settings);
        View triangle = activity.findViewById(R.id.btn_triangle);
        // In settings mode a tap opens the edit dialog and sends nothing; the dialog starts filled
        // with the stored press value.
        Links.tap(triangle);
        assertEquals(0, Links.pending(link));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText press = dialog.findViewById(R.id.pressValue);
        EditText release = dialog.findViewById(R.id.releaseValue);
        assertEquals("A", text(press, R.id.pressValue));
        press.setText("X");
        release.setText("Y");
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());

        // The summary is a separate activity; it is rebuilt from the intent that was started so
        // its rows can be read.
        activity.findViewById(R.id.btnShowResume).performClick();
        Intent summary = shadowOf(activity).getNextStartedActivity();
        JoystickListDialog list = Robolectric.buildActivity(JoystickListDialog.class, summary).setup().get();
        ListView rows = list.findViewById(R.id.dialog_list_view);
        assertEquals(4, rows.getChildCount());
        // Each value in the summary is shown after a tab; row 0 holds the edited triangle values,
        // and the other rows keep their defaults.
        assertEquals("\tX", text(rows.getChildAt(0), R.id.tvContentPress));
        assertEquals("\tY", text(rows.getChildAt(0), R.id.tvContentRelease));
        assertEquals("\tD", text(rows.getChildAt(3), R.id.tvContentPress));

        activity.findViewById(R.id.btnSaveCustomSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving sends the whole configuration, with X and Y in the triangle slots and the other
        // buttons unchanged.
        Links.assertSent(link, 2, 'X', 'Y', 'B', '0', 'C', '0', 'D', '0', 3);
        touch(triangle, MotionEvent.ACTION_DOWN, 1, 1);
        Links.assertSent(link, 2, 'X', 3);
    }

    @Test
    public void editDialogRequiresBothValuesAndBackSaves() throws Exception {
        open();
        activity.findViewById(android.R.id.content).findViewById(R.id.btn_dismiss).performClick();
        Links.select(activity, R.id.action_settings);
        Links.tap(activity.findViewById(R.id.btn_circle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText press = dialog.findViewById(R.id.pressValue);
        EditText release = dialog.findViewById(R.id.releaseValue);
        // An empty press value keeps the dialog open and shows a toast; an empty release value
        // also keeps it open.
        press.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter a value", ShadowToast.getTextOfLatestToast());
        press.setText("Q");
        release.setText("");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(dialog.isShowing());
        release.setText("0");
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());

        // Back in settings mode saves the configuration instead of leaving: the activity stays
        // open and the config frame carries Q and 0 in the circle slots.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        Links.assertSent(link, 2, 'A', '0', 'Q', '0', 'C', '0', 'D', '0', 3);
    }

    @Test
    public void restoreAsksThenCopiesDefaultsAndSendsConfig() throws Exception {
        open();
        SharedPreferences prefs = activity.getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE);
        // Changes one stored value so the test can see it replaced by the default.
        prefs.edit().putString("pressex", "Z").apply();
        Links.select(activity, R.id.action_restore);
        assertEquals(0, Links.pending(link));   // asks first
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Restore copies JoystickPreferenceDefault over JoystickPreference, so pressex goes from Z
        // back to C.
        assertEquals("C", prefs.getString("pressex", null));
        Links.assertSent(link, 2, 'A', '0', 'B', '0', 'C', '0', 'D', '0', 3);
        assertEquals("Configuration restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guideItemOpensItsAddress() {
        open();
        // The guide item starts an ACTION_VIEW intent for the guide's address rather than opening
        // a screen inside the app.
        Links.select(activity, R.id.action_guide);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://docs.example/guides/joystick-app", intent.getDataString());
    }
}
