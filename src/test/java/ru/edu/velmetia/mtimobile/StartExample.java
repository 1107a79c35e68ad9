/*
 * Runs one Robolectric test from a plain main method, prints each failure's trace, and exits with
 * 0 on success or 1 otherwise. The test finds the launcher activity through the package manager
 * and builds it with the same intent Android would send. It then keeps running the main looper
 * until the visible texts stop changing. Last, it prints the server address, the activity name,
 * the title and those texts. title and texts read the finished screen, and collect walks the view
 * tree depth first.
 */
package ru.edu.velmetia.mtimobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start's example, run by stubs/start (surefire leaves it alone): starts the launcher activity
 * as Android would, lets its requests to the server named by the system property mti.server finish,
 * and prints the screen's title and the texts it shows.
 */
public class StartExample {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code carries the result to the script that runs this class.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {

        @Test
        public void launcherScreen() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(context.getPackageName());
            // The intent is limited to this package, so only the app's own MAIN/LAUNCHER
            // activities match; the first match is used.
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
            assertFalse("no MAIN/LAUNCHER activity in the manifest", launchers.isEmpty());
            String name = launchers.get(0).activityInfo.name;
            intent.setClassName(context.getPackageName(), name);
            // NEW_TASK matches a start from outside any activity, as the launcher does it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();

            // Requests run on background threads (AsyncTask, OkHttp) and post their results to the
            // main looper: run its tasks while the clock follows real time, until the screen has
            // not changed for two seconds (at most twenty).
            List<String> shown = texts(activity);
            long start = System.currentTimeMillis();
            long changed = start;
            // Stops once the texts have stayed the same for 2 s, or after 20 s in all; if they
            // last changed 1.5 s in, the loop ends at about 3.5 s.
            while (System.currentTimeMillis() - changed < 2000 && System.currentTimeMillis() - start < 20000) {
                Thread.sleep(100);
                // Sleeping lets background threads finish, and idleFor moves the looper clock by
                // the same 100 ms, so posted delayed tasks fall due in step with real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                List<String> now = texts(activity);
                if (!now.equals(shown)) {
                    shown = now;
                    changed = System.currentTimeMillis();
                }
            }

            System.out.println("Server: " + System.getProperty("mti.server"));
            System.out.println("Activity: " + name);
            System.out.println("Title: " + title(activity));
            System.out.println("Texts:");
            for (String text : shown) {
                System.out.println("  " + text);
            }
        }

        private static CharSequence title(Activity activity) {
            // The support action bar's title is preferred when there is one, since the activity's
            // own title may not be what is shown.
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            }
            return activity.getTitle();
        }

        private static List<String> texts(Activity activity) {
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            return texts;
        }

        /** Texts of the shown TextViews, depth first; an empty field shows its hint in brackets. */
        private static void collect(View view, List<String> texts) {
            // A hidden or gone view skips its whole subtree, so only text that is on screen is
            // listed.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (textView.getText().length() > 0) {
                    texts.add(textView.getText().toString());
                } else if (textView.getHint() != null && textView.getHint().length() > 0) {
                    texts.add("[" + textView.getHint() + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), texts);
                }
            }
        }
    }
}
