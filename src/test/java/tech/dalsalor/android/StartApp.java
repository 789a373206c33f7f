/*
 * Walks the app from its launcher screen through each screen it starts on its own, printing each
 * screen's shown texts. Each round builds the activity from the intent the previous screen started
 * and idles the main looper. It then gives the screen up to 100 steps to start another; the walk
 * ends when a screen starts nothing in that time.
 */
package tech.dalsalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app with Robolectric as the host (not a test: it asserts nothing). Does the host's
 * part: launches the MAIN/LAUNCHER activity of the manifest, runs the main looper, starts each
 * activity that the one in front starts, and prints every screen with the texts it shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        // setClassName fixes the target, so the first round can read getComponent() just as later
        // rounds do from started intents.
        Intent next = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        while (next != null) {
            // asSubclass throws ClassCastException when the started class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + type.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
            // Up to 10 s of the app's time, in steps, until the screen starts another one.
            for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                // The real sleep lets background threads run between looper advances; 100 steps of
                // 100 ms give the 10 s.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Null when nothing was started, which ends the while loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Depth-first over the view tree: a shown TextView with non-empty text adds its text, and a
     * ViewGroup adds its children's texts in child order.
     */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
