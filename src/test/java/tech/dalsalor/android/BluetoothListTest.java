/*
 * Exercises BluetoothListActivity under Robolectric. Every test starts with one bonded device from
 * Links and both location permissions granted, and opens the list through its full lifecycle. It
 * then drives the list with broadcasts, permission and activity results, and row taps. It checks
 * the dialogs, started activities, connection state and saved preferences that follow. Checks on
 * connection outcomes go through Links.waitFor instead of asserting at once, and Links.reset runs
 * after every test.
 */
package tech.dalsalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import tech.dalsalor.android.activities.BluetoothListActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.ConnectionFailedDialog;
import tech.dalsalor.android.dialogs.ConnectionSuccessfulDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice bonded;

    @Before
    public void setUp() {
        // Each test gets the same bonded device, so row 0 of a freshly opened list is this device
        // unless a test empties the bonded set.
        bonded = Links.device(Links.ADDRESS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // Granting both permissions here lets most tests reach discovery; the permission test
        // denies them again first.
        shadowOf(app).grantPermissions(FINE, COARSE);
    }

    @After
    public void tearDown() {
        Links.reset();
    }

    private BluetoothListActivity open() {
        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
        // Idling runs the tasks posted during setup, so the list's views are in their started
        // state before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static String dialogMessage() {
        // Reads the text of the latest dialog's tvMessage view, so it only works for dialogs built
        // from a layout that has that id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    private void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling lets the receiver handle the broadcast before the next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult awaitStarted(Activity activity, Class<?> type) {
        // Waits for a queued start-for-result and then consumes it, so each call checks the next
        // started activity; every connection outcome is expected under request code 2.
        Links.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        return started;
    }

    private static void tapRow(BluetoothListActivity list, int position) {
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        // Passes the position as the row id too; the row view comes from the list's current
        // children.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    @Test
    public void asksForLocationThenSearchesOrWarns() {
        // Denied first, so opening the list must ask rather than search.
        shadowOf(app).denyPermissions(FINE, COARSE);
        BluetoothListActivity list = open();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(19, request.requestCode);
        assertArrayEquals(new String[] {FINE, COARSE}, request.requestedPermissions);
        assertFalse(adapter.isDiscovering());

        int denied = PackageManager.PERMISSION_DENIED;
        // A full refusal must show the no-access message in a dialog.
        list.onRequestPermissionsResult(19, request.requestedPermissions, new int[] {denied, denied});
        assertEquals(app.getString(R.string.msg_not_access_bluetooth_granted), dialogMessage());

        int granted = PackageManager.PERMISSION_GRANTED;
        list.onRequestPermissionsResult(19, request.requestedPermissions, new int[] {denied, granted}); // approximate only
        assertTrue(adapter.isDiscovering());
        list.onRequestPermissionsResult(19, request.requestedPermissions, new int[] {granted, granted});
        assertTrue(adapter.isDiscovering());
        // The one row is the bonded device from setUp.
        assertEquals(1, ((ListView) list.findViewById(R.id.lvBluetoothDevices)).getAdapter().getCount());
    }

    @Test
    public void phoneWithoutBluetoothClosesTheList() {
        ActivityController<BluetoothListActivity> controller = Robolectric.buildActivity(BluetoothListActivity.class);
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertEquals(app.getString(R.string.activity_bluetooth_list_bluetooth_error_device_not_available), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }

    @Test
    public void bluetoothOffAsksToEnableAndRefusalCloses() {
        shadowOf(adapter).setEnabled(false);
        BluetoothListActivity list = open();
        // The enable request is the first activity started for result, under request code 3.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(3, request.requestCode);

        // A refusal alone must not close the list; only the dialog's neutral button does.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msg_not_access_bluetooth_granted), dialogMessage());
        assertFalse(list.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNeutral).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void listsBondedAndFoundDevicesOnceWhileSearching() {
        BluetoothListActivity list = open();
        View bar = list.findViewById(R.id.searchingBar);
        View search = list.findViewById(R.id.btnSearchDevices);
        Object ripple = list.findViewById(R.id.edi_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(search.isEnabled());
        // Reads RippleEffect's private animator by name, which is non-null while the ripple runs
        // and null after stopRippleAnimation, so renaming that field breaks this test.
        assertNotNull(ReflectionHelpers.getField(ripple, "animator"));

        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        found(other);
        // The same found device twice plus the already bonded device must still give two rows, one
        // per device.
        found(other);
        found(bonded);
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is the bonded device with the green connected icon, and row 1 is the found one
        // with the blue icon.
        int[] icons = {R.drawable.adapter_ic_bluetooth_connected_green, R.drawable.adapter_ic_bluetooth_blue};
        for (int i = 0; i < 2; i++) {
            ImageView icon = rows.getAdapter().getView(i, null, rows).findViewById(R.id.ivDeviceType);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // The end of discovery must hide the bar, re-enable the search button and stop the ripple.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(search.isEnabled());
        assertNull(ReflectionHelpers.getField(ripple, "animator"));
    }

    @Test
    public void idleListShowsSearchHint() throws Exception {
        BluetoothListActivity list = open();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Real time passes here, so the test takes at least this long. The hint is then looked for
        // in every window the shadow window manager holds.
        Thread.sleep(7600);
        ShadowWindowManagerImpl windows = Shadow.extract(list.getWindowManager());
        String hint = app.getString(R.string.msg_touch_to_search_devices);
        ArrayList<View> shown = new ArrayList<>();
        Links.waitFor(() -> {
            windows.getViews().forEach(v -> v.findViewsWithText(shown, hint, View.FIND_VIEWS_WITH_TEXT));
            return !shown.isEmpty();
        });
    }

    @Test
    public void closedListEndsItsHintLoop() throws Exception {
        ActivityController<BluetoothListActivity> controller = Robolectric.buildActivity(BluetoothListActivity.class).setup();
        // Reads the activity's private discoveryThread by name. It must be alive after setup and
        // must end within a one-second join once the activity is destroyed.
        Thread hints = ReflectionHelpers.getField(controller.get(), "discoveryThread");
        assertTrue(hints.isAlive());
        controller.pause().stop().destroy();
        hints.join(1000);
        assertFalse(hints.isAlive());
    }

    @Test
    public void tappingClassicDeviceConnectsAndSavesIt() {
        BluetoothListActivity list = open();
        tapRow(list, 0);
        awaitStarted(list, ConnectionSuccessfulDialog.class);
        // A classic tap must connect to the tapped device and store its address under
        // key_last_device.
        assertTrue(Bluetooth.isConnected());
        assertEquals(bonded, Bluetooth.getInstance().device);
        assertEquals(Links.ADDRESS, PreferenceManager.getDefaultSharedPreferences(app).getString("key_last_device", null));
    }

    @Test
    public void failedConnectionOffersRetryOrHome() throws Exception {
        bonded.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // the peer refuses
        BluetoothListActivity list = open();
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        tapRow(list, 0);
        // The item click listener is removed at once, so rows cannot be tapped again while a
        // connection is under way.
        assertNull(rows.getOnItemClickListener());
        ShadowActivity.IntentForResult started = awaitStarted(list, ConnectionFailedDialog.class);
        assertFalse(Bluetooth.isConnected());

        int[] results = new int[2];
        int[] buttons = {R.id.btnBack, R.id.btnHome};
        for (int i = 0; i < 2; i++) {
            // A separate dialog is built for each button from the same intent, so both result
            // codes come from real clicks: Back first, then Home.
            ConnectionFailedDialog failed = Robolectric.buildActivity(ConnectionFailedDialog.class, started.intent).setup().get();
            failed.findViewById(buttons[i]).performClick();
            assertTrue(failed.isFinishing());
            results[i] = shadowOf(failed).getResultCode();
        }

        // Discovery is stopped first, so the check below shows that the Back result restarted it.
        adapter.cancelDiscovery();
        shadowOf(list).receiveResult(started.intent, results[0], null);
        // Back must restore the row listener and keep the list open; Home must finish it.
        assertNotNull(rows.getOnItemClickListener());
        assertTrue(adapter.isDiscovering());
        assertFalse(list.isFinishing());
        shadowOf(list).receiveResult(started.intent, results[1], null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void bleDeviceConnectsOverGattWhenThePhoneHasBle() {
        shadowOf(bonded).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // With BLE reported missing, tapping an LE device must show the not-supported message and
        // open no GATT connection.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        tapRow(open(), 0);
        Links.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.msg_ble_not_supported), dialogMessage());
        assertTrue(shadowOf(bonded).getBluetoothGatts().isEmpty());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A fresh list is opened after the feature is turned on.
        BluetoothListActivity list = open();
        tapRow(list, 0);
        Links.waitFor(() -> !shadowOf(bonded).getBluetoothGatts().isEmpty());
        // The success dialog is awaited only after the simulated GATT connection, and then the LE
        // link must be connected and the classic one not.
        shadowOf(bonded).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        awaitStarted(list, ConnectionSuccessfulDialog.class);
        assertTrue(BluetoothLE.isConnected());
        assertFalse(Bluetooth.isConnected());
    }

    @Test
    public void autoConnectsOnlyToSavedDevice() {
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_auto_connect", true).putString("key_last_device", Links.ADDRESS).commit();
        BluetoothListActivity list = open();
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);

        // A device other than the saved one is only listed and leaves the rows tappable, while the
        // saved one starts a connection at once, which removes the listener.
        found(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        assertNotNull(rows.getOnItemClickListener());
        found(bonded);
        assertNull(rows.getOnItemClickListener());
        awaitStarted(list, ConnectionSuccessfulDialog.class);
        assertEquals(bonded, Bluetooth.getInstance().device);
    }
}
