/*
 * Tests the series page CapitulosSerie, opened from a Home card or built directly from intent
 * extras. It covers the switch between info and chapters, genres and related series, and chapter
 * paging by 20 with search and the last-page stop. It also covers saving for later, resuming the
 * last watched episode, and the saved-series screen with its notifications mode. Every test first
 * calls home(), which gives the device a new id, so the server sees a user with nothing saved or
 * watched.
 */
package anime.app.com.appnimu;

import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import anime.app.com.appnimu.Fragments.AnimesPendientes;
import anime.app.com.appnimu.Fragments.CapitulosSerie;
import anime.app.com.appnimu.Fragments.VerEpisodio;
import anime.app.com.appnimu.TabHolders.Home;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SeriesTest extends AppTest {
    /** Home on a device id the stand-in has not seen, so the user starts with no saved or watched series. */
    static Home home() {
        // System.nanoTime makes the id differ on every call; it is set before Home is built, so
        // every later request in the test carries it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "s" + System.nanoTime());
        return Robolectric.buildActivity(Home.class).setup().visible().get();
    }

    /** CapitulosSerie from the extras CustomListAdapter sends. */
    static CapitulosSerie serie(String id, String title) {
        // Cover and synopsis are left empty; only id and title drive what the page loads.
        Intent i = new Intent(app(), CapitulosSerie.class).putExtra("id", id).putExtra("title", title)
                .putExtra("portada", "").putExtra("desc", "");
        return Robolectric.buildActivity(CapitulosSerie.class, i).setup().visible().get();
    }

    static int vis(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    @Test
    public void cardOpensSeriesWithInfoChaptersSwitchAndRelatedSeries() throws Exception {
        Home h = home();
        ((TabLayout) h.findViewById(R.id.tabs)).getTabAt(2).select();
        final RecyclerView grid = h.findViewById(R.id.listPopulares);
        // The first card on the popular tab is expected to be Cazadores del Alba.
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        final CapitulosSerie s = next(CapitulosSerie.class);
        final View v = s.getWindow().getDecorView();
        assertEquals("Cazadores del Alba", ((TextView) s.findViewById(R.id.tvTitleAnime)).getText().toString());
        assertEquals(VISIBLE, vis(v, R.id.showInfo));
        assertEquals(GONE, vis(v, R.id.showCaps));
        s.findViewById(R.id.btnShowCaps).performClick();
        assertEquals(GONE, vis(v, R.id.showInfo));
        assertEquals(VISIBLE, vis(v, R.id.showCaps));
        s.findViewById(R.id.btnShowInfo).performClick();
        assertEquals(VISIBLE, vis(v, R.id.showInfo));
        // Personal data: genres, the sequel, "ver después" offered, nothing to resume yet
        waitFor(() -> vis(v, R.id.btnVerDespues) == VISIBLE);
        assertEquals(Arrays.asList("Acción", "Aventura", "Fantasía"), texts(s.findViewById(R.id.horizontalGeneres)));
        View rel = s.findViewById(R.id.relacionados);
        assertEquals(Arrays.asList("Secuela"), texts(rel));
        assertEquals(GONE, vis(v, R.id.btnNoVerDespues));
        assertEquals(GONE, vis(v, R.id.btnGoLastChap));
        ((android.view.ViewGroup) rel).getChildAt(0).performClick();
        assertTrue(s.isFinishing());
        CapitulosSerie s2 = next(CapitulosSerie.class);
        assertEquals("Cazadores del Alba: Ocaso", ((TextView) s2.findViewById(R.id.tvTitleAnime)).getText().toString());
        final View rel2 = s2.findViewById(R.id.relacionados);
        waitFor(() -> texts(rel2).equals(Arrays.asList("Precuela")));
    }

    static String row(ListView lv, int k) {
        // The child index is the position minus the first visible position, so row k has to be on
        // screen.
        return texts(lv.getChildAt(k - lv.getFirstVisiblePosition())).get(0);
    }

    @Test
    public void chaptersPageBy20NewestFirstSearchAndStopAtTheLastPage() throws Exception {
        home();
        CapitulosSerie s = serie("1", "Cazadores del Alba");
        s.findViewById(R.id.btnShowCaps).performClick();
        final ListView lv = s.findViewById(R.id.lvChaptesAnime);
        final View loading = s.findViewById(R.id.loadingBtnCapitulos);
        EditText in = s.findViewById(R.id.searchInput);
        View buscar = s.findViewById(R.id.btnBuscarCap);
        waitFor(() -> lv.getCount() == 20 && lv.getChildCount() > 0);
        // Newest first: the series has 24 episodes, 20 on the first page and 4 on the second.
        assertEquals("Episodio: 24", row(lv, 0));
        // Searched while the next page is on its way: that page is not added to the result
        lv.scrollListBy(lv.getHeight());
        in.setText("3");
        buscar.performClick();
        waitFor(() -> lv.getCount() == 1 && lv.getChildCount() == 1 && loading.getVisibility() == INVISIBLE);
        // Gives the page that was on its way time to arrive; the result must still hold one row
        // afterwards.
        Thread.sleep(200);
        waitFor(() -> lv.getCount() == 1);
        assertEquals("Episodio: 3", row(lv, 0));
        // A search that finds nothing, then the whole list again, paged on scrolling
        in.setText("99");
        buscar.performClick();
        waitFor(() -> loading.getVisibility() == INVISIBLE);
        assertEquals(0, lv.getCount());
        in.setText("");
        buscar.performClick();
        waitFor(() -> lv.getCount() == 20 && lv.getChildCount() > 0);
        lv.scrollListBy(lv.getHeight());
        // The second page adds the remaining 4 episodes: 20 + 4 = 24.
        waitFor(() -> lv.getCount() == 24);
        // The page after the last one answers non-OK: one request, then scrolling asks no more
        lv.scrollListBy(lv.getHeight());
        // The spinner is shown as soon as the scroll asks for a page, and hidden when the non-OK
        // answer arrives.
        assertEquals(VISIBLE, loading.getVisibility());
        waitFor(() -> loading.getVisibility() == INVISIBLE);
        assertEquals("Episodio: 1", row(lv, 23));
        // Scrolling up half a screen and down again reaches the end anew; the spinner staying
        // INVISIBLE shows that no request was sent.
        lv.scrollListBy(-lv.getHeight() / 2);
        lv.scrollListBy(lv.getHeight());
        assertEquals(INVISIBLE, loading.getVisibility());
        assertEquals(24, lv.getCount());
    }

    @Test
    public void chaptersPageOnWithoutPersonalDataAndAfterAFailedPage() throws Exception {
        home();
        // Personal data answers with an error, and the chapters must page regardless.
        answering("getPersonalDataAnime", "{\"status\":\"ERROR\",\"msg\":\"No existe el anime.\"}");
        CapitulosSerie s = serie("1", "Cazadores del Alba");
        s.findViewById(R.id.btnShowCaps).performClick();
        final ListView lv = s.findViewById(R.id.lvChaptesAnime);
        final View loading = s.findViewById(R.id.loadingBtnCapitulos);
        waitFor(() -> lv.getCount() == 20 && lv.getChildCount() > 0 && loading.getVisibility() == INVISIBLE);
        offline();
        lv.scrollListBy(lv.getHeight());
        waitFor(() -> ShadowToast.showedToast("Hubo un error al traer los capítulos revisa conexión de internet."));
        assertEquals(INVISIBLE, loading.getVisibility());
        online();
        // Reaching the end again after going back online asks for the failed page once more, and
        // the count reaches 24.
        lv.scrollListBy(-lv.getHeight() / 2);
        lv.scrollListBy(lv.getHeight());
        waitFor(() -> lv.getCount() == 24);
    }

    @Test
    public void verDespuesNoVerAndResumeTheLastWatched() throws Exception {
        home();
        CapitulosSerie s = serie("4", "El Jardín de Niebla");
        final View v = s.getWindow().getDecorView();
        waitFor(() -> vis(v, R.id.btnVerDespues) == VISIBLE);
        s.findViewById(R.id.btnVerDespues).performClick();
        // Checked right after the click, with no wait: the toast and the button swap happen at
        // once.
        assertTrue(ShadowToast.showedToast("Se agregó el anime El Jardín de Niebla a la lista para verlo más tarde."));
        assertEquals(GONE, vis(v, R.id.btnVerDespues));
        assertEquals(VISIBLE, vis(v, R.id.btnNoVerDespues));
        s.findViewById(R.id.btnNoVerDespues).performClick();
        assertTrue(ShadowToast.showedToast("Se retiró el anime El Jardín de Niebla de la lista de pendientes por ver."));
        assertEquals(VISIBLE, vis(v, R.id.btnVerDespues));
        assertEquals(GONE, vis(v, R.id.btnNoVerDespues));
        // Saved again, so that the second opening finds the series saved.
        s.findViewById(R.id.btnVerDespues).performClick();
        // Watch the episode from its row
        s.findViewById(R.id.btnShowCaps).performClick();
        final ListView lv = s.findViewById(R.id.lvChaptesAnime);
        // This film has a single chapter.
        waitFor(() -> lv.getChildCount() == 1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        final VerEpisodio e = next(VerEpisodio.class);
        // Once the players list is loaded, the episode is expected to count as watched.
        waitFor(() -> ((ListView) e.findViewById(R.id.lvReproductoresVE)).getCount() > 0);
        // Opened again: saved ("no ver" offered), the episode marked watched, and resume goes to it
        CapitulosSerie s2 = serie("4", "El Jardín de Niebla");
        final View v2 = s2.getWindow().getDecorView();
        waitFor(() -> vis(v2, R.id.btnGoLastChap) == VISIBLE);
        assertEquals(VISIBLE, vis(v2, R.id.btnNoVerDespues));
        assertEquals(GONE, vis(v2, R.id.btnVerDespues));
        s2.findViewById(R.id.btnShowCaps).performClick();
        final ListView lv2 = s2.findViewById(R.id.lvChaptesAnime);
        waitFor(() -> lv2.getChildCount() == 1);
        assertEquals(VISIBLE, vis(lv2.getChildAt(0), R.id.ivVisto));
        s2.findViewById(R.id.btnGoLastChap).performClick();
        // peek leaves the intent queued, so next can still take it as a VerEpisodio.
        Intent i = shadowOf(app()).peekNextStartedActivity();
        assertEquals("El Jardín de Niebla\nEpisodio: 1", i.getStringExtra("Episodio"));
        assertEquals("401", i.getStringExtra("Id"));
        next(VerEpisodio.class);
    }

    @Test
    public void guardadosShowsSavedSeriesAndNotificationsMode() throws Exception {
        BottomNavigationView nav = home().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_guardados);
        next(AnimesPendientes.class);
        // New user: the saved screen reports that nothing is saved.
        waitFor(() -> ShadowToast.showedToast("No tienes animes guardados."));
        // Save a film whose only episode gets watched, then a series with episodes to watch
        serie("4", "El Jardín de Niebla").findViewById(R.id.btnVerDespues).performClick();
        Intent ep = new Intent(app(), VerEpisodio.class).putExtra("Episodio", "").putExtra("Id", "401");
        // Loading episode 401, the film's only one, is expected to mark it watched, so the film
        // has nothing left to notify about.
        final VerEpisodio e = Robolectric.buildActivity(VerEpisodio.class, ep).setup().get();
        waitFor(() -> ((ListView) e.findViewById(R.id.lvReproductoresVE)).getCount() > 0);
        serie("1", "Cazadores del Alba").findViewById(R.id.btnVerDespues).performClick();
        nav.setSelectedItemId(R.id.nav_guardados);
        AnimesPendientes p = next(AnimesPendientes.class);
        final RecyclerView grid = p.findViewById(R.id.listPendientes);
        TextView title = p.findViewById(R.id.titlePendientes);
        waitFor(() -> texts(grid).equals(Arrays.asList("Cazadores del Alba", "El Jardín de Niebla")));
        p.findViewById(R.id.ibChangeMode).performClick();
        assertEquals("Mis notificaciones", title.getText().toString());
        // Notifications mode keeps only series with episodes still to watch, so the film drops
        // out.
        waitFor(() -> texts(grid).equals(Arrays.asList("Cazadores del Alba")));
        p.findViewById(R.id.ibChangeMode).performClick();
        assertEquals("Animes por ver", title.getText().toString());
        waitFor(() -> texts(grid).equals(Arrays.asList("Cazadores del Alba", "El Jardín de Niebla")));
        for (int k = 0; k < 4; k++) { // every opening loads its list, however many came before
            nav.setSelectedItemId(R.id.nav_guardados);
            final RecyclerView again = next(AnimesPendientes.class).findViewById(R.id.listPendientes);
            waitFor(() -> texts(again).size() == 2);
        }
    }
}
