/*
 * Robolectric tests of the two splash screens: the launcher's logo splash, which after 3 s opens
 * the animation splash, and the animation splash, which opens MainActivity when its Lottie
 * animation ends or is tapped. Before each test, Lottie's task executor is made to run inline so
 * the composition loads during setup. The Choreographer is paused so frames, and with them the
 * animation, move only as idle advances the clock. After each test the executor is put back and
 * the links are reset.
 */
package tech.dalsalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Executor;

import tech.dalsalor.android.activities.MainActivity;
import tech.dalsalor.android.activities.SplashDalsalorActivity;
import tech.dalsalor.android.activities.SplashEdiActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Holds Lottie's executor so tearDown can restore the static field for other tests.
     */
    private Executor lottieExecutor;

    @Before
    public void loadAnimationsInline() {
        lottieExecutor = LottieTask.EXECUTOR;
        // Runnable::run loads the composition on the calling thread, so getComposition() is
        // already set when setup returns.
        LottieTask.EXECUTOR = Runnable::run;
        // Frames run only as the clock is advanced, so the 2 s animation takes 2 s here too.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        LottieTask.EXECUTOR = lottieExecutor;
        Links.reset();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running every message and frame due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String next(Activity activity) {
        // Pops the next started intent; null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The launcher opens the logo splash; after exactly 3 s it opens the animation and finishes. */
    @Test
    public void launcherSplashShowsLogoThenOpensAnimationAfterThreeSeconds() {
        // Resolves the manifest's launcher entry, which must be the logo splash.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashDalsalorActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);

        SplashDalsalorActivity splash = Robolectric.buildActivity(SplashDalsalorActivity.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.ivSplashLogo)).getDrawable());

        // At 2900 ms nothing has started; the next 100 ms reaches 3000 ms, when the splash starts
        // SplashEdiActivity and finishes.
        idle(2900);
        assertNull(next(splash));
        assertFalse(splash.isFinishing());
        idle(100);
        assertEquals(SplashEdiActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }

    /** Back on either splash closes it for good: no later screen opens from it. */
    @Test
    public void leavingASplashEarlyOpensNothingLater() {
        for (Class<? extends Activity> type : java.util.List.of(SplashDalsalorActivity.class, SplashEdiActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // Back comes at 1 s, and the 3000 ms that follow pass every remaining wait of either
            // splash, so any timer left running would have started a screen.
            idle(1000);
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
            idle(3000);
            assertNull(type.getSimpleName(), next(controller.get()));
        }
    }

    /** The animation plays to its end (2 s), then MainActivity opens and the splash finishes. */
    @Test
    public void animationEndOpensMain() {
        SplashEdiActivity splash = Robolectric.buildActivity(SplashEdiActivity.class).setup().get();
        LottieAnimationView view = splash.findViewById(R.id.lottie_animation_view);
        assertNotNull(view.getComposition());
        idle(1000);
        assertTrue(view.isAnimating());
        assertNull(next(splash));

        // Steps of 100 ms, at most 30 (3 s), until something starts; the animation must then be
        // stopped and MainActivity started.
        for (int i = 0; i < 30 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            idle(100);
        }
        assertFalse(view.isAnimating());
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        // A further second starts nothing, so the end is handled only once.
        idle(1000);
        assertNull(next(splash));
    }

    /** A tap ends the animation early and opens MainActivity once, right away. */
    @Test
    public void tapOnAnimationOpensMainEarly() {
        SplashEdiActivity splash = Robolectric.buildActivity(SplashEdiActivity.class).setup().get();
        LottieAnimationView view = splash.findViewById(R.id.lottie_animation_view);
        // 100 ms in, so the animation is running before the tap.
        idle(100);
        assertTrue(view.isAnimating());

        view.performClick();
        assertFalse(view.isAnimating());
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
        idle(3000);
        assertNull(next(splash));
    }
}
