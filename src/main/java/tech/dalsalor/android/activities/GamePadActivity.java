/*
 * Runs the game pad screen: direction and action buttons hosted in two fragments, a navigation
 * drawer, a custom-mode overlay, a chained showcase tour and the Bluetooth link controls. Button
 * mappings live in the GamePadPreference store under keys made of "press" or "release" plus each
 * button's tag. A separate default store is written on first run and copied over the live one on
 * restore. onResume re-reads which link is up (classic Bluetooth before BluetoothLE) and hands it
 * messageHandler, so a disconnect can reset the icon. In advanced mode, saving custom settings or
 * restoring defaults sends an 18-byte frame of every mapping over that link, and showcaseActive
 * blocks the back key while the tour runs.
 */
package tech.dalsalor.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.CustomMessageDialog;
import tech.dalsalor.android.dialogs.GamePadListDialog;
import tech.dalsalor.android.fragments.ActionButtonsFragment;
import tech.dalsalor.android.fragments.DirectionButtonsFragment;
import tech.dalsalor.android.util.ActivityLifecycleTracker;
import tech.dalsalor.android.util.AppUtils;

/**
 * Actividad que muestra el dispositivo virtual GamePad que envia datos al dispositivo Bluetooth
 */

public class GamePadActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    //Definición de Constantes y Variables Globales
    private final static String TAG = "GamePadActivity";
    /**
     * Cleared in startCustomMode; the save branch of onClick sends the mapping frame only when
     * this is true and advanced mode is on. Being public and static, it can be read and written
     * from outside this class and is shared by every instance.
     */
    public static boolean customSettingsPending = false;
    private static String fragmentTag = "";
    /**
     * Static copy of the advanced-mode setting, read through isAdvanceMode. It is reloaded from
     * the advance_mode preference in every onResume and written together with that preference by
     * the switch listener.
     */
    private static boolean advanceMode = false;
    /**
     * One field per tour step, kept so that the step's own buttons can call c() on it after
     * starting a neighbouring step.
     */
    private b.a.a.c controlShowcase, actionShowcase, bluetoothShowcase;
    private ImageButton settingsButton, saveSettingsButton, resumeButton;
    /**
     * The eight game buttons come from detached layouts inflated in initViews, and only their tags
     * are read, to form preference keys such as "press" followed by the triangle button's tag.
     */
    private ImageButton squareButton, circleButton, triangleButton, exButton;
    private ImageButton upButton, downButton, leftButton, rightButton;
    private Menu navigationMenu;
    private MenuItem settingsMenuItem, restoreMenuItem, previewMenuItem, guideMenuItem, advanceModeMenuItem;
    private SharedPreferences preferences, defaultPreferences;
    private TextView messageView;
    private ImageButton bluetoothButton;
    private View backgroundView;
    /**
     * Refilled by openButtonListDialog before each opening of the list dialog, one entry per
     * button in the fixed order triangle, circle, ex, square, up, right, down, left.
     */
    private ArrayList<String> pressList, releaseList;
    /**
     * Assigned in onResume only when the classic link is connected; the disconnect path in onClick
     * and onDestroy use it.
     */
    private Bluetooth bluetooth;
    private Animation fadeOutAnimation, fadeInAnimation;
    private Switch advanceModeSwitch;
    private Context context;
    private ConstraintLayout contentLayout, controlButtonsLayout, actionButtonsLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private b.a.a.c settingsShowcase, restoreShowcase, previewShowcase, guideShowcase, advanceModeShowcase;
    /**
     * True while the custom-mode overlay is shown; the back key then acts like the save button
     * instead of leaving the screen.
     */
    private boolean customMode = false;
    /**
     * Raised when the tour starts at the settings step and cleared by every dismiss button and by
     * the last step's forward button. While it is true and the drawer is closed, the back key is
     * ignored.
     */
    private boolean showcaseActive = false;
    /**
     * Mirrors the icon state; the Bluetooth button uses it to choose between the disconnect prompt
     * and the device list.
     */
    private boolean bluetoothConnected = false;

    //Callback utilizado por las clases Bluetooth o BluetoothLE para notificar la desconexión del Dispositivo Bluetooth
    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only message code 11 is handled; any other code is ignored. In the foreground the
            // icon switches to the disabled look, the connected flag is cleared and the reconnect
            // dialog opens. In the background only a notification is posted; the icon and flag are
            // left for onResume, which rebuilds both from the live link state when the screen
            // returns.
            if (message.what == 11) {
                if (ActivityLifecycleTracker.isInForeground()) {
                    Drawable drawable = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
                    bluetoothButton.setImageDrawable(drawable);
                    int iconColor = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
                    bluetoothButton.setColorFilter(iconColor);
                    bluetoothConnected = false;
                    Intent intent = new Intent(context, BluetoothConnectDialog.class);
                    startActivity(intent);
                } else {
                    AppUtils.showNotification(context, getString(R.string.title_activity_connect_bluetooth), getString(R.string.msg_bluetooth_connection_failed));
                }
            }
        }
    };

    //Muestra la ayuda en el botón Bluetooth
    private void showBluetoothShowcase() {
        // Last step of the tour, anchored on the Bluetooth button itself rather than a measured
        // rectangle. Back rebuilds the action-buttons step, then calls c() on this one.
        bluetoothShowcase = new b.a.a.c.a_2(this).a(bluetoothButton)
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        // The text block is placed between the one-third and two-thirds guides,
                        // so it centres under the Bluetooth button.
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVOneThird, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, R.id.guideVTwoThirds, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_button_bluetooth_title);
                        description.setText(R.string.game_pad_showcase_button_bluetooth_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showcaseActive = false;
                                // Forward and dismiss do the same thing here, since no step
                                // follows this one: both clear showcaseActive and call c().
                                bluetoothShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showActionShowcase();
                                bluetoothShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                bluetoothShowcase.c();
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a(0.8)
                .a();
        // The step is built first and only then started; the listeners above read
        // bluetoothShowcase, which is already assigned before any of its buttons can be tapped.
        bluetoothShowcase.a();
    }

    //Retorna verdadero si el modo Avanzado está activo
    public static boolean isAdvanceMode() {
        // Reads the static flag, so every instance gets the same answer, and the value persists
        // between screens until onResume reloads it.
        return advanceMode;
    }

    //Envia cadena de configuracion al dispositivo Bluetooth
    private void sendConfigToDevice() {

        // Builds an 18-byte frame: the value 2, then a press byte and a release byte for each
        // button in the order triangle, circle, ex, square, up, right, down, left, then the value
        // 3. Each byte comes from AppUtils.getFirstByte on the stored string, with "0" passed when
        // a key is missing. After a restore, for example, bytes 1 and 2 come from the strings "A"
        // and "0" stored for the triangle button.
        byte[] data = {2, AppUtils.getFirstByte(preferences.getString("press" + triangleButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + triangleButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + circleButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + circleButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + exButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + exButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + squareButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + squareButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + upButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + upButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + rightButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + rightButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + downButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + downButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("press" + leftButton.getTag().toString(), "0")),
                AppUtils.getFirstByte(preferences.getString("release" + leftButton.getTag().toString(), "0")), 3};

        // Classic Bluetooth wins when both links report connected, so the frame goes out on only
        // one of them. The classic link is looked up here, since it may connect after onResume.
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().write(data);
        } else if (BluetoothLE.isConnected()) {
            // When neither link reports connected, neither branch runs and the frame is not sent
            // anywhere.
            BluetoothLE.getInstance().write(data);
        }
    }

    //Inicializa las vistas
    private void initViews() {

        //Inicio de botones y variables globales
        drawerLayout = findViewById(R.id.drawer_layout);
        // The navigation view is only needed here, to wire the listener and read its menu, so it
        // stays local.
        NavigationView navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.my_toolbar);
        backgroundView = findViewById(R.id.item_card_view_main_image_view_background_disable);
        bluetoothButton = findViewById(R.id.tbBluetooth);
        controlButtonsLayout = findViewById(R.id.clContentControlButtons);
        actionButtonsLayout = findViewById(R.id.clContentActionButtons);
        settingsButton = findViewById(R.id.btnSettings);
        saveSettingsButton = findViewById(R.id.btnSaveCustomSettings);
        resumeButton = findViewById(R.id.btnShowResume);
        messageView = findViewById(R.id.tvMessage);

        //Reemplaza los Layouts por los Fravments con los botones de control y botones de acción
        controlButtonsLayout.removeAllViewsInLayout();
        FragmentTransaction controlTransaction = getSupportFragmentManager().beginTransaction();
        controlTransaction.replace(controlButtonsLayout.getId(), new DirectionButtonsFragment());
        controlTransaction.commit();

        actionButtonsLayout.removeAllViewsInLayout();
        FragmentTransaction actionTransaction = getSupportFragmentManager().beginTransaction();
        actionTransaction.replace(actionButtonsLayout.getId(), new ActionButtonsFragment());
        actionTransaction.commit();

        //Asigna los Listeners a los Items del Menu Navegación
        navigationView.setNavigationItemSelectedListener(this);
        // The menu and its items are kept for the drawer tour steps, which measure each item's row
        // on screen.
        navigationMenu = navigationView.getMenu();
        settingsMenuItem = navigationMenu.findItem(R.id.action_settings);
        restoreMenuItem = navigationMenu.findItem(R.id.action_restore);
        previewMenuItem = navigationMenu.findItem(R.id.action_preview);
        guideMenuItem = navigationMenu.findItem(R.id.action_guide);
        advanceModeMenuItem = navigationMenu.findItem(R.id.action_advance_mode);

        //Inicia el tipo de fuente para los Items del Menu Navegación
        Typeface myriadPro = ResourcesCompat.getFont(this, R.font.myriad_pro_condensed);
        // Only items with a non-empty title get the condensed font; an item without a title is
        // left as it is.
        for (int index = 0; index < navigationMenu.size(); index++) {
            MenuItem menuItem = navigationMenu.getItem(index);
            if (!TextUtils.isEmpty(menuItem.getTitle())) {
                AppUtils.setMenuItemFont(this, menuItem, myriadPro);
            }
        }

        //Inicia el tag del fragment y las preferencias de los botones
        fragmentTag = "direction_fragment";
        // Two stores: GamePadPreferenceDefault keeps the factory mapping written on first run, and
        // GamePadPreference keeps the live mapping plus the is_first_run and advance_mode flags.
        // Restore copies the first store into the second.
        defaultPreferences = getSharedPreferences("GamePadPreferenceDefault", MODE_PRIVATE);
        preferences = getSharedPreferences("GamePadPreference", MODE_PRIVATE);

        //Asigna el tipo de fuente al Switch Modo Avanzado
        advanceModeSwitch = navigationMenu.findItem(R.id.action_advance_mode).getActionView().findViewById(R.id.idSwitch);
        advanceModeSwitch.setTypeface(myriadPro);
        // The size is fetched in pixels and set with COMPLEX_UNIT_PX, so the dimension is applied
        // once and not scaled a second time.
        advanceModeSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_item_switch_text_size));
        advanceModeSwitch.setText(R.string.action_advanced_mode);
        // advanceModeClickListener is a field initializer, so it already exists here even though
        // it is declared further down. A click listener, not a check-change listener, is used, so
        // the setChecked calls in onResume and in the dialog buttons do not re-enter it.
        advanceModeSwitch.setOnClickListener(advanceModeClickListener);

        //Asigna el Toggle para el Menu Navegacion
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0) {
            //Llamado cuando el menu se abre completamente
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            //Llamado cuando el menu se cierra completamente
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // The toggle is built with no toolbar and zero description strings and is only registered
        // as a drawer listener; both of its overrides above just call the parent.
        drawerLayout.addDrawerListener(toggle);

        //Asigna los valores para las animaciones de fundido
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        //Inicia los botones del Fragment de controles y de Acción
        View directionButtonsLayout = getLayoutInflater().inflate(R.layout.fragment_direction_buttons, contentLayout, false);
        upButton = directionButtonsLayout.findViewById(R.id.btn_up);
        downButton = directionButtonsLayout.findViewById(R.id.btn_down);
        leftButton = directionButtonsLayout.findViewById(R.id.leftBtn);
        rightButton = directionButtonsLayout.findViewById(R.id.rightBtn);
        View actionButtonsLayout = getLayoutInflater().inflate(R.layout.fragment_action_buttons, contentLayout, false);
        triangleButton = actionButtonsLayout.findViewById(R.id.btn_triangle);
        exButton = actionButtonsLayout.findViewById(R.id.btn_ex);
        squareButton = actionButtonsLayout.findViewById(R.id.btn_square);
        circleButton = actionButtonsLayout.findViewById(R.id.btn_circle);

        //Inicia las listas con la configuración de los botones
        pressList = new ArrayList<>();
        releaseList = new ArrayList<>();
    }

    //Abre el dialogo con la Lista de controles
    private void openButtonListDialog() {

        //Obtiene las Tags[] de los fragments
        if (pressList.size() > 0) {
            pressList.clear();
        }
        pressList.add(preferences.getString("press" + triangleButton.getTag().toString(), "A"));
        pressList.add(preferences.getString("press" + circleButton.getTag().toString(), "B"));
        pressList.add(preferences.getString("press" + exButton.getTag().toString(), "C"));
        pressList.add(preferences.getString("press" + squareButton.getTag().toString(), "D"));
        pressList.add(preferences.getString("press" + upButton.getTag().toString(), "E"));
        pressList.add(preferences.getString("press" + rightButton.getTag().toString(), "F"));
        pressList.add(preferences.getString("press" + downButton.getTag().toString(), "G"));
        pressList.add(preferences.getString("press" + leftButton.getTag().toString(), "H"));

        //Obtiene las TAgs [] de los fragments de acción si el modo avanzado está activo
        if (isAdvanceMode()) {
            if (releaseList.size() > 0) {
                releaseList.clear();
            }
            releaseList.add(preferences.getString("release" + triangleButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + circleButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + exButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + squareButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + upButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + rightButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + downButton.getTag().toString(), "0"));
            releaseList.add(preferences.getString("release" + leftButton.getTag().toString(), "0"));
        }

        //Inicia el dialogo y pasa las listas para que sean mostradas
        Intent intent = new Intent(context, GamePadListDialog.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("my_data_press_list", pressList);
        bundle.putStringArrayList("my_data_release_list", releaseList);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //Crea la configuración inicial de los botones
    private void saveDefaultPreferences() {
        // Writes the factory mapping to the default store: press letters A to H for triangle,
        // circle, ex, square, up, right, down and left, and "0" for every release. It is called
        // only on first run, just before that store is copied into the live one. apply updates the
        // in-memory map at once, so the copy in onResume sees these values even before the disk
        // write finishes.
        SharedPreferences.Editor defaultPreferencesEditor = defaultPreferences.edit();
        defaultPreferencesEditor.putString("press" + exButton.getTag().toString(), "C");
        defaultPreferencesEditor.putString("press" + circleButton.getTag().toString(), "B");
        defaultPreferencesEditor.putString("press" + squareButton.getTag().toString(), "D");
        defaultPreferencesEditor.putString("press" + triangleButton.getTag().toString(), "A");
        defaultPreferencesEditor.putString("press" + upButton.getTag().toString(), "E");
        defaultPreferencesEditor.putString("press" + leftButton.getTag().toString(), "H");
        defaultPreferencesEditor.putString("press" + rightButton.getTag().toString(), "F");
        defaultPreferencesEditor.putString("press" + downButton.getTag().toString(), "G");
        defaultPreferencesEditor.putString("release" + exButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + circleButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + squareButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + triangleButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + upButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + leftButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + rightButton.getTag().toString(), "0");
        defaultPreferencesEditor.putString("release" + downButton.getTag().toString(), "0");
        defaultPreferencesEditor.apply();
    }

    //Inicia el modo Personalizado
    private void startCustomMode() {
        // customMode is raised so that the back key is redirected to the save button, and
        // customSettingsPending is cleared so that only a true value set after this point causes a
        // send on save.
        customMode = true;
        backgroundView.startAnimation(fadeInAnimation);
        backgroundView.setVisibility(View.VISIBLE);
        saveSettingsButton.startAnimation(fadeInAnimation);
        resumeButton.startAnimation(fadeInAnimation);
        saveSettingsButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.VISIBLE);
        messageView.startAnimation(fadeInAnimation);
        messageView.setVisibility(View.VISIBLE);
        // The toolbar fades out while the overlay, the save and resume buttons and the message
        // fade in.
        toolbar.startAnimation(fadeOutAnimation);
        toolbar.setVisibility(View.INVISIBLE);
        customSettingsPending = false;
        // The start_custom broadcast names no target component, so any receiver registered for
        // that action gets it. The save branch of onClick sends end_custom to close the same
        // session.
        Intent intent = new Intent();
        intent.setAction("start_custom");
        sendBroadcast(intent);
    }

    //Muestra el ShowCase del item Configuración del menu navegación
    private void showSettingsShowcase() {
        // First step of the tour. showcaseActive is raised, and the drawer is locked open so it
        // cannot be swiped shut while its items are being pointed at.
        showcaseActive = true;
        // The target is the view two levels above the item's action view, measured in screen
        // coordinates. A row at left 0, top 200, right 300, bottom 260 gives centre 150, 230 and
        // size 300 by 60. The drawer has to be open so the row is on screen when it is measured.
        Rect rect = new Rect();
        ((View) settingsMenuItem.getActionView().getParent().getParent()).getGlobalVisibleRect(rect);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        settingsShowcase = new b.a.a.c.a_2(this)
                .a(rect.centerX(), rect.centerY(), rect.width(), rect.height())
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        // The text block runs from the middle guide to the parent's end, with
                        // margin_8 on each side, which keeps it to one half of the overlay.
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_item_settings_title);
                        description.setText(R.string.game_pad_showcase_item_settings_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Forward builds and starts the next step before calling c() on
                                // this one; every step in the chain follows this pattern in both
                                // directions.
                                showRestoreShowcase();
                                settingsShowcase.c();
                            }
                        });
                        // As the first step, it has no back button, which is hidden rather than
                        // wired.
                        customView.findViewById(R.id.btn_back).setVisibility(View.GONE);
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismiss undoes what this step set up, the drawer lock and
                                // showcaseActive, then closes the drawer with animation.
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                showcaseActive = false;
                                settingsShowcase.c();
                                drawerLayout.closeDrawer(Gravity.START, true);
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a(settingsButton)
                .a();
        settingsShowcase.a();
    }

    //Muestra el ShowCase del item Restaurar del menu navegación
    private void showRestoreShowcase() {
        // Second step, measured and laid out like the settings step; it leaves the drawer lock as
        // it is. Forward goes to preview and back to settings.
        Rect rect = new Rect();
        ((View) restoreMenuItem.getActionView().getParent().getParent()).getGlobalVisibleRect(rect);
        restoreShowcase = new b.a.a.c.a_2(this)
                .a(rect.centerX(), rect.centerY(), rect.width(), rect.height())
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_item_restore_title);
                        description.setText(R.string.game_pad_showcase_item_restore_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPreviewShowcase();
                                restoreShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showSettingsShowcase();
                                restoreShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                showcaseActive = false;
                                restoreShowcase.c();
                                drawerLayout.closeDrawer(Gravity.START, true);
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a();
        restoreShowcase.a();
    }

    //Muestra el ShowCase del item Vista Previa del menu navegación
    private void showPreviewShowcase() {
        // Third drawer step; back returns to restore and forward goes to guide. Its dismiss clears
        // showcaseActive before unlocking, while the earlier steps unlock first, but the end state
        // is the same.
        Rect rect = new Rect();
        ((View) previewMenuItem.getActionView().getParent().getParent()).getGlobalVisibleRect(rect);
        previewShowcase = new b.a.a.c.a_2(this)
                .a(rect.centerX(), rect.centerY(), rect.width(), rect.height())
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_item_preview_title);
                        description.setText(R.string.game_pad_showcase_item_preview_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showGuideShowcase();
                                previewShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showRestoreShowcase();
                                previewShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                previewShowcase.c();
                                drawerLayout.closeDrawer(Gravity.START, true);
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a();
        previewShowcase.a();
    }

    //Muestra el ShowCase del item Guia del menu navegación
    private void showGuideShowcase() {
        // Fourth drawer step; forward goes to the advanced-mode item, back to preview.
        Rect rect = new Rect();
        ((View) guideMenuItem.getActionView().getParent().getParent()).getGlobalVisibleRect(rect);
        guideShowcase = new b.a.a.c.a_2(this)
                .a(rect.centerX(), rect.centerY(), rect.width(), rect.height())
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_item_guide_title);
                        description.setText(R.string.game_pad_showcase_item_guide_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAdvanceModeShowcase();
                                guideShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPreviewShowcase();
                                guideShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                guideShowcase.c();
                                drawerLayout.closeDrawer(Gravity.START, true);
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a();
        guideShowcase.a();
    }

    //Muestra el ShowCase del item Modo Avanzado del menu navegación
    private void showAdvanceModeShowcase() {
        // Last drawer step. Its forward unlocks the drawer and closes it without animation, so the
        // control-buttons step that follows is shown over the main screen and not over the drawer.
        Rect rect = new Rect();
        ((View) advanceModeMenuItem.getActionView().getParent().getParent()).getGlobalVisibleRect(rect);
        advanceModeShowcase = new b.a.a.c.a_2(this)
                .a(rect.centerX(), rect.centerY(), rect.width(), rect.height())
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_advance_mode_title);
                        description.setText(R.string.game_pad_showcase_advance_mode_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                drawerLayout.closeDrawer(Gravity.START, false);
                                showControlShowcase();
                                advanceModeShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showGuideShowcase();
                                advanceModeShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                showcaseActive = false;
                                drawerLayout.closeDrawer(Gravity.START, true);
                                advanceModeShowcase.c();
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a();
        advanceModeShowcase.a();
    }

    //Muestra el ShowCase de los botones de control
    private void showControlShowcase() {
        // Anchored on the direction buttons' container rather than a measured rectangle, since
        // that container is part of the main layout.
        controlShowcase = new b.a.a.c.a_2(this)
                .a(controlButtonsLayout)
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        set.connect(R.id.textContent, ConstraintSet.START, R.id.guideVMiddle, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_fragment_control_title);
                        description.setText(R.string.game_pad_showcase_fragment_control_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showActionShowcase();
                                controlShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back reopens the drawer at once, without animation, so the
                                // advanced-mode row is on screen again when its step measures it.
                                drawerLayout.openDrawer(Gravity.START, false);
                                showAdvanceModeShowcase();
                                controlShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                controlShowcase.c();
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a(0.63)
                .a();
        controlShowcase.a();
    }

    //Muestra el ShowCase de los botones de acción
    private void showActionShowcase() {
        // Anchored on the action buttons' container; forward goes to the Bluetooth step and back
        // to the control step.
        actionShowcase = new b.a.a.c.a_2(this)
                .a(actionButtonsLayout)
                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {
                    @Override
                    public void a(View customView) {
                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout cl = customView.findViewById(R.id.container);
                        ConstraintSet set = new ConstraintSet();
                        set.clone(cl);
                        // Unlike the other steps, this one places the text in the half from the
                        // parent's start to the middle guide.
                        set.connect(R.id.textContent, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) getResources().getDimension(R.dimen.margin_8));
                        set.connect(R.id.textContent, ConstraintSet.END, R.id.guideVMiddle, ConstraintSet.END, (int) getResources().getDimension(R.dimen.margin_8));
                        set.applyTo(cl);
                        title.setText(R.string.game_pad_showcase_fragment_action_title);
                        description.setText(R.string.game_pad_showcase_fragment_action_msg);
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showBluetoothShowcase();
                                actionShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showControlShowcase();
                                actionShowcase.c();
                            }
                        });
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseActive = false;
                                actionShowcase.c();
                            }
                        });
                    }
                })
                .a(false)
                .b(true)
                .a(0.63)
                .a();
        actionShowcase.a();
    }

    //Asigna los Listeners para el los items del menu navegación
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Returning true marks the item as handled; only the default branch returns false, after
        // closing the drawer.
        switch (menuItem.getItemId()) {
            case R.id.action_preview:
                // The preview item starts the tour at its first step and leaves the drawer open,
                // which the drawer steps need for measuring. On first run, onResume reaches this
                // same branch through performIdentifierAction.
                showSettingsShowcase();
                break;
            case R.id.action_guide:
                // Opens a fixed web page in whichever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/tutorials/app")));
                break;
            case R.id.action_restore:
                // The drawer is closed before the confirmation appears, and the dialog is marked
                // not cancelable.
                drawerLayout.closeDrawer(Gravity.START, true);
                CustomMessageDialog alertDialog = new CustomMessageDialog(context);
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.action_restore_configuration);
                alertDialog.setMessage(R.string.game_pad_showcase_item_restore_msg);
                alertDialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Yes overwrites the live mapping with the default store. The device only
                        // receives the new mapping when advanced mode is on; otherwise the change
                        // stays on the phone.
                        AppUtils.copyPreferences(defaultPreferences, preferences);
                        Toast.makeText(context, R.string.msg_configuration_restored, Toast.LENGTH_LONG).show();
                        if (isAdvanceMode()) {
                            sendConfigToDevice();
                        }
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case R.id.action_settings:
                // Custom mode starts while the drawer is closing, so the overlay fades in over the
                // main screen.
                drawerLayout.closeDrawer(Gravity.START, true);
                startCustomMode();
                break;
            default:
                drawerLayout.closeDrawer(Gravity.START, true);
                return false;
        }
        return true;
    }

    //Asigna el listener Advanvce Mode
    private final View.OnClickListener advanceModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Switch switchMode = (Switch) view;
            // The new state is stored as soon as the switch is tapped, before the confirmation
            // dialog answers. Answering No clears the stored value, the static flag and the switch.
            advanceMode = switchMode.isChecked();
            getSharedPreferences("GamePadPreference", MODE_PRIVATE).edit().putBoolean("advance_mode", advanceMode).apply();
            // Turning the switch on asks for confirmation: No reverts the flag, the stored value
            // and the switch, while Yes only confirms the checked state. Turning it off takes
            // effect at once, with no dialog.
            if (advanceMode) {
                final CustomMessageDialog alertDialog = new CustomMessageDialog(context);
                // Touches outside are set not to cancel, so the answer is left to the two buttons.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setTitle(R.string.title_attention);
                alertDialog.setMessage(R.string.msg_active_advance_mode);
                alertDialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        advanceMode = false;
                        getSharedPreferences("GamePadPreference", MODE_PRIVATE).edit().putBoolean("advance_mode", false).apply();
                        switchMode.setChecked(false);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchMode.setChecked(true);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                // The switch already shows unchecked after the tap; setting it again keeps the
                // view in line with the stored false.
                switchMode.setChecked(false);
            }
        }
    };

    //Gestiona el botón Atrás según el estado de la pantalla
    @Override
    public void onBackPressed() {
        // Three cases, checked in order: custom mode ends through the save button, an open drawer
        // closes, and otherwise the screen finishes unless the tour is running. While
        // showcaseActive is true and no drawer is open, back does nothing.
        if (customMode) {
            // performClick runs the save button's click handling, so leaving custom mode with back
            // also ends the session and may send the mapping.
            saveSettingsButton.performClick();
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
        } else if (!showcaseActive) {
            // finish follows the parent call, and the fade pair replaces the default exit
            // transition.
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    //Listener para botones personalizados
    public void onClick(View view) {
        // Shared click handler keyed by view id; an id other than the four listed matches no case
        // and does nothing.
        switch (view.getId()) {
            case R.id.btnShowResume:
                openButtonListDialog();
                break;
            case R.id.btnSaveCustomSettings:
                // end_custom pairs with the start_custom broadcast from startCustomMode. The
                // overlay views are hidden and faded out, the toolbar fades back in, and
                // customMode is cleared so the back key leaves the screen again.
                Intent intent = new Intent();
                intent.setAction("end_custom");
                sendBroadcast(intent);
                backgroundView.setVisibility(View.GONE);
                saveSettingsButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                backgroundView.startAnimation(fadeOutAnimation);
                saveSettingsButton.startAnimation(fadeOutAnimation);
                resumeButton.startAnimation(fadeOutAnimation);
                messageView.startAnimation(fadeOutAnimation);
                toolbar.startAnimation(fadeInAnimation);
                toolbar.setVisibility(View.VISIBLE);
                customMode = false;
                // The mapping frame goes out only when customSettingsPending became true during
                // the session and advanced mode is on.
                if (customSettingsPending && isAdvanceMode()) {
                    sendConfigToDevice();
                }
                break;
            case R.id.btnSettings:
                drawerLayout.openDrawer(Gravity.START, true);
                break;
            case R.id.tbBluetooth:
                // bluetoothConnected picks the branch: when it is true a disconnect prompt
                // appears, otherwise the device list opens.
                if (bluetoothConnected) {
                    final CustomMessageDialog alertDialog = new CustomMessageDialog(context);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(R.string.msg_bluetooth);
                    alertDialog.setMessage(R.string.msg_disconnect_bluetooth);
                    alertDialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each link is checked and shut down separately, and its service is
                            // stopped. The classic branch disconnects through the bluetooth field
                            // assigned in onResume, the BLE branch through getInstance.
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
                            // disconnected; the drawable is checked for null before it is started.
                            if (!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
                                bluetoothButton.setColorFilter(null);
                                AnimatedVectorDrawable bluetoothOffDrawable = (AnimatedVectorDrawable) getApplication().getDrawable(R.drawable.anim_bluetooth_off_24dp);
                                bluetoothButton.setImageDrawable(bluetoothOffDrawable);
                                if (bluetoothOffDrawable != null) bluetoothOffDrawable.start();
                            }
                            // After Yes the flag is cleared whatever the links report; No sets it
                            // back to true.
                            bluetoothConnected = false;
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setNoButton(R.string.msg_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bluetoothConnected = true;
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Abre la lista de dispositivos Bluetooth
                    Intent bluetoothListIntent = new Intent(context, BluetoothListActivity.class);
                    // Started for a result with request code 1, with the enter_from_top and hold
                    // animations replacing the default transition.
                    startActivityForResult(bluetoothListIntent, 1);
                    overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                }
        }
    }

    //Evento Laucher de la Actividad
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setCompatVectorFromResourcesEnabled runs before setContentView, so the inflated layout
        // can use the compat vector path. contentLayout and context must be set before initViews,
        // which inflates against the first and loads animations with the second.
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_game_pad);
        contentLayout = findViewById(R.id.content);
        context = this;
        initViews();
    }

    //Evento cuando la actividad se destruye
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages are removed, so a late disconnect message does not run against
        // a destroyed activity. The link outlives this screen, so it lets go of the handler too.
        messageHandler.removeCallbacksAndMessages(null);
        AppUtils.releaseLinkHandler(bluetooth, messageHandler);
    }

    //Evento cuando la actividad se pausa
    @Override
    protected void onPause() {
        super.onPause();
    }

    //Evento cuando se reanuda la actividad (Función LifeCycle)
    @Override
    protected void onResume() {
        super.onResume();
        // First run is detected through is_first_run, which defaults to true when absent. The
        // defaults are written and copied into the live store, the flag is set to false so this
        // block runs once, and the drawer is opened for the tour.
        if (getSharedPreferences("GamePadPreference", MODE_PRIVATE).getBoolean("is_first_run", true)) {
            saveDefaultPreferences();
            AppUtils.copyPreferences(defaultPreferences, preferences);
            getSharedPreferences("GamePadPreference", MODE_PRIVATE).edit().putBoolean("is_first_run", false).apply();
            drawerLayout.openDrawer(Gravity.START, true);
            // The tour is queued only when isDrawerOpen already reports true at this point. The
            // 500 ms delay lets the drawer settle before the preview item is triggered, which
            // starts the settings step through onNavigationItemSelected.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigationMenu.performIdentifierAction(R.id.action_preview, 0);
                    }
                }, 500);
            }
        }

        // The icon and bluetoothConnected are rebuilt from the live link state on every resume,
        // which also covers a disconnect that was reported while the screen was in the background.
        if (!BluetoothLE.isConnected() && !Bluetooth.isConnected()) {
            Drawable drawable = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
            bluetoothButton.setImageDrawable(drawable);
            int iconColor = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
            bluetoothButton.setColorFilter(iconColor);
            bluetoothConnected = false;
        } else {
            Drawable drawable = getDrawable(R.drawable.ic_bluetooth_connected_black_24dp);
            bluetoothButton.setImageDrawable(drawable);
            int iconColor = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_connected, null);
            bluetoothButton.setColorFilter(iconColor);
            bluetoothConnected = true;

            // messageHandler is handed to only one link, classic first, matching the order
            // sendConfigToDevice uses. The bluetooth field is assigned only in the classic case.
            if (Bluetooth.isConnected()) {
                bluetooth = Bluetooth.getInstance();
                bluetooth.handler = messageHandler;
            } else {
                BluetoothLE.getInstance().handler = messageHandler;
            }
        }
        // advance_mode defaults to false. setChecked does not fire the switch's click listener, so
        // restoring the state here raises no confirmation dialog.
        advanceMode = getSharedPreferences("GamePadPreference", MODE_PRIVATE).getBoolean("advance_mode", false);
        advanceModeSwitch.setChecked(advanceMode);
    }
}
