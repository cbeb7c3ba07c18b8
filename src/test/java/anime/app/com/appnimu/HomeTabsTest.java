/*
 * Opens Home before each test and exercises its tab pager against the catalog server. It covers
 * paging of the latest episodes, error toasts and hidden spinners with the network cut, and card
 * tabs narrowed by the shared search view. It also covers the genres tab surviving a detach and
 * attach, the advanced search filters and paging stop, and failures from a closed port or a
 * malformed answer. Helpers pick a tab by index, count rows in either list type, and poll until a
 * list holds a count and leading texts. The series check parses catalog.json from the test
 * classpath to derive the extras a tapped card must send.
 */
package anime.app.com.appnimu;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Scanner;

import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.Fragments.CapitulosSerie;
import anime.app.com.appnimu.Fragments.CategoriaAnimes;
import anime.app.com.appnimu.Fragments.VerEpisodio;
import anime.app.com.appnimu.TabHolders.Home;
import anime.app.com.appnimu.Tabs.TabCategorias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The tabs inside Home as the app builds it, against the catalog stand-in. */
public class HomeTabsTest extends AppTest {
    /**
     * Built fresh by openHome for every test; tests that need another Home build their own.
     */
    private Home home;

    @Before
    public void openHome() {
        home = Robolectric.buildActivity(Home.class).setup().visible().get();
    }

