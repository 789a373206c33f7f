/*
 * Shows a prompt with accept and reject buttons and ignores the back key, so one of the two
 * buttons must be chosen. Accept opens BluetoothListActivity and closes this screen. Reject only
 * closes it. On creation, both thumb icons start the same rotating animation.
 */
package tech.dalsalor.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.BluetoothListActivity;

public class BluetoothConnectDialog extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // disabled
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnAcceptConnection: {
                // This screen is finished right after the list is started, so it does not stay in
                // the back stack under it.
                startActivity(new Intent(getApplicationContext(), BluetoothListActivity.class));
                finish();
                // Called after finish(), it sets the animations for this switch: the list enters
                // from the top while this screen holds still.
                overridePendingTransition(R.anim.enter_from_top, R.anim.hold);
                break;
            }

            case R.id.btnRejectConnection: {
                finish();
                // On reject, the screen below holds still while this one slides out downward.
                overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
                break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_bluetooth);

        // start animation after the layout is fully created
        ImageView thumbsDown = findViewById(R.id.ivRejectConnection);
        ImageView thumbsUp = findViewById(R.id.ivAcceptConnection);

        // Both icons share one Animation instance, so they rotate in step.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point);
        thumbsUp.startAnimation(animation);
        thumbsDown.startAnimation(animation);
    }
}
