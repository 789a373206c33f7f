/*
 * Lists paired and newly discovered Bluetooth devices and connects to the one the user taps, or to
 * the saved last address when auto-connect is on. startDeviceSearch checks location permission,
 * loads bonded devices into a fresh adapter and starts discovery; discoveryReceiver appends found
 * devices and restores the search button when discovery finishes. DeviceConnectTask picks a
 * classic or LE connection on a background thread, and messageHandler turns numbered messages into
 * dialogs, saved addresses and a search hint: 13 is sent here, 20 by discoveryThread, and the rest
 * can come from the Bluetooth and BluetoothLE objects given this handler. The idle flag is shared
 * between the receiver, the search code and discoveryThread, whose loop it controls. The result
 * dialogs come back as request 2, which either restarts the search or closes the screen.
 */
package tech.dalsalor.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.a.a.a.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.BluetoothDeviceAdapter;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.ConnectionFailedDialog;
import tech.dalsalor.android.dialogs.ConnectionSuccessfulDialog;
import tech.dalsalor.android.dialogs.CustomMessageDialog;
import tech.dalsalor.android.views.RippleEffect;

public class BluetoothListActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult; results for any other request code only reach the
     * superclass.
     */
    private final int permissionRequestCode = 19;
    /**
     * Set to this activity in onCreate and used for preferences, dialogs and the LE connect call.
     */
    private Context context;
    private Animation shakeAnimation;
    /**
     * Target for auto-connect: loaded from key_last_device in each onResume, replaced and saved on
     * message 9, and set to empty in memory on messages 10 and 12.
     */
    private String lastDeviceAddress;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Written on the task's background thread and read on the main thread when message 9 saves the
     * address.
     */
    private BluetoothDevice selectedDevice;
    /**
     * Replaced by each loadBondedDevices call, so devices found by an earlier scan leave the list
     * when a new search starts.
     */
    private BluetoothDeviceAdapter deviceAdapter;
    private ConstraintLayout animatedLayout;
    private ImageButton searchButton;
    /**
     * Mirrored in the key_permissions_granted preference, which onResume reads instead of checking
     * the permission again.
     */
    private boolean permissionsGranted = false;
    /**
     * True while no discovery is running. discoveryThread loops only while this is true, so once
     * the loop sees false the thread ends; onDestroy interrupts it. onResume starts it only from
     * NEW, so it never runs again in this instance.
     */
    private boolean idle = true;
    /**
     * Read from key_auto_connect on every resume; when true, a found device with the saved address
     * is connected at once.
     */
    private boolean autoConnect;
    private RippleEffect rippleEffect;
    private ListView deviceListView;
    private final static String TAG = BluetoothListActivity.class.getSimpleName();
    /**
     * Built with no Looper argument while the activity is constructed, so it runs the shake loop
     * on the main thread.
     */
    private final Handler animationHandler = new Handler();

    /**
     * Returns the row view for an adapter index: a visible row is taken from the ListView's
     * children by its offset from the first visible position, any other index gets a fresh view
     * built by the adapter. Example: first visible 4 with 6 children covers 4 to 9, so index 7
     * gives child 3 and index 12 a new view. Any exception is printed and gives null.
     */
    private View getDeviceView(int index, ListView listView) {
        try {
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
            if (index < firstListItemPosition || index > lastListItemPosition ) {
                return listView.getAdapter().getView(index, null, listView);
            } else {
                int childIndex = index - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs one connection attempt; onPreExecute shows the row's spinner on the main thread before
     * doInBackground starts.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeviceConnectTask extends AsyncTask<BluetoothDevice, Void, Void> {

        boolean usesBle = false;
        final View itemView;

        DeviceConnectTask(View view) {
            itemView = view;
        }

        @Override
        protected Void doInBackground(@NonNull BluetoothDevice... params) {
            // Discovery is cancelled before connecting, as a running scan slows down a Bluetooth
            // connection.
            if(bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            @NonNull BluetoothDevice device = params[0];
            // Kept for message 9, which saves this device's address after a successful connection.
            selectedDevice = device;
            int deviceType = device.getType();
            // An unknown type is treated as classic; the other types take the LE path.
            if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN || deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                Bluetooth bluetooth = new Bluetooth();
                bluetooth.handler = messageHandler;
                bluetooth.connect(device);
                usesBle = false;
            } else {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        BluetoothLE bluetoothLE = new BluetoothLE();
                        bluetoothLE.handler = messageHandler;
                        bluetoothLE.connect(device, context);
                        usesBle = true;
                } else  {
                    // With no LE feature on the phone, code 13 makes the handler show the
                    // not-supported dialog.
                    messageHandler.sendMessage(messageHandler.obtainMessage(13));
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = itemView.findViewById(R.id.indeterminateBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Handles the answer to the request sent by startDeviceSearch. Two results are expected since
     * two permissions are asked; an empty array, as from an interrupted request, falls into the
     * denial branch. A grant repeats the search start of startDeviceSearch, a denial only shows a
     * dialog, and both outcomes are saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // Either location permission is enough, as in startDeviceSearch.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // permission was granted
                this.permissionsGranted = true;
                // With Bluetooth off nothing starts here; the saved flag lets onResume, which runs
                // after this callback, open the enable prompt.
                if (bluetoothAdapter.isEnabled()) {
                    startSearchAnimation();
                    loadBondedDevices();
                    idle = true;

                    // A running discovery is restarted so results come from a fresh scan; the
                    // second check starts one when none was running.
                    if(bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                        bluetoothAdapter.startDiscovery();
                    }
                    if(!bluetoothAdapter.isDiscovering())
                        bluetoothAdapter.startDiscovery();
                    findViewById(R.id.searchingBar).setVisibility(View.VISIBLE);
                    // Clearing the icon and disabling the button block another search until
                    // ACTION_DISCOVERY_FINISHED restores both.
                    searchButton.setImageResource(0);
                    searchButton.setEnabled(false);
                }
            } else { // permission denied
                this.permissionsGranted = false;
                final CustomMessageDialog dialog = new CustomMessageDialog(this);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.title_attention);
                dialog.setMessage(R.string.msg_not_access_bluetooth_granted);
                dialog.setNeutralButton(R.string.msg_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_permissions_granted", permissionsGranted).apply();
        }
    }

    /**
     * Reposts itself every 5000 ms before shaking animatedLayout, so the shake repeats until
     * stopSearchAnimation. Each post starts its own chain; removeCallbacks there removes every
     * queued copy.
     */
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {

            animationHandler.postDelayed(this, 5000);

            animatedLayout.startAnimation(shakeAnimation);
        }
    };

    /**
     * Every 7500 ms while idle is true, posts message 20 (the search hint) if the adapter exists
     * and is not discovering. The message goes to the main-thread handler, so the hint's UI work
     * does not run on this thread.
     */
    private final Thread discoveryThread = new Thread() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "run: THREAD");
                while (idle) {
                    sleep(7500);
                    // onDestroy can set the adapter to null, so it is checked before each use.
                    if(BluetoothListActivity.this.bluetoothAdapter != null && !BluetoothListActivity.this.bluetoothAdapter.isDiscovering()) {
                        Message message = messageHandler.obtainMessage(20);
                        messageHandler.sendMessage(message);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts both the shake loop and the ripple; stopSearchAnimation ends both together.
     */
    private void startSearchAnimation() {
        animationHandler.post(animationRunnable);
        rippleEffect.startRippleAnimation();
    }
    private void stopSearchAnimation() {
        animationHandler.removeCallbacks(animationRunnable);
        rippleEffect.stopRippleAnimation();
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only gets broadcasts while the
     * activity is in the foreground. It appends found devices, marks a scan as running, and resets
     * the search UI when the scan ends.
     */
    @NonNull
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            if(action != null) {
                // Pixel distance of the top row from the list padding, kept so rebuilding the list
                // does not move what the user sees.
                int topOffset = 0;
                switch(action) {
                    case BluetoothDevice.ACTION_FOUND: {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // We need to get the current scroll location
                        final int currentFirstListPosition = deviceListView.getFirstVisiblePosition();
                        View topView =  deviceListView.getChildAt(0);
                        if (topView != null) {
                            final int offset = topView.getTop() - deviceListView.getPaddingTop();
                            topOffset = offset;
                        }

                        deviceAdapter.addDevice(device);
                        deviceAdapter.notifyDataSetChanged();
                        // setAdapter scrolls the list back to the top, so the saved position and
                        // offset are applied right after. Example: first visible row 3 whose top
                        // is at 0 with 12 px top padding gives setSelectionFromTop(3, -12).
                        deviceListView.setAdapter(deviceAdapter);

                        deviceListView.setSelectionFromTop(currentFirstListPosition, topOffset);
                        // Connects only when the found device's address equals the saved one.
                        if(autoConnect) {
                            if(device.getAddress().equals(lastDeviceAddress))
                                connectToDevice(device);
                        }
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        idle = false;
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        // The end of a scan restores the search UI: the spinner is hidden, the
                        // search icon comes back, the button is enabled and both animations stop.
                        if(bluetoothAdapter.isDiscovering())
                            bluetoothAdapter.cancelDiscovery();
                        findViewById(R.id.searchingBar).setVisibility(View.GONE);
                        searchButton.setImageResource(R.drawable.ic_find_24dp);
                        searchButton.setEnabled(true);
                        idle = true;
                        stopSearchAnimation();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Built on the main thread while the activity is constructed, so its cases can touch views and
     * open dialogs whichever thread sends the message.
     */
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 20: {
                    // Animated hint prompting the user to search for devices
                    Typeface font = ResourcesCompat.getFont(context, R.font.myriad_pro_condensed);
                    a_2.a(searchButton)
                            .a(TypedValue.COMPLEX_UNIT_SP, 20.0F)
                            .a(true, 2800L)
                            .a(font)
                            .b(30)
                            .a(getApplicationContext().getResources().getColor(R.color.module_button_triangle_up_tint))
                            .a(a_2.f.LEFT)
                            .a(getString(R.string.msg_touch_to_search_devices))
                            .a(new a_2.b_2())
                            .a();
                    break;
                }
                // The search animation stays stopped while the dialog is open and restarts only
                // when the user dismisses it.
                case 13: {
                    stopSearchAnimation();
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.msg_connection_failed);
                    dialog.setMessage(R.string.msg_ble_not_supported);
                    dialog.setNeutralButton(R.string.msg_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSearchAnimation();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                }
                // Success makes the connected device the auto-connect target and saves it under
                // key_last_device; the dialog's answer comes back to onActivityResult as request
                // 2.
                case 9: {
                    Intent intent = new Intent(context, ConnectionSuccessfulDialog.class);
                    startActivityForResult(intent, 2);
                    stopSearchAnimation();
                    lastDeviceAddress = selectedDevice.getAddress();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_last_device", lastDeviceAddress).apply();
                    break;
                }
                // Failure clears only the in-memory target; key_last_device keeps its old value,
                // so the next onResume loads it again.
                case 10: {
                    Intent intent = new Intent(context, ConnectionFailedDialog.class);
                    startActivityForResult(intent, 2);
                    stopSearchAnimation();
                    lastDeviceAddress = null;
                    lastDeviceAddress = "";
                    break;
                }
                // Yes retries the device carried in msg.obj after removing the list's click
                // listener, so a tap cannot start a second attempt. No restarts the animation and
                // performs a click on the search button.
                case 12: {
                    stopSearchAnimation();
                    lastDeviceAddress = null;
                    lastDeviceAddress = "";
                    final BluetoothDevice device = (BluetoothDevice) msg.obj;
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.msg_connection_failed);
                    dialog.setMessage(R.string.msg_gatt_services_null);
                    dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSearchAnimation();
                            searchButton.performClick();
                            dialog.dismiss();
                        }
                    });
                    dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deviceListView.setOnItemClickListener(null);
                            int index = deviceAdapter.indexOfDevice(device);
                            View itemView = getDeviceView(index, deviceListView);
                            TextView textView = null;
                            if(itemView != null)
                                 textView = itemView.findViewById(R.id.tvName);
                            new DeviceConnectTask(itemView).execute(device);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                }
                // Falls through into default, which only breaks.
                case 11: {
                    stopSearchAnimation();
                    Intent intent = new Intent(context, BluetoothConnectDialog.class);
                    startActivity(intent);
                }
                default:
                    break;
            }
        }
    };

    /**
     * Starts a connection for the tapped row and then removes itself, so later taps do nothing
     * until onActivityResult or loadBondedDevices sets the listener again.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            BluetoothDeviceAdapter adapter = (BluetoothDeviceAdapter) parent.getAdapter();
            BluetoothDevice device = (BluetoothDevice) adapter.getItem(position);

            new DeviceConnectTask(view).execute(device);

            deviceListView.setOnItemClickListener(null);
        }
    };

    /**
     * Same as a tap, used for auto-connect from the receiver: it finds the device's row so the
     * task can show that row's spinner.
     */
    private void connectToDevice(BluetoothDevice device) {

        int index = deviceAdapter.indexOfDevice(device);

        View itemView = getDeviceView(index, deviceListView);

        new DeviceConnectTask(itemView).execute(device);
        deviceListView.setOnItemClickListener(null);
    }

    /**
     * Wires the views, leaves with a toast when the system has no Bluetooth service, cancels the
     * disconnect notification when launched with id 50, then starts the search. onResume runs
     * afterwards and loads the bonded devices again.
     */
    @Override
    protected void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);

        context = this;

        animatedLayout = findViewById(R.id.edi);
        deviceListView = findViewById(R.id.lvBluetoothDevices);
        rippleEffect = findViewById(R.id.edi_container);
        searchButton = findViewById(R.id.btnSearchDevices);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        // Make sure we support bluetooth, if not, we exit...
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A finish in onCreate goes to onDestroy without onResume, which is why onDestroy checks
        // the adapter for null.
        if(bluetoothManager == null) {
            // Device doesn't support Bluetooth
            Toast.makeText(getApplicationContext(), R.string.activity_bluetooth_list_bluetooth_error_device_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else
            bluetoothAdapter = bluetoothManager.getAdapter();

        Intent intent = getIntent();
        if(intent != null) {
            // The extra holds a notification id; a missing extra reads 0, and only id 50 is
            // cancelled.
            int notificationID = intent.getIntExtra("bluetooth_disconnected", 0);
            if(notificationID == 50) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(nm != null)
                    nm.cancel(notificationID);
            }
        }

        startDeviceSearch();
    }

    /**
     * Only the search button's id restarts the search; other ids are ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btnSearchDevices)
            startDeviceSearch();
    }

    /**
     * Request 2 is the result dialog opened by messageHandler: OK turns taps back on and searches
     * again, any other result closes the list with the exit animation. Request 3 is the
     * enable-Bluetooth prompt; on OK nothing is done here, because onResume runs next and loads
     * devices now that Bluetooth is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2: {
                if (resultCode == RESULT_OK) {
                    deviceListView.setOnItemClickListener(itemClickListener);
                    startSearchAnimation();
                    idle = true;
                    searchButton.performClick();
                } else {
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.exit_to_top);
                }
                break;
            }
            case 3: {
                if (resultCode != RESULT_OK) { // User refused to use Bluetooth...

                    final CustomMessageDialog dialog = new CustomMessageDialog(this);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.title_attention);
                    dialog.setMessage(R.string.msg_not_access_bluetooth_granted);
                    dialog.setNeutralButton(R.string.msg_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                }
                break;
            }
        }
    }

    // Prompt user to 'Turn On Bluetooth'
    private void requestBluetoothEnable() {
        if(bluetoothAdapter == null)
            finish();
        Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 3 sends the user's answer to onActivityResult.
        startActivityForResult(requestIntent, 3);
    }

    /**
     * Replaces the adapter with a new one holding only the bonded devices, attaches it and turns
     * taps back on. With none bonded the list starts empty and a toast says so.
     */
    private void loadBondedDevices() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        deviceAdapter = new BluetoothDeviceAdapter(this);
        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices)
                deviceAdapter.addDevice(device);
        } else {
            Toast.makeText(getApplicationContext(), R.string.activity_bluetooth_list_msg_no_paired_devices_found, Toast.LENGTH_SHORT).show();
        }
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * With either location permission granted, records that and, if Bluetooth is on, loads bonded
     * devices and starts a fresh scan with the search button disabled; with Bluetooth off nothing
     * else happens. Without permission it stops the animation and asks for both permissions,
     * answered in onRequestPermissionsResult.
     */
    private void startDeviceSearch() {
        List<String> permissions = new ArrayList<>();
        // Permission Check
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is Granted
            permissionsGranted = true;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_permissions_granted", permissionsGranted).apply();
            if (bluetoothAdapter.isEnabled()) {
                startSearchAnimation();
                loadBondedDevices();
                idle = true;

                if(bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                }
                if(!bluetoothAdapter.isDiscovering())
                    bluetoothAdapter.startDiscovery();
                final View progressBar = findViewById(R.id.searchingBar);
                progressBar.setVisibility(View.VISIBLE);
                searchButton.setImageResource(0);
                searchButton.setEnabled(false);
            }
        } else {
            stopSearchAnimation();
            // We must gain permission.
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            String[] stringArray = permissions.toArray(new String[permissions.size()]);

            // With idle false a running discoveryThread ends after its current sleep, so no hint
            // appears while permission is asked.
            idle = false;
            final boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if(shouldProvideRationale) {
                // Request permission
                ActivityCompat.requestPermissions(this, stringArray, permissionRequestCode);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, stringArray, permissionRequestCode);
            }
        }
    }

    /**
     * Stops discovery and drops the adapter only when neither the classic nor the LE link reports
     * connected. Both handlers are cleared in every case, so no queued shake or message runs after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
            // null when the device has no Bluetooth and onCreate finished early
            if(bluetoothAdapter != null && bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter = null;
        }
        animationHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        // Ends the hint loop, which may be sleeping with idle still true.
        discoveryThread.interrupt();
    }

    /**
     * Registers the receiver first so broadcasts from the scan started in onCreate are caught,
     * then reloads the preferences. Permission is taken from the saved flag, not checked again:
     * with it and Bluetooth on, bonded devices load, the shake starts and the hint thread starts;
     * with Bluetooth off the enable prompt opens; without it the flag is only written back as
     * false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter discoveryIntentFilter = new IntentFilter();
        discoveryIntentFilter.addAction(BluetoothDevice.ACTION_FOUND); 						// To monitor when found a Bluetooth Device
        discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); 		// To monitor when Discovery has Started
        discoveryIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 	// To monitor when Discovery is Finished
        registerReceiver(discoveryReceiver, discoveryIntentFilter);

        autoConnect = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_auto_connect", false);

        permissionsGranted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_permissions_granted", false);
        lastDeviceAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("key_last_device", "");
        if(permissionsGranted) {
            if (bluetoothAdapter.isEnabled()) {
                loadBondedDevices();
                startSearchAnimation();
                // The thread's first check follows a 7500 ms sleep, so it sees idle set to true
                // just after start.
                if (discoveryThread.getState() == Thread.State.NEW) {
                    discoveryThread.start();
                    idle = true;
                }
            } else
                requestBluetoothEnable();
        } else
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_permissions_granted", false).apply();
    }

    /**
     * Pairs with registerReceiver in onResume: every pause unregisters and every resume registers
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(discoveryReceiver);
    }

    /**
     * Closes with the same hold and exit-to-top transition as a non-OK result from the connection
     * dialog.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.hold, R.anim.exit_to_top);
    }
}
