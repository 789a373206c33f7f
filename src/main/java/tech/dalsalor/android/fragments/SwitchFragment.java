/*
 * Drives a two-state switch that sends stored values over Bluetooth. A tap normally flips
 * switchOn, redraws the icon and sends the first byte of the matching stored value. While the
 * broadcast receiver has set customizing, a tap instead opens a dialog that edits those values in
 * the SwitchPreference file. The receiver is only registered between onResume and onPause, so
 * custom-mode broadcasts sent while the fragment is paused do not reach it. The view fields are
 * all set in onCreateView and used by every later handler.
 */
package tech.dalsalor.android.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.SwitchActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.config.JoystickIcons;
import tech.dalsalor.android.util.AppUtils;

/**
 * Fragment class to display the on/off switch in the SwitchActivity
 */
public class SwitchFragment extends Fragment {
    /**
     * Kept so the dialog can be built from its context after onCreateView returns.
     */
    private View rootView;
    private ImageButton switchButton;
    private Animation shakeAnimation;
    /**
     * The switch starts off; each tap outside customizing mode flips it and sends the new state.
     */
    private boolean switchOn = false;
    /**
     * While true, a tap opens the edit dialog instead of toggling. "start_custom" sets it and
     * "end_custom" clears it.
     */
    private boolean customizing = false;
    /**
     * "on" and "off" hold the values to send, as SwitchActivity stores them (defaults "A" and
     * "0").
     */
    private SharedPreferences preferences;
    /**
     * This receiver is used to receive custom mode events
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "start_custom":
                        // switchButton and shakeAnimation are set in onCreateView, which runs
                        // before onResume registers this receiver, so both are ready here.
                        switchButton.startAnimation(shakeAnimation);
                        customizing = true;
                        break;
                    case "end_custom":
                        customizing = false;
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enabled before inflating so AppCompat can load the vector drawables that the layout
        // references. The setting is process-wide.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_switch, container, false);
        switchButton = rootView.findViewById(R.id.fragment_switch_image_button_switch);
        // requireNonNull turns a detached fragment into an immediate NullPointerException rather
        // than a later failure when reading values.
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("SwitchPreference", Context.MODE_PRIVATE);
        shakeAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.shake);

        // switchOn is a field, so a view rebuilt for the same fragment instance shows the last
        // state, while a new instance starts with the off icon.
        showState();
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customizing) {
                    showCustomDialog();
                } else {
                    // The state flips and the icon updates before sending, so the icon changes
                    // even when no link is connected and nothing is sent.
                    switchOn = !switchOn;
                    showState();
                    sendState();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the two custom-mode actions are let through to the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_custom");
        filter.addAction("end_custom");
        // Must stay paired with unregisterReceiver in onPause.
        AppUtils.registerAppReceiver(Objects.requireNonNull(getActivity()), receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because of this, a pause in the middle of custom mode leaves customizing as it was until
        // a broadcast arrives after resuming.
        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Shows JoystickIcons' on icon (index 0) or off icon (index 1).
     */
    private void showState() {
        switchButton.setImageResource(JoystickIcons.switchIconIds[switchOn ? 0 : 1]);
    }

    /**
     * Show a dialog to edit the values the switch sends, the on value in the press field and the
     * off value in the release field.
     */
    private void showCustomDialog() {
        // The dialog is built fresh on every tap in custom mode and is not kept in a field.
        final Dialog dialog = new Dialog(rootView.getContext(), R.style.BaseTheme_Transparent);
        // Back or an outside touch closes the dialog without saving.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_custom_button);

        Button saveButton = dialog.findViewById(R.id.save);
        ImageView customButton = dialog.findViewById(R.id.custom_button);
        final EditText pressValue = dialog.findViewById(R.id.pressValue);
        final EditText releaseValue = dialog.findViewById(R.id.releaseValue);

        // The preview always shows the on icon, whatever the switch's current state.
        customButton.setImageResource(JoystickIcons.switchIconIds[0]);
        pressValue.setText(preferences.getString("on", "A"));
        // setSelection puts the cursor after the current text, so typing appends to it.
        pressValue.setSelection(pressValue.getText().length());
        releaseValue.setText(preferences.getString("off", "0"));
        releaseValue.setSelection(releaseValue.getText().length());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String on = pressValue.getText().toString();
                String off = releaseValue.getText().toString();
                // Both values are required, since each tap sends the first byte of one of them.
                if (TextUtils.isEmpty(on) || TextUtils.isEmpty(off)) {
                    Toast.makeText(getActivity(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Only a changed value is written, and only then does saving in
                    // SwitchActivity send the settings to the device.
                    if (!preferences.getString("on", "A").equals(on)) {
                        editor.putString("on", on);
                        SwitchActivity.sendSettingsOnSave = true;
                    }
                    if (!preferences.getString("off", "0").equals(off)) {
                        editor.putString("off", off);
                        SwitchActivity.sendSettingsOnSave = true;
                    }
                    // apply updates the in-memory preferences at once and writes the file in the
                    // background, so a later tap already reads the new value.
                    editor.apply();
                    // The dialog closes only after a save with both fields filled; after the
                    // empty-value toast it stays open for correction.
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the first byte of the stored on or off value, as STX, value, ETX in advance mode.
     * For example a stored "A" sends {0x02, 0x41, 0x03} in advance mode and {0x41} otherwise.
     */
    private void sendState() {
        // Saving refuses empty values, and the defaults cover a value that was never stored.
        byte first = AppUtils.getFirstByte(switchOn ? preferences.getString("on", "A") : preferences.getString("off", "0"));
        if (SwitchActivity.isAdvanceMode())
            sendBytes(new byte[]{2, first, 3});
        else
            sendBytes(new byte[]{first});
    }

    /**
     * Write buffered bytes to connected device
     *
     * @param bytes buffer to write.
     */
    private void sendBytes(byte[] bytes) {
        // The classic link takes priority when both report connected. If neither is connected, the
        // bytes are dropped without notice.
        if (Bluetooth.isConnected())
            Bluetooth.getInstance().write(bytes);
        else if (BluetoothLE.isConnected())
            BluetoothLE.getInstance().write(bytes);
    }
}
