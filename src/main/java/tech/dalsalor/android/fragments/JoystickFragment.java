/*
 * Turns finger drags on a pad view into joystick packets for the Bluetooth link. The touch
 * listener passes each down or move point, made relative to the pad's centre, to moveKnob.
 * moveKnob clamps the point to a circle, moves the knob view by the same amount, scales each axis
 * to -100..100 and sends it. Lifting or cancelling recentres the knob and sends zeros, and every
 * packet is the four bytes 2, x, y, 3.
 */
package tech.dalsalor.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tech.dalsalor.android.R;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;

/**
 * Fragment class to display the joystick in the JoystickActivity: a round pad whose knob follows
 * the finger. Every move sends the knob's offset from the centre, and releasing sends the centre.
 * It has no stored values, so custom mode leaves it alone.
 */
public class JoystickFragment extends Fragment {
    /**
     * Largest value sent on each axis, reached when the knob touches the pad's edge.
     */
    private static final int MAX_VALUE = 100;
    private View pad;
    private View knob;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_joystick, container, false);
        pad = rootView.findViewById(R.id.fragment_joystick_pad);
        knob = rootView.findViewById(R.id.fragment_joystick_knob);
        // The pad and knob fields must be set before setupPad, since the listener reads their
        // sizes on every touch.
        setupPad();
        return rootView;
    }

    /**
     * Moves the knob with the finger and sends its position; the knob sits centred in the pad, so
     * its translation is its offset from the centre.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupPad() {
        pad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        moveKnob(event.getX() - pad.getWidth() / 2f, event.getY() - pad.getHeight() / 2f);
                        // Returning true on ACTION_DOWN is what makes the pad receive the move and
                        // up events that follow in the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        knob.setTranslationX(0);
                        knob.setTranslationY(0);
                        sendBytes(new byte[]{2, 0, 0, 3});
                        return true;
                }
                // Other actions, such as extra pointers going down or up, are not consumed and
                // leave the knob where it is.
                return false;
            }
        });
    }

    /**
     * Places the knob at the finger's offset from the pad's centre, held inside the pad, and sends
     * that offset. For example, the knob at the right edge sends {2, 100, 0, 3} and at the top
     * edge {2, 0, 100, 3}; left and down give negative values, sent as signed bytes.
     *
     * @param dx horizontal offset from the centre in pixels, right positive.
     * @param dy vertical offset from the centre in pixels, down positive.
     */
    private void moveKnob(float dx, float dy) {
        // The knob's centre may travel until its edge meets the pad's edge.
        float maxRadius = Math.max(1f, (Math.min(pad.getWidth(), pad.getHeight()) - knob.getWidth()) / 2f);
        float distance = (float) Math.hypot(dx, dy);
        // Outside the circle the offset is scaled back along the same direction. For example, a
        // 300-pixel pad with a 100-pixel knob gives maxRadius 100, so a finger at dx 150, dy 0 is
        // cut to dx 100, which sends x 100.
        if (distance > maxRadius) {
            dx = dx * maxRadius / distance;
            dy = dy * maxRadius / distance;
        }
        knob.setTranslationX(dx);
        knob.setTranslationY(dy);

        // The 1-pixel floor on maxRadius keeps this division finite before layout or when the knob
        // fills the pad. After clamping, x and y stay within -100..100, so the byte casts never
        // wrap.
        int x = Math.round(dx / maxRadius * MAX_VALUE);
        // Screen y grows downward, so it is negated to make up positive.
        int y = Math.round(-dy / maxRadius * MAX_VALUE);
        sendBytes(new byte[]{2, (byte) x, (byte) y, 3});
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
