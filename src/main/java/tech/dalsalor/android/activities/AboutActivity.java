/*
 * Shows the about screen: it inflates its layout, paints the window background with a resource
 * colour, writes a fixed version string into the version label and closes when the back button's
 * click reaches onClick.
 */
package tech.dalsalor.android.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tech.dalsalor.android.R;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.activity_about_background_color));
        getWindow().setBackgroundDrawable(colorDrawable);

        TextView tvVersion = findViewById(R.id.activity_about_text_view_app_version);
        // The shown version is this literal; nothing reads it from the installed package.
        String appVersion = "1.0.0";

        tvVersion.setText(appVersion);

    }

    /**
     * Only the back button's id finishes the activity; clicks from any other view are ignored.
     */
    @SuppressWarnings("unused")
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.activity_about_image_button_back)
            finish();
    }
}
