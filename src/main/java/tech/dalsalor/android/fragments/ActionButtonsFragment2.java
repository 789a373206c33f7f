/*
 * Shows four tinted action buttons. Touching one down or up sends a three-byte packet holding the
 * first byte of a stored press or release string over whichever Bluetooth link is connected. A
 * broadcast receiver, registered in onResume and removed in onPause, sets a shared customizing
 * flag and enables or disables the buttons for preview. While customizing is set, the touch
 * listeners return false so taps reach the click listener, which opens a dialog to edit the
 * per-button strings. Those strings are kept in SharedPreferences under keys built from each
 * button's tag.
 */
package tech.dalsalor.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.JoystickActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.util.AppUtils;

/**
 * Fragment class to display buttons in the JoystickActivity
 */
public class ActionButtonsFragment2 extends Fragment {
    private static final String TAG = ActionButtonsFragment2.class.getSimpleName();
    private View rootView;
    /**
     * Each button's tag, converted with toString(), is the suffix of its "press" and "release"
     * preference keys, so every button needs a tag set in the layout.
     */
    private ImageButton squareButton, circleButton, triangleButton, exButton;
    private Animation shakeAnimation;
    /**
     * Set and cleared by the receiver, and read by every touch listener and by the click listener
     * to choose between sending bytes and opening the edit dialog.
     */
    private boolean customizing = false;
    private SharedPreferences preferences;
    /**
     * This receiver is used to receive custom mode events and preview mode events
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // "start_custom" shakes all four buttons once with the shared animation and enters
        // customizing mode, while "end_custom" only clears the flag. The preview actions toggle
        // whether the buttons are enabled and leave the flag as it is.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "start_custom":
                        circleButton.startAnimation(shakeAnimation);
                        exButton.startAnimation(shakeAnimation);
                        triangleButton.startAnimation(shakeAnimation);
                        squareButton.startAnimation(shakeAnimation);
                        customizing = true;
                        break;
                    case "end_custom":
                        customizing = false;
                        break;
                    case "start_preview":
                        disableButtons();
                        break;
                    case "end_preview":
                        enableButtons();
                        break;
                }
            }
        }
    };
    /**
     * This listener is used to handle click action when customizing mode is enable
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside customizing mode this is not reached, because the touch listeners return
            // true on ACTION_DOWN and so consume the whole gesture before a click can form.
            if (customizing)
                showCustomDialog((ImageButton) v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a process-wide AppCompat switch that allows vector drawables to be loaded from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_action_buttons, container, false);
        triangleButton = rootView.findViewById(R.id.btn_triangle);
        exButton = rootView.findViewById(R.id.btn_ex);
        squareButton = rootView.findViewById(R.id.btn_square);
        circleButton = rootView.findViewById(R.id.btn_circle);
        // Values are stored under "press" + tag and "release" + tag in this file. requireNonNull
        // throws if getContext() returns null.
        preferences = Objects.requireNonNull(getContext()).getSharedPreferences("JoystickPreference", Context.MODE_PRIVATE);
        // A single Animation instance is loaded here and shared by all four buttons when
        // "start_custom" arrives.
        shakeAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.shake);
        // setButtonColor uses rootView's context and getContext(), so this must run after rootView is
        // inflated.
        setupButtons();
        return rootView;
    }

    /**
     * Set listener to the buttons layout
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        // Each button starts with its "up" tint, and the touch listeners below switch between the
        // down and up tints of the same color.
        setButtonColor(triangleButton, R.color.module_button_triangle_up_tint);
        setButtonColor(exButton, R.color.module_button_ex_up_tint);
        setButtonColor(squareButton, R.color.module_button_square_up_tint);
        setButtonColor(circleButton, R.color.module_button_circle_up_tint);
        triangleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while customizing lets the ImageButton's default touch handling
                // run, so a tap becomes a click and clickListener opens the dialog instead of
                // sending bytes.
                if (customizing)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on DOWN consumes the gesture, so no click fires outside
                        // customizing mode. CANCEL ends the press as UP does; MOVE returns false
                        // and sends nothing.
                        setButtonColor((ImageButton) v, R.color.module_button_triangle_down_tint);
                        // Sends the packet for this button's "press" string. For example, a stored
                        // "A" goes out as {2, 0x41, 3}, and with nothing stored the default "0"
                        // goes out as {2, 0x30, 3}.
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setButtonColor((ImageButton) v, R.color.module_button_triangle_up_tint);
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });

        // This listener follows the same pattern as the triangle listener, using the ex tints.
        // Only the color resources differ among the four listeners.
        exButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setButtonColor((ImageButton) v, R.color.module_button_ex_down_tint);
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setButtonColor((ImageButton) v, R.color.module_button_ex_up_tint);
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });

        squareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setButtonColor((ImageButton) v, R.color.module_button_square_down_tint);
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setButtonColor((ImageButton) v, R.color.module_button_square_up_tint);
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });


        circleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setButtonColor((ImageButton) v, R.color.module_button_circle_down_tint);
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setButtonColor((ImageButton) v, R.color.module_button_circle_up_tint);
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });

        // All four buttons share one click listener. It identifies the button being edited through
        // the View passed to onClick.
        triangleButton.setOnClickListener(clickListener);
        squareButton.setOnClickListener(clickListener);
        exButton.setOnClickListener(clickListener);
        circleButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter lists the four actions the receiver handles. Any other action never reaches
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_custom");
        filter.addAction("end_custom");
        filter.addAction("start_preview");
        filter.addAction("end_preview");
        // Must stay paired with unregisterReceiver in onPause(). The filter lists exactly the actions
        // handled in receiver.
        AppUtils.registerAppReceiver(Objects.requireNonNull(getContext()), receiver, new IntentFilter(filter));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the receiver here stops customizing and preview broadcasts from reaching the
        // fragment while it is paused.
        Objects.requireNonNull(getContext()).unregisterReceiver(receiver);
    }

    /**
     * Show a dialog to edit a custom button, let user enter values to send to the connected device
     *
     * @param button the button to edit.
     */
    private void showCustomDialog(final ImageButton button) {
        // The dialog cannot be dismissed by back or an outside touch, so the only way to close it
        // is Save with both fields filled in.
        final Dialog dialog = new Dialog(rootView.getContext(), R.style.BaseTheme_Transparent);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_custom_button);

