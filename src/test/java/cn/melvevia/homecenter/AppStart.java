/*
 * Drives the app as a launcher would, under Robolectric. It finds the launcher activity from the
 * package's launch intent, builds it through setup, and then creates whichever service the
 * activity asked to start. It then advances the main looper in 100 ms steps, for at most 100
 * rounds or until the activity finishes. Finally it prints splash and web view visibility, the
 * pages logged under the XWalkView tag, dialogs, toasts, any started activity and whether the
 * activity is finishing.
 */
package cn.melvevia.homecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): Robolectric as the host starts the app as a launcher would, starts the
 * service that the activity asks for, lets the app run for a while and prints what the screen shows.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sends every android.util.Log line to standard output, so the app's own logs appear next
        // to the printed summary.
        ShadowLog.stream = System.out;
        // Mounted external storage lets code that checks or writes there take its normal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> activityClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Takes the first service intent the activity passed to startService; if the activity
        // started none this is null, and resolving it below fails.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ResolveInfo service = app.getPackageManager().resolveService(serviceIntent, 0);
        Robolectric.buildService((Class<Service>) Class.forName(service.serviceInfo.name), serviceIntent).create();
        // At most 100 × 100 ms = 10 s of looper time. The 30 ms real sleep in each round gives
        // background threads wall-clock time to finish and post to the main looper.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        System.out.println("== screen ==");
        View splash = activity.findViewById(R.id.activity_splash);
        View web = activity.findViewById(R.id.activity_main);
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        System.out.println("web view: " + (web.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        List<ShadowLog.LogItem> loads = ShadowLog.getLogsForTag("XWalkView");
        for (ShadowLog.LogItem item : loads) {
            // Only messages starting with "load " are pages; substring(5) drops that
            // five-character prefix.
            if (item.msg.startsWith("load ")) System.out.println("web view page: " + item.msg.substring(5));
        }
        // getShownDialogs keeps dismissed dialogs too, which is why each one is printed as showing
        // or closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog" + (dialog.isShowing() ? " (showing): " : " (closed): ")
                    + (message == null ? "" : message.getText()));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity consumes the intent, and prints null when nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("activity started: " + started);
        System.out.println("finishing: " + activity.isFinishing());
    }
}