    /**
     * Selecting the tab brings its page into the pager, then the id is looked up across the whole
     * activity. A mismatched id and view type fails with a ClassCastException at the caller.
     */
    private <T extends View> T select(int tab, int id) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(tab).select();
        return home.findViewById(id);
    }

    /**
     * Only ListView and RecyclerView are handled; any other ViewGroup throws. A RecyclerView with
     * no adapter gives -1, so it never matches a wanted count, not even 0.
     */
    private static int count(ViewGroup v) {
        if (v instanceof ListView) return ((ListView) v).getCount();
        RecyclerView.Adapter a = ((RecyclerView) v).getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    /** Waits until the list holds n rows, laid out, the first ones showing these texts. */
    private static void shows(final ViewGroup v, final int n, final String... first) throws Exception {
        // The layout check makes child views reflect the new count before texts are read. With no
        // first texts the prefix check passes, because subList(0, 0) equals the empty list; for
        // example, shows(rows, 40) waits only for 40 laid-out rows.
        waitFor(() -> count(v) == n && !v.isLayoutRequested() && v.getChildCount() > 0
                && texts(v).size() >= first.length && texts(v).subList(0, first.length).equals(Arrays.asList(first)));
    }

    private static void toast(final String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** The last started activity is the series page of this catalog title, with its extras. */
    private static void opensSeries(String title) throws Exception {
        // Must follow the tap that opened the series, with no other activity started in between.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(CapitulosSerie.class.getName(), i.getComponent().getClassName());
        // The "\\A" delimiter makes Scanner return the whole resource as a single token.
        JSONArray all = new JSONObject(new Scanner(HomeTabsTest.class.getResourceAsStream("/catalog.json"), "UTF-8")
                .useDelimiter("\\A").next()).getJSONArray("series");
        JSONObject s = null;
        // A repeated title keeps the last match; no match leaves s null, and the assertion fails
        // with the title as its message.
        for (int k = 0; k < all.length(); k++) if (all.getJSONObject(k).getString("titulo").equals(title)) s = all.getJSONObject(k);
        assertNotNull(title, s);
        assertEquals(title, i.getStringExtra("title"));
        assertEquals(s.getString("id"), i.getStringExtra("id"));
        assertEquals(s.getString("sinopsis"), i.getStringExtra("desc"));
        // The cover address is derived from the endpoint, with "api/catalog/" replaced by "img/b"
        // + id + ".png"; for id 4, the expected cover ends in img/b4.png.
        assertEquals(server.endpoint().replace("api/catalog/", "img/b" + s.getString("id") + ".png"), i.getStringExtra("portada"));
    }

    /** Card tab: shows its cards, the shared search box narrows them to one and clearing it brings all back; a tap opens the series. */
    private void cards(int tab, int id, int n, String query, String hit, String... first) throws Exception {
        RecyclerView grid = select(tab, id);
        shows(grid, n, first);
        // The query is submitted; clearing it without submitting must still bring all n cards
        // back, so the grid follows the text, not only submits.
        Home.searchView.setQuery(query, true);
        shows(grid, 1, hit);
        Home.searchView.setQuery("", false);
        shows(grid, n, first);
        // After clearing, child 0 is the first card, and its first text is the title looked up in
        // the catalog.
        grid.getChildAt(0).performClick();
        opensSeries(texts(grid.getChildAt(0)).get(0));
    }

    /** Taps a filter spinner of TabBusqueda and picks one entry of its dialog. */
    private void pick(int spinner, int item) {
        home.findViewById(spinner).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem picks the entry; if the dialog stays open, as a single-choice dialog with a
        // confirm button does, the positive button closes it.
        shadowOf(d).clickOnItem(item);
        if (d.isShowing()) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the search box, which selects the "Búsqueda" tab, and waits for its genres. */
    private RecyclerView busqueda() throws Exception {
        Home.searchView.findViewById(R.id.search_button).performClick();
        // Index 6 is the search tab; the loading view turning INVISIBLE marks its genres as
        // loaded.
        assertEquals(6, ((TabLayout) home.findViewById(R.id.tabs)).getSelectedTabPosition());
        final View loading = home.findViewById(R.id.loadingBtnBusqueda);
        waitFor(() -> loading.getVisibility() == View.INVISIBLE);
        return home.findViewById(R.id.listBusqueda);
    }

    @Test
    public void latestEpisodesPageOnScrollUpToTheirLimitAndOpenTheEpisode() throws Exception {
        // Tab 0 is shown when Home opens, so no select is needed.
        ListView rows = home.findViewById(R.id.listRecientes);
        shows(rows, 20, "Crónicas del Reactor\nEpisodio: 12", "Crónicas del Reactor\nEpisodio: 11",
                "Crónicas del Reactor\nEpisodio: 10", "Cazadores del Alba: Ocaso\nEpisodio: 6");
        // Selecting the last loaded row makes the list ask for the next page. Pages of 20, 20 and
        // 14 at offsets 0, 20 and 40 give 54 rows.
        rows.setSelection(19);
        shows(rows, 40);
        rows.setSelection(39);
        shows(rows, 54);
        // Offset 40 is the last page the tab asks for: reaching the end sends nothing more
        rows.setSelection(53);
        shows(rows, 54);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loadingBtnRecientes).getVisibility());
        // The clicked view is the row's child, at index position minus first visible position; 53
        // is the last row.
        rows.performItemClick(rows.getChildAt(53 - rows.getFirstVisiblePosition()), 53, 53);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(VerEpisodio.class.getName(), i.getComponent().getClassName());
        assertEquals("Robots de Papel\nEpisodio: 1", i.getStringExtra("Episodio"));
        assertEquals("501", i.getStringExtra("Id"));
    }

    @Test
    public void aFailedPageHidesItsSpinnerAndIsAskedAgain() throws Exception {
        ListView rows = home.findViewById(R.id.listRecientes);
        shows(rows, 20);
        // Cut before scrolling, so the second page is the one that fails.
        offline();
        rows.setSelection(19);
        toast("Hubo un error al traer los animes recientes, revisa tu conexión de internet y reinicia la app.");
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loadingBtnRecientes).getVisibility());
        // A tab whose first page fails: the error, and no spinner left turning
        select(1, R.id.listAR);
        toast("Hubo un error al traer los animes revisa conexión de internet y reinicia la app.");
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loadingBtnAR).getVisibility());
        select(4, R.id.listPeliculas);
        toast("Hubo un error al traer las películas revisa conexión de internet y reinicia la app.");
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loadingBtnPelis).getVisibility());
        online();
        rows = select(0, R.id.listRecientes);
        // Going back to the top, then to row 19, reaches the end again, so the failed second page
        // is asked for again and the count reaches 40.
        rows.setSelection(0);
        rows.setSelection(19);
        shows(rows, 40);
    }

    @Test
    public void recentSeries() throws Exception {
        // Tab 1 holds four recent series; "estelar" leaves only Café Estelar.
        cards(1, R.id.listAR, 4, "estelar", "Café Estelar",
                "Cazadores del Alba: Ocaso", "Crónicas del Reactor", "Café Estelar");
    }

    @Test
    public void popularSeries() throws Exception {
        cards(2, R.id.listPopulares, 8, "reactor", "Crónicas del Reactor",
                "Cazadores del Alba", "Crónicas del Reactor", "Cazadores del Alba: Ocaso");
    }

    @Test
    public void films() throws Exception {
        cards(4, R.id.listPeliculas, 2, "niebla", "El Jardín de Niebla", "Viaje al Faro Azul", "El Jardín de Niebla");
    }

    @Test
    public void ovas() throws Exception {
        cards(5, R.id.listOvas, 2, "papel", "Robots de Papel", "Mar de Tinta", "Robots de Papel");
    }

    @Test
    public void randomSeriesAfterBusqueda() throws Exception {
        assertEquals("Aleatorios", ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(7).getText());
        // No leading titles are given here, so only the count of 8 and the single search hit are
        // checked.
        cards(7, R.id.listRandoms, 8, "tinta", "Mar de Tinta");
    }

    @Test
    public void tabsKeepTheirRowsAfterVisitingAnother() throws Exception {
        // Each tab is left for another and revisited; it must show the same count and, for tab 1,
        // the same first card.
        shows(select(7, R.id.listRandoms), 8);
        select(0, R.id.listRecientes);
        shows(select(7, R.id.listRandoms), 8);
        shows(select(1, R.id.listAR), 4, "Cazadores del Alba: Ocaso");
        select(7, R.id.listRandoms);
        shows(select(1, R.id.listAR), 4, "Cazadores del Alba: Ocaso");
    }

    @Test
    public void genresFilterAndOpenTheirSeries() throws Exception {
        ListView genres = select(3, R.id.listCategorias);
        shows(genres, 8, "Acción", "Aventura", "Comedia", "Drama");
        // The pager destroys the tab's view and makes it again: the genres are still shown
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment tab = null;
        // Looks up the genres fragment among all fragments; if there are several, the last one
        // wins.
        for (Fragment f : fm.getFragments()) if (f instanceof TabCategorias) tab = f;
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before the
        // lookup that follows.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        // The earlier list reference is stale after attach, so the list is read from the
        // fragment's new view.
        genres = tab.getView().findViewById(R.id.listCategorias);
        shows(genres, 8, "Acción");
        assertEquals(View.INVISIBLE, tab.getView().findViewById(R.id.loadingBtnCategorias).getVisibility());
        Home.searchView.setQuery("dra", true);
        shows(genres, 1, "Drama");
        Home.searchView.setQuery("", false);
        shows(genres, 8, "Acción");
        genres.getChildAt(0).performClick();
        CategoriaAnimes cat = next(CategoriaAnimes.class);
        // The first genre, Acción, is expected to pass category id "1".
        assertEquals("1", cat.getIntent().getStringExtra("cat"));
        assertEquals("Acción", ((TextView) cat.findViewById(R.id.tvCategoriaElegida)).getText().toString());
        shows((ViewGroup) cat.findViewById(R.id.listCategoriasAnimo), 3,
                "Cazadores del Alba", "Cazadores del Alba: Ocaso", "Crónicas del Reactor");
        // Opened without network: the error, and the spinner hidden
        offline();
        // Clicked again while offline, the genre opens a second CategoriaAnimes whose load fails.
        genres.getChildAt(0).performClick();
        CategoriaAnimes down = next(CategoriaAnimes.class);
        toast("Hubo un error al traer los animes revisa conexión de internet.");
        assertEquals(View.INVISIBLE, down.findViewById(R.id.loadingBtnCapitulosCategoria).getVisibility());
    }

    @Test
    public void searchBoxOpensTheAdvancedSearchWithItsFilters() throws Exception {
        RecyclerView grid = busqueda();
        pick(R.id.spinnerTipo, 2); // Película
        shows(grid, 2, "Viaje al Faro Azul", "El Jardín de Niebla");
        pick(R.id.spinnerOrden, 3); // Aleatorio
        // Random order has no fixed result, so it is checked through the log: entry 3 is expected
        // to send "&orden=4" exactly once.
        assertEquals(1, requests("&orden=4"));
        pick(R.id.spinnerOrden, 0); // A-Z
        shows(grid, 2, "El Jardín de Niebla", "Viaje al Faro Azul");
        Home.searchView.setQuery("faro", true);
        shows(grid, 1, "Viaje al Faro Azul");
        // Nothing found: the server's message
        pick(R.id.spinnerGeneros, 3); // Drama
        toast("No se encontraron animes con esa búsqueda.");
        // 0 rather than -1: the adapter is set but holds no rows.
        assertEquals(0, count(grid));
    }

    @Test
    public void theLastPageStopsPagingWithTheServersMessage() throws Exception {
        RecyclerView grid = busqueda();
        Home.searchView.setQuery("a", true);
        shows(grid, 8, "Cazadores del Alba: Ocaso", "Crónicas del Reactor", "Café Estelar");
        // Scrolled twice before the next page answers: one request
        grid.scrollBy(0, 2000);
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        toast("No se encontraron animes con esa búsqueda.");
        // The page=30 answer is the not-found message, so paging stops: there is no page=60
        // request, and later scrolls send nothing.
        assertEquals(0, requests("page=60"));
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loadingBtnBusqueda).getVisibility());
        assertEquals(8, count(grid));
        assertEquals(1, requests("page=30"));
        // A new search pages again
        Home.searchView.setQuery("e", true);
        shows(grid, 8);
        grid.scrollBy(0, 2000);
        // A new query resets paging, so one scroll sends page=30 again, making two.
        assertEquals(2, requests("page=30"));
    }

    /** How many advanced searches the tab has sent with this in their address. */
    private static int requests(String part) {
        int n = 0;
        // Counts log lines under the tag "Busqueda" whose message holds the part; it relies on the
        // tab logging each request address under that tag.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Busqueda")) if (l.msg.contains(part)) n++;
        return n;
    }

    @Test
    public void serverDownOrMalformedAnswerShowsAnError() throws Exception {
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with status OK but no list, so the request succeeds and only the
        // content is wrong.
        junk.createContext("/", ex -> {
            byte[] b = "{\"status\":\"OK\",\"id\":\"junk\"}".getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        junk.start();
        try {
            // Swaps only the port: the first ":digits/" becomes the closed port, for example
            // ":8080/" becomes ":54321/". Config.endpoint is static and shared, so the finally
            // puts it back for later tests.
            Config.endpoint = server.endpoint().replaceFirst(":\\d+/", ":" + closed.getLocalPort() + "/");
            Robolectric.buildActivity(Home.class).setup().visible();
            toast("Hubo un error al traer los animes recientes, revisa tu conexión de internet y reinicia la app.");
            Config.endpoint = server.endpoint().replaceFirst(":\\d+/", ":" + junk.getAddress().getPort() + "/");
            Robolectric.buildActivity(Home.class).setup().visible();
            toast("No pudimos cargar los últimos capítulos, por favor revisa tu internet y reinicia la app.");
        } finally {
            Config.endpoint = server.endpoint();
            junk.stop(0);
        }
    }
}
