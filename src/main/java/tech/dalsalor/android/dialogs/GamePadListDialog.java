/*
 * Lists the gamepad button entries passed in the launching Intent. The press list is always used;
 * the release list is added when GamePadActivity reports advanced mode. The OK button closes the
 * screen and the back key is ignored.
 */
package tech.dalsalor.android.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tech.dalsalor.android.R;
import tech.dalsalor.android.adapters.GamePadButtonAdapter;
import tech.dalsalor.android.activities.GamePadActivity;

public class GamePadListDialog extends AppCompatActivity {

    private static final String TAG = "GamePadListDialog";

    @Override
    public void onBackPressed() {
        // disabled
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list_game_pad_resume);

        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.buttonGamePadResumeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView lista = findViewById(R.id.dialog_list_view);
        // Obtiene los datos recibidos en el Intent
        ArrayList<String> pressData = getIntent().getStringArrayListExtra("my_data_press_list");
        // A press-only adapter is built first and replaced in advanced mode. The mode is read only
        // once, at creation, so a later mode change does not rebuild the list.
        GamePadButtonAdapter adapter = new GamePadButtonAdapter(this, pressData);
        // Si es MODO avanzado, obtiene la lista de botones del evento release
        if (GamePadActivity.isAdvanceMode()) {
            ArrayList<String> releaseData = getIntent().getStringArrayListExtra("my_data_release_list");
            adapter = new GamePadButtonAdapter(this, pressData, releaseData);
        }
        lista.setAdapter(adapter);
    }
}
