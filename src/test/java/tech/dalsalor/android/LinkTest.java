/*
 * Robolectric tests of the app's two Bluetooth links, the classic socket link and the LE GATT
 * link, driven through the helpers in Links and the shadow adapter, device, socket and GATT.
 * Messages a link posts are caught by a main-looper Handler into received, and received() reads
 * that list only after idling the looper so posted messages have arrived. A lost peer is staged by
 * swapping the reader thread's input stream for one that throws. The screen tests then check the
 * toolbar button, the reconnect request or the background notification. tearDown drops both links
 * after each test because their connected state is read through static calls and would otherwise
 * carry over.
 */
package tech.dalsalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import tech.dalsalor.android.activities.BluetoothListActivity;
import tech.dalsalor.android.activities.ConsoleActivity;
import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.activities.JoystickActivity;
import tech.dalsalor.android.activities.MainActivity;
import tech.dalsalor.android.activities.SwitchActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.ConnectionSuccessfulDialog;
import tech.dalsalor.android.util.ActivityLifecycleTracker;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The five screens that carry the toolbar Bluetooth button; the loops below open each one in
     * turn against a fresh link.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(MainActivity.class,
            GamePadActivity.class, JoystickActivity.class, SwitchActivity.class, ConsoleActivity.class);
    private final Application app = RuntimeEnvironment.getApplication();
    /** Messages the link sends, as "code text". */
    private final List<String> received = new ArrayList<>();
    /**
     * Formats each Message as its what code, a space and its obj, so a message with no payload
     * reads like "9 null"; the callback returns true from List.add, which marks the message
     * handled.
     */
    private final Handler recorder = new Handler(Looper.getMainLooper(), m -> received.add(m.what + " " + m.obj));

    @After
    public void tearDown() {
        // Runs after every test, so a link still up cannot make the next test's
        // Bluetooth.isConnected() true from its first line.
        Links.reset();
    }

    /** The peer drops: the socket's stream now fails as a closed Bluetooth socket's does. */
    private static void dropPeer(Bluetooth bluetooth) {
        // The reader thread is reached by reflection through connectedThread, and its inputStream
        // is replaced so the next poll fails.
        Object reader = ReflectionHelpers.getField(bluetooth, "connectedThread");
        ReflectionHelpers.setField(reader, "inputStream", new InputStream() {
            @Override
            public int read() throws IOException {
                // read() goes through available(), so whichever of the two the reader calls, it
                // gets the same IOException.
                return available();
            }

            @Override
            public int available() throws IOException {
                throw new IOException("socket closed");
            }
        });
    }

    /** A fresh classic link (the shadow hands out one socket per test, closed by the last drop). */
    private static Bluetooth reconnect() {
        // Both resets come first: the old link is dropped and the shadow device forgets its
        // socket, so connectClassic gets a new socket instead of the one the last drop closed.
        Links.reset();
        ShadowBluetoothDevice.reset();
        return Links.connectClassic();
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        // setup() runs create, start and resume; idling the main looper then runs whatever the
        // screen posted while opening.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pops every started-activity intent queued so far, so started() later sees only what the
        // link loss causes.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) {
            // MainActivity asks to connect when it opens; only what follows matters here.
        }
        return controller;
    }

    private static String started(Activity activity) {
        // Link loss is noticed on the reader thread and reaches the screen only through the main
        // looper, so this waits up to about 5 s before popping the intent and returning its class
        // name.
        Links.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static UUID uuid(String id) {
        // Puts a 16-bit id into the Bluetooth base UUID, so uuid("ffe1") gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private List<String> received() {
        // The recorder Handler only sees messages once the looper runs them, so pending ones are
        // run first.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    @Test
    public void classicWriteReachesPeer() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        bluetooth.write(new byte[] {'F', 1, 2});
        // The peer reads exactly 3 bytes from the socket's sink, which blocks until all three
        // arrive, so the whole write must have gone through.
        assertArrayEquals(new byte[] {'F', 1, 2}, Links.read(bluetooth, 3));
    }

    @Test
    public void classicWriteAfterDisconnectIsDropped() {
        Bluetooth bluetooth = Links.connectClassic();
        bluetooth.disconnect();
        // The test passes as long as this write returns without throwing and the link stays down.
        bluetooth.write(new byte[] {1});
        assertFalse(Bluetooth.isConnected());
    }

    @Test
    public void connectingAgainWhileConnectedReportsNoLossAndKeepsTheNewLink() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        // Replacing the handler field sends the link's messages into received.
        bluetooth.handler = recorder;
        Object old = ReflectionHelpers.getField(bluetooth, "connectedThread");
        BluetoothSocket oldSocket = ReflectionHelpers.getField(old, "socket");
        // The old reader, its socket and its real stream are kept so the wrapper below passes
        // reads through until that socket closes.
        InputStream stream = ReflectionHelpers.getField(old, "inputStream");
        // As a real socket's stream does, the old stream fails once its socket is closed.
        ReflectionHelpers.setField(old, "inputStream", new InputStream() {
            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public int available() throws IOException {
                if (!oldSocket.isConnected()) {
                    throw new IOException("socket closed");
                }
                return stream.available();
            }
        });
        // Clearing the shadow lets the other device hand out a new socket, taken here ahead of the
        // link so blockConnect holds the link's own connect while the old reader fails.
        ShadowBluetoothDevice.reset();
        BluetoothDevice other = Links.device("00:11:22:33:44:66");
        BluetoothSocket next = other.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(next).blockConnect();
        bluetooth.connect(other);
        Thread.sleep(300); // the old reader meets its closed socket while the new one connects
        shadowOf(next).unblockConnect();
        // Waits for the new reader to exist before comparing it with the old one.
        Links.waitFor(() -> Bluetooth.isConnected() && ReflectionHelpers.getField(bluetooth, "connectedThread") != null);
        assertNotSame(old, ReflectionHelpers.getField(bluetooth, "connectedThread"));
        // Exactly one message is recorded: the old reader's failure on its closed socket adds
        // nothing.
        assertEquals(List.of("9 null"), received());
    }

    @Test
    public void classicPeerLinesArriveOneEachOnceEnded() throws Exception {
        Bluetooth bluetooth = Links.connectClassic();
        bluetooth.handler = recorder;
        // The first chunk ends mid-line and the test expects no message for it yet; once the
        // second chunk ends with a newline, "on" and "val=7" arrive as two separate messages.
        Links.peer(bluetooth).write("on\nva".getBytes());
        Thread.sleep(300);
        assertEquals(List.of(), received());
        Links.peer(bluetooth).write("l=7\n".getBytes());
        // waitFor idles the looper on each round, so received fills without calling received().
        Links.waitFor(() -> received.size() == 2);
        assertEquals(List.of("2 on", "2 val=7"), received);
    }

    @Test
    public void leLinkWritesToFfe1AfterDiscoveryAndReportsNotificationsAndLoss() {
        BluetoothDevice device = Links.device(Links.ADDRESS);
        BluetoothLE le = new BluetoothLE();
        le.handler = recorder;
        le.connect(device, app);
        // The shadow records each GATT the device opened; the first is the one connect just made.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        le.write(new byte[] {1});
        // Before the GATT connects and its service is found, the write reaches no characteristic
        // and only a message is recorded.
        assertEquals(List.of("10 null"), received());

        // A primary service ffe0 with two characteristics that both allow write and notify, so the
        // test can show the link writes only to ffe1.
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int props = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(uuid("ffe1"), props, 0);
        BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(uuid("ffe2"), props, 0);
        service.addCharacteristic(ffe1);
        service.addCharacteristic(other);
        shadowOf(gatt).addDiscoverableService(service);
        // The simulated change runs the GATT callback at once, so the link counts as connected by
        // the next line.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(BluetoothLE.isConnected());
        le.write("go".getBytes());
        assertArrayEquals("go".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        // The bytes land on ffe1 only: its value holds them while ffe2's value stays null.
        assertArrayEquals("go".getBytes(), ffe1.getValue());
        assertNull(other.getValue());

        ffe1.setValue("hi");
        // Setting ffe1's value and calling onCharacteristicChanged by hand plays a peer
        // notification, which the link turns into a text message.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe1);
        // A disconnect from the peer side closes the GATT and clears the connected state; the
        // disconnect() and write that follow meet a link already gone.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(BluetoothLE.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        le.disconnect();
        le.write(new byte[] {1});
        // One entry per event, in the order they happened: the early write, the connection, the
        // notification text, the loss and the late write.
        assertEquals(List.of("10 null", "9 null", "2 hi", "11 null", "10 null"), received());
    }

    @Test
    public void linkLossOnEachScreenMarksButtonAndAsksToReconnect() {
        for (Class<? extends Activity> type : SCREENS) {
            // Each screen gets its own link, so the drop on one screen does not leave the next
            // with a closed socket.
            Bluetooth bluetooth = reconnect();
            Activity screen = open(type).get();
            ImageButton button = screen.findViewById(R.id.tbBluetooth);
            // Before the drop, the button shows the connected icon and tint.
            assertEquals(R.drawable.ic_bluetooth_connected_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(tint(R.color.button_bluetooth_connected), button.getColorFilter());
            dropPeer(bluetooth);
            // The screen's simple name is the assertion message, so a failure names the screen
            // that did not ask to reconnect.
            assertEquals(type.getSimpleName(), BluetoothConnectDialog.class.getName(), started(screen));
            assertEquals(R.drawable.ic_bluetooth_disabled_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(tint(R.color.button_bluetooth_disconnect), button.getColorFilter());
            assertFalse(Bluetooth.isConnected());
        }
    }

    @Test
    public void aClosedScreenNoLongerHearsTheLink() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Bluetooth bluetooth = Links.connectClassic();
        ActivityController<? extends Activity> controller = open(SwitchActivity.class);
        // The screen is destroyed before the link fails, so no reconnect request and no
        // notification may follow.
        controller.pause().stop().destroy();
        // Clears whatever was posted while the screen was open, so the final count reflects only
        // the loss.
        notifications.cancelAll();
        // A line, then the loss: the reader goes on without a screen and still ends the link.
        Links.peer(bluetooth).write("late\n".getBytes());
        // Gives the reader time to take the line while no screen exists.
        Thread.sleep(200);
        dropPeer(bluetooth);
        Links.waitFor(() -> !Bluetooth.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The button's word is cut out of its image, so this colour shows as the shape around it. */
    private PorterDuffColorFilter tint(int colour) {
        // SRC_ATOP draws the colour only over the image's drawn pixels; this builds the filter the
        // button is expected to carry.
        return new PorterDuffColorFilter(app.getColor(colour), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void linkLossInBackgroundNotifiesAndNotificationOpensList() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification posted = null;
        for (Class<? extends Activity> type : SCREENS) {
            Bluetooth bluetooth = reconnect();
            ActivityController<? extends Activity> controller = open(type);
            // Pausing and stopping puts the screen in the background.
            controller.pause().stop();
            // Nothing else of the app is on screen (activities of earlier tests were never stopped).
            ReflectionHelpers.setStaticField(ActivityLifecycleTracker.class, "stoppedCount",
                    (int) ReflectionHelpers.getStaticField(ActivityLifecycleTracker.class, "startedCount"));
            assertFalse(ActivityLifecycleTracker.isInForeground());
            // Clears the previous round's notification, so the count reaches 1 only from this
            // round's drop.
            notifications.cancelAll();
            dropPeer(bluetooth);
            // A loss in the background posts a notification instead of starting the reconnect
            // screen.
            Links.waitFor(() -> shadowOf(notifications).size() == 1);
            assertNull(type.getSimpleName(), shadowOf(controller.get()).getNextStartedActivity());
            // Keeps the notification posted under id 50; after the loop it holds the last round's.
            posted = shadowOf(notifications).getNotification(50);
        }

        // The first action's PendingIntent is unwrapped to its saved Intent, which must target the
        // device list.
        Intent open = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(BluetoothListActivity.class.getName(), open.getComponent().getClassName());
        // Opening the list from that intent removes the notification.
        Robolectric.buildActivity(BluetoothListActivity.class, open).setup();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void linkLossAfterConnectingFromListAsksToReconnect() {
        BluetoothDevice device = Links.device(Links.ADDRESS);
        // The single bonded device fills the list's only row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity list = open(BluetoothListActivity.class).get();
        ListView rows = list.findViewById(R.id.lvBluetoothDevices);
        // A click on row 0 connects to that device through the list, which then starts
        // ConnectionSuccessfulDialog.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(ConnectionSuccessfulDialog.class.getName(), started(list));
        // dropPeer reaches through connectedThread, so the test waits until the reader exists.
        Links.waitFor(() -> ReflectionHelpers.getField(Bluetooth.getInstance(), "connectedThread") != null);
        dropPeer(Bluetooth.getInstance());
        assertEquals(BluetoothConnectDialog.class.getName(), started(list));
    }

    @Test
    public void toolbarButtonOpensListOrDisconnectsTheLinkInUse() {
        for (int i = 0; i < SCREENS.size(); i++) {
            // Each round starts with no link, so the first click must open the device list.
            Links.reset();
            ShadowBluetoothDevice.reset();
            Activity screen = open(SCREENS.get(i)).get();
            screen.findViewById(R.id.tbBluetooth).performClick();
            assertEquals(BluetoothListActivity.class.getName(), started(screen));

            // Classic on some screens, LE on the others.
            if (i % 2 == 0) {
                Links.connectClassic();
            } else {
                // A new address each time: the shadow calls back closed GATTs of a device too.
                BluetoothDevice device = Links.device("00:11:22:33:44:0" + i);
                new BluetoothLE().connect(device, app);
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
            // A fresh screen opened after connecting finds the link up, so its button now asks
            // whether to disconnect.
            screen = open(SCREENS.get(i)).get();
            screen.findViewById(R.id.tbBluetooth).performClick();
            // Confirming yes drops whichever kind of link is up, and no screen is started.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
            assertFalse(Bluetooth.isConnected() || BluetoothLE.isConnected());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
