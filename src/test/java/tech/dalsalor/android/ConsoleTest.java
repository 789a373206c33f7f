/*
 * Drives the console screen under Robolectric and checks what it sends, shows and stores. Each
 * test writes the preferences the screen reads, builds ConsoleActivity, then works its views and a
 * Bluetooth link made through Links. Checks cover the bytes written to the link, the rows of the
 * message RecyclerView, stored preferences and the settings screen. The helpers open, send, list
 * and cell wrap those steps, and each UI action is followed by running the paused main looper so
 * posted work finishes before any assertion. The static advanceMode flag and whatever Links holds
 * outlive a single test, so tearDown resets both.
 */
package tech.dalsalor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.android.colorpicker.ColorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

import tech.dalsalor.android.activities.ConfigConsoleActivity;
import tech.dalsalor.android.activities.ConsoleActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;

/** The console (ConsoleActivity, ConsoleFragment, ConsoleAdapter) and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    /**
     * The application context reads both the named console preferences and the default
     * preferences, so every activity built in a test sees the same values.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so a link or mode left over from one test cannot change what the next
     * one sends.
     */
    @After
    public void tearDown() {
        Links.reset();
        // advanceMode is static, so it survives across activity instances. Left true, it would
        // wrap every later command in frame bytes.
        ReflectionHelpers.setStaticField(ConsoleActivity.class, "advanceMode", false);
    }

    /**
     * This named file holds the console's own flags (is_first_run, auto_scroll, advance_mode).
     * Display settings such as input_name and console_font_size live in the default preferences
     * instead.
     */
    private SharedPreferences console() {
        return app.getSharedPreferences("ConsolePreference", Context.MODE_PRIVATE);
    }

    private ActivityController<ConsoleActivity> open(boolean firstRun) {
        // The flag is written before the activity is built because the activity reads it during
        // setup. Passing false skips the opened drawer and the tour.
        console().edit().putBoolean("is_first_run", firstRun).apply();
        // setup() takes the activity through create, start and resume, so its views and the link
        // it picks up are ready on return.
        ActivityController<ConsoleActivity> controller = Robolectric.buildActivity(ConsoleActivity.class).setup();
        // Runs work the activity posted with a delay while starting, before the caller touches any
        // view.
        idle();
        return controller;
    }

    private static void idle() {
        // Moves the paused main looper's clock forward 200 ms and runs everything due by then.
        // Longer waits below use idleFor directly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.fragment_console_recycler_view_messages);
    }

    private static TextView cell(Activity activity, int position, int id) {
        // findViewHolderForAdapterPosition gives no holder for a row that is not laid out, so this
        // works only for rows currently on screen.
        return list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.fragment_console_edit_text_command)).setText(text);
        // The text is set first because the click reads the edit text at that moment.
        activity.findViewById(R.id.fragment_console_image_button_send).performClick();
        idle();
    }

    /**
     * Shows the sent command as row 0 and the device's lines after it, and checks that auto-scroll
     * follows a new line after the user scrolls away.
     */
    @Test
    public void sentCommandIsWrittenAndDeviceLinesAreShownAndFollowed() throws Exception {
        // The link exists before the activity opens, so the console can pick it up while starting.
        Bluetooth bluetooth = Links.connectClassic();
        ConsoleActivity activity = open(false).get();
        // Turns auto-scroll on; the last assertion depends on it.
        Links.drawerSwitch(activity, R.id.action_auto_scroll).performClick();

        // Only the two bytes "ON" reach the link, so the spaces and the newline around the command
        // are never sent.
        send(activity, " ON \n");
        assertArrayEquals("ON".getBytes(), Links.read(bluetooth, 2));
        assertEquals(">: ", cell(activity, 0, R.id.tv_send_prompt).getText().toString());
        assertEquals("ON", cell(activity, 0, R.id.tv_send_command).getText().toString());

        StringBuilder lines = new StringBuilder();
        // Forty lines plus the sent row make 41 adapter items.
        for (int i = 1; i <= 40; i++) {
            lines.append("line ").append(i).append('\n');
        }
        Links.peer(bluetooth).write(lines.toString().getBytes());
        RecyclerView list = list(activity);
        // Incoming bytes reach the adapter asynchronously, so the test polls the item count
        // instead of asserting at once.
        Links.waitFor(() -> list.getAdapter().getItemCount() == 41);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 1 scrolled out of view while auto-scroll followed the 40 lines, and cell needs it on
        // screen.
        while (list.canScrollVertically(-1)) { // the user drags the list back to the top
            list.scrollBy(0, -100);
            idle();
        }
        TextView prompt = cell(activity, 1, R.id.tv_receive_prompt);
        TextView text = cell(activity, 1, R.id.tv_receive_command);
        assertEquals("Dispositivo: ", prompt.getText().toString());
        assertEquals("line 1", text.getText().toString());
        // These are the default receive prompt colour, text colour and 20 px text size, since
        // nothing in this test changes the settings.
        assertEquals(0xFF0087CA, prompt.getCurrentTextColor());
        assertEquals(0xFF3F9D4D, text.getCurrentTextColor());
        assertEquals(20f, text.getTextSize(), 0.01);

        // One more line gives 42 items. Auto-scroll must bring index 41 into view even though the
        // user scrolled to the top.
        Links.peer(bluetooth).write("last\n".getBytes());
        Links.waitFor(() -> list.getAdapter().getItemCount() == 42);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(41, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    /**
     * Connects only after the console is open, so the link must be found when the command is sent
     * and not only at creation.
     */
    @Test
    public void linkMadeAfterOpeningCarriesCommands() throws Exception {
        ConsoleActivity activity = open(false).get();
        Bluetooth bluetooth = Links.connectClassic();
        send(activity, "ON");
        assertArrayEquals("ON".getBytes(), Links.read(bluetooth, 2));
    }

    /**
     * Checks that when the list gets shorter while scrolled to its end, the last line stays
     * visible.
     */
    @Test
    public void listAtTheEndStaysAtTheLastLineWhenItShrinks() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        ConsoleActivity activity = open(false).get();
        Links.drawerSwitch(activity, R.id.action_auto_scroll).performClick();
        RecyclerView list = list(activity);
        // Every row is at least one pixel tall, so twice the bottom edge in lines surely overflows
        // the list. For example, a bottom of 600 gives 1200 lines.
        int count = 2 * list.getBottom(); // more lines than the list's bottom edge has pixels
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < count; i++) {
            lines.append(i).append('\n');
        }
        Links.peer(bluetooth).write(lines.toString().getBytes());
        Links.waitFor(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
        // A LinearLayout child with a positive weight ignores its fixed height, so the weight is
        // cleared first to make the halved height take effect.
        params.weight = 0; // as when the keyboard opens: the list gets shorter
        params.height = list.getHeight() / 2;
        list.setLayoutParams(params);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The last line, index count - 1, must still be visible after the relayout.
        assertEquals(count - 1, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    /**
     * The advanced-mode switch only takes effect after Yes in its dialog. Once on, a command goes
     * out as byte 2, the text, then byte 3.
     */
    @Test
    public void advancedModeWrapsCommandsOnlyOnceConfirmed() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        ConsoleActivity activity = open(false).get();
        Switch advanced = Links.drawerSwitch(activity, R.id.action_advance_mode);

        advanced.performClick();
        // No leaves the switch off, stores false and sends "ON" unframed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        send(activity, "ON");
        assertFalse(advanced.isChecked());
        assertFalse(console().getBoolean("advance_mode", true));
        assertArrayEquals("ON".getBytes(), Links.read(bluetooth, 2));

        advanced.performClick();
        // Yes checks the switch and stores true. The same "ON" then becomes four bytes: 2, 'O',
        // 'N', 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        send(activity, "ON");
        assertTrue(advanced.isChecked());
        assertTrue(console().getBoolean("advance_mode", false));
        assertArrayEquals(new byte[]{2, 'O', 'N', 3}, Links.read(bluetooth, 4));
        // A newly built activity reads the stored flag, so its switch starts checked.
        assertTrue(Links.drawerSwitch(open(false).get(), R.id.action_advance_mode).isChecked());
    }

    /**
     * The device name fills the header and, when no input name is stored, becomes input_name. It
     * then appears as the prompt of received rows exactly as stored, with no suffix added.
     */
    @Test
    public void screenShowsTheDeviceAndTakesItsNameAsInputName() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        shadowOf(bluetooth.device).setName("HC-05");
        ConsoleActivity activity = open(false).get();

        assertEquals("HC-05", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(Links.ADDRESS, ((TextView) activity.findViewById(R.id.device_address)).getText().toString());
        assertEquals("HC-05", PreferenceManager.getDefaultSharedPreferences(app).getString("input_name", null));
        Links.peer(bluetooth).write("hi\n".getBytes());
        Links.waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals("HC-05", cell(activity, 0, R.id.tv_receive_prompt).getText().toString());
    }

    /**
     * An input_name already stored is not overwritten by the device name.
     */
    @Test
    public void aNameChosenEarlierIsKept() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("input_name", "Robot: ").apply();
        Bluetooth bluetooth = Links.connectClassic();
        shadowOf(bluetooth.device).setName("HC-05");
        open(false);

        assertEquals("Robot: ", PreferenceManager.getDefaultSharedPreferences(app).getString("input_name", null));
    }

    @Test
    public void cleanEmptiesTheConsoleAndAutoScrollIsKept() {
        ConsoleActivity activity = open(false).get();
        send(activity, "ON");
        // Auto-scroll is switched on after a row exists, so clean can be shown to empty the list
        // without resetting the switch.
        Links.drawerSwitch(activity, R.id.action_auto_scroll).performClick();

        Links.select(activity, R.id.action_clean);
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertTrue(console().getBoolean("auto_scroll", false));
        // The stored auto_scroll flag survives clean and is read back by a new activity.
        assertTrue(Links.drawerSwitch(open(false).get(), R.id.action_auto_scroll).isChecked());
    }

    /**
     * On first run the drawer opens and the flag is cleared at once. The five-step tour starts
     * after a delay, and Preview starts it again from the first step.
     */
    @Test
    public void firstRunOpensTheDrawerAndRunsTheTourWhichPreviewRepeats() {
        ConsoleActivity activity = open(true).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertFalse(console().getBoolean("is_first_run", true));
        // The first tour step appears only after this delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        int[] titles = {R.string.console_showcase_item_settings_title, R.string.console_showcase_item_restore_title,
                R.string.console_showcase_item_preview_title, R.string.console_showcase_item_guide_title,
                R.string.console_showcase_advance_mode_title};
        for (int title : titles) {
            assertEquals(activity.getString(title), Links.tourTitle(activity));
            activity.findViewById(R.id.btn_forward).performClick();
        }
        // Stepping past the last title removes the tour's forward button, and the drawer is
        // unlocked again.
        assertNull(activity.findViewById(R.id.btn_forward));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        Links.select(activity, R.id.action_preview);
        assertEquals(activity.getString(titles[0]), Links.tourTitle(activity));
    }

    /**
     * Dismissing after two steps (Preview step) or three steps (Guide step) must still unlock the
     * drawer.
     */
    @Test
    public void tourDismissedAtThePreviewOrGuideStepFreesTheDrawer() {
        ConsoleActivity activity = open(false).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        for (int steps = 2; steps <= 3; steps++) {
            Links.select(activity, R.id.action_preview);
            for (int i = 0; i < steps; i++) {
                activity.findViewById(R.id.btn_forward).performClick();
            }
            activity.findViewById(R.id.btn_dismiss).performClick();
            assertNull(Links.tourTitle(activity));
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        }
    }

    /**
     * The Guide item starts an ACTION_VIEW intent for the guide address.
     */
    @Test
    public void guideOpensItsAddress() {
        ConsoleActivity activity = open(false).get();
        Links.select(activity, R.id.action_guide);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://tutorials.example/app-guide", intent.getDataString());
    }

    /**
     * Settings changes update the preview on the settings screen at once and are stored in the
     * default preferences. The console's existing rows are redrawn with them on return.
     */
    @Test
    public void settingsChangeThePreviewAtOnceAndTheConsoleOnReturn() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        ActivityController<ConsoleActivity> controller = open(false);
        ConsoleActivity console = controller.get();
        send(console, "ON");
        Links.peer(bluetooth).write("OK\n".getBytes());
        Links.waitFor(() -> list(console).getAdapter().getItemCount() == 2);

        Links.select(console, R.id.action_settings);
        // The console starts settings for a result; the request intent is kept to build the
        // settings activity and to deliver the result.
        Intent request = shadowOf(console).getNextStartedActivityForResult().intent;
        // Pausing and stopping the console mirrors leaving it, so the later restart and resume are
        // what must apply the new settings.
        controller.pause().stop();
        ConfigConsoleActivity settings = Robolectric.buildActivity(ConfigConsoleActivity.class, request).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container_settings);
        // Preference.onClick is protected, so reflection calls it to open the list dialog.
        ReflectionHelpers.callInstanceMethod(fragment.findPreference("console_font_size"), "onClick");
        // Entry 6 is the one that stores "28", which the checks below expect as a 28 px size.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // its posted dismiss does not run here
        idle();
        type(fragment.findPreference("output_symbol"), "$ ");
        type(fragment.findPreference("input_name"), "Bot: ");
        ((ColorPreference) fragment.findPreference("output_color")).onColorSelected(0, Color.RED);
        ((ColorPreference) fragment.findPreference("input_name_color")).onColorSelected(0, Color.BLUE);
        ((ColorPreference) fragment.findPreference("input_response_color")).onColorSelected(0, Color.GREEN);

        // The preview views change before saving, straight from the preference listeners.
        TextView outputPrompt = settings.findViewById(R.id.txtPreviewOutputPrompt);
        assertEquals("$ ", outputPrompt.getText().toString());
        assertEquals(28f, outputPrompt.getTextSize(), 0.01);
        assertEquals(Color.RED, ((TextView) settings.findViewById(R.id.txtPreviewOutputText)).getCurrentTextColor());
        assertEquals("Bot: ", ((TextView) settings.findViewById(R.id.txtPreviewInputPrompt)).getText().toString());
        assertEquals(Color.BLUE, ((TextView) settings.findViewById(R.id.txtPreviewInputPrompt)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) settings.findViewById(R.id.txtPreviewInputText)).getCurrentTextColor());
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        // The font size is stored as the string "28", while colours are stored as ints.
        assertEquals("28", stored.getString("console_font_size", null));
        assertEquals(Color.GREEN, stored.getInt("input_response_color", 0));

        // Save only finishes the settings activity; the new values are already stored.
        settings.findViewById(R.id.btnSaveSettings).performClick();
        assertTrue(settings.isFinishing());
        controller.restart();
        // The console applies the new settings even though the result is RESULT_CANCELED, so the
        // refresh does not depend on the result code.
        shadowOf(console).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        idle();

        // Both rows that existed before leaving, sent and received, are shown with the new prompt,
        // colours and size.
        assertEquals("$ ", cell(console, 0, R.id.tv_send_prompt).getText().toString());
        assertEquals(Color.RED, cell(console, 0, R.id.tv_send_command).getCurrentTextColor());
        assertEquals("Bot: ", cell(console, 1, R.id.tv_receive_prompt).getText().toString());
        assertEquals(Color.BLUE, cell(console, 1, R.id.tv_receive_prompt).getCurrentTextColor());
        assertEquals(Color.GREEN, cell(console, 1, R.id.tv_receive_command).getCurrentTextColor());
        assertEquals(28f, cell(console, 1, R.id.tv_receive_command).getTextSize(), 0.01);
    }

    /**
     * Opens an EditTextPreference's dialog through its protected onClick, types the text and
     * presses the positive button. That commits the value and notifies the preference's listeners.
     */
    private static void type(Preference preference, String text) {
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        ((EditTextPreference) preference).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void leLinkCarriesCommandsAndNotifiedLines() {
        // The device is marked as LE, so the console talks to it over GATT rather than a classic
        // socket.
        BluetoothDevice device = Links.device(Links.ADDRESS);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The service has one characteristic that can be written and can notify, under the fixed
        // UUIDs the LE code is expected to look for.
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        // connect creates the GATT client that index 0 reads back.
        new BluetoothLE().connect(device, app);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is registered before the connection change so that the discovery it triggers
        // can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ConsoleActivity activity = open(false).get();

        assertEquals(Links.ADDRESS, ((TextView) activity.findViewById(R.id.device_address)).getText().toString());
        send(activity, "ON");
        // A command on the LE link is written as the characteristic's bytes, unframed here.
        assertArrayEquals("ON".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        serial.setValue("a\nb\n".getBytes());
        // Calling the callback directly stands in for a notification. "a\nb\n" becomes two rows
        // after the sent row, so row 2 is "b".
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
        Links.waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals("b", cell(activity, 2, R.id.tv_receive_command).getText().toString());
    }
}
