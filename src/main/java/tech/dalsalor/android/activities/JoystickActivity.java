/*
 * Runs a joystick screen. onCreate and initViews place a JoystickFragment and an
 * ActionButtonsFragment2 into their layouts, load two preference stores and set up the drawer
 * menu. onResume writes the default button mapping on first run, opens the drawer and asks for the
 * preview guide, then sets the Bluetooth button from whichever link (classic or LE) reports
 * connected and hands that link bluetoothHandler. Creator mode is started from the drawer: it dims
 * the screen and broadcasts "start_custom". The save button broadcasts "end_custom" and sends the
 * stored press/release mapping to the device as a byte frame. The flags isCustomModeActive,
 * isShowcaseActive and isBluetoothConnected are kept here, and onBackPressed and onClick read them
 * to pick their branch.
 */
package tech.dalsalor.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.CustomMessageDialog;
import tech.dalsalor.android.dialogs.JoystickListDialog;
import tech.dalsalor.android.fragments.ActionButtonsFragment2;
import tech.dalsalor.android.fragments.JoystickFragment;
import tech.dalsalor.android.util.ActivityLifecycleTracker;
import tech.dalsalor.android.util.AppUtils;

/**
 * initViews registers this activity as the navigation view's listener, so drawer picks arrive in
 * onNavigationItemSelected; onClick dispatches by view id and has no default branch.
 */
