/*
 * Second splash screen: plays a Lottie animation from the app's assets, then opens MainActivity
 * and finishes. Both the animation's end and its cancel lead to goToMain. A tap on the animation
 * cancels it, so tapping skips the rest.
 */
package tech.dalsalor.android.activities;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

import tech.dalsalor.android.R;

public class SplashEdiActivity extends AppCompatActivity {
    private static final String className = "SplashEdiActivity";

    /**
     * startActivity and finish come first, and the fade then replaces the default transition for
     * this switch.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_innobot);
        final LottieAnimationView animationView =
                findViewById(R.id.lottie_animation_view);
        // Images that the animation JSON refers to are loaded from the images/ asset folder.
        animationView.setImageAssetsFolder("images/");
        animationView.setAnimation("lottie/edi_on_phone.json");

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                goToMain();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                goToMain();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Cancelling fires onAnimationCancel, which goes to the main screen early.
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animationView.cancelAnimation();
            }
        });

        animationView.playAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view cancels a running animation when the window goes; leaving or rotating must not
        // open MainActivity from here.
        ((LottieAnimationView) findViewById(R.id.lottie_animation_view)).removeAllAnimatorListeners();
    }
}
