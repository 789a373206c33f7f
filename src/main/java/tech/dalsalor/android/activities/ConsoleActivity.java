/*
 * Runs the console screen: a drawer of options over a console fragment, a Bluetooth button, and
 * labels for the linked device's name and address. onCreate sets the layout and toolbar, stores
 * the context and calls initViews, which binds the drawer menu, styles its items, adds the console
 * fragment and wires two preference switches. Each onResume runs the first-run tour once, checks
 * whether a classic or LE link is up to set the button, labels and connected flag, attaches
 * messageHandler to that link, and reloads both switches from the ConsolePreference store. Link
 * events reach messageHandler, which resets the UI on code 11 or forwards received text as a
 * broadcast; the clean action and the settings result also go out as broadcasts. The five
 * show*Showcase methods form a chained tour over drawer rows, and each step's buttons call the
 * next or previous method.
 */
package tech.dalsalor.android.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import tech.dalsalor.android.R;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.dialogs.BluetoothConnectDialog;
import tech.dalsalor.android.dialogs.CustomMessageDialog;
import tech.dalsalor.android.fragments.ConsoleFragment;
import tech.dalsalor.android.util.ActivityLifecycleTracker;
import tech.dalsalor.android.util.AppUtils;

/**
 * The drawer's NavigationView reports item taps to onNavigationItemSelected, and onClick(View)
 * dispatches taps on the settings and Bluetooth buttons by view id.
 */
