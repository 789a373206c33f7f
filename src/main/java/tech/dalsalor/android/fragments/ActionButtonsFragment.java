/*
 * Shows four round action buttons, tints each one on press and release, and sends a short byte
 * packet over whichever Bluetooth link reports connected. Each button's touch listener turns
 * ACTION_DOWN into pressButton and ACTION_UP or ACTION_CANCEL into releaseButton. Both look up a
 * string in the "GamePadPreference" store under "press" or "release" plus the button's tag, and
 * pass its first byte through buildPacket to sendBytes. Broadcasts received between onResume and
 * onPause switch the shared inCustomMode flag and the enabled state of the buttons. In custom mode
 * a touch passes through to a click, which opens a dialog that edits and saves those stored
 * strings. onCreateView must run first, because it assigns the views and prefs that every listener
 * reads.
 */
package tech.dalsalor.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Objects;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.GamePadActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.util.AppUtils;

public class ActionButtonsFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = ActionButtonsFragment.class.getSimpleName();

    private View rootView;
    private ImageButton triangleButton;
    private ImageButton exButton;
    private ImageButton squareButton;
    private ImageButton circleButton;
    /**
     * Set only by the "start_custom" broadcast and cleared only by "end_custom". While it is true
     * the touch listeners send nothing, and a click opens the edit dialog instead.
     */
    private boolean inCustomMode = false;
    /**
     * Holds each button's strings under the keys "press"+tag and "release"+tag. Every read here
     * falls back to "0" when a key is missing. Assigned in onCreateView.
     */
    private SharedPreferences prefs;
    /**
     * Loaded once and started on all four buttons when custom mode begins.
     */
    private Animation shakeAnimation;

    @SuppressLint("ClickableViewAccessibility")
    private void initButtons() {
        // Sets the up tints at start. setButtonColor gives each button a ShapeDrawable background,
        // and showCustomDialog later relies on that when it casts the background back.
        setButtonColor(triangleButton, R.color.module_button_triangle_up_tint);
        setButtonColor(exButton, R.color.module_button_ex_up_tint);
        setButtonColor(squareButton, R.color.module_button_square_up_tint);
        setButtonColor(circleButton, R.color.module_button_circle_up_tint);

        triangleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the button's own handling never sees it
                // and onClick does not fire. In custom mode false is returned, the click goes
                // through, and buttonClickListener opens the dialog. ACTION_CANCEL ends the press
                // as ACTION_UP does; other actions, ACTION_MOVE included, return false and send
                // nothing.
                if (!inCustomMode) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            setButtonColor((ImageButton) v, R.color.module_button_triangle_down_tint);
                            pressButton(v);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            setButtonColor((ImageButton) v, R.color.module_button_triangle_up_tint);
                            releaseButton(v);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // Same handling as the triangle listener, with the ex tints; the square and circle
        // listeners below differ only in their tints as well.
        exButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!inCustomMode) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            setButtonColor((ImageButton) v, R.color.module_button_ex_down_tint);
                            pressButton(v);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            setButtonColor((ImageButton) v, R.color.module_button_ex_up_tint);
                            releaseButton(v);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        squareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!inCustomMode) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            setButtonColor((ImageButton) v, R.color.module_button_square_down_tint);
                            pressButton(v);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            setButtonColor((ImageButton) v, R.color.module_button_square_up_tint);
                            releaseButton(v);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        circleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!inCustomMode) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            setButtonColor((ImageButton) v, R.color.module_button_circle_down_tint);
                            pressButton(v);
                            return true;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            setButtonColor((ImageButton) v, R.color.module_button_circle_up_tint);
                            releaseButton(v);
                            return true;
                        }
                        default:
                            return false;
                    }
                }
                return false;
            }
        });

        // All four buttons share one click listener. Outside custom mode a click is normally not
        // delivered, because ACTION_UP is consumed above.
        triangleButton.setOnClickListener(buttonClickListener);
        squareButton.setOnClickListener(buttonClickListener);
        exButton.setOnClickListener(buttonClickListener);
        circleButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Opens a dialog that cannot be dismissed by back or by an outside touch. In this method it
     * closes only after a save with valid input. It previews the button's colour and edits the
     * stored press string, plus the release string in advance mode.
     */
    private void showCustomDialog(final ImageButton button) {
        final Dialog dialog = new Dialog(rootView.getContext(), R.style.BaseTheme_Transparent);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_custom_button);

        ConstraintLayout dialogCustomContainer = dialog.findViewById(R.id.dialogCustomContainer);
        Button save = dialog.findViewById(R.id.save);
        final ImageView customButton = dialog.findViewById(R.id.custom_button);
        final EditText pressValue = dialog.findViewById(R.id.pressValue);
        final TextView pressPrefix = dialog.findViewById(R.id.text1);
        final EditText releaseValue = dialog.findViewById(R.id.releaseValue);
        final TextView releasePrefix = dialog.findViewById(R.id.text2);

        // The preview copies the colour into a new oval rather than reusing the button's drawable.
        // In custom mode the touch listener leaves the tint alone, so the copied colour is the up
        // tint.
        final ShapeDrawable background = (ShapeDrawable) button.getBackground();
        ShapeDrawable preview = new ShapeDrawable(new OvalShape());
        preview.getPaint().setColor(background.getPaint().getColor());
        customButton.setBackground(preview);

        // A missing key is shown as "0", and the cursor is placed after the last character.
        pressValue.setText(prefs.getString("press" + button.getTag().toString(), "0"));
        pressValue.setSelection(pressValue.getText().length());

        // The mode is read once and captured by the save listener, so a mode change while the
        // dialog is open does not change what is checked or stored.
        final boolean advanceMode = GamePadActivity.isAdvanceMode();
        if (advanceMode) {
            releaseValue.setText(prefs.getString("release" + button.getTag().toString(), "0"));
            releaseValue.setSelection(releaseValue.getText().length());
        } else {
            // In basic mode the release field, its prefix and the press prefix are all hidden.
            pressPrefix.setVisibility(View.GONE);
            releaseValue.setVisibility(View.GONE);
            releasePrefix.setVisibility(View.GONE);

            // Without a release value, the press field is re-anchored above the save button
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(dialogCustomContainer);
            constraintSet.connect(pressValue.getId(), ConstraintSet.BOTTOM, save.getId(), ConstraintSet.TOP, 0);
            constraintSet.connect(pressValue.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
            constraintSet.connect(pressValue.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
            constraintSet.applyTo(dialogCustomContainer);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = button.getTag().toString();
                String pressValueStr = pressValue.getText().toString();
                // The release field is read even when it is hidden; its text is checked and stored
                // only in advance mode.
                String releaseValueStr = releaseValue.getText().toString();

                // Empty text shows a toast and leaves the dialog open. Only emptiness is checked,
                // and buildPacket uses just the first byte, so saving "12" later sends the byte
                // for '1'.
                if (TextUtils.isEmpty(pressValueStr)) {
                    Toast.makeText(getContext(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                } else if (advanceMode && TextUtils.isEmpty(releaseValueStr)) {
                    Toast.makeText(getContext(), R.string.msg_enter_a_value, Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();

                    // A value is written only when it differs from the stored one, with "0" as the
                    // default, and only then is customSettingsPending set. For example, typing "0"
                    // for a button that has no key writes nothing and leaves the flag unchanged.
                    if (!prefs.getString("press" + key, "0").equals(pressValueStr)) {
                        editor.putString("press" + key, pressValueStr);

						GamePadActivity.customSettingsPending = true;
                    }

                    if (advanceMode) {
                        if (!prefs.getString("release" + key, "0").equals(releaseValueStr)) {
                            editor.putString("release" + key, releaseValueStr);

							GamePadActivity.customSettingsPending = true;
                        }
                    }

                    // apply() writes to disk in the background, but the in-memory prefs already
                    // hold the new values, so the next press sends them.
                    editor.apply();

                    dialog.cancel();
                }
            }
        });

        dialog.show();
    }

    /**
     * Each call makes a new oval drawable instead of retinting the old one, so every press and
     * release replaces the button's background.
     */
    private void setButtonColor(ImageButton button, int resource) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(androidx.core.content.ContextCompat.getColor(rootView.getContext(), resource));
        button.setBackground(oval);
    }

    /**
     * Example: if "press"+tag holds "A", getBytes() starts with 0x41, so advance mode sends {0x02,
     * 0x41, 0x03} and basic mode sends {0x41}. buildPacket needs at least one byte; the dialog
     * refuses empty text and the default is "0".
     */
    private void pressButton(View v) {
        String defValue = "0";
        String key = "press" + v.getTag().toString();
        String value = prefs.getString(key, defValue);
        Log.d(TAG, "pressButton: " + v.getTag() + ": " + value);

        sendBytes(buildPacket(value.getBytes()));
    }

    /**
     * In basic mode the stored release string is ignored and "0" is used, so every release sends
     * the byte 0x30, or {0x02, 0x30, 0x03} after framing when advance mode is on.
     */
    private void releaseButton(View v) {
        String defValue = "0";
        String key = "release" + v.getTag().toString();
        String value = defValue;

        if (GamePadActivity.isAdvanceMode()) {
            value = prefs.getString(key, defValue);
        }

        Log.d(TAG, "releaseButton: " + v.getTag() + ": " + value);

        sendBytes(buildPacket(value.getBytes()));
    }

    // Only the first byte is sent; in advance mode it is wrapped between STX (0x02) and ETX (0x03)
    private byte[] buildPacket(byte[] payload) {
        if (GamePadActivity.isAdvanceMode()) {
            return new byte[] {2, payload[0], 3};
        } else {
            return new byte[] {payload[0]};
        }
    }

    /**
     * Classic Bluetooth takes precedence, and with no link the packet is dropped. The classic link
     * is looked up on every write, since it may connect after onResume().
     */
    private void sendBytes(byte[] bytes) {
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().write(bytes);
		} else if (BluetoothLE.isConnected()) {
            BluetoothLE.getInstance().write(bytes);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_action_buttons, container, false);

        triangleButton = rootView.findViewById(R.id.btn_triangle);
        exButton = rootView.findViewById(R.id.btn_ex);
        squareButton = rootView.findViewById(R.id.btn_square);
        circleButton = rootView.findViewById(R.id.btn_circle);

        // Assigned before initButtons, because the touch and click listeners read it.
        // requireNonNull throws if the fragment has no context.
        prefs = Objects.requireNonNull(getContext()).getSharedPreferences("GamePadPreference", Context.MODE_PRIVATE);
        shakeAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.shake);

        // Must follow the findViewById calls and the prefs assignment above, since it uses all of
        // them.
        initButtons();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This receiver is registered here and unregistered in onPause, so mode and preview
        // broadcasts sent while paused are missed and inCustomMode keeps its last value.
        IntentFilter filter = new IntentFilter();
        filter.addAction("start_custom");
        filter.addAction("end_custom");
        filter.addAction("start_preview");
        filter.addAction("end_preview");

        AppUtils.registerAppReceiver(Objects.requireNonNull(getContext()), receiver, new IntentFilter(filter));
    }

    @Override
    public void onPause() {
        super.onPause();

        Objects.requireNonNull(getContext()).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "start_custom":
                        // Shakes each button once, then sets the flag so that later touches fall
                        // through to clicks.
                        circleButton.startAnimation(shakeAnimation);
                        exButton.startAnimation(shakeAnimation);
                        triangleButton.startAnimation(shakeAnimation);
                        squareButton.startAnimation(shakeAnimation);
                        inCustomMode = true;
                        break;
                    case "end_custom":
                        inCustomMode = false;
                        break;
                    // Android skips a view's touch listener while the view is disabled, so during
                    // a preview the buttons send no packets.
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

    private void disableButtons() {
        triangleButton.setEnabled(false);
        squareButton.setEnabled(false);
        exButton.setEnabled(false);
        circleButton.setEnabled(false);
    }

    private void enableButtons() {
        triangleButton.setEnabled(true);
        squareButton.setEnabled(true);
        exButton.setEnabled(true);
        circleButton.setEnabled(true);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (inCustomMode) {
                showCustomDialog((ImageButton) v);
            }
        }
    };
}
