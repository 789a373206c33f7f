/*
 * Lists joystick button entries from the launching Intent, always using both the press and release
 * lists. The OK button closes the screen without a result, and the back key is ignored.
 */
package tech.dalsalor.android.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.JoystickButtonAdapter;

public class JoystickListDialog extends AppCompatActivity {

    private static final String TAG = "JoystickListDialog";

    @Override
    public void onBackPressed() {
        // disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list_joystick_resume);
        // This button id also appears in the gamepad dialogs, so the joystick layout must define a
        // view with it.
        findViewById(R.id.buttonGamePadResumeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView lista = findViewById(R.id.dialog_list_view);
        // Obtiene los datos recibidos en el Intent
        ArrayList<String> pressData = getIntent().getStringArrayListExtra("my_data_press_list");
        // Unlike GamePadListDialog, the release list is read regardless of any mode. Either list
        // is null if its extra is missing.
        ArrayList<String> releaseData = getIntent().getStringArrayListExtra("my_data_release_list");
        JoystickButtonAdapter adapter = new JoystickButtonAdapter(this, pressData, releaseData);
        lista.setAdapter(adapter);
    }
}