        Button saveButton = dialog.findViewById(R.id.save);
        ImageView customButton = dialog.findViewById(R.id.custom_button);
        final EditText pressValue = dialog.findViewById(R.id.pressValue);
        final EditText releaseValue = dialog.findViewById(R.id.releaseValue);
        // The button's current background carries the tint color filter set by setButtonColor.
        // Copying that filter onto a freshly loaded background makes the preview show the same
        // color as the button.
        Drawable srcDrawable = button.getBackground();
        Drawable drawable = Objects.requireNonNull(getContext()).getDrawable(R.drawable.activity_joystick_action_buttons_background);
        if (drawable != null) {
            drawable.setColorFilter(srcDrawable.getColorFilter());
        }
        customButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        customButton.setBackground(drawable);

        // A missing key shows "0", the same default that sendPressed and sendReleased fall back
        // on. Moving the selection to the end places the cursor after the text.
        pressValue.setText(preferences.getString("press" + button.getTag().toString(), "0"));
        pressValue.setSelection(pressValue.getText().length());
        releaseValue.setText(preferences.getString("release" + button.getTag().toString(), "0"));
        releaseValue.setSelection(releaseValue.getText().length());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = button.getTag().toString();
                String press = pressValue.getText().toString();
                String release = releaseValue.getText().toString();
                // If either field is empty, a toast is shown and the dialog stays open, so an
                // empty string is never stored from here.
                if (TextUtils.isEmpty(press) || TextUtils.isEmpty(release))
                    Toast.makeText(getContext(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                else {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Only values that differ from the stored ones, or from "0" when nothing is
                    // stored, are written. Any real change sets JoystickActivity.isJoystickReady;
                    // for example, changing "0" to "A" writes "pressA-tag" and sets the flag.
                    if (!preferences.getString("press" + tag, "0").equals(press)) {
                        editor.putString("press" + tag, press);
                        JoystickActivity.isJoystickReady = true;
                    }

                    if (!preferences.getString("release" + tag, "0").equals(release)) {
                        editor.putString("release" + tag, release);
                        JoystickActivity.isJoystickReady = true;
                    }
                    // apply() commits the edits in the background without blocking, and cancel()
                    // then closes the dialog.
                    editor.apply();
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Set the tinted background of a button
     *
     * @param button the button to set.
     * @param color  color resource.
     */
    private void setButtonColor(ImageButton button, int color) {
        // A fresh background drawable is loaded on each call and tinted with SRC_ATOP, which
        // paints the color over the shape's opaque pixels and keeps its alpha. If the load returns
        // null, the button's background is cleared.
        Drawable srcDrawable = Objects.requireNonNull(getContext()).getDrawable(R.drawable.activity_joystick_action_buttons_background);
        if (srcDrawable != null) {
            srcDrawable.setColorFilter(ContextCompat.getColor(rootView.getContext(), color), PorterDuff.Mode.SRC_ATOP);
        }
        button.setBackground(srcDrawable);
    }

    /**
     * Prepare buffer bytes to write, wrap the first byte with control characters.
     *
     * @param message bytes from the edit panel.
     * @return a byte array which contains the formatted bytes.
     */
    private byte[] buildPacket(byte[] message) {
        // STX, value, ETX
        return new byte[]{2, message[0], 3};
    }

    /**
     * Used to re-enable the buttons after leaving the Preview mode
     */
    private void enableButtons() {
        // Undoes disableButtons when "end_preview" arrives, so the touch listeners receive events
        // again.
        triangleButton.setEnabled(true);
        squareButton.setEnabled(true);
        exButton.setEnabled(true);
        circleButton.setEnabled(true);
    }

    /**
     * Send the preset bytes when the button is pressed down onto the connected device.
     *
     * @param view the button.
     */
    private void sendPressed(View view) {
        // The stored string is converted with the platform default charset, and buildPacket keeps
        // only its first byte, framed as {2, b, 3}. For example, "AB" sends {2, 0x41, 3}, and the
        // characters after the first are never sent.
        byte[] buf = buildPacket(preferences.getString("press" + view.getTag().toString(), "0").getBytes());
        sendBytes(buf);
    }

    /**
     * Write buffered bytes to connected device
     *
     * @param bytes buffer to write.
     */
    private void sendBytes(byte[] bytes) {
        // If both links report connected, classic Bluetooth is used. If neither is connected, the
        // packet is dropped without notice.
        if (Bluetooth.isConnected())
            Bluetooth.getInstance().write(bytes);
        else if (BluetoothLE.isConnected())
            BluetoothLE.getInstance().write(bytes);
    }

    /**
     * Used to disabled the buttons in Preview mode
     */
    private void disableButtons() {
        // A disabled View does not pass touches to its OnTouchListener, so while preview mode is
        // on, touching a button sends nothing and changes no tint.
        triangleButton.setEnabled(false);
        squareButton.setEnabled(false);
        exButton.setEnabled(false);
        circleButton.setEnabled(false);
    }

    /**
     * Send the preset release bytes when the button is released.
     *
     * @param view the button.
     */
    private void sendReleased(View view) {
        // Mirrors sendPressed using the "release" key, and it runs on both ACTION_UP and
        // ACTION_CANCEL, so an interrupted press still sends its release packet.
        byte[] buf = buildPacket(preferences.getString("release" + view.getTag().toString(), "0").getBytes());
        sendBytes(buf);
    }
}