public class ConsoleActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = ConsoleActivity.class.getSimpleName();
    /**
     * Static so that isAdvanceMode() can be read without an instance; the value is shared by every
     * instance in the process. It is reloaded from "advance_mode" in every onResume.
     */
    private static boolean advanceMode = false;
    /**
     * Set to this in onCreate before initViews runs, because initViews, the dialogs and the
     * handler all use it to load resources and start activities.
     */
    private Context context;
    /**
     * Mirrors the auto-scroll switch and the "auto_scroll" value in ConsolePreference; it is
     * written on each switch tap and reloaded in every onResume.
     */
    private boolean autoScroll = false;
    /**
     * Each of these five fields holds the object built by one tour step, so that step's button
     * listeners can call c() on it when tapped; a field is replaced each time its step is rebuilt.
     */
    private b.a.a.c previewShowcase;
    private b.a.a.c guideShowcase;
    private b.a.a.c advanceModeShowcase;
    private b.a.a.c settingsShowcase;
    private b.a.a.c restoreShowcase;
    /**
     * The drawer's menu, kept so the tour can look up rows by id and onResume can trigger the
     * preview item.
     */
    private Menu menu;
    private MenuItem settingsItem;
    private MenuItem cleanItem;
    private MenuItem previewItem;
    private MenuItem guideItem;
    private TextView deviceNameView;
    private TextView deviceAddressView;
    private Switch autoScrollSwitch;
    private Switch advanceModeSwitch;
    private ImageButton settingsButton;
    private DrawerLayout drawerLayout;
    private ImageButton bluetoothButton;
    /**
     * Assigned only in onResume when a classic link is up; the disconnect dialog calls disconnect
     * on it and onDestroy passes it with messageHandler to AppUtils.releaseLinkHandler.
     */
    private Bluetooth bluetooth;
    /**
     * Local view of the link state that picks what the Bluetooth button does: true opens the
     * disconnect dialog, false opens the device list. onResume sets it from the link classes, and
     * code 11 and the dialog buttons also change it.
     */
    private boolean connected = false;

    /**
     * Built with the no-argument Handler constructor in a field initializer, so it binds to the
     * looper of the thread that creates the activity, the main thread, and handleMessage runs
     * where views may be touched. onResume hands it to whichever link is connected.
     */
    @SuppressLint("HandlerLeak")
    // Handler that gets info from Bluetooth service
    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only codes 11 and 2 are handled; any other code falls through the switch and is
            // ignored.
            switch (msg.what) {
                // Connection failed
                case 11:
                    // The labels are cleared whether or not the screen is in front.
                    deviceNameView.setText("");
                    deviceAddressView.setText("");
                    // In the foreground the icon turns to the disabled drawable, the flag is set
                    // false and the reconnect dialog opens. In the background only a notification
                    // is posted and the icon and flag are left as they were; the next onResume
                    // recomputes both from the link classes.
                    if (ActivityLifecycleTracker.isInForeground()) {
                        Drawable drawable = getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
                        bluetoothButton.setImageDrawable(drawable);
                        int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
                        bluetoothButton.setColorFilter(color);
                        connected = false;
                        Intent intent = new Intent(context, BluetoothConnectDialog.class);
                        startActivity(intent);
                    } else {
                        AppUtils.showNotification(context, getString(R.string.title_activity_connect_bluetooth), getString(R.string.msg_bluetooth_connection_failed));
                    }
                    break;
                // Message received
                case 2:
                    // msg.obj must be a String for code 2, or the cast throws. The text is passed
                    // on as a broadcast limited to this app's package, so only the console's
                    // receiver gets it.
                    String msgIn = (String) msg.obj;
                    // Unlike the clean and settings broadcasts, this one has setPackage, so
                    // delivery stays inside this app.
                    Intent intent = new Intent();
                    intent.setAction("event_message_received");
                    intent.setPackage(getPackageName());
                    intent.putExtra("extra_message_received", msgIn);
                    sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Returns the shared static value, which the switch listener and every onResume overwrite.
     */
    public static boolean isAdvanceMode() {
        return advanceMode;
    }

    /**
     * The soft keyboard is hidden through the window token of the focused view; with no focused
     * view there is no token and nothing is done, and a null InputMethodManager is also skipped.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout, and
     * after context is set. The switches are reached through their menu items' action views, so
     * those items must have action layouts containing R.id.idSwitch or the lookups throw.
     */
    private void initViews() {

        settingsButton = findViewById(R.id.btnSettings);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        bluetoothButton = findViewById(R.id.tbBluetooth);

        navigationView.setNavigationItemSelectedListener(this);

        menu = navigationView.getMenu();

        settingsItem = menu.findItem(R.id.action_settings);
        cleanItem = menu.findItem(R.id.action_clean);
        previewItem = menu.findItem(R.id.action_preview);
        guideItem = menu.findItem(R.id.action_guide);

        // One font is loaded once and applied to every titled menu item and to both switches.
        Typeface typeface = ResourcesCompat.getFont(context, R.font.myriad_pro_condensed);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // TextUtils.isEmpty is true for both null and "" titles, so untitled rows such as the
            // switch rows keep their default font.
            if (!TextUtils.isEmpty(item.getTitle())) {
                AppUtils.setMenuItemFont(context, item, typeface);
            }
        }

        // Create a new Fragment to be placed in the activity layout
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The console fragment is added into layout_fragment_console and recorded on the back
        // stack, so the first back press also pops this entry before onBackPressed finishes the
        // activity.
        ft.add(R.id.layout_fragment_console, new ConsoleFragment());
        ft.addToBackStack(null);
        ft.commit();

        // setTextSize with COMPLEX_UNIT_PX takes the dimension as raw pixels, because
        // getDimensionPixelSize has already converted it for the screen density.
        autoScrollSwitch = menu.findItem(R.id.action_auto_scroll).getActionView().findViewById(R.id.idSwitch);
        autoScrollSwitch.setTypeface(typeface);
        autoScrollSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_item_switch_text_size));
        autoScrollSwitch.setText(R.string.msg_auto_scroll);

        autoScrollSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click listener runs after the switch has toggled, so isChecked is the new
                // state; the value is saved at once with apply, which writes in the background.
                autoScroll = ((Switch) v).isChecked();
                getSharedPreferences("ConsolePreference", Context.MODE_PRIVATE).edit().putBoolean("auto_scroll", autoScroll).apply();
            }

        });

        advanceModeSwitch = menu.findItem(R.id.action_advance_mode).getActionView().findViewById(R.id.idSwitch);

        advanceModeSwitch.setTypeface(typeface);
        advanceModeSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.menu_item_switch_text_size));
        advanceModeSwitch.setText(R.string.action_advanced_mode);

        // Turning the switch on stores true before the user answers, and only the dialog's No
        // button stores false again. Turning it off stores false with no dialog.
        advanceModeSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Switch onOff = (Switch) v;
                boolean isChecked = onOff.isChecked();
                advanceMode = isChecked;
                getSharedPreferences("ConsolePreference", Context.MODE_PRIVATE).edit().putBoolean("advance_mode", advanceMode).apply();

                if (advanceMode) {
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    // Only touches outside the dialog are blocked here; the dialog's own buttons
                    // close it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setTitle(R.string.title_attention);
                    dialog.setMessage(R.string.msg_active_advance_mode);
                    dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Declining turns the field, the stored value and the switch back off.
                            advanceMode = false;
                            getSharedPreferences("ConsolePreference", Context.MODE_PRIVATE).edit().putBoolean("advance_mode", false).apply();
                            onOff.setChecked(false);
                            dialog.dismiss();
                        }

                    });
                    // Yes keeps the true value already stored and confirms the switch as checked.
                    dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onOff.setChecked(true);
                            dialog.dismiss();
                        }

                    });

                    dialog.show();
                } else
                    onOff.setChecked(false);

            }

        });

        // The device labels are bound last; onResume and messageHandler write to them.
        deviceNameView = findViewById(R.id.device_name);
        deviceAddressView = findViewById(R.id.device_address);
    }

    /**
     * First tour step, started from the drawer's preview item. It locks the drawer open so the
     * highlighted rows stay on screen through the later steps; only a step's dismiss button or the
     * last step's forward button unlock it again.
     */
    private void showSettingsShowcase() {
        Rect itemRowRect = new Rect();
        // The highlighted area is the row two levels above the item's action view, so the item
        // needs an action view or this throws. Its visible screen rectangle feeds the builder; for
        // a row spanning left 0, top 200, right 400, bottom 296, the builder gets center (200,
        // 248), width 400 and height 96.
        View itemRow = (View) settingsItem.getActionView().getParent().getParent();
        itemRow.getGlobalVisibleRect(itemRowRect);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

        // The builder receives the row's center and size, the shared step layout with a setup
        // callback, two boolean options, the settings button and a final build call; a() on the
        // built object is then called at the end of the method. Only this step passes a view to
        // the builder.
        settingsShowcase = new b.a.a.c.a_2(this)
                .a(itemRowRect.centerX(), itemRowRect.centerY(), itemRowRect.width(), itemRowRect.height())

                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {

                    @Override
                    public void a(View customView) {

                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout constraintLayoutObject = customView.findViewById(R.id.container);

                        // The layout's textContent view is re-anchored between guideHMiddle and
                        // the dismiss button and stretched between the parent's start and end
                        // edges. Each margin is margin_8 cast from float to int, which drops the
                        // fraction, so 12.6 px becomes 12.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayoutObject);

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.TOP,
                                R.id.guideHMiddle,
                                ConstraintSet.BOTTOM,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.BOTTOM,
                                R.id.btn_dismiss,
                                ConstraintSet.TOP,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.START,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.START,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.END,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.END,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        // applyTo writes the edited constraints back onto the same container they
                        // were cloned from.
                        constraintSet.applyTo(constraintLayoutObject);

                        title.setText(R.string.console_showcase_item_settings_title);
                        description.setText(R.string.console_showcase_item_settings_msg);

                        // Forward builds the next step, restore, and then calls c() on this one.
                        // The listener reads settingsShowcase at tap time, by which point the
                        // field has been assigned.
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showRestoreShowcase();
                                settingsShowcase.c();
                            }

                        });

                        // The first step has no earlier step, so its back button is removed from
                        // the layout.
                        customView.findViewById(R.id.btn_back).setVisibility(View.GONE);

                        // Dismiss unlocks the drawer before c() is called on this step, then
                        // closes the drawer with animation, which ends the tour from this step.
                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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

    /**
     * Second step; it highlights the clean item's row while showing the restore title and message.
     * Back returns to the settings step, forward goes to preview.
     */
    private void showRestoreShowcase() {
        Rect itemRowRect = new Rect();
        View itemRow = (View) cleanItem.getActionView().getParent().getParent();
        itemRow.getGlobalVisibleRect(itemRowRect);

        // Built like the settings step but with no view passed to the builder; the drawer stays
        // locked from the first step.
        restoreShowcase = new b.a.a.c.a_2(this)
                .a(itemRowRect.centerX(), itemRowRect.centerY(), itemRowRect.width(), itemRowRect.height())

                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {

                    @Override
                    public void a(View customView) {

                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout constraintLayoutObject = customView.findViewById(R.id.container);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayoutObject);

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.TOP,
                                R.id.guideHMiddle,
                                ConstraintSet.BOTTOM,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.BOTTOM,
                                R.id.btn_dismiss,
                                ConstraintSet.TOP,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.START,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.START,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.END,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.END,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.applyTo(constraintLayoutObject);

                        title.setText(R.string.console_showcase_item_restore_title);
                        description.setText(R.string.console_showcase_item_restore_msg);

                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showPreviewShowcase();
                                restoreShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showSettingsShowcase();
                                restoreShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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

    /**
     * Third step, over the preview row; back goes to restore and forward to guide.
     */
    private void showPreviewShowcase() {
        Rect itemRowRect = new Rect();
        View itemRow = (View) previewItem.getActionView().getParent().getParent();
        itemRow.getGlobalVisibleRect(itemRowRect);

        previewShowcase = new b.a.a.c.a_2(this)
                .a(itemRowRect.centerX(), itemRowRect.centerY(), itemRowRect.width(), itemRowRect.height())

                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {

                    @Override
                    public void a(View customView) {

                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout constraintLayoutObject = customView.findViewById(R.id.container);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayoutObject);

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.TOP,
                                R.id.guideHMiddle,
                                ConstraintSet.BOTTOM,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.BOTTOM,
                                R.id.btn_dismiss,
                                ConstraintSet.TOP,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.START,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.START,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.END,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.END,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.applyTo(constraintLayoutObject);

                        title.setText(R.string.console_showcase_item_preview_title);
                        description.setText(R.string.console_showcase_item_preview_msg);

                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showGuideShowcase();
                                previewShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showRestoreShowcase();
                                previewShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Here c() is called before the drawer is unlocked, the reverse of
                                // the first two steps; both orders end with the drawer unlocked
                                // and closed.
                                previewShowcase.c();
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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

    /**
     * Fourth step, over the guide row; back goes to preview and forward to advanced mode.
     */
    private void showGuideShowcase() {

        Rect itemRowRect = new Rect();
        View itemRow = (View) guideItem.getActionView().getParent().getParent();
        itemRow.getGlobalVisibleRect(itemRowRect);

        guideShowcase = new b.a.a.c.a_2(this)
                .a(itemRowRect.centerX(), itemRowRect.centerY(), itemRowRect.width(), itemRowRect.height())

                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {

                    @Override
                    public void a(View customView) {

                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout constraintLayoutObject = customView.findViewById(R.id.container);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayoutObject);

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.TOP,
                                R.id.guideHMiddle,
                                ConstraintSet.BOTTOM,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.BOTTOM,
                                R.id.btn_dismiss,
                                ConstraintSet.TOP,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.START,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.START,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.END,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.END,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.applyTo(constraintLayoutObject);

                        title.setText(R.string.console_showcase_item_guide_title);
                        description.setText(R.string.console_showcase_item_guide_msg);

                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showAdvanceModeShowcase();
                                guideShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showPreviewShowcase();
                                guideShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                guideShowcase.c();
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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

    /**
     * Last step. It takes the row from the menu directly, since no field holds the advanced mode
     * item; back goes to the guide step.
     */
    private void showAdvanceModeShowcase() {

        Rect itemRowRect = new Rect();
        // This step highlights the advanced mode row.
        View itemRow = (View) menu.findItem(R.id.action_advance_mode).getActionView().getParent().getParent();
        itemRow.getGlobalVisibleRect(itemRowRect);

        advanceModeShowcase = new b.a.a.c.a_2(this)
                .a(itemRowRect.centerX(), itemRowRect.centerY(), itemRowRect.width(), itemRowRect.height())

                .a(R.layout.activity_showcase_view, new b.a.a.a.c() {

                    @Override
                    public void a(View customView) {

                        TextView title = customView.findViewById(R.id.item_card_view_main_text_view_title);
                        TextView description = customView.findViewById(R.id.description);
                        ConstraintLayout constraintLayoutObject = customView.findViewById(R.id.container);

                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayoutObject);

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.TOP,
                                R.id.guideHMiddle,
                                ConstraintSet.BOTTOM,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.BOTTOM,
                                R.id.btn_dismiss,
                                ConstraintSet.TOP,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.START,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.START,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.connect(R.id.textContent,
                                ConstraintSet.END,
                                ConstraintSet.PARENT_ID,
                                ConstraintSet.END,
                                (int) getResources().getDimension(R.dimen.margin_8));

                        constraintSet.applyTo(constraintLayoutObject);

                        title.setText(R.string.console_showcase_advance_mode_title);
                        description.setText(R.string.console_showcase_advance_mode_msg);

                        // With no further step, forward ends the tour: it unlocks the drawer and
                        // closes it without animation, then calls c() on this step.
                        customView.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                drawerLayout.closeDrawer(Gravity.START, false);
                                advanceModeShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showGuideShowcase();
                                advanceModeShowcase.c();
                            }

                        });

                        customView.findViewById(R.id.btn_dismiss).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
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

    /**
     * Returning true marks the tap as handled. The preview and guide cases leave the drawer open;
     * the others close it first.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings:
                drawerLayout.closeDrawer(Gravity.START, true);
                // The settings screen is started with request code 100, which onActivityResult
                // matches to announce a settings change.
                Intent settings = new Intent(context, ConfigConsoleActivity.class);
                startActivityForResult(settings, 100);
                return true;
            case R.id.action_clean:
                drawerLayout.closeDrawer(Gravity.START, true);
                // Send message
                Intent intent = new Intent();
                intent.setAction("event_clean_console");
                sendBroadcast(intent);
                return true;
            case R.id.action_preview:
                // Starts the tour at its first step; the drawer must stay open because each step
                // highlights a drawer row.
                showSettingsShowcase();
                return true;
            // Starts an external viewer for the guide address through the ACTION_VIEW intent.
            case R.id.action_guide:
                // ACTION_VIEW is a common action that opens URIs with an appropriate app
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tutorials.example/app-guide")));
                return true;
            // Unknown ids close the drawer and report the tap as not handled.
            default:
                drawerLayout.closeDrawer(Gravity.START, true);
                return false;
        }

    }

    /**
     * Any result for request 100 sends event_setting_changed, whatever the result code, so backing
     * out of settings with RESULT_CANCELED still triggers it. Request 1 from the device list gets
     * no handling here; the onResume that follows the return checks the link state again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            Intent intent = new Intent();
            intent.setAction("event_setting_changed");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // super handles the back press, popping the fragment's back stack entry if present; finish
        // then closes the activity either way, so one press leaves the screen, and the fade
        // transition replaces the default animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Public and taking a View, so it can serve as a click handler for the settings and Bluetooth
     * buttons; other ids fall through and nothing happens.
     */
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnSettings:
                // The keyboard is hidden before the drawer opens over the console.
                this.hideKeyboard();
                drawerLayout.openDrawer(Gravity.START, true);
                break;
            case R.id.tbBluetooth:
                if (connected) {
                    final CustomMessageDialog dialog = new CustomMessageDialog(context);
                    // Not cancelable, so only Yes or No closes the dialog.
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.msg_bluetooth);
                    dialog.setMessage(R.string.msg_disconnect_bluetooth);
                    dialog.setYesButton(R.string.msg_yes, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Each link type is checked and stopped on its own, so a classic and
                            // an LE link that are both up are both disconnected. The classic path
                            // uses the bluetooth field, which onResume set when it last saw a
                            // classic link.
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
                            // The icon is only reset if both links now report disconnected; the
                            // color filter is cleared and the off animation played, guarded in
                            // case getDrawable returned null.
                            if (!Bluetooth.isConnected() && !BluetoothLE.isConnected()) {
                                bluetoothButton.setColorFilter(null);

                                AnimatedVectorDrawable bluetoothOffAnimatedDrawable = (AnimatedVectorDrawable) getApplication().getDrawable(R.drawable.anim_bluetooth_off_24dp);
                                bluetoothButton.setImageDrawable(bluetoothOffAnimatedDrawable);
                                if (bluetoothOffAnimatedDrawable != null) {
                                    bluetoothOffAnimatedDrawable.start();
                                }

                                deviceNameView.setText("");
                                deviceAddressView.setText("");
                            }
                            // Set false after Yes even when a link still reports connected, so the
                            // next tap opens the device list.
                            connected = false;
                            dialog.dismiss();
                        }

                    });
                    dialog.setNoButton(R.string.msg_no, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // No leaves the link alone and keeps the flag true.
                            connected = true;
                            dialog.dismiss();
                        }

                    });

                    dialog.show();
                } else {
                    // With no link, the device list opens with request code 1 and a slide-from-top
                    // transition.
                    Intent intent = new Intent(context, BluetoothListActivity.class);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                }
                break;
        }
    }

    /**
     * The layout and toolbar must be in place before initViews looks up views and the menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        this.setSupportActionBar(myToolbar);

        context = this;

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The link outlives this screen; it must not keep calling this screen's handler.
        AppUtils.releaseLinkHandler(bluetooth, messageHandler);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Verificamos primera ejecución
        boolean isFirstRun = getSharedPreferences("ConsolePreference", MODE_PRIVATE).getBoolean("is_first_run", true);
        // The flag is stored as false before the tour starts, so the tour opens on the first
        // resume only, even if it is dismissed at once.
        if (isFirstRun) {
            getSharedPreferences("ConsolePreference", MODE_PRIVATE).edit().putBoolean("is_first_run", false).apply();
            drawerLayout.openDrawer(Gravity.START, true);

            // When the drawer reports open, the preview item is triggered 500 ms later on this
            // thread's looper, which routes it to onNavigationItemSelected and starts the tour at
            // the settings step.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        menu.performIdentifierAction(R.id.action_preview, 0);
                    }
                }, 500);
            }
        }

        // Verficamos estado de Bluetooth
        if (!(BluetoothLE.isConnected() || Bluetooth.isConnected())) {

            // With neither link up, the button shows the disabled icon in the disconnect color and
            // the flag is cleared; the labels keep whatever text they already had.
            Drawable bluetoothDisabledDrawable = context.getDrawable(R.drawable.ic_bluetooth_disabled_black_24dp);
            bluetoothButton.setImageDrawable(bluetoothDisabledDrawable);
            int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_disconnect, null);
            bluetoothButton.setColorFilter(color);
            connected = false;
        } else {

            // With a link up, the button shows the connected icon and color and the flag is set.
            Drawable bluetoothConnectedDrawable = context.getDrawable(R.drawable.ic_bluetooth_connected_black_24dp);
            bluetoothButton.setImageDrawable(bluetoothConnectedDrawable);
            int color = ResourcesCompat.getColor(getResources(), R.color.button_bluetooth_connected, null);
            bluetoothButton.setColorFilter(color);
            connected = true;

            BluetoothDevice bluetoothDevice;
            // A classic link takes priority: when both report connected, only the classic link
            // gets the handler and supplies the device shown.
            if (Bluetooth.isConnected()) {
                bluetooth = Bluetooth.getInstance();
                // Handler that gets info from Bluetooth service
                bluetooth.handler = messageHandler;
                bluetoothDevice = bluetooth.device;
            } else {
                BluetoothLE.getInstance().handler = messageHandler;
                bluetoothDevice = BluetoothLE.getInstance().device;
            }
            // The device name and address come from the link object's device field, which must be
            // set whenever that link reports connected.
            String bluetoothDeviceName = bluetoothDevice.getName();
            // Read device name
            deviceNameView.setText(bluetoothDeviceName);
            // Read device address
            deviceAddressView.setText(bluetoothDevice.getAddress());

            // The stored name is replaced only while it still equals the default text. For
            // example, first linking to a device named A stores A; a later link to B leaves A in
            // place.
            if (PreferenceManager.getDefaultSharedPreferences(context).getString("input_name", "Dispositivo: ").equals("Dispositivo: ")) {
                // Actualizar la preferencia con el nuevo nombre del dispositivo
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("input_name", bluetoothDeviceName).apply();
            }
        }

        // Restored on every resume so the switches match the stored values, defaulting to off.
        autoScroll = getSharedPreferences("ConsolePreference", MODE_PRIVATE).getBoolean("auto_scroll", false);
        // setChecked does not fire the click listeners, so restoring the switches writes no
        // preferences and shows no dialog.
        autoScrollSwitch.setChecked(autoScroll);
        advanceMode = getSharedPreferences("ConsolePreference", MODE_PRIVATE).getBoolean("advance_mode", false);
        advanceModeSwitch.setChecked(advanceMode);
    }

}
