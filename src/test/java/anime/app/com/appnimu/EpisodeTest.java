/*
 * Robolectric tests of the episode screens against the shared catalog server and a local server
 * that returns malformed answers. home() sets a new device id before building Home, so the watched
 * history starts empty; open() builds any screen from key and value extras, and ver() waits until
 * VerEpisodio's loading indicator is hidden. The last test points Config.endpoint at its own
 * server, then stops that server to make requests fail, and restores the shared endpoint in its
 * finally block so later tests reach the catalog.
 */
package anime.app.com.appnimu;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.Fragments.AnimesPendientes;
import anime.app.com.appnimu.Fragments.CapitulosSerie;
import anime.app.com.appnimu.Fragments.UltimosVistos;
import anime.app.com.appnimu.Fragments.VerEpisodio;
import anime.app.com.appnimu.TabHolders.Home;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpisodeTest extends AppTest {
    /** Home on a device id the stand-in has not seen, so the user has watched nothing. */
    static Home home() {
        // nanoTime makes the id differ on each call.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "e" + System.nanoTime());
        return Robolectric.buildActivity(Home.class).setup().visible().get();
    }

    static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent i = new Intent(app(), type);
        // Extras are read as key and value pairs; an odd count reads past the end of the array and
        // throws.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(type, i).setup().visible().get();
    }

    static VerEpisodio ver(String id) throws Exception {
        final VerEpisodio e = open(VerEpisodio.class, "Episodio", "", "Id", id);
        // The loading indicator turns INVISIBLE when the episode request completes, whether it
        // succeeded or not.
        waitFor(() -> e.findViewById(R.id.loadingBtnVE).getVisibility() == INVISIBLE);
        return e;
    }

    @Test
    public void lastChapterTapShowsItsPlayersAndOpensOne() throws Exception {
        final ListView rec = home().findViewById(R.id.listRecientes);
        // At least two rows are needed, since the second row is tapped.
        waitFor(() -> rec.getChildCount() > 1);
        rec.performItemClick(rec.getChildAt(1), 1, 1);
        VerEpisodio e = next(VerEpisodio.class);
        assertEquals("Crónicas del Reactor\nEpisodio: 11", ((TextView) e.findViewById(R.id.tvEpisodioVE)).getText().toString());
        final ListView lv = e.findViewById(R.id.lvReproductoresVE);
        waitFor(() -> texts(lv).equals(Arrays.asList("Directo", "Espejo")));
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The second player opens the mirror file URL, with its query, as a VIEW intent.
        assertEquals(server.endpoint().replace("api/catalog/", "files/711.mp4?espejo=1"), i.getDataString());
    }

    @Test
    public void ultimosVistosListsWatchedEpisodesMostRecentFirst() throws Exception {
        BottomNavigationView nav = home().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_ultimos);
        next(UltimosVistos.class);
        waitFor(() -> ShadowToast.showedToast("Aún no has visto ningún episodio."));
        // Each opened episode is recorded as watched; the list expects them in reverse order of
        // opening.
        ver("101");
        ver("305");
        ver("203");
        // Resets earlier toasts, so the final check only covers this second visit.
        ShadowToast.reset();
        nav.setSelectedItemId(R.id.nav_ultimos);
        final ListView lv = next(UltimosVistos.class).findViewById(R.id.lvUltimosVistos);
        final View loading = lv.getRootView().findViewById(R.id.loadingBtnUV);
        waitFor(() -> texts(lv).equals(Arrays.asList("Cazadores del Alba: Ocaso\nEpisodio: 3",
                "Café Estelar\nEpisodio: 5", "Cazadores del Alba\nEpisodio: 1")) && loading.getVisibility() == INVISIBLE);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // peek leaves the activity queued, so next() below can still start it.
        Intent i = shadowOf(app()).peekNextStartedActivity();
        assertEquals("Cazadores del Alba: Ocaso\nEpisodio: 3", i.getStringExtra("Episodio"));
        assertEquals("203", i.getStringExtra("Id"));
        next(VerEpisodio.class);
        // All on the first page: the empty next page ends paging without a message
        assertFalse(ShadowToast.showedToast("Aún no has visto ningún episodio."));
    }

    @Test
    public void unknownEpisodeShowsTheServerMessage() throws Exception {
        // A new device id is set first, so no earlier history affects the screen.
        home();
        VerEpisodio e = ver("999");
        assertTrue(ShadowToast.showedToast("No existe el episodio."));
        assertEquals(0, ((ListView) e.findViewById(R.id.lvReproductoresVE)).getCount());
        assertEquals(GONE, e.findViewById(R.id.btnDescargarVE).getVisibility());
    }

    @Test
    public void malformedAnswersShowNothingAndServerDownShowsErrors() throws Exception {
        home();
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer junk = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        // Valid JSON, status OK, but rows without any of their fields
        junk.createContext("/", ex -> {
            // Valid JSON with status OK whose "id" string holds an array with one empty object.
            byte[] b = "{\"status\":\"OK\",\"id\":\"[{}]\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        junk.start();
        try {
            Config.endpoint = new URL("http", lo.getHostAddress(), junk.getAddress().getPort(), "/").toString();
            VerEpisodio e = ver("101");
            assertEquals(0, ((ListView) e.findViewById(R.id.lvReproductoresVE)).getCount());
            assertEquals(GONE, e.findViewById(R.id.btnDescargarVE).getVisibility());
            final UltimosVistos u = open(UltimosVistos.class);
            waitFor(() -> u.findViewById(R.id.loadingBtnUV).getVisibility() == INVISIBLE);
            assertEquals(0, ((ListView) u.findViewById(R.id.lvUltimosVistos)).getCount());
            final AnimesPendientes p = open(AnimesPendientes.class);
            waitFor(() -> p.findViewById(R.id.loadingBtnPendientes).getVisibility() == INVISIBLE);
            assertEquals(0, ((RecyclerView) p.findViewById(R.id.listPendientes)).getAdapter().getItemCount());
            final CapitulosSerie s = open(CapitulosSerie.class, "id", "1", "title", "", "portada", "", "desc", "");
            waitFor(() -> s.findViewById(R.id.loadingBtnCapitulos).getVisibility() == INVISIBLE);
            // Idles the main looper so the list is checked after all posted updates have run.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(0, ((ListView) s.findViewById(R.id.lvChaptesAnime)).getCount());
            for (int id : new int[]{R.id.btnGoLastChap, R.id.btnVerDespues, R.id.btnNoVerDespues})
                assertEquals(GONE, s.findViewById(id).getVisibility());

            // Stopped so that the same screens now fail to connect and show their error toasts.
            junk.stop(0);
            open(VerEpisodio.class, "Episodio", "", "Id", "101");
            open(UltimosVistos.class);
            open(AnimesPendientes.class);
            open(CapitulosSerie.class, "id", "1", "title", "", "portada", "", "desc", "");
            for (String m : new String[]{"el episodio", "tus últimos vistos", "los animes", "los capítulos"})
                waitFor(() -> ShadowToast.showedToast("Hubo un error al traer " + m + " revisa conexión de internet."));
            waitFor(() -> ShadowToast.showedToast("Hubo un error al traer las películas revisa conexión de internet y reinicia la app."));
        } finally {
            junk.stop(0);
            // Restored even if an assertion fails, so later tests use the shared server.
            Config.endpoint = server.endpoint();
        }
    }
}
