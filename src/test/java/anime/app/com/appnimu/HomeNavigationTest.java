/*
 * Drives the Home activity under Robolectric and checks what its bottom navigation and header
 * start, that the user screen shows two tabs, and that the token refresh service hands the device
 * token to the catalog server. Clicks go through tap, which pops the oldest unread started
 * activity from the application shadow, so clicks and reads have to stay matched in order. The
 * token test reads the server's tokens map by reflection while holding the server's monitor. It
 * also checks that a refresh made while offline is started again through the alarm it schedules.
 */
package anime.app.com.appnimu;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import anime.app.com.appnimu.Fragments.AnimesPendientes;
import anime.app.com.appnimu.Fragments.UltimosVistos;
import anime.app.com.appnimu.Services.DownloaderService;
import anime.app.com.appnimu.TabHolders.Descargas;
import anime.app.com.appnimu.TabHolders.Home;
import anime.app.com.appnimu.TabHolders.Usuario;
import anime.app.com.appnimu.Utilities.MyFirebaseInstanceIDService;
import stubs.catalog.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Home's bottom navigation, header and service; Usuario; the token refresh. */
public class HomeNavigationTest extends AppTest {
    /**
     * Clicks the view, then pops the oldest unread started-activity intent. If the click started
     * nothing, this returns null or a leftover intent from an earlier click.
     */
    private static Intent tap(View v) {
        v.performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Reduces the intent to its target class name. A null intent, meaning nothing was started,
     * fails here with a NullPointerException rather than an assertion.
     */
    private static String started(View v) {
        return tap(v).getComponent().getClassName();
    }

    @Test
    public void bottomNavigationHeaderAndDownloadService() {
        Home home = Robolectric.buildActivity(Home.class).setup().visible().get();
        // Setting up Home is expected to start DownloaderService, so the first queued service is
        // read before any click.
        assertEquals(DownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(AnimesPendientes.class.getName(), started(home.findViewById(R.id.nav_guardados)));
        assertEquals(UltimosVistos.class.getName(), started(home.findViewById(R.id.nav_ultimos)));
        assertEquals(Descargas.class.getName(), started(home.findViewById(R.id.nav_descargas)));
        Intent legal = tap(home.findViewById(R.id.nav_privacidad));
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals("http://www.legal-site.example/legal.html", legal.getDataString());
        // The header's Facebook button (android:onClick="openFaceBook"), no Facebook app installed
        Intent fb = tap(((ViewGroup) Home.searchView.getParent()).getChildAt(0));
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://www.facebook.com/examplepage", fb.getDataString());
    }

    @Test
    public void usuarioShowsGeneralAndProTabs() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().visible().get();
        home.findViewById(R.id.nav_usuario).performClick();
        Usuario u = next(Usuario.class);
        TabLayout tabs = u.findViewById(R.id.tabsUsuario);
        assertEquals(2, tabs.getTabCount());
        assertEquals("General", tabs.getTabAt(0).getText());
        assertEquals("PRO", tabs.getTabAt(1).getText());
        // The container has to yield the same two labels, in the same order, as the tab strip.
        assertEquals(Arrays.asList("General", "PRO"), texts(u.findViewById(R.id.containerU)));
    }

    @Test
    public void refreshedTokenIsStoredForThisDevice() throws Exception {
        // Creating the service and starting it once, with flags 0 and start id 1, is what triggers
        // the token send.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // The device's ANDROID_ID is the key the token is expected under; String.valueOf turns a
        // null id into "null" instead of failing.
        String user = String.valueOf(Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID));
        // The stand-in keeps tokens in a package-private map and has no request to read them back
        Field tokens = CatalogServer.class.getDeclaredField("tokens");
        tokens.setAccessible(true);
        // Reading under the server's monitor keeps the check from interleaving with any server
        // code that locks the same object.
        synchronized (server) {
            // remove both checks the stored token and clears the entry, so the later check can
            // pass only if the retried start stores it again.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), ((Map<?, ?>) tokens.get(server)).remove(user));
        }
        // Refreshed while the network is down: the service is started again later, and the token goes then
        offline();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        online();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The offline run has left a scheduled alarm; its PendingIntent's saved intent is the
        // service start to retry, and the test starts it itself.
        Intent again = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, again).create().startCommand(0, 1);
        synchronized (server) {
            // get rather than remove: the entry has to be there again after the retried start.
            assertEquals(FirebaseInstanceId.getInstance().getToken(), ((Map<?, ?>) tokens.get(server)).get(user));
        }
    }
}
