/*
 * Runs the main screen: a card pager, a navigation drawer with an about entry, a libraries dialog
 * and an auto-connect switch, and a toolbar button that shows and changes the Bluetooth link
 * state. onResume repaints that button and sets bluetoothConnected from the static isConnected
 * checks of Bluetooth and BluetoothLE. It also attaches bluetoothHandler to whichever link is up,
 * so a failed connection (message 11) can turn the button red and reopen BluetoothConnectDialog.
 * The auto-connect choice lives in the default shared preferences under "key_auto_connect": the
 * switch listener writes it and onResume reads it back. onResume and the click handlers use the
 * views that onCreate looks up.
 */
package tech.dalsalor.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.CardPagerAdapter;
import tech.dalsalor.android.adapters.LibraryAdapter;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.data.Libraries;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.CustomMessageDialog;
import tech.dalsalor.android.models.LibraryInfo;
import tech.dalsalor.android.util.ActivityLifecycleTracker;
import tech.dalsalor.android.util.AppUtils;
import tech.dalsalor.android.views.CardShadowTransformer;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String className = "MainActivity";
    private DrawerLayout drawerLayout;
    private ImageButton bluetoothButton;
    private Context context;
    /**
     * Records what the button currently shows, not the link itself. onResume, the failure handler
     * and the disconnect dialog set it, and onClick reads it to choose between the disconnect
     * dialog and the device list.
     */
    private boolean bluetoothConnected = false;
    /**
     * Assigned only in onResume, and only when the classic link reports connected. It is the
     * instance that onDestroy passes to releaseLinkHandler.
     */
    private Bluetooth bluetooth;
    private Switch autoConnectSwitch;
    /**
     * In-memory copy of the key_auto_connect preference, refreshed from storage in each onResume.
     */
    private boolean autoConnect;
    /**
     * The switch state is written to "key_auto_connect" before any dialog appears, and "no" writes
     * false again. onResume reads it back into autoConnect and the switch.
     */
    private final View.OnClickListener autoConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Switch switchView = (Switch) view;
            // A Switch has already toggled itself when its click listener runs, so isChecked gives
            // the state after the tap.
            autoConnect = switchView.isChecked();

            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("key_auto_connect", autoConnect).apply();

            // Only turning the option on asks for confirmation; turning it off was already saved
            // above and needs no dialog.
            if (autoConnect) {
                final CustomMessageDialog dialog = new CustomMessageDialog(context);
                // Outside taps are ignored, so a stray touch cannot close the question while the
                // stored value is already true.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(R.string.activity_main_dialog_auto_connect_title);
                dialog.setMessage(R.string.activity_main_dialog_auto_connect_message);
                dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undoes the write made before the dialog, setting the field, the switch
                        // and the preference back to off.
                        autoConnect = false;
                        switchView.setChecked(false);
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("key_auto_connect", false).apply();
                        dialog.dismiss();
                    }
                });

                dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The preference already holds true from the write above, so "yes" only
                        // keeps the switch checked and closes the dialog.
                        switchView.setChecked(true);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                // The tap has already unchecked the switch; this keeps it matching autoConnect.
                switchView.setChecked(false);
            }
        }
    };
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * activity, which is the main thread. Messages reach it once onResume stores it in the handler
     * field of the connected link.
     */
    @SuppressLint("HandlerLeak")
    private final Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes other than 11 are dropped without effect.
            switch (msg.what) {
                // connection failed
                case 11: {
                    // In the foreground the button turns red and the connect dialog opens again.
                    // In the background a notification is posted instead, and the button keeps its
                    // old look until onResume repaints it from the link state.
                    if (ActivityLifecycleTracker.isInForeground()) {
                        Drawable d = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
                        bluetoothButton.setImageDrawable(d);
                        int colorRed = ResourcesCompat.getColor(getResources(),
                                R.color.button_bluetooth_disconnect, null);
                        bluetoothButton.setColorFilter(colorRed);
                        bluetoothConnected = false;

                        Intent intent = new Intent(context, BluetoothConnectDialog.class);
                        startActivity(intent);
                    } else {
                        AppUtils.showNotification(context,
                                getString(R.string.title_activity_connect_bluetooth),
                                getString(R.string.msg_bluetooth_connection_failed));
                    }
                }
                break;
            }
        }
    };

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The about entry opens its screen without closing the drawer. The libraries entry closes
        // the drawer first and then shows its dialog.
        switch (id) {
            case R.id.action_about:
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_libraries:
                drawerLayout.closeDrawer(GravityCompat.START, true);
                // Copies the static ENTRIES array into a new list for the adapter.
                ArrayList<LibraryInfo> dataList = new ArrayList<>(
                        Arrays.asList(Libraries.ENTRIES));
                LibraryAdapter arrayAdapter = new LibraryAdapter(context, dataList);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                // No item listener is given, so library rows have no click action of their own.
                builderSingle.setAdapter(arrayAdapter, null);
                builderSingle.setCancelable(true);
                // The listener body is empty; the click only closes the dialog, which AlertDialog
                // does for its buttons by default.
                builderSingle.setPositiveButton(R.string.action_libraries_positive_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                View customView = getLayoutInflater().inflate(R.layout.dialog_title_library, null);
                ((TextView) customView.findViewById(R.id.dialog_title_library_text_view_title))
                        .setText(R.string.action_libraries_title);
                builderSingle.setCustomTitle(customView);
                builderSingle.show();
                return true;
        }

        // Reached for any item other than about and libraries: the drawer closes and the item is
        // reported as not handled.
        drawerLayout.closeDrawer(GravityCompat.START, true);
        return false;
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the activity starts finishing before the services are stopped. Each
        // service is stopped by class if it is running, whether or not its link is connected.
        super.onBackPressed();

        if (AppUtils.isServiceRunning(MainActivity.this, Bluetooth.class)) {
            Intent intent = new Intent(this, Bluetooth.class);
            stopService(intent);
        }

        if (AppUtils.isServiceRunning(MainActivity.this, BluetoothLE.class)) {
            Intent intent = new Intent(this, BluetoothLE.class);
            stopService(intent);
        }
    }

    /**
     * Dispatches on the clicked view's id for the share, settings and Bluetooth buttons; any other
     * id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // The view with this id sends a plain-text share through the system chooser rather
            // than searching.
            case R.id.nav_header_main_button_search: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "company.example");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_share_title));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.msg_share_title)));
            }
            break;
            case R.id.btnSettings: {
                drawerLayout.openDrawer(GravityCompat.START, true);
            }
            break;

            case R.id.tbBluetooth: {
                // Follows bluetoothConnected rather than querying the links, so the branch
                // reflects what onResume, the handler or the dialog last recorded.
                if (bluetoothConnected) {
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    // Not cancelable, so back and outside touches cannot close it; the user must
                    // answer yes or no.
                    dialog.setCancelable(false);

                    dialog.setTitle(R.string.msg_bluetooth);
                    dialog.setMessage(R.string.msg_disconnect_bluetooth);

                    dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each link is checked and shut down on its own, so if both classic
                            // and LE are up, both are stopped.
                            if (Bluetooth.isConnected()) {
                                Intent intent = new Intent(context, Bluetooth.class);
                                bluetooth.disconnect();
                                stopService(intent);
                            }
                            if (BluetoothLE.isConnected()) {
                                BluetoothLE.getInstance().disconnect();
                                Intent intent = new Intent(context, BluetoothLE.class);
                                stopService(intent);
                            }

                            // The off animation plays only when both links now report
                            // disconnected; otherwise the icon stays as it was, while the flag
                            // below is still cleared.
                            if (!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
                                bluetoothButton.setColorFilter(null);
                                // The animated drawable is set on the button before start so it
                                // animates on screen. The null check skips starting when
                                // getDrawable returns null.
                                AnimatedVectorDrawable drawable = ((AnimatedVectorDrawable)
                                        getApplication().
                                                getDrawable(R.drawable.anim_bluetooth_off_24dp));
                                bluetoothButton.setImageDrawable(drawable);
                                if (drawable != null) {
                                    drawable.start();
                                }
                            }

                            bluetoothConnected = false;
                            dialog.dismiss();
                        }
                    });

                    dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "No" keeps the flag true, leaving the link and the button as they
                            // were.
                            bluetoothConnected = true;

                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    break;
                } else {

                    Intent intent = new Intent(context, BluetoothListActivity.class);
                    // The device list replaces this screen. When it closes, onResume runs again
                    // and repaints the button from the links' state.
                    startActivityForResult(intent, 1);

                    // Called right after starting the list, so the new screen enters from the top
                    // while this one holds in place.
                    overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                }
            }
            break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {

            }
            break;
            case Configuration.ORIENTATION_PORTRAIT: {

            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        // The connect dialog opens only on a fresh start, not on recreation such as after
        // rotation. It also needs neither Bluetooth service to be running.
        if (savedInstanceState == null) {
            if (!AppUtils.isServiceRunning(MainActivity.this, Bluetooth.class) &&
                    !AppUtils.isServiceRunning(MainActivity.this, BluetoothLE.class)) {
                Intent intent = new Intent(context, BluetoothConnectDialog.class);
                startActivity(intent);
            }
        }

        ViewPager view_pager = findViewById(R.id.activity_main_view_pager);

        CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(),
                AppUtils.dpToPx(0, this));

        // The transformer gets the pager and adapter so it can act on the cards while scrolling.
        // Shadows are enabled before it is installed with normal drawing order (false).
        CardShadowTransformer cardShadowTransformer = new CardShadowTransformer(
                this, view_pager, cardPagerAdapter);
        cardShadowTransformer.enableShadow(true);

        view_pager.setAdapter(cardPagerAdapter);

        view_pager.setPageTransformer(false, cardShadowTransformer);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        bluetoothButton = findViewById(R.id.tbBluetooth);

        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        Typeface typeface = ResourcesCompat.getFont(context, R.font.myriad_pro_condensed);
        // Applies the custom font to each top-level menu item that has a title; items inside
        // submenus are not visited by this loop.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (!TextUtils.isEmpty(m.getTitle())) {
                AppUtils.setMenuItemFont(context, m, typeface);
            }
        }

        // The switch sits in the auto-connect item's action view. Here it gets its font, size,
        // text and click listener; onResume later sets its checked state.
        MenuItem autoConnectItem = menu.findItem(R.id.action_auto_connect);
        autoConnectSwitch = autoConnectItem.getActionView().findViewById(R.id.idSwitch);
        autoConnectSwitch.setTypeface(typeface);
        autoConnectSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.menu_item_switch_text_size));
        autoConnectSwitch.setText(R.string.action_automatic_connection);
        autoConnectSwitch.setOnClickListener(autoConnectClickListener);

        // The toggle gets no toolbar and 0 for both description ids. Its overrides only call
        // super, so it adds nothing beyond the toggle's default drawer callbacks.
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(
                this, drawerLayout, null,
                0, 0) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The link outlives this screen; it must not keep calling this screen's handler.
        AppUtils.releaseLinkHandler(bluetooth, bluetoothHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs every time the screen returns, so changes made while away, such as a failure shown
        // only as a notification or a connection made from the device list, show up on the button
        // here.
        super.onResume();

        if (!BluetoothLE.isConnected() && !Bluetooth.isConnected()) {
            Drawable d = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
            bluetoothButton.setImageDrawable(d);
            int colorRed = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
            bluetoothButton.setColorFilter(colorRed);
            bluetoothConnected = false;
        } else {
            Drawable d = getDrawable(R.drawable.ic_bluetooth_connected_black_24dp);
            bluetoothButton.setImageDrawable(d);
            int colorGreen = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_connected, null);
            bluetoothButton.setColorFilter(colorGreen);
            bluetoothConnected = true;

            // The classic link takes precedence when both are connected, and only one link
            // receives the handler.
            if (Bluetooth.isConnected()) {
                bluetooth = Bluetooth.getInstance();

                bluetooth.handler = bluetoothHandler;
            } else {
                BluetoothLE.getInstance().handler = bluetoothHandler;
            }
        }

        // Defaults to false when the key has never been written.
        autoConnect = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("key_auto_connect", false);
        autoConnectSwitch.setChecked(autoConnect);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
