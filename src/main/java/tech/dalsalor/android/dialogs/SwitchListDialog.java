/*
 * Shows only the press list from the launching Intent, through JoystickIconAdapter, inside the
 * gamepad summary layout. The OK button closes the screen and the back key is ignored.
 */
package tech.dalsalor.android.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.JoystickIconAdapter;

public class SwitchListDialog extends AppCompatActivity {

    private static final String TAG = "SwitchListDialog";

    @Override
    public void onBackPressed() {
        // disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses the layout of GamePadListDialog, so the OK button and list view ids below
        // come from that layout.
        setContentView(R.layout.dialog_list_game_pad_resume);
        findViewById(R.id.buttonGamePadResumeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView lista = findViewById(R.id.dialog_list_view);
        // Obtiene los datos recibidos en el Intent
        ArrayList<String> pressData = getIntent().getStringArrayListExtra("my_data_press_list");
        JoystickIconAdapter adapter = new JoystickIconAdapter(this, pressData);
        lista.setAdapter(adapter);
    }
}
