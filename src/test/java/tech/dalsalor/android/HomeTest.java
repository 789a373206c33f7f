/*
 * Robolectric tests of the home screen and everything it leads to: the card pager and its
 * elevation effect, the connect prompt shown at startup, the drawer's About, Libraries, share and
 * auto-connect items, and the store WebView. Most tests call main(), which builds MainActivity and
 * removes the prompt it starts, so each later next() returns only an activity that the test itself
 * started. idle() runs work posted to the main looper before the test checks views or intents.
 * Default shared preferences persist for the whole test, so a second main() in the same test reads
 * values stored by the first.
 */
package tech.dalsalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tech.dalsalor.android.activities.AboutActivity;
import tech.dalsalor.android.activities.BluetoothListActivity;
import tech.dalsalor.android.activities.ConsoleActivity;
import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.activities.JoystickActivity;
import tech.dalsalor.android.activities.MainActivity;
import tech.dalsalor.android.activities.SwitchActivity;
import tech.dalsalor.android.activities.WebViewActivity;
import tech.dalsalor.android.adapters.CardPagerAdapter;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.data.Libraries;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.models.LibraryInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs after every test, including those that never touch Links, so each test begins from the
     * state Links.reset leaves.
     */
    @After
    public void tearDown() {
        Links.reset();
    }

    /**
     * Drains the main looper so posted work has run: page changes, the prompt launch, dialog
     * display.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row never report the
     * same start; null means nothing further was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** A fresh MainActivity, its connect prompt already taken off the started list. */
    private static MainActivity main() {
        // setup() takes the activity through create, start, post-create and resume, which is where
        // the prompt is launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Consuming the prompt here is what lets the drawer tests expect their own screen as the
        // next started activity.
        assertEquals(BluetoothConnectDialog.class.getName(), next(main));
        return main;
    }

    private static NavigationView nav(Activity main) {
        return main.findViewById(R.id.nav_view);
    }

    private static Switch autoConnectSwitch(Activity main) {
        // The switch lives inside the menu item's action view, not in the activity layout, so it
        // is reached through the NavigationView menu.
        return nav(main).getMenu().findItem(R.id.action_auto_connect).getActionView().findViewById(R.id.idSwitch);
    }

    private static boolean storedAutoConnect(Context context) {
        // Reads false when the key was never written, which is the state every test starts from.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_auto_connect", false);
    }

    /** One card per visible entry (the shop card stays hidden); a tap on each opens its screen. */
    @Test
    public void homeShowsVisibleCardsAndEachTapOpensItsScreen() {
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.activity_main_view_pager);
        CardPagerAdapter adapter = (CardPagerAdapter) pager.getAdapter();
        List<Class<?>> screens = Arrays.asList(GamePadActivity.class, JoystickActivity.class,
                SwitchActivity.class, ConsoleActivity.class);
        List<String> titles = new ArrayList<>();
        // Walks every adapter position, including the hidden one, and counts only cards that are
        // shown after their page is brought to the centre.
        for (int i = 0; i < adapter.getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            CardView card = adapter.getCardView(i);
            if (card.isShown()) {
                titles.add(((TextView) card.findViewById(R.id.fragment_card_text_view_title)).getText().toString());
                card.performClick();
                // screens is indexed by adapter position, so this holds only while the four
                // visible cards sit at positions 0 to 3 and the hidden card comes after them.
                assertEquals(screens.get(i).getName(), next(main));
            }
        }
        assertEquals(Arrays.asList("Game pad", "Joystick", "Switch", "Console"), titles);
    }

    /** The centred card stands at 4x the base elevation; half way, both cards share the raise. */
    @Test
    public void shadowTransformerRaisesCentredCard() {
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.activity_main_view_pager);
        CardPagerAdapter adapter = (CardPagerAdapter) pager.getAdapter();
        float base = main.getResources().getDimension(R.dimen.card_shadow_base_elevation);
        assertTrue(base > 0);
        // On first display page 0 is centred and raised to 4 times base; its neighbour stays at
        // base.
        assertEquals(4 * base, adapter.getCardView(0).getCardElevation(), 0.01);
        assertEquals(base, adapter.getCardView(1).getCardElevation(), 0.01);

        // Jumping straight to page 2 without animation moves the raise there and drops page 0 back
        // to base.
        pager.setCurrentItem(2, false);
        idle();
        assertEquals(base, adapter.getCardView(0).getCardElevation(), 0.01);
        assertEquals(base, adapter.getCardView(1).getCardElevation(), 0.01);
        assertEquals(4 * base, adapter.getCardView(2).getCardElevation(), 0.01);
        assertEquals(base, adapter.getCardView(3).getCardElevation(), 0.01);

        pager.beginFakeDrag();
        // Dragging left by half the page width puts page 2 and page 3 each half way to the centre;
        // elevation then moves linearly, 4b to b on one card and b to 4b on the other, so both
        // read b + 3b × 0.5 = 2.5b.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertEquals(2.5 * base, adapter.getCardView(2).getCardElevation(), 0.05);
        assertEquals(2.5 * base, adapter.getCardView(3).getCardElevation(), 0.05);
    }

    /** A fresh start with no link opens the connect prompt; a rotation does not open it again. */
    @Test
    public void freshStartOpensConnectPromptButRotationDoesNot() {
        // The prompt is started during setup, so its intent is already queued without an extra
        // idle().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(BluetoothConnectDialog.class.getName(), next(controller.get()));

        // recreate() destroys the activity and builds it again with its saved state, as a rotation
        // would; an empty queue afterwards shows the prompt was not started a second time.
        controller.recreate();
        idle();
        assertNull(next(controller.get()));
    }

    /** The prompt is skipped when a Bluetooth service already runs. */
    @Test
    public void noConnectPromptWhileLinkServiceRuns() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Bluetooth.class);
        // The shadowed ActivityManager now reports a running Bluetooth service, which is the only
        // difference from a normal fresh start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(next(main));
    }

    /** Accept in the prompt opens the device list and closes the prompt. */
    @Test
    public void connectPromptAcceptOpensDeviceList() {
        BluetoothConnectDialog prompt = Robolectric.buildActivity(BluetoothConnectDialog.class).setup().get();
        // Accept starts the device list and finishes the prompt in the same click.
        prompt.findViewById(R.id.btnAcceptConnection).performClick();
        assertEquals(BluetoothListActivity.class.getName(), next(prompt));
        assertTrue(prompt.isFinishing());
    }

    /** Back is ignored; reject only closes the prompt. */
    @Test
    public void connectPromptIgnoresBackAndRejectOnlyCloses() {
        BluetoothConnectDialog prompt = Robolectric.buildActivity(BluetoothConnectDialog.class).setup().get();
        // isFinishing() staying false shows that back did not close the prompt.
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.btnRejectConnection).performClick();
        assertTrue(prompt.isFinishing());
        // A null next() shows reject started nothing, neither the device list nor anything else.
        assertNull(next(prompt));
    }

    /** Drawer > About opens AboutActivity, which shows 1.0.0 and closes with its back button. */
    @Test
    public void drawerAboutShowsVersionAndBackCloses() {
        MainActivity main = main();
        // performIdentifierAction returns true only when the menu item's action was handled.
        assertTrue(nav(main).getMenu().performIdentifierAction(R.id.action_about, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // AboutActivity is built from the same intent MainActivity sent, so it sees any extras the
        // drawer put on it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.activity_about_text_view_app_version)).getText().toString());
        about.findViewById(R.id.activity_about_image_button_back).performClick();
        assertTrue(about.isFinishing());
    }

    /** Drawer > Libraries shows a dialog listing every entry with name, address and licence. */
    @Test
    public void drawerLibrariesListsEntries() {
        MainActivity main = main();
        assertTrue(nav(main).getMenu().performIdentifierAction(R.id.action_libraries, 0));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListAdapter list = dialog.getListView().getAdapter();
        // The dialog must list exactly one row per Libraries.ENTRIES item, in the same order,
        // because the loop pairs row i with entry i.
        assertEquals(Libraries.ENTRIES.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView inflates a new row each time, so every row is
            // checked on its own.
            ViewGroup row = (ViewGroup) list.getView(i, null, dialog.getListView());
            LibraryInfo entry = Libraries.ENTRIES[i];
            assertEquals(entry.getName(), text(row, R.id.item_library_text_view_name));
            assertEquals(entry.getUrl(), text(row, R.id.item_library_text_view_url));
            assertEquals(entry.getLicense(), text(row, R.id.item_library_text_view_license));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawer header's share button sends a plain-text share through a chooser. */
    @Test
    public void headerShareSendsShareIntent() {
        MainActivity main = main();
        nav(main).getHeaderView(0).findViewById(R.id.nav_header_main_button_search).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share request travels inside the chooser's EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.msg_share_title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Switching auto-connect on asks first; yes keeps it on, stored, and shown on the next start. */
    @Test
    public void autoConnectConfirmedStaysOnAndIsRestored() {
        MainActivity main = main();
        Switch s = autoConnectSwitch(main);
        assertFalse(s.isChecked());
        // Turning the switch on shows a confirmation dialog rather than storing the value at once.
        s.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnYes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(s.isChecked());
        assertTrue(storedAutoConnect(main));

        // A second MainActivity reads the stored preference, so its switch starts checked.
        assertTrue(autoConnectSwitch(main()).isChecked());
    }

    /** Refusing in the dialog turns the switch off and leaves the preference false. */
    @Test
    public void autoConnectRefusedTurnsOffAndStoresFalse() {
        MainActivity main = main();
        Switch s = autoConnectSwitch(main);
        // Opens the same confirmation dialog as the accept test; here No is chosen instead.
        s.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(s.isChecked());
        assertFalse(storedAutoConnect(main));

        assertFalse(autoConnectSwitch(main()).isChecked());
    }

    /** Switching auto-connect off asks nothing and stores false. */
    @Test
    public void autoConnectSwitchedOffStoresFalseWithoutDialog() {
        // commit() writes synchronously, so the value is stored before MainActivity is created and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_auto_connect", true).commit();
        MainActivity main = main();
        Switch s = autoConnectSwitch(main);
        assertTrue(s.isChecked());
        s.performClick();
        // No dialog has been shown in this test, so the latest dialog is null; turning the switch
        // off asks nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(s.isChecked());
        assertFalse(storedAutoConnect(main));
    }

    /** The store page opens in a WebView that loads its address. */
    @Test
    public void webViewActivityLoadsStorePage() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The WebView is the first child of the content frame, so the activity sets it as its
        // whole content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("https://shop.example/store/", shadowOf(view).getLastLoadedUrl());
    }
}
