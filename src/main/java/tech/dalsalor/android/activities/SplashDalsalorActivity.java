package tech.dalsalor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import tech.dalsalor.android.R;

/**
 * First splash screen: shows the logo for 3000 ms, then opens SplashEdiActivity and finishes, so
 * back does not return here.
 */
public class SplashDalsalorActivity extends AppCompatActivity {
    private static final String className = "SplashDalsalorActivity";
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ImageView splash = findViewById(R.id.ivSplashLogo);
        splash.setImageDrawable(getResources().getDrawable(R.drawable.ic_logo_dalsalor, null));

        // The Handler binds to the main looper because the activity is built there, and the
        // runnable runs on that thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent goToNextSplash = new Intent(SplashDalsalorActivity.this, SplashEdiActivity.class);
                startActivity(goToNextSplash);

                SplashDalsalorActivity.this.finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, 3000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving or rotating within the delay must not open the next splash from this one.
        handler.removeCallbacksAndMessages(null);
    }
};
