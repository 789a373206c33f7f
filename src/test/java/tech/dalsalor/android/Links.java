/*
 * Shared helpers for Robolectric tests that drive a classic Bluetooth link end to end.
 * connectClassic makes the link; read, pending, sent, assertSent and peer then work on the two
 * ends of the shadow socket held by its reader thread, which is reached by reflection. Other
 * helpers act on screens as a user would (drawer items, taps, switches, colours), and waitFor
 * advances the main looper until a condition holds. reset clears the static link state and is
 * called from the test classes' teardown.
 */
package tech.dalsalor.android;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.time.Duration;

import tech.dalsalor.android.activities.BluetoothListActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;

/** Test helper: a classic link to a shadow peer, as BluetoothListActivity makes one. */
public final class Links {
    /**
     * The device address that connectClassic always uses.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";

    private Links() {
    }

    public static BluetoothDevice device(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turning the shadow adapter on first means every test gets its device from an enabled
        // adapter.
        shadowOf(adapter).setEnabled(true);
        return adapter.getRemoteDevice(address);
    }

    /** Connects a new Bluetooth (which getInstance() then returns) and waits for its reader. */
    public static Bluetooth connectClassic() {
        Bluetooth bluetooth = new Bluetooth();
        bluetooth.connect(device(ADDRESS));
        // connect returns before the socket is up, so this waits for both the static flag and the
        // reader field; later helpers need connectedThread set.
        waitFor(() -> Bluetooth.isConnected() && ReflectionHelpers.getField(bluetooth, "connectedThread") != null);
        return bluetooth;
    }

    private static ShadowBluetoothSocket socket(Bluetooth bluetooth) {
        // Goes from the reader thread to its socket field, then to that socket's shadow, whose
        // streams are the peer's ends.
        Object reader = ReflectionHelpers.getField(bluetooth, "connectedThread");
        return shadowOf((BluetoothSocket) ReflectionHelpers.getField(reader, "socket"));
    }

    /** What the peer receives: reads exactly count bytes the app wrote. */
    public static byte[] read(Bluetooth bluetooth, int count) throws IOException {
        InputStream sink = socket(bluetooth).getOutputStreamSink();
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            // A read may return fewer bytes than asked, so the loop goes on from done; with count
            // 3 and reads of 2 then 1, done goes 0, 2, 3.
            done += sink.read(bytes, done, count - done);
        }
        return bytes;
    }

    /** Bytes the app wrote that the peer has not read yet. */
    public static int pending(Bluetooth bluetooth) throws IOException {
        // available() counts bytes written but not yet read, without blocking.
        return socket(bluetooth).getOutputStreamSink().available();
    }

    /** All the bytes written since the last look, which must be count (read would block). */
    public static byte[] sent(Bluetooth bluetooth, int count) throws IOException {
        // Checking the count first turns a missing byte into a failed assertion instead of a read
        // that waits forever.
        assertEquals(count, pending(bluetooth));
        return read(bluetooth, count);
    }

    /** Checks that the app wrote exactly these bytes since the last look. */
    public static void assertSent(Bluetooth bluetooth, int... expected) throws IOException {
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < expected.length; i++) {
            // Taking ints lets callers mix chars and small numbers, as in assertSent(link, 2, 'A',
            // 3); each is narrowed to a byte.
            bytes[i] = (byte) expected[i];
        }
        assertArrayEquals(bytes, sent(bluetooth, bytes.length));
    }

    /** Picks an item of the screen's drawer menu, as a tap on it does. */
    public static void select(Activity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Runs the item's selection handling as a tap would; the idle then runs what it posted.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a view: down, then up, then the click it posts runs. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share one time and the point (1, 1), so the up lands inside the view
            // that got the down and the view posts its click.
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title of the tour step on screen, or null with no tour. */
    public static String tourTitle(Activity activity) {
        TextView title = activity.findViewById(R.id.item_card_view_main_text_view_title);
        // Null when the screen has no tour card in its view tree.
        return title == null ? null : title.getText().toString();
    }

    /** The switch that a drawer item holds (advanced mode, auto-scroll). */
    public static Switch drawerSwitch(Activity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The switch sits in the menu item's action view, under idSwitch.
        return nav.getMenu().findItem(item).getActionView().findViewById(R.id.idSwitch);
    }

    /** An action button's colour (tag triangle, circle, ex or square; state up or down). */
    public static int buttonColour(Activity activity, String tag, String state) {
        // Builds the resource name at run time, so tag "circle" and state "down" look up
        // module_button_circle_down_tint in the app's package.
        return activity.getColor(activity.getResources().getIdentifier(
                "module_button_" + tag + "_" + state + "_tint", "color", activity.getPackageName()));
    }

    /** What the peer sends to the app. */
    public static PipedOutputStream peer(Bluetooth bluetooth) {
        // Bytes written to this pipe are what the app's reader thread reads.
        return socket(bluetooth).getInputStreamFeeder();
    }

    /** Runs the main looper until the condition holds (at most about 5 s). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // Each of up to 500 rounds advances the looper clock 10 ms and sleeps 10 ms of real time,
        // so both posted messages and background threads move on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so success in the last round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Drops both links and stops the device list's hint threads, which outlive their screen, so
     * the state of one test does not reach the next (a late hint would show its tooltip there).
     */
    public static void reset() {
        // The classic link is disconnected only when up, while the LE link's disconnect is called
        // every time.
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().disconnect();
        }
        BluetoothLE.getInstance().disconnect();
        // Interrupts every live thread whose class is nested in BluetoothListActivity.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == BluetoothListActivity.class) {
                thread.interrupt();
            }
        }
    }
}
