/*
 * Reports a failed connection with two buttons and ignores the back key. Each button sets a result
 * code for the caller and then closes the screen with a slide-down exit. The title is drawn in a
 * bundled condensed bold font.
 */
package tech.dalsalor.android.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import tech.dalsalor.android.R;

public class ConnectionFailedDialog extends AppCompatActivity {

    private static final String TAG = "ConnectionFailedDialog";

    @Override
    public void onBackPressed() {
        // disabled
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack: {
                // RESULT_OK marks the back choice and RESULT_CANCELED marks the home choice. A
                // view with any other id still reaches finish() below without setting a result, so
                // the caller gets the default RESULT_CANCELED.
                setResult(RESULT_OK);
                break;
            }

            case R.id.btnHome: {
                setResult(RESULT_CANCELED);
                break;
            }
        }
        finish();
        overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connection_failed);
        TextView tvTitle = findViewById(R.id.tvTitle);
        Typeface font = ResourcesCompat.getFont(this, R.font.myriad_pro_bold_condensed);
        tvTitle.setTypeface(font);
    }
}
