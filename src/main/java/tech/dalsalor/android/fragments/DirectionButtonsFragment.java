/*
 * Shows four arrow buttons that swap between pressed and released images and send bytes from
 * stored press and release strings over the connected Bluetooth link.
 * GamePadActivity.isAdvanceMode() decides the packet shape and the dialog layout. In advance mode,
 * packets are framed as {2, b, 3} and each button has both a press and a release value. Outside
 * it, a single byte is sent, the release is always "0", and the dialog edits only the press value.
 * A broadcast receiver toggles a customizing flag that diverts taps to the edit dialog, and it
 * enables or disables the buttons for preview.
 */
package tech.dalsalor.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.Objects;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.util.AppUtils;

/**
 * Fragment class to display buttons in the GamePadActivity
 */
public class DirectionButtonsFragment extends Fragment {
    private static final String TAG = DirectionButtonsFragment.class.getSimpleName();
    private View rootView;
    /**
     * Each button's tag string is the suffix of its "press" and "release" keys in the
     * "GamePadPreference" file.
     */
    private ImageButton upButton, downButton, leftButton, rightButton;
    private Animation shakeAnimation;
    /**
     * Written by the receiver and read by the touch listeners and the click listener. When set,
     * taps open the edit dialog instead of sending bytes.
     */
    private boolean customizing = false;
    private SharedPreferences preferences;
    /**
     * This receiver is used to receive custom mode events and preview mode events
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions added to the filter in onResume() reach this receiver. A null action
            // or any other action is ignored.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "start_custom":
                        upButton.startAnimation(shakeAnimation);
                        downButton.startAnimation(shakeAnimation);
                        leftButton.startAnimation(shakeAnimation);
                        rightButton.startAnimation(shakeAnimation);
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
            // This is reached only while customizing, because outside that mode the touch
            // listeners consume the gesture on ACTION_DOWN.
            if (customizing)
                showCustomDialog((ImageButton) v);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_direction_buttons, container, false);
        upButton = rootView.findViewById(R.id.btn_up);
        downButton = rootView.findViewById(R.id.btn_down);
        leftButton = rootView.findViewById(R.id.leftBtn);
        rightButton = rootView.findViewById(R.id.rightBtn);
        // The listeners are attached before preferences and shakeAnimation are assigned. This
        // works because they read those fields only when touch events or broadcasts arrive, and
        // that happens after onCreateView has returned.
        setupButtons();

        // Values are stored under "press" + tag and "release" + tag in this file. requireNonNull
        // throws if getContext() returns null.
        preferences = Objects.requireNonNull(getContext()).getSharedPreferences("GamePadPreference", Context.MODE_PRIVATE);
        // A single Animation instance is shared by all four buttons when "start_custom" is
        // received.
        shakeAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.shake);
        return rootView;
    }

    /**
     * Set listener to the buttons layout
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupButtons() {
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                // The touched view's id is looked up inside rootView, and the ImageButton found
                // there is the one whose image is swapped between the pressed and released
                // drawables.
                ImageButton button = rootView.findViewById(v.getId());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_up_pressed));
                        // Returning true on DOWN consumes the gesture, so the click listener never
                        // fires outside customizing mode. CANCEL ends the press as UP does; other
                        // actions, including MOVE, return false and send nothing.
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_up_release));
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });
        // This listener follows the same pattern as the up listener with the down drawables. The
        // left and right listeners below differ only in their drawable resources.
        downButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                ImageButton button = rootView.findViewById(v.getId());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_down_pressed));
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_down_release));
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                ImageButton button = rootView.findViewById(v.getId());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_left_pressed));
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_left_release));
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });
        rightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (customizing)
                    return false;
                ImageButton button = rootView.findViewById(v.getId());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_right_pressed));
                        sendPressed(v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        button.setImageDrawable(rootView.getContext().getDrawable(R.drawable.game_pad_button_right_release));
                        sendReleased(v);
                        return true;
                }
                return false;
            }
        });
        // All four buttons share one click listener, which receives the tapped button and passes
        // it to showCustomDialog.
        upButton.setOnClickListener(clickListener);
        downButton.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter covers exactly the four actions that the receiver's switch handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_custom");
        filter.addAction("end_custom");
        filter.addAction("start_preview");
        filter.addAction("end_preview");
        // Must stay paired with unregisterReceiver in onPause(). Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        AppUtils.registerAppReceiver(Objects.requireNonNull(getContext()), receiver, new IntentFilter(filter));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the receiver here stops broadcasts from changing the flag or the enabled state
        // while the fragment is paused.
        Objects.requireNonNull(getContext()).unregisterReceiver(receiver);
    }

    /**
     * Show a dialog to edit a custom button, let user enter values to send to the connected device
     *
     * @param button the button to edit.
     */
    private void showCustomDialog(final ImageButton button) {
        // Unlike the save path, back or a touch outside closes this dialog without writing
        // anything.
        final Dialog dialog = new Dialog(rootView.getContext(), R.style.BaseTheme_Transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_custom_button);

        ConstraintLayout root = dialog.findViewById(R.id.dialogCustomContainer);

        final Button saveButton = dialog.findViewById(R.id.save);
        final ImageView customButton = dialog.findViewById(R.id.custom_button);
        final EditText pressValue = dialog.findViewById(R.id.pressValue);
        final TextView pressLabel = dialog.findViewById(R.id.text1);
        final EditText releaseValue = dialog.findViewById(R.id.releaseValue);
        final TextView releaseLabel = dialog.findViewById(R.id.text2);
        // The button's image is copied through its constant state and mutated, so changes to the
        // preview do not affect the button's own drawable. Only platform or compat vector
        // drawables are shown, and any other type leaves the preview empty. requireNonNull throws
        // if the drawable has no constant state.
        Drawable element = Objects.requireNonNull(button.getDrawable().getConstantState()).newDrawable().mutate();
        Drawable drawable;
        if (element instanceof VectorDrawableCompat) {
            drawable = ((VectorDrawableCompat) element).mutate();
            customButton.setImageDrawable(drawable);
        } else if (element instanceof VectorDrawable) {
            drawable = ((VectorDrawable) element).mutate();
            customButton.setImageDrawable(drawable);
        }
        pressValue.setText(preferences.getString("press" + button.getTag().toString(), "0"));
        pressValue.setSelection(pressValue.getText().length());
        // The mode is read once, when the dialog opens, and that value drives both the layout
        // below and the validation and saving in the Save handler. A mode change while the dialog
        // is open is not seen.
        final boolean advanceMode = GamePadActivity.isAdvanceMode();
        if (advanceMode) {
            releaseValue.setText(preferences.getString("release" + button.getTag().toString(), "0"));
            releaseValue.setSelection(releaseValue.getText().length());
        } else {
            // Outside advance mode, the press label and both release views are hidden, leaving
            // only the press field and Save.
            pressLabel.setVisibility(View.GONE);
            releaseValue.setVisibility(View.GONE);
            releaseLabel.setVisibility(View.GONE);

            // With the release views gone, the press field is re-anchored above Save and centered
            // horizontally in the container, and applyTo commits these constraints to the live
            // layout.
            ConstraintSet set = new ConstraintSet();
            set.clone(root);
            set.connect(pressValue.getId(), ConstraintSet.BOTTOM, saveButton.getId(), ConstraintSet.TOP, 0);
            set.connect(pressValue.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            set.connect(pressValue.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            set.applyTo(root);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = button.getTag().toString();
                String press = pressValue.getText().toString();
                String release = releaseValue.getText().toString();
                // The press value is always required, while the release value is required only in
                // advance mode. On a failed check, a toast is shown and the dialog stays open.
                if (TextUtils.isEmpty(press)) {
                    Toast.makeText(getContext(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                } else if (advanceMode && TextUtils.isEmpty(release)) {
                    Toast.makeText(getContext(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Only changed values are written, compared against the stored value or "0".
                    // Any write sets GamePadActivity.customSettingsPending.
                    if (!preferences.getString("press" + tag, "0").equals(press)) {
                        editor.putString("press" + tag, press);
                        GamePadActivity.customSettingsPending = true;
                    }
                    // Outside advance mode, whatever is left in the hidden release field is
                    // ignored and the stored release value is not touched.
                    if (advanceMode && !preferences.getString("release" + tag, "0").equals(release)) {
                        editor.putString("release" + tag, release);
                        GamePadActivity.customSettingsPending = true;
                    }
                    // apply() saves the edits in the background, and cancel() closes the dialog.
                    editor.apply();
                    dialog.cancel();
                }
            }
        });
        dialog.show();
    }

    /**
     * Prepare buffer bytes to write, wrap the first byte with control characters if advance mode is on.
     *
     * @param message bytes from the edit panel.
     * @return a byte array which contains the formatted bytes.
     */
    private byte[] buildPacket(byte[] message) {
        // The mode is checked on each call, so packets follow the current mode. For example, "A"
        // becomes {2, 0x41, 3} in advance mode and {0x41} otherwise. The message must hold at
        // least one byte, and the dialog never stores an empty value.
        if (GamePadActivity.isAdvanceMode())
            // STX, value, ETX
            return new byte[]{2, message[0], 3};
        else
            return new byte[]{message[0]};
    }

    /**
     * Used to disabled the buttons in Preview mode
     */
    private void disableButtons() {
        // A disabled View does not deliver touches to its OnTouchListener, so preview mode blocks
        // both sending and image swaps.
        upButton.setEnabled(false);
        downButton.setEnabled(false);
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
    }

    /**
     * Send the preset bytes when the button is pressed down onto the connected device.
     *
     * @param view the button.
     */
    private void sendPressed(View view) {
        // The stored press string, or "0" when none is stored, is converted with the platform
        // default charset, and only its first byte reaches the packet.
        byte[] bytes = buildPacket(preferences.getString("press" + view.getTag().toString(), "0").getBytes());
        sendBytes(bytes);
    }

    /**
     * Write buffered bytes to connected device
     *
     * @param bytes buffer to write.
     */
    private void sendBytes(byte[] bytes) {
        // If both links report connected, classic Bluetooth is chosen. If neither is connected,
        // the bytes are discarded without notice.
        if (Bluetooth.isConnected())
            Bluetooth.getInstance().write(bytes);
        else if (BluetoothLE.isConnected())
            BluetoothLE.getInstance().write(bytes);
    }

    /**
     * Used to re-enable the buttons after leaving the Preview mode
     */
    private void enableButtons() {
        // Reverses disableButtons on "end_preview" so touches reach the listeners again.
        upButton.setEnabled(true);
        downButton.setEnabled(true);
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
    }

    /**
     * Send the preset release bytes (or "0" outside advance mode) when the button is released.
     *
     * @param view the button.
     */
    private void sendReleased(View view) {
        // Outside advance mode the release value is fixed at "0", so a release sends the single
        // byte {0x30} no matter what is stored. In advance mode the stored release string is used
        // and falls back to "0" when none is stored.
        String release = "0";
        if (GamePadActivity.isAdvanceMode())
            release = preferences.getString("release" + view.getTag().toString(), "0");
        byte[] bytes = buildPacket(release.getBytes());
        sendBytes(bytes);
    }
}
