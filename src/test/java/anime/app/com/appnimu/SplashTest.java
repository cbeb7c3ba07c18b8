/*
 * Checks the splash screen: it opens Home after at least 900 ms and finishes itself, a back press
 * during the wait starts nothing, and an orientation change swaps its background. Backgrounds are
 * compared by the single pixel at (1, 1) of the view's bitmap and of the decoded drawable.
 */
package anime.app.com.appnimu;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import anime.app.com.appnimu.TabHolders.Home;
import anime.app.com.appnimu.Utilities.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTest {
    private static int color(View v) {
        // Assumes the background is a BitmapDrawable; only pixel (1, 1) is compared, so two images
        // that match at that pixel compare equal.
        return ((BitmapDrawable) v.getBackground()).getBitmap().getPixel(1, 1);
    }

    private static int color(int drawable) {
        return BitmapFactory.decodeResource(app().getResources(), drawable).getPixel(1, 1);
    }

    @Test
    public void opensHomeAfterAboutOneSecondAndFinishes() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().visible().get();
        long start = System.currentTimeMillis();
        assertFalse(splash.isFinishing());
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Allows some slack below one second of delay.
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertTrue(splash.isFinishing());
        Home home = next(Home.class);
        // The Home that opens must carry all eight tabs.
        assertEquals(8, ((android.support.design.widget.TabLayout) home.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void backDuringTheSplashOpensNothing() throws Exception {
        Robolectric.buildActivity(SplashScreen.class).setup().get().onBackPressed();
        // Waits longer than the 900 ms lower bound checked in the first test before looking for a
        // started activity.
        Thread.sleep(1300);
        waitFor(() -> true);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void rotationSwapsTheBackground() {
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
        View bg = c.get().findViewById(R.id.bgLoading);
        Configuration land = new Configuration(app().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The background view found before the change is read after it, so the swap has to happen
        // on that same view.
        c.configurationChange(land);
        assertEquals(color(R.drawable.splash_land), color(bg));
        // Copied from the landscape configuration, so only the orientation differs.
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(port);
        assertEquals(color(R.drawable.splash_port), color(bg));
    }
}
