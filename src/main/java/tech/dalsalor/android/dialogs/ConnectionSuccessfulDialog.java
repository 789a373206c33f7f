/*
 * Reports a successful connection with a single button that closes the screen. The back key is
 * ignored, and the title uses the bundled condensed bold font.
 */
package tech.dalsalor.android.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import tech.dalsalor.android.R;

public class ConnectionSuccessfulDialog extends AppCompatActivity {

    private static final String TAG = "ConnectionSuccessfulDialog";

    @Override
    public void onBackPressed() {
        // disabled
    }

    public void onClick(View v) {
        // Views with any other id are ignored, so the screen stays open.
        if (v.getId() == R.id.btnGo) {
            // This returns the same code that ConnectionFailedDialog uses for its home button.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connection_successful);
        TextView tvTitle = findViewById(R.id.tvTitle);
        Typeface font = ResourcesCompat.getFont(this, R.font.myriad_pro_bold_condensed);
        tvTitle.setTypeface(font);
    }
}
