/*
 * Hosts the switch control screen: it loads the switch fragment, a side drawer menu, a Bluetooth
 * status button and an overlay for editing the on and off values. Settings live in two preference
 * files: "SwitchPreferenceDefault" holds factory values, and "SwitchPreference" holds the working
 * copy plus the first-run and advance-mode flags. onCreate builds views through initViews, and
 * onResume then syncs the first-run flow, the link icon and the advance-mode switch. Edits take
 * effect by sending a four-byte frame through whichever Bluetooth link, classic or LE, reports
 * connected. Drawer items, button clicks, the handler and the back key all drive the same
 * custom-mode and showcase flags.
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
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Switch;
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
import tech.dalsalor.android.dialogs.SwitchListDialog;
import tech.dalsalor.android.fragments.SwitchFragment;
import tech.dalsalor.android.util.ActivityLifecycleTracker;
import tech.dalsalor.android.util.AppUtils;

public class SwitchActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = SwitchActivity.class.getSimpleName();

    private boolean customMode = false;    //Variable para saber si estamos en modo personalizado o no
    /**
     * Static, so every instance and any caller of isAdvanceMode() sees one value. onResume reloads
     * it from the "advance_mode" preference, and the switch listener rewrites it.
     */
    private static boolean advanceMode = false;
    private Switch advanceModeSwitch;
    /**
     * Built in showShowcase and kept in a field so the buttons inside its layout callback can call
     * back into it.
     */
    private b.a.a.c showcaseView;
    private boolean showcaseActive = false;    //Flag para saber si el showcase está activo
    private ArrayList<String> pressList, releaseList;   //Listas para el resumen
    private ImageButton saveButton, resumeButton;    //Botón flotante para salir del modo personalizado, y resumen
    private Animation fadeInAnimation, fadeOutAnimation;    //Animaciones de aparición y desaparición
    private View disableBackgroundView;   //Fondo al entrar a modo personalizado
    private Toolbar toolbar;   //Toolbar de la activity
    private ConstraintLayout contentLayout;
    private TextView messageView;  //Mensaje que se muestra al entrar en modo personalizado
    /**
     * defaultPreferences holds the factory on and off values, and preferences is the working copy
     * that sendSettings and showResume read. Restoring copies the first into the second.
     */
    private SharedPreferences preferences, defaultPreferences;
    private Menu menu;

    private DrawerLayout drawerLayout;
    private ImageButton bluetoothButton;
    /**
     * Set in onResume only when the classic link is connected. The disconnect dialog uses it to
     * drop that link.
     */
    private Bluetooth bluetooth;
    private boolean bluetoothConnected = false; //Variable para saber si está conectado el bluetooth o no
    //Boton para presionar en la fragmento
    private ImageButton switchButton;
    /**
     * Set to this in onCreate before initViews runs, because initViews and every dialog, intent
     * and notification here need it.
     */
    private Context context;

    /**
     * Public and static so code outside this activity can request a send. startCustomMode resets
     * it to false, so a save only sends if something sets it to true during that editing session.
     */
    public static boolean sendSettingsOnSave;

    //Handler cuando la conexión con el dispositivo bluetooth se terminó
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        // Only message code 11 is acted on, and every other code is ignored. In the foreground it
        // marks the link as down and opens BluetoothConnectDialog, while in the background it
        // posts a notification instead, because no view is visible to update.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (ActivityLifecycleTracker.isInForeground()) {
                        Drawable drawable;
                        drawable = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
                        bluetoothButton.setImageDrawable(drawable);
                        int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
                        bluetoothButton.setColorFilter(color);
                        bluetoothConnected = false;
                        Intent connectIntent = new Intent(SwitchActivity.this.context, BluetoothConnectDialog.class);
                        startActivity(connectIntent);
                    } else {
                        AppUtils.showNotification(SwitchActivity.this.context, getString(R.string.title_activity_connect_bluetooth), getString(R.string.msg_bluetooth_connection_failed));
                    }
                    break;
            }
        }
    };

    public static boolean isAdvanceMode() {
        return advanceMode;
    }

    /**
     * Builds the frame from the first bytes of the saved "on" and "off" strings, defaulting to "A"
     * and "0" when unset. The classic link wins if both report connected, and if neither is
     * connected nothing is sent and no error is shown.
     */
    private void sendSettings() {
        //Trama: inicio (2), valor de encendido, valor de apagado, fin (3)
        byte[] command = new byte[]{2, AppUtils.getFirstByte(preferences.getString("on", "A")), AppUtils.getFirstByte(preferences.getString("off", "0")), 3};
        // The classic link is looked up here, since it may connect after onResume.
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().write(command);
        } else if (BluetoothLE.isConnected()) {
            BluetoothLE.getInstance().write(command);
        }
    }

    //region METODOS
    //Inicializa las vistas
    private void initViews() {

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.my_toolbar);
        disableBackgroundView = findViewById(R.id.item_card_view_main_image_view_background_disable);
        bluetoothButton = findViewById(R.id.tbBluetooth);
        ConstraintLayout switchContainer = findViewById(R.id.clContent);
        saveButton = findViewById(R.id.btnSaveCustomSettings);
        resumeButton = findViewById(R.id.btnShowResume);
        messageView = findViewById(R.id.tvMessage);

        // Old children are cleared before the SwitchFragment is swapped into the container.
        switchContainer.removeAllViewsInLayout();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(switchContainer.getId(), new SwitchFragment());
        transaction.commit();

        // With attachToRoot set to true, the fragment layout is added to contentLayout, and its
        // switch button is found through the returned view.
        View switchLayout = getLayoutInflater().inflate(R.layout.fragment_switch, contentLayout, true);
        switchButton = switchLayout.findViewById(R.id.fragment_switch_image_button_switch);

        // Kept invisible but laid out, so showShowcase can still use it as the spotlight target.
        switchButton.setVisibility(View.INVISIBLE);

        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        Typeface myriadPro = ResourcesCompat.getFont(context, R.font.myriad_pro_condensed);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            // Menu items with no title, such as the one holding the advance-mode switch, are left
            // without the custom font.
            if (!TextUtils.isEmpty(menuItem.getTitle())) {
                AppUtils.setMenuItemFont(context, menuItem, myriadPro);
            }
        }

        defaultPreferences = getSharedPreferences("SwitchPreferenceDefault", Context.MODE_PRIVATE);
        preferences = getSharedPreferences("SwitchPreference", Context.MODE_PRIVATE);

        MenuItem advanceModeSwitchMenuItem = menu.findItem(R.id.action_advance_mode);
        // The advance-mode control is a Switch inside the menu item's action view, so it is styled
        // and wired by hand instead of through onNavigationItemSelected.
        advanceModeSwitch = advanceModeSwitchMenuItem.getActionView().findViewById(R.id.idSwitch);
        advanceModeSwitch.setTypeface(myriadPro);
        advanceModeSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_item_switch_text_size));
        advanceModeSwitch.setText(R.string.action_advanced_mode);
        advanceModeSwitch.setOnClickListener(advanceModeListener);

        // No toolbar and no description strings are passed, and the overrides only call super, so
        // the toggle acts purely as a drawer listener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, null, 0, 0) {

            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);

        //Instanciar las animaciones
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        pressList = new ArrayList<>();
        releaseList = new ArrayList<>();
    }

    /**
     * Rebuilds pressList on every call as exactly two entries, the saved on value then the off
     * value, with empty strings when unset. Both lists go to SwitchListDialog under the
     * "my_data_press_list" and "my_data_release_list" keys.
     */
    private void showResume() {

        if (pressList.size() > 0)
            pressList.clear();
        pressList.add(preferences.getString("on", ""));
        pressList.add(preferences.getString("off", ""));
        Intent resume = new Intent(context, SwitchListDialog.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("my_data_press_list", pressList);
        bundle.putStringArrayList("my_data_release_list", releaseList);
        resume.putExtras(bundle);
        startActivity(resume);
    }

    /**
     * Writes the factory values into the default file only, and leaves the working file untouched.
     * Callers copy them across with AppUtils.copyPreferences.
     */
    private void resetPreferences() {
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putString("on", "A");
        editor.putString("off", "0");
        editor.apply();
    }

    /**
     * Fades in the dim background, the save and summary buttons and the message, and fades out the
     * toolbar. It then broadcasts "start_custom", and the matching "end_custom" is sent from the
     * save button in onClick.
     */
    private void startCustomMode() {
        customMode = true;
        disableBackgroundView.startAnimation(fadeInAnimation);
        disableBackgroundView.setVisibility(View.VISIBLE);
        saveButton.startAnimation(fadeInAnimation);
        resumeButton.startAnimation(fadeInAnimation);
        saveButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.VISIBLE);
        messageView.startAnimation(fadeInAnimation);
        messageView.setVisibility(View.VISIBLE);
        toolbar.startAnimation(fadeOutAnimation);
        toolbar.setVisibility(View.INVISIBLE);

        sendSettingsOnSave = false;

        Intent intentCustom = new Intent();
        intentCustom.setAction("start_custom");
        sendBroadcast(intentCustom);
    }

    /**
     * Setting showcaseActive makes onBackPressed ignore the back key until the forward or dismiss
     * button clears it again.
     */
    private void showShowcase() {

        showcaseActive = true;
        showcaseView = new b.a.a.c.a_2(this)
                .a(switchButton)
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(final View displayedView) {
                        final TextView titleTextView = displayedView.findViewById(R.id.item_card_view_main_text_view_title);
                        final TextView description = displayedView.findViewById(R.id.description);

                        final ConstraintLayout container = displayedView.findViewById(R.id.container);

                        final ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(container);

                        // The top constraint is cleared and the text block is pinned above the
                        // dismiss button, with margin_8 on the bottom, start and end, so the text
                        // sits at the bottom of the card.
                        constraintSet.clear(R.id.textContent, ConstraintSet.TOP);
                        constraintSet.connect(R.id.textContent, ConstraintSet.BOTTOM, R.id.btn_dismiss, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.margin_8));
                        constraintSet.connect(R.id.textContent, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        constraintSet.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.applyTo(container);

                        titleTextView.setText(R.string.switch_showcase_fragment_control_title);
                        description.setText(R.string.switch_showcase_fragment_control_msg);

                        displayedView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showcaseActive = false;
                                showcaseView.c();
                            }
                        });
                        // There is only one step, so the back button is hidden, and forward does
                        // the same thing as dismiss.
                        displayedView.findViewById(R.id.btn_back).setVisibility(View.GONE);
                        displayedView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                showcaseView.c();
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a();
        showcaseView.a();
    }

    //endregion

    //region LISTENERS
    private final View.OnClickListener advanceModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // By the time onClick runs, the switch's checked state already reflects the tap.
            final Switch switchActionView = (Switch) view;

            advanceMode = switchActionView.isChecked();
            // The new state is saved before confirmation, so while the dialog is open the stored
            // value is already true. Only the No button writes false back.
            getSharedPreferences("SwitchPreference", MODE_PRIVATE).edit().putBoolean("advance_mode", advanceMode).apply();

            if (advanceMode) {
                final CustomMessageDialog dialog = new CustomMessageDialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(R.string.title_attention);
                dialog.setMessage(R.string.msg_active_advance_mode);
                // No reverts all three places at once: the static flag, the stored preference and
                // the switch.
                dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        advanceMode = false;
                        getSharedPreferences("SwitchPreference", MODE_PRIVATE).edit().putBoolean("advance_mode", false).apply();
                        switchActionView.setChecked(false);
                        dialog.dismiss();
                    }
                });
                dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchActionView.setChecked(true);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // Turning the mode off needs no confirmation, and the flag and preference were
                // already set to false above.
                switchActionView.setChecked(false);
            }
        }
    };

    /**
     * A single handler dispatches by view id for the save, settings, summary and Bluetooth
     * buttons. Unknown ids fall through to default and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            //region ONFABCLICK
            case R.id.btnSaveCustomSettings:
                Intent intent = new Intent();
                intent.setAction("end_custom");
                sendBroadcast(intent);
                // The views are set to GONE first and then given the fade-out animation, which
                // reverses what startCustomMode did, before toolbar fades back in.
                disableBackgroundView.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                disableBackgroundView.startAnimation(fadeOutAnimation);
                saveButton.startAnimation(fadeOutAnimation);
                resumeButton.startAnimation(fadeOutAnimation);
                messageView.startAnimation(fadeOutAnimation);
                toolbar.startAnimation(fadeInAnimation);
                toolbar.setVisibility(View.VISIBLE);
                customMode = false;
                // Both conditions are required: a save outside advance mode, or one with no
                // pending request, sends nothing.
                if (sendSettingsOnSave && isAdvanceMode())
                    sendSettings();
                break;
            //endregion
            case R.id.btnSettings:
                drawerLayout.openDrawer(GravityCompat.START, true);
                break;
            //region ONSHOWRESUME
            case R.id.btnShowResume:
                showResume();
                break;
            //endregion
            //region ONBLUETOOTHCLICK
            case R.id.tbBluetooth:
                // bluetoothConnected mirrors the icon state set in onResume and the handler, and
                // it decides between offering a disconnect and opening the device list.
                if (bluetoothConnected) {
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.msg_bluetooth);
                    dialog.setMessage(R.string.msg_disconnect_bluetooth);
                    dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each link is checked and stopped on its own, so a session using
                            // either classic or LE is closed, and both are closed if both report
                            // connected.
                            if (Bluetooth.isConnected()) {
                                Intent intentBluetoothService = new Intent(context, Bluetooth.class);
                                bluetooth.disconnect();
                                stopService(intentBluetoothService);
                            }
                            if (BluetoothLE.isConnected()) {
                                BluetoothLE.getInstance().disconnect();
                                Intent intentBluetoothLEService = new Intent(context, BluetoothLE.class);
                                stopService(intentBluetoothLEService);
                            }
                            // The off animation plays only if both links report disconnected after
                            // the calls above. bluetoothConnected is cleared either way.
                            if (!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
                                bluetoothButton.setColorFilter(null);
                                AnimatedVectorDrawable bluetoothDisableDrawable = (AnimatedVectorDrawable) getApplication().getDrawable(R.drawable.anim_bluetooth_off_24dp);
                                bluetoothButton.setImageDrawable(bluetoothDisableDrawable);
                                if (bluetoothDisableDrawable != null) {
                                    bluetoothDisableDrawable.start();
                                }
                            }
                            bluetoothConnected = false;
                            dialog.dismiss();
                        }
                    });
                    dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bluetoothConnected = true;
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    Intent bluetoothListIntent = new Intent(context, BluetoothListActivity.class);
                    // Request code 1, with a top-entering transition and the current screen held
                    // in place.
                    startActivityForResult(bluetoothListIntent, 1);
                    overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                }
                break;
            //endregion
            default:
                break;
        }
    }
    //endRegion

    //region ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on before setContentView so vector drawables in the inflated layout resolve.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_switch);
        // contentLayout and context must both be set before initViews, which inflates into the
        // first and uses the second.
        contentLayout = findViewById(R.id.content);
        context = this;
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so a late disconnect message cannot touch views after destroy.
        // The link outlives this screen, so it lets go of the handler too.
        handler.removeCallbacksAndMessages(null);
        AppUtils.releaseLinkHandler(bluetooth, handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences switchPreferences = getSharedPreferences("SwitchPreference", MODE_PRIVATE);
        // Defaults to true, so a fresh install takes this branch exactly once, because the flag is
        // saved as false below.
        boolean isFirstRun = switchPreferences.getBoolean("is_first_run", true);
        if (isFirstRun) {
            resetPreferences();
            // First run seeds the working file: factory values are written to the default file and
            // then copied into the working file.
            AppUtils.copyPreferences(defaultPreferences, preferences);
            //Para que en las demás sesiones no carge un valor por defecto
            getSharedPreferences("SwitchPreference", MODE_PRIVATE).edit().putBoolean("is_first_run", false).apply();
            //Abre menú preview
            drawerLayout.openDrawer(GravityCompat.START, true);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                //Handler que espera a que la animación de abrir el menú lateral (drawer) termine, luego realiza click en opción preview
                Handler showcaseHandler = new Handler();
                // Waits 500 ms so the drawer can open, then triggers the preview item, which goes
                // through onNavigationItemSelected to showShowcase.
                showcaseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        menu.performIdentifierAction(R.id.action_preview, 0);
                    }
                }, 500);
            }
        }
        // Syncs the button with the real link state each time the screen returns, for example
        // after BluetoothListActivity closes.
        if (!BluetoothLE.isConnected() && !Bluetooth.isConnected()) {
            Drawable drawable;
            drawable = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
            bluetoothButton.setImageDrawable(drawable);
            int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
            bluetoothButton.setColorFilter(color);
            bluetoothConnected = false;
        } else {
            Drawable drawable;
            drawable = getDrawable(R.drawable.ic_bluetooth_connected_black_24dp);
            bluetoothButton.setImageDrawable(drawable);
            int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_connected, null);
            bluetoothButton.setColorFilter(color);
            bluetoothConnected = true;
            // Only one link receives this activity's handler, and classic takes priority over LE
            // when both report connected.
            if (Bluetooth.isConnected()) {
                bluetooth = Bluetooth.getInstance();
                bluetooth.handler = handler;
            } else {
                BluetoothLE.getInstance().handler = handler;
            }
        }

        // Re-read on every resume so the switch matches the saved value even if the static field
        // changed elsewhere.
        advanceMode = getSharedPreferences("SwitchPreference", MODE_PRIVATE).getBoolean("advance_mode", false);
        advanceModeSwitch.setChecked(advanceMode);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.action_preview: {
                // Closed without animation so the showcase starts at once rather than after the
                // drawer slides shut.
                drawerLayout.closeDrawer(GravityCompat.START, false);
                showShowcase();
                return true;
            }
            // This branch opens an external page and leaves the drawer open.
            case R.id.action_guide: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/tutorials/app")));
                return true;
            }
            case R.id.action_settings: {
                drawerLayout.closeDrawer(GravityCompat.START, true);
                startCustomMode();
                return true;
            }
            case R.id.action_restore: {
                drawerLayout.closeDrawer(GravityCompat.START, true);
                final CustomMessageDialog dialog = new CustomMessageDialog(context);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.action_restore_configuration);
                dialog.setMessage(R.string.switch_showcase_item_restore_msg);
                dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    public void onClick(View view) {
                        // Copies factory values over the working ones and pushes them to the
                        // device right away when advance mode is on.
                        AppUtils.copyPreferences(defaultPreferences, preferences);

                        Toast.makeText(context, R.string.msg_configuration_restored, Toast.LENGTH_LONG).show();
                        if (isAdvanceMode()) {
                            sendSettings();
                        }

                        dialog.dismiss();
                    }
                });
                dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
            // Unhandled items close the drawer and return false, so they are not shown as
            // selected.
            default: {
                drawerLayout.closeDrawer(GravityCompat.START, true);
                return false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in priority order. In custom mode back acts as save, an open drawer is closed
        // next, and while the showcase is active back is swallowed.
        if (customMode) {
            saveButton.performClick();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START, true);
        } else if (!showcaseActive) {
            super.onBackPressed();
            // Finishing here, after the default back handling, lets the fade transition replace
            // the default exit animation.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

}
