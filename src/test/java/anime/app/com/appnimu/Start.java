/*
 * Runs the start test through JUnitCore from main, printing each failure's trace and exiting with
 * 0 on success or 1 otherwise. The test finds the launcher activity through the package manager
 * and builds it with Robolectric. It then waits until that activity has asked to start another
 * one, takes Home, and waits for its recent list to fill. Finally it draws the whole window into a
 * PNG and prints the tab titles and at most five rows.
 */
package anime.app.com.appnimu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

import anime.app.com.appnimu.TabHolders.Home;

/**
 * The README's start command (not a test): starts the catalog stand-in, launches the app from its
 * launcher intent under Robolectric, lets the splash open Home, saves target/home.png and prints
 * the tabs and the first rows of the first tab.
 */
public class Start extends AppTest {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        System.out.println("Launcher: " + launch.getComponent().getClassName() + ", catalog: " + server.endpoint());
        // The class name comes from the launch intent at run time, so asSubclass throws
        // ClassCastException if it is not an Activity.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().visible();
        // Home can only be taken once the splash has requested the next activity.
        waitFor(() -> org.robolectric.Shadows.shadowOf(app()).peekNextStartedActivity() != null);
        Home home = next(Home.class);
        startServices();
        final ListView rows = home.findViewById(R.id.listRecientes);
        // Drawing before rows arrive would capture an empty list.
        waitFor(() -> rows.getCount() > 0);
        Thread.sleep(500);
        waitFor(() -> true);
        View root = home.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view was never laid out and
        // has zero width or height.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabLayout tabs = home.findViewById(R.id.tabs);
        StringBuilder t = new StringBuilder("Tabs:");
        for (int k = 0; k < tabs.getTabCount(); k++) t.append(" [").append(tabs.getTabAt(k).getText()).append("]");
        System.out.println(t);
        System.out.println("First rows of \"" + tabs.getTabAt(0).getText() + "\":");
        // getChildCount counts only the row views created for display, not every adapter item, so
        // fewer than five may print.
        for (int k = 0; k < Math.min(5, rows.getChildCount()); k++)
            System.out.println("  " + String.join(" | ", texts(rows.getChildAt(k))).replace('\n', ' '));
        System.out.println("Screenshot: target/home.png");
    }
}