public class JoystickActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = JoystickActivity.class.getSimpleName();
    /**
     * Static, so it is shared beyond this instance; this class only ever sets it to false, in
     * startCustomMode.
     */
    public static boolean isJoystickReady;

    private Context context;
    /**
     * True from startCustomMode until the save branch of onClick; while it is set, back acts as a
     * tap on the save button.
     */
    private boolean isCustomModeActive = false;
    /**
     * Set when either guide step opens and cleared by dismiss or by the last step's forward
     * button; while it is set and no other case applies, back does nothing.
     */
    private boolean isShowcaseActive = false;

    private ConstraintLayout contentLayout;
    private ConstraintLayout controlButtonsLayout;
    private ConstraintLayout actionButtonsLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private Menu menu;
    private ImageButton bluetoothButton;
    /**
     * UI-side mirror of the link state: onResume sets it, handler message 11 and the disconnect
     * dialog clear it, and the Bluetooth button reads it to choose between the disconnect dialog
     * and the device list.
     */
    private boolean isBluetoothConnected = false;
    /**
     * Holds the factory mapping written by writeDefaultConfig; restore and first run copy it over
     * preferences.
     */
    private SharedPreferences defaultPreferences;
    /**
     * The live mapping, keyed "press" or "release" plus a button tag; sendConfigToDevice and
     * openResumeDialog read it.
     */
    private SharedPreferences preferences;
    /**
     * Created once in initViews and refilled on every openResumeDialog call.
     */
    private ArrayList<String> pressList;
    private ArrayList<String> releaseList;
    /**
     * Kept in fields because each step's button listeners refer back to their own step object.
     */
    private b.a.a.c previewShowcase, actionShowcase;
    private TextView messageView;
    private View backgroundDisableView;
    private ImageButton exButton, circleButton, squareButton, triangleButton;
    /**
     * Assigned only in onResume when the classic link is connected; the disconnect dialog and
     * onDestroy use it.
     */
    private Bluetooth bluetooth;
    private Animation fadeOutAnimation, fadeInAnimation;
    private ImageButton saveButton, resumeButton;

    /**
     * The field is built during construction on the main thread, so the no-argument Handler binds
     * to that thread's looper and handleMessage may touch views.
     */
    @SuppressLint("HandlerLeak")
    private final Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 11 is acted on; every other message is ignored.
            switch (msg.what) {
                case 11:
                    // In the foreground the button is reset to its disconnected look and the
                    // connect dialog opens. Otherwise a notification carries the failure message,
                    // so the user still learns of it while the screen is hidden.
                    if (ActivityLifecycleTracker.isInForeground()) {
                        Drawable disconnectBitmap = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
                        bluetoothButton.setImageDrawable(disconnectBitmap);
                        int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
                        bluetoothButton.setColorFilter(color);
                        // Kept in step with the icon, so the next tap opens the device list
                        // instead of the disconnect dialog.
                        isBluetoothConnected = false;
                        Intent customIntent = new Intent(context, BluetoothConnectDialog.class);
                        startActivity(customIntent);
                    } else {
                        AppUtils.showNotification(
                                context,
                                getString(R.string.title_activity_connect_bluetooth),
                                getString(R.string.msg_bluetooth_connection_failed)
                        );
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /****************************************************************************************
     *                                    SHARED PREFERENCES                                *
     ****************************************************************************************/
    private void sendConfigToDevice() {

        // Ten bytes: 2, then press and release for triangle, circle, ex and square in that order,
        // then 3. Each key is "press" or "release" joined with the button's tag, so two buttons
        // sharing a tag would share one entry. A missing key falls back to "0". With the first-run
        // defaults, triangle's entries are "A" and "0", and those strings go through
        // AppUtils.getFirstByte to become bytes 1 and 2.
        byte[] configByteArray = {
                2,
                AppUtils.getFirstByte(preferences.getString("press".concat(triangleButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("release".concat(triangleButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("press".concat(circleButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("release".concat(circleButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("press".concat(exButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("release".concat(exButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("press".concat(squareButton.getTag().toString()), "0")),
                AppUtils.getFirstByte(preferences.getString("release".concat(squareButton.getTag().toString()), "0")),
                3
        };

        // Classic Bluetooth wins when both links report connected, so only one link gets the
        // frame. When neither is connected the frame is dropped without notice.
        // The classic link is looked up here, since it may connect after onResume.
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().write(configByteArray);
        } else if (BluetoothLE.isConnected()) {
            BluetoothLE.getInstance().write(configByteArray);
        }
    }

    /****************************************************************************************
     *                                   INITIALIZE VIEWS                                   *
     ****************************************************************************************/
    private void initViews() {

        // INIT VIEWS
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.my_toolbar);
        backgroundDisableView = findViewById(R.id.item_card_view_main_image_view_background_disable);

        bluetoothButton = findViewById(R.id.tbBluetooth);
        controlButtonsLayout = findViewById(R.id.clContentControlButtons);
        actionButtonsLayout = findViewById(R.id.clContentActionButtons);
        saveButton = findViewById(R.id.btnSaveCustomSettings);
        resumeButton = findViewById(R.id.btnShowResume);
        messageView = findViewById(R.id.tvMessage);

        // Display control fragment
        controlButtonsLayout.removeAllViewsInLayout();
        FragmentTransaction controlTransaction = getSupportFragmentManager().beginTransaction();
        controlTransaction.replace(controlButtonsLayout.getId(), new JoystickFragment());
        // commit is asynchronous, so the fragment's views are not yet attached when initViews
        // returns.
        controlTransaction.commit();

        // Display creator-action fragment
        actionButtonsLayout.removeAllViewsInLayout();
        FragmentTransaction actionTransaction = getSupportFragmentManager().beginTransaction();
        actionTransaction.replace(actionButtonsLayout.getId(), new ActionButtonsFragment2());
        actionTransaction.commit();

        // Set menu and apply custom font
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so onResume can fire action_preview through performIdentifierAction on first run.
        menu = navigationView.getMenu();
        Typeface typeface = ResourcesCompat.getFont(context, R.font.myriad_pro_condensed);

        // Only items with a title get the font; untitled items such as group separators are
        // skipped.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (!TextUtils.isEmpty(menuItem.getTitle())) {
                AppUtils.setMenuItemFont(context, menuItem, typeface);
            }
        }

        // Get preferences
        defaultPreferences = getSharedPreferences("JoystickPreferenceDefault", Context.MODE_PRIVATE);
        // onResume reads the first-run flag from this same "JoystickPreference" file by name.
        preferences = getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE);

        // Register drawer toggle
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(
                this,
                drawerLayout,
                null,
                0,
                0
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        });

        // Init animations
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        // A detached copy of the action-button layout (attachToRoot false); contentLayout serves
        // only as the parent for layout params. Its four buttons are read here only for their
        // tags, which build the preference keys, so changing a tag in that layout changes the
        // keys.
        View buttonsView = getLayoutInflater().inflate(R.layout.fragment_action_buttons, contentLayout, false);
        // Init buttons
        triangleButton = buttonsView.findViewById(R.id.btn_triangle);
        exButton = buttonsView.findViewById(R.id.btn_ex);
        squareButton = buttonsView.findViewById(R.id.btn_square);
        circleButton = buttonsView.findViewById(R.id.btn_circle);

        // Init lists
        pressList = new ArrayList<>();
        // Created once; openResumeDialog clears and refills them.
        releaseList = new ArrayList<>();
    }

    /**
     * Collects the live mapping in the order triangle, circle, ex, square and hands it to
     * JoystickListDialog. Missing press entries default to "A", "B", "C" and "D", and releases to
     * "0". With the first-run defaults, index 2 of both lists is ex, giving "C" and "0".
     */
    private void openResumeDialog() {
        // Without the clears, a second opening would send eight entries per list instead of four.
        if (pressList.size() > 0) {
            pressList.clear();
        }

        if (releaseList.size() > 0) {
            releaseList.clear();
        }

        pressList.add(preferences.getString("press".concat(triangleButton.getTag().toString()), "A"));
        pressList.add(preferences.getString("press".concat(circleButton.getTag().toString()), "B"));
        pressList.add(preferences.getString("press".concat(exButton.getTag().toString()), "C"));
        pressList.add(preferences.getString("press".concat(squareButton.getTag().toString()), "D"));

        releaseList.add(preferences.getString("release".concat(triangleButton.getTag().toString()), "0"));
        releaseList.add(preferences.getString("release".concat(circleButton.getTag().toString()), "0"));
        releaseList.add(preferences.getString("release".concat(exButton.getTag().toString()), "0"));
        releaseList.add(preferences.getString("release".concat(squareButton.getTag().toString()), "0"));

        // The receiving dialog must read the bundle under "my_data_press_list" and
        // "my_data_release_list".
        Intent customIntent = new Intent(context, JoystickListDialog.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("my_data_press_list", pressList);
        bundle.putStringArrayList("my_data_release_list", releaseList);
        customIntent.putExtras(bundle);
        startActivity(customIntent);
    }

    /**
     * Writes only to defaultPreferences; callers copy these values into preferences afterwards.
     * apply updates the in-memory store at once and writes to disk in the background.
     */
    private void writeDefaultConfig() {
        SharedPreferences.Editor defaultSharedPreferencesEditor = defaultPreferences.edit();

        defaultSharedPreferencesEditor.putString("press".concat(exButton.getTag().toString()), "C");
        defaultSharedPreferencesEditor.putString("press".concat(circleButton.getTag().toString()), "B");
        defaultSharedPreferencesEditor.putString("press".concat(squareButton.getTag().toString()), "D");
        defaultSharedPreferencesEditor.putString("press".concat(triangleButton.getTag().toString()), "A");

        defaultSharedPreferencesEditor.putString("release".concat(exButton.getTag().toString()), "0");
        defaultSharedPreferencesEditor.putString("release".concat(circleButton.getTag().toString()), "0");
        defaultSharedPreferencesEditor.putString("release".concat(squareButton.getTag().toString()), "0");
        defaultSharedPreferencesEditor.putString("release".concat(triangleButton.getTag().toString()), "0");

        defaultSharedPreferencesEditor.apply();
    }

    /****************************************************************************************
     *                                     CREATOR MODE                                     *
     ****************************************************************************************/
    private void startCustomMode() {
        // Set custom creator-action mode active
        isCustomModeActive = true;

        // Start activity elements animation
        backgroundDisableView.startAnimation(fadeInAnimation);
        // Each element starts its animation and then takes its final visibility, so the fade plays
        // while the view shows.
        backgroundDisableView.setVisibility(View.VISIBLE);
        saveButton.startAnimation(fadeInAnimation);
        resumeButton.startAnimation(fadeInAnimation);
        saveButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.VISIBLE);
        messageView.startAnimation(fadeInAnimation);
        messageView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the toolbar's space, so the layout below does not
        // shift.
        toolbar.startAnimation(fadeOutAnimation);
        toolbar.setVisibility(View.INVISIBLE);

        // Mark joystick as not ready
        isJoystickReady = false;

        // Broadcast that custom mode has started
        Intent broadcastIntent = new Intent();
        // An implicit broadcast by action string alone; a receiver must register for exactly
        // "start_custom", and the save branch of onClick sends the matching "end_custom".
        broadcastIntent.setAction("start_custom");
        sendBroadcast(broadcastIntent);
    }

    /****************************************************************************************
     *                                     USER GUIDE                                       *
     ****************************************************************************************/
    private void showPreviewShowcase() {
        // Set before the guide shows, so back is held off until the guide ends.
        isShowcaseActive = true;
        // The callback fills the shared activity_showcase_view layout for the control-buttons step
        // and wires its three buttons.
        previewShowcase = new b.a.a.c.a_2(this).a(controlButtonsLayout).a(R.layout.activity_showcase_view, new b.a.a.a.c() {
            @Override
            public void a(View view) {
                TextView titleTextView = view.findViewById(R.id.item_card_view_main_text_view_title);
                TextView descriptionTextView = view.findViewById(R.id.description);
                ConstraintLayout container = view.findViewById(R.id.container);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(container);
                // The text runs from the middle guide to the parent's end, with margin_8 on both
                // sides.
                constraintSet.connect(
                        R.id.textContent,
                        ConstraintSet.START,
                        R.id.guideVMiddle,
                        ConstraintSet.START,
                        (int) getResources().getDimension(R.dimen.margin_8)
                );
                constraintSet.connect(
                        R.id.textContent,
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END,
                        (int) getResources().getDimension(R.dimen.margin_8)
                );
                constraintSet.applyTo(container);

                titleTextView.setText(R.string.joystick_showcase_fragment_joystick_title);
                descriptionTextView.setText(R.string.joystick_showcase_fragment_joystick_msg);

                // Forward opens the action step first; isShowcaseActive stays true across the
                // switch because showActionShowcase leaves it set.
                view.findViewById(R.id.btn_forward).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showActionShowcase();
                                previewShowcase.c();
                            }
                        }
                );

                // This is the first step, so it has no back button.
                view.findViewById(R.id.btn_back).setVisibility(View.GONE);
                view.findViewById(R.id.btn_dismiss).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismiss ends the guide and lets back work again.
                                isShowcaseActive = false;
                                previewShowcase.c();
                            }
                        }
                );
            }
        }).a(false).b(true).a(0.63).a();

        previewShowcase.a();
    }

    private void showActionShowcase() {
        // Same showcase layout pointed at actionButtonsLayout, with the text moved to the other
        // side.
        actionShowcase = new b.a.a.c.a_2(this).a(actionButtonsLayout).a(R.layout.activity_showcase_view, new b.a.a.a.c() {
            @Override
            public void a(View view) {
                TextView titleTextView = view.findViewById(R.id.item_card_view_main_text_view_title);
                TextView descriptionTextView = view.findViewById(R.id.description);
                ConstraintLayout container = view.findViewById(R.id.container);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(container);
                // Mirror of the preview step: text runs from the parent's start to the middle
                // guide, with margin_8 on both sides.
                constraintSet.connect(
                        R.id.textContent,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START,
                        (int) getResources().getDimension(R.dimen.margin_8)
                );
                constraintSet.connect(
                        R.id.textContent,
                        ConstraintSet.END,
                        R.id.guideVMiddle,
                        ConstraintSet.END,
                        (int) getResources().getDimension(R.dimen.margin_8)
                );
                constraintSet.applyTo(container);

                titleTextView.setText(R.string.joystick_showcase_fragment_action_title);
                descriptionTextView.setText(R.string.joystick_showcase_fragment_action_msg);

                // This is the last step, so forward ends the guide just as dismiss does.
                view.findViewById(R.id.btn_forward).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowcaseActive = false;
                                actionShowcase.c();
                            }
                        }
                );

                // Back reopens the preview step, which sets isShowcaseActive again before this
                // step is closed.
                view.findViewById(R.id.btn_back).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPreviewShowcase();
                                actionShowcase.c();
                            }
                        }
                );

                view.findViewById(R.id.btn_dismiss).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isShowcaseActive = false;
                                actionShowcase.c();
                            }
                        }
                );
            }
        }).a(false).b(true).a(0.63).a();

        actionShowcase.a();
    }

    /****************************************************************************************
     *                                     LISTENERS                                        *
     ****************************************************************************************/

    @Override
    public void onBackPressed() {
        // Order decides what back does: creator mode first, then an open drawer, then leaving the
        // screen, and only when no guide is showing. During a guide back is ignored. In creator
        // mode it acts as a tap on the save button instead of leaving the screen.
        if (isCustomModeActive) {     // Check if creator-action mode is active
            saveButton.performClick();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {   // Check if drawer is opened
            // Close drawer
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (!isShowcaseActive) {
            // finish runs after super, then the fade pair replaces the default exit transition.
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items that return true are shown as selected in the navigation view; the default branch
        // closes the drawer and falls through to return false.
        switch (item.getItemId()) {
            case R.id.action_preview:
                // Closes without animation so the drawer is out of the way before the guide
                // measures its target.
                drawerLayout.closeDrawer(GravityCompat.START, false);
                showPreviewShowcase();
                return true;
            case R.id.action_settings:
                drawerLayout.closeDrawer(GravityCompat.START, true);
                startCustomMode();
                return true;
            case R.id.action_restore:
                drawerLayout.closeDrawer(GravityCompat.START, true);

                // Not cancelable, so only Yes or No closes the dialog.
                final CustomMessageDialog restoreDialog = new CustomMessageDialog(context);
                restoreDialog.setCancelable(false);
                restoreDialog.setTitle(R.string.action_restore_configuration);
                restoreDialog.setMessage(R.string.joystick_showcase_item_restore_msg);
                restoreDialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The copy runs before sendConfigToDevice, which reads preferences to
                        // build the frame.
                        AppUtils.copyPreferences(defaultPreferences, preferences);
                        Toast.makeText(context, R.string.msg_configuration_restored, Toast.LENGTH_LONG).show();
                        sendConfigToDevice();
                        restoreDialog.dismiss();
                    }
                });
                restoreDialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restoreDialog.dismiss();
                    }
                });
                restoreDialog.show();
                return true;
            case R.id.action_guide:
                // Hands the guide page to any app that handles ACTION_VIEW for this URI; this
                // branch leaves the drawer open.
                Uri webpage = Uri.parse("https://docs.example/guides/joystick-app");
                Intent customIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(customIntent);
                return true;
            default:
                drawerLayout.closeDrawer(GravityCompat.START, true);
        }

        return false;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSaveCustomSettings:
                // Broadcast that custom mode has ended
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("end_custom");
                sendBroadcast(broadcastIntent);

                // Start activity elements animation
                backgroundDisableView.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                backgroundDisableView.startAnimation(fadeOutAnimation);
                saveButton.startAnimation(fadeOutAnimation);
                resumeButton.startAnimation(fadeOutAnimation);
                messageView.startAnimation(fadeOutAnimation);
                toolbar.startAnimation(fadeInAnimation);
                toolbar.setVisibility(View.VISIBLE);

                // Set custom creator-action mode inactive
                isCustomModeActive = false;

                // Leaving creator mode pushes the mapping to the device; with no connected link
                // the frame is dropped.
                sendConfigToDevice();
                break;
            case R.id.btnSettings:
                drawerLayout.openDrawer(GravityCompat.START, true);
                break;
            case R.id.btnShowResume:
                openResumeDialog();
                break;
            case R.id.tbBluetooth:
                // Uses the flag rather than querying the links, so it matches the icon the user
                // sees.
                if (isBluetoothConnected) {
                    final CustomMessageDialog bluetoothDisconnectionDialog = new CustomMessageDialog(context);
                    bluetoothDisconnectionDialog.setCancelable(false);
                    bluetoothDisconnectionDialog.setTitle(R.string.msg_bluetooth);
                    bluetoothDisconnectionDialog.setMessage(R.string.msg_disconnect_bluetooth);
                    bluetoothDisconnectionDialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each link is checked on its own, so if both are connected both are
                            // disconnected and their services stopped.
                            if (Bluetooth.isConnected()) {
                                Intent bluetoothIntent = new Intent(context, Bluetooth.class);
                                bluetooth.disconnect();
                                stopService(bluetoothIntent);
                            }

                            if (BluetoothLE.isConnected()) {
                                BluetoothLE.getInstance().disconnect();
                                Intent bluetoothIntent = new Intent(context, BluetoothLE.class);
                                stopService(bluetoothIntent);
                            }

                            // The icon changes only once neither link reports connected; the flag
                            // below is cleared either way.
                            if (!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
                                bluetoothButton.setColorFilter(null);
                                AnimatedVectorDrawable disconnectBitmap = (AnimatedVectorDrawable)
                                        getApplication().getDrawable(
                                                R.drawable.anim_bluetooth_off_24dp
                                        );
                                bluetoothButton.setImageDrawable(disconnectBitmap);

                                if (disconnectBitmap != null) {
                                    disconnectBitmap.start();
                                }
                            }

                            isBluetoothConnected = false;
                            bluetoothDisconnectionDialog.dismiss();
                        }
                    });

                    bluetoothDisconnectionDialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // No leaves the link alone and keeps the flag true.
                            isBluetoothConnected = true;
                            bluetoothDisconnectionDialog.dismiss();
                        }
                    });
                    bluetoothDisconnectionDialog.show();
                } else {
                    // Opens the device list with request code 1. Nothing here handles the result;
                    // the onResume that follows the return refreshes the icon and flag from the
                    // links.
                    Intent customIntent = new Intent(JoystickActivity.this.context, BluetoothListActivity.class);
                    startActivityForResult(customIntent, 1);
                    overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                }
                break;
        }
    }

    /****************************************************************************************
     *                                     ACTIVITY LIFE CYCLE                              *
     ****************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before setContentView, so the layout inflates with it on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_joystick);

        // Init views
        contentLayout = findViewById(R.id.content);
        // Both contentLayout and context must be set before initViews, which uses contentLayout as
        // an inflate parent and context for the font and menu.
        context = this;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag defaults to true, so a fresh install counts as a first run.
        boolean firstRun = getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE).getBoolean("is_first_run", true);

        if (firstRun) {
            writeDefaultConfig();
            // The defaults are written first and then copied, so the live store starts as an exact
            // copy of the factory mapping.
            AppUtils.copyPreferences(defaultPreferences, preferences);
            // Cleared at once, so later resumes skip this block.
            getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE).edit()
                    .putBoolean("is_first_run", false).apply();

            drawerLayout.openDrawer(GravityCompat.START, true);

            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                // After 500 ms the preview item goes through onNavigationItemSelected, which
                // closes the drawer and opens the first guide step.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.performIdentifierAction(R.id.action_preview, 0);
                    }
                }, 500);
            }
        }

        // Checked on every resume, so the icon picks up a link made while the screen was away, for
        // example from the device list.
        if (!BluetoothLE.isConnected() && !Bluetooth.isConnected()) {
            Drawable disconnectBitmap = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
            bluetoothButton.setImageDrawable(disconnectBitmap);
            int disconnectColor = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
            bluetoothButton.setColorFilter(disconnectColor);

            isBluetoothConnected = false;
        } else {
            Drawable connectBitmap = getDrawable(R.drawable.ic_bluetooth_connected_black_24dp);
            bluetoothButton.setImageDrawable(connectBitmap);
            int successColor = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_connected, null);
            bluetoothButton.setColorFilter(successColor);

            isBluetoothConnected = true;

            // Classic wins when both are connected, matching sendConfigToDevice; only the chosen
            // link gets bluetoothHandler, and only here is the bluetooth field assigned.
            if (Bluetooth.isConnected()) {
                bluetooth = Bluetooth.getInstance();
                bluetooth.handler = bluetoothHandler;
            } else {
                BluetoothLE.getInstance().handler = bluetoothHandler;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so none reach handleMessage after the views are gone. The link
        // outlives this screen, so it lets go of the handler too.
        bluetoothHandler.removeCallbacksAndMessages(null);
        AppUtils.releaseLinkHandler(bluetooth, bluetoothHandler);
    }
}
