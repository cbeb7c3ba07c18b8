/*
 * Robolectric tests that drive the download feature from the episode screen to playback, against
 * the shared catalog server and local HTTP servers the tests start themselves. Each test starts
 * from a visible Home and an emptied store: Home.boxTAnime holds series rows and Home.boxTCaps
 * holds episode rows linked by the series id. download() taps VerEpisodio's button, records the
 * DownloaderService start intent in `sent`, and waits until the episode row appears in the store.
 * serve() returns a server gated by a semaphore, so a download can be held at half its body while
 * pause, resume and cancel are exercised from the Descargas list. The helpers build on one
 * another: episode() uses download() and series(), and series() uses descargas().
 */
package anime.app.com.appnimu;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import anime.app.com.appnimu.Adapters.DownladerProgressListAdapter;
import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.Clases.DonwloadsHolder;
import anime.app.com.appnimu.Fragments.DownloadedChapters;
import anime.app.com.appnimu.Fragments.FullscreenActivity;
import anime.app.com.appnimu.Fragments.VerEpisodio;
import anime.app.com.appnimu.Fragments.VerEpisodioDescargado;
import anime.app.com.appnimu.Services.DownloaderService;
import anime.app.com.appnimu.TabHolders.Descargas;
import anime.app.com.appnimu.TabHolders.Home;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTest {
    private Home home;
    /**
     * Last start intent for DownloaderService seen by download(); the first test reads its extras
     * to check what VerEpisodio sends.
     */
    private Intent sent;

    @Before
    public void openHome() throws Exception {
        // The store is emptied after Home is built and its services have run, so counts such as
        // animes().size() only see rows written by the test itself.
        home = org.robolectric.Robolectric.buildActivity(Home.class).setup().visible().get();
        startServices();
        Home.boxTCaps.removeAll();
        Home.boxTAnime.removeAll();
    }

    @SuppressWarnings("unchecked")
    private static List<TablaCapitulos> caps() {
        // Reads the box again on each call, so waitFor predicates that use it see rows written
        // since the last check.
        return Home.boxTCaps.getAll();
    }

    @SuppressWarnings("unchecked")
    private static List<TablaAnimes> animes() {
        return Home.boxTAnime.getAll();
    }

    private static TablaCapitulos stored(String ruta) {
        // Returns the first row whose path equals ruta, or null; waitFor uses that null as "not
        // stored yet".
        for (TablaCapitulos c : caps()) if (c.getRuta().equals(ruta)) return c;
        return null;
    }

    private static String file(String cid) {
        // Derives a file URL from the catalog endpoint by replacing its path segment, e.g.
        // ".../api/catalog/" with cid "301" becomes ".../files/301.mp4".
        return server.endpoint().replace("api/catalog/", "files/" + cid + ".mp4");
    }

    private static byte[] get(String url) throws Exception {
        // Synchronous fetch of the full body, used as the expected bytes that a downloaded file on
        // disk is compared with.
        return new OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().body().bytes();
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Read from Robolectric's shadow manager; null while no notification with that id has been
        // posted.
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        // Takes the first entry of texts() for each child view, so it covers only the rows
        // currently laid out, not every item in the adapter.
        for (int k = 0; k < l.getChildCount(); k++) out.add(texts(l.getChildAt(k)).get(0));
        return out;
    }

    /** The status text of the only row of "En Curso", "" without one. */
    private static String status(ListView l) {
        return l.getChildCount() == 1 ? ((TextView) l.getChildAt(0).findViewById(R.id.txtProgress)).getText().toString() : "";
    }

    private static void tap(ListView l, int k) {
        // k serves as both the position and the row id of the click.
        l.performItemClick(l.getChildAt(k), k, k);
    }

    /** VerEpisodio opened with the extras the app sends, its download button, the service until the episode is stored; the file. */
    private String download(String cid) throws Exception {
        home.startActivity(new Intent(home, VerEpisodio.class).putExtra("Episodio", "Episodio " + cid).putExtra("Id", cid));
        final View b = next(VerEpisodio.class).findViewById(R.id.btnDescargarVE);
        // The button is only checked once visible, since it appears after the episode finishes
        // loading.
        waitFor(() -> b.getVisibility() == View.VISIBLE);
        b.performClick();
        // peek reads the queued service intent without removing it, so the startServices call
        // below still has it to run.
        sent = shadowOf(app()).peekNextStartedService();
        final String folder = sent.getStringExtra("Folder");
        startServices();
        // Returns only once the service has written the episode row for the target path, so
        // callers can query the store right away.
        waitFor(() -> stored(folder) != null);
        return folder;
    }

    private Descargas descargas() throws Exception {
        home.findViewById(R.id.nav_descargas).performClick();
        Descargas d = next(Descargas.class);
        startServices();
        return d;
    }

    /** DownloadedChapters of a stored series, tapped in the "Descargados" tab. */
    private DownloadedChapters series(String name) throws Exception {
        ListView l = descargas().findViewById(R.id.listDescargados);
        // The row is found by its displayed name, so the tap does not depend on the order of the
        // series rows.
        tap(l, rows(l).indexOf(name));
        return next(DownloadedChapters.class);
    }

    /** A downloaded episode's screen, reached through Descargas and the series' list. */
    private VerEpisodioDescargado episode(String cid) throws Exception {
        download(cid);
        // After the store is emptied, one download leaves a single series, so the first series and
        // the first episode row are the ones just downloaded.
        tap((ListView) series(animes().get(0).getNombre()).findViewById(R.id.lvChaptesAnimeDC), 0);
        return next(VerEpisodioDescargado.class);
    }

    /** A file server on loopback; a 200 sends half the body before it waits for a permit, other codes wait first. */
    private static HttpServer serve(final int code, final byte[] body, final Semaphore gate, final AtomicInteger hits) throws Exception {
        // Port 0 lets the system choose a free loopback port; url() reads it back.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a second request be served while an earlier handler is still blocked
        // on the gate.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", ex -> {
            // Counted before any wait, so the test can see that a request arrived while the server
            // is still holding it.
            hits.incrementAndGet();
            if (code != 200) gate.acquireUninterruptibly();
            // A length of -1 sends headers with no body, which is used for error codes.
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                OutputStream out = ex.getResponseBody();
                // The first half is flushed so the client can report progress before the gate
                // opens, e.g. a 7-byte body sends 3 bytes now and the other 4 after a permit.
                out.write(body, 0, body.length / 2);
                out.flush();
                gate.acquireUninterruptibly();
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            ex.close();
        });
        s.start();
        return s;
    }

    private static String url(HttpServer s) {
        // The context is mounted at "/", so any path is served; "/x.mp4" only gives the URL a file
        // name.
        return "http://" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort() + "/x.mp4";
    }

    /** The start intent VerEpisodio sends, for a URL of the test's own. */
    private static void enqueue(String url, String folder) throws Exception {
        // Uses the same extra keys as VerEpisodio; the names "Prueba 1" and "Prueba" are what the
        // "En Curso" row title is later built from.
        app().startService(new Intent(app(), DownloaderService.class).putExtra("URL", url).putExtra("Folder", folder)
                .putExtra("Titulo", "T").putExtra("Anime", "9").putExtra("Capitulo", "Prueba 1").putExtra("TitleAnime", "Prueba"));
        startServices();
    }

    @Test
    public void verEpisodioDownloadsThroughTheServiceIntoTheStore() throws Exception {
        // Clears earlier broadcasts, so the progress check at the end only matches broadcasts sent
        // during this test.
        shadowOf(app()).clearBroadcastIntents();
        final String folder = download("301");
        assertEquals(file("301"), sent.getStringExtra("URL"));
        assertEquals("Episodio 301", sent.getStringExtra("Titulo"));
        assertEquals("3", sent.getStringExtra("Anime"));
        assertEquals("Café Estelar - Episodio 1", sent.getStringExtra("Capitulo"));
        assertEquals("Café Estelar", sent.getStringExtra("TitleAnime"));
        // The path ends in the series id and the episode id joined by an underscore, here
        // "3_301.mp4".
        assertTrue(folder, folder.endsWith("/3_301.mp4"));
        // The notification id is computed from the same URL and path as the download, so the
        // notification the service posted can be looked up.
        final int id = new com.tonyodev.fetch2.Request(file("301"), folder).getId();
        waitFor(() -> notification(id) != null && text(notification(id)).equals("Descarga completada"));
        // The file on disk must match the served bytes exactly, not just exist.
        assertArrayEquals(get(file("301")), Files.readAllBytes(new File(folder).toPath()));
        assertEquals("C. Café Estelar - Episodio 1 - Café Estelar", String.valueOf(notification(id).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(1, animes().size());
        TablaAnimes serie = animes().get(0);
        assertEquals("Café Estelar", serie.getNombre());
        assertEquals("3", serie.getNombreid());
        TablaCapitulos cap = stored(folder);
        assertEquals("Café Estelar - Episodio 1", cap.getNombre());
        assertEquals(serie.getId(), cap.getIdanime());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(bc -> "com.appnime.com.appnimu.updateprogress".equals(bc.getAction())));

        // A second episode of the series: one more episode row under the same series row
        String second = download("302");
        assertEquals(1, animes().size());
        assertEquals(2, caps().size());
        assertEquals(serie.getId(), stored(second).getIdanime());
        assertEquals("Café Estelar - Episodio 2", stored(second).getNombre());
        // Reads the private listener list of the shared fetch instance; it must be empty once both
        // downloads have finished.
        assertTrue(((List<?>) ReflectionHelpers.getField(DownloaderService.fetch, "listeners")).isEmpty());
    }

    @Test
    public void aRepeatedDownloadAndAnEpisodeNameOfAnotherSeriesAreStored() throws Exception {
        // A row named like the test episode "Prueba 1" already exists under another series, to
        // show that the name alone does not block storing the new one.
        TablaAnimes otra = new TablaAnimes(0, "Otra", "7");
        Home.boxTAnime.put(otra);
        Home.boxTCaps.put(new TablaCapitulos(0, "Prueba 1", "/otra.mp4", otra.getId(), 0, 0));
        Semaphore gate = new Semaphore(0);
        AtomicInteger hits = new AtomicInteger();
        HttpServer s = serve(200, get(file("302")), gate, hits);
        final File f = new File(app().getFilesDir(), "again.mp4");
        try {
            enqueue(url(s), f.getPath());
            // Wait until the first request is held mid-body before starting the same download
            // again.
            waitFor(() -> hits.get() == 1);
            // The same episode again while the first is still held: the new download goes on
            enqueue(url(s), f.getPath());
            waitFor(() -> hits.get() == 2);
            // Ten permits are more than the held handlers need, so every request can finish.
            gate.release(10);
            waitFor(() -> stored(f.getPath()) != null);
        } finally {
            // Released again and stopped even when an assertion fails, so no handler thread stays
            // blocked on the gate.
            gate.release(10);
            s.stop(0);
        }
        assertArrayEquals(get(file("302")), Files.readAllBytes(f.toPath()));
        assertEquals("Prueba 1", stored(f.getPath()).getNombre());
        // Two rows: the one placed beforehand and a single row for the repeated path.
        assertEquals(2, caps().size());
    }

    @Test
    public void descargasTabsFollowAndActOnDownloads() throws Exception {
        download("301");
        download("501");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        final RecyclerView populares = home.findViewById(R.id.listPopulares);
        waitFor(() -> populares.getAdapter().getItemCount() == 8);
        Descargas d = descargas();
        assertEquals(Arrays.asList("En Curso", "Descargados", "Info"), texts(d.findViewById(R.id.tabsDownload)));
        assertTrue(((TextView) d.findViewById(R.id.textInfo)).getText().toString().startsWith("Bienvenido al sistema de descargas"));

        // En Curso: a download held half-way by a gated server, with the catalog's bytes
        final ListView list = d.findViewById(R.id.listDownloads);
        Semaphore gate = new Semaphore(0);
        AtomicInteger hits = new AtomicInteger();
        HttpServer s = serve(200, get(file("302")), gate, hits);
        final File f = new File(app().getFilesDir(), "gated.mp4");
        try {
            enqueue(url(s), f.getPath());
            final int id = new com.tonyodev.fetch2.Request(url(s), f.getPath()).getId();
            // The status must read as a percent, then the downloaded megabytes with two decimals,
            // then the total of the 302 file as 0.29Mb, showing the row is held part way.
            waitFor(() -> status(list).matches("\\d+% - 0\\.\\d\\dMb/0\\.29Mb"));
            View row = list.getChildAt(0);
            assertEquals("C. Prueba 1 - Prueba", texts(row).get(0));
            String t = status(list);
            // The progress bar value must equal the percent shown in the status text.
            assertEquals(Integer.parseInt(t.substring(0, t.indexOf('%'))), ((ProgressBar) row.findViewById(R.id.progressDownload)).getProgress());
            Notification n = notification(id);
            // The notification's maximum progress is the body length in bytes, not a percent.
            assertEquals(get(file("302")).length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

            row.findViewById(R.id.btnPause).performClick();
            waitFor(() -> status(list).equals("Descarga Pausada."));
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btnResume).getVisibility());
            assertEquals("Descarga pausada", text(notification(id)));

            list.getChildAt(0).findViewById(R.id.btnResume).performClick();
            // A second hit shows that resuming opened a new request instead of reusing the held
            // one.
            waitFor(() -> hits.get() == 2 && status(list).matches("\\d+% - .*"));

            list.getChildAt(0).findViewById(R.id.btnCancel).performClick();
            waitFor(() -> list.getChildCount() == 0 && "Descarga eliminada".equals(text(notification(id))));
            // Cancelling also deletes the partly written file.
            assertFalse(f.exists());
        } finally {
            gate.release(10);
            s.stop(0);
        }

        // Descargados: the stored series, narrowed by name with Home's search box once its tab is shown; a tap opens its episodes
        ListView stored = d.findViewById(R.id.listDescargados);
        assertEquals(Arrays.asList("Café Estelar", "Robots de Papel"), rows(stored));
        Home.searchView.setQuery("Robots", true);
        waitFor(() -> populares.getAdapter().getItemCount() == 1);
        // The query filtered Home's list but not the stored series, because the "Descargados" tab
        // was not shown yet.
        assertEquals(2, rows(stored).size());
        ((TabLayout) d.findViewById(R.id.tabsDownload)).getTabAt(1).select();
        Home.searchView.setQuery("Robots", true);
        waitFor(() -> rows(stored).equals(Arrays.asList("Robots de Papel")));
        // An empty query brings back both series.
        Home.searchView.setQuery("", false);
        waitFor(() -> rows(stored).size() == 2);
        tap(stored, 1);
        DownloadedChapters dc = next(DownloadedChapters.class);
        assertEquals("Robots de Papel", ((TextView) dc.findViewById(R.id.tvTitleAnimeDC)).getText().toString());
    }

    @Test
    public void aRecycledRowShowsTheButtonsOfItsOwnDownload() {
        // The second holder is the in-progress one, with status "50%".
        ArrayList<DonwloadsHolder> l = new ArrayList<>(Arrays.asList(new DonwloadsHolder("A", 100, "Descarga Completa.", 10, 1, 4),
                new DonwloadsHolder("B", 50, "50%", 10, 2, 2)));
        DownladerProgressListAdapter a = new DownladerProgressListAdapter(home, R.layout.download_progress_layout, l);
        // The in-progress row is drawn into the view first made for the completed row, so any
        // buttons left visible from that row would show here.
        View row = a.getView(1, a.getView(0, null, new ListView(home)), new ListView(home));
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE), Arrays.asList(row.findViewById(R.id.btnPause).getVisibility(),
                row.findViewById(R.id.btnResume).getVisibility(), row.findViewById(R.id.btnCancel).getVisibility(), row.findViewById(R.id.btnClean).getVisibility()));
    }

    @Test
    public void leavingDescargasUnregistersItsReceiver() {
        // Reads LocalBroadcastManager's private receiver map; its size after a full
        // create-to-destroy cycle of Descargas must equal the size before.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app()), "mReceivers");
        int before = receivers.size();
        Robolectric.buildActivity(Descargas.class).setup().pause().stop().destroy();
        assertEquals(before, receivers.size());
    }

    @Test
    public void downloadedChaptersListsSearchesOpensAndDeletes() throws Exception {
        // Two episodes of one series and one of another, so deleting a series can be checked
        // against the one that stays.
        String one = download("301"), two = download("302");
        download("501");
        DownloadedChapters dc = series("Café Estelar");
        final ListView l = dc.findViewById(R.id.lvChaptesAnimeDC);
        assertEquals(Arrays.asList("Café Estelar - Episodio 1", "Café Estelar - Episodio 2"), rows(l));
        EditText search = dc.findViewById(R.id.searchInputDC);
        search.setText("Café Estelar - Episodio 2");
        dc.findViewById(R.id.btnBuscarCapDC).performClick();
        waitFor(() -> rows(l).equals(Arrays.asList("Café Estelar - Episodio 2")));
        search.setText("Episodio 2");
        dc.findViewById(R.id.btnBuscarCapDC).performClick();
        // A trailing part of the name finds nothing, so the search does not match just any
        // substring.
        waitFor(() -> l.getChildCount() == 0);
        search.setText("");
        dc.findViewById(R.id.btnBuscarCapDC).performClick();
        // An empty search lists all episodes again.
        waitFor(() -> l.getChildCount() == 2);

        tap(l, 1);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(VerEpisodioDescargado.class.getName(), i.getComponent().getClassName());
        assertEquals("Café Estelar - Episodio 2", i.getStringExtra("Capitulo"));
        assertEquals("Café Estelar", i.getStringExtra("Anime"));
        assertEquals(stored(two).getId(), i.getLongExtra("Id", 0));
        assertEquals(stored(two).getIdanime(), i.getLongExtra("IdAnime", 0));
        assertEquals(two, i.getStringExtra("Ruta"));
        // The -1 defaults prove the flags are present and sent as 0.
        assertEquals(0, i.getIntExtra("Visto", -1));
        assertEquals(0, i.getIntExtra("LastMinute", -1));

        // borrar: every file and row of the series go, the other series stays
        dc.findViewById(R.id.btnBorrarAnimeDC).performClick();
        assertTrue(dc.isFinishing());
        assertFalse(new File(one).exists() || new File(two).exists());
        assertEquals(1, animes().size());
        assertEquals("Robots de Papel", animes().get(0).getNombre());
        assertEquals(1, caps().size());
    }

    @Test
    public void storedRowsWhoseFilesAreGone() throws Exception {
        File kept = new File(app().getFilesDir(), "8_801.mp4");
        // Only the first file is created; the second path never exists on disk.
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        File gone = new File(app().getFilesDir(), "8_802.mp4");
        TablaAnimes serie = new TablaAnimes(0, "Mar de Tinta", "8");
        Home.boxTAnime.put(serie);
        TablaAnimes otra = new TablaAnimes(0, "Otra", "7");
        Home.boxTAnime.put(otra);
        Home.boxTCaps.put(new TablaCapitulos(0, "Mar de Tinta - Episodio 1", kept.getPath(), serie.getId(), 0, 0));
        Home.boxTCaps.put(new TablaCapitulos(0, "Mar de Tinta - Episodio 2", gone.getPath(), serie.getId(), 0, 0));
        // The other series' row shares the kept file's path, so its survival below cannot depend
        // on its file existing.
        Home.boxTCaps.put(new TablaCapitulos(0, "Otra - Episodio 1", kept.getPath(), otra.getId(), 0, 0));

        // A row whose file was removed is dropped from the store and not listed
        DownloadedChapters dc = series("Mar de Tinta");
        assertEquals(Arrays.asList("Mar de Tinta - Episodio 1"), rows((ListView) dc.findViewById(R.id.lvChaptesAnimeDC)));
        assertNull(stored(gone.getPath()));

        // Deleting a series whose file went meanwhile still removes all its rows
        assertTrue(kept.delete());
        dc.findViewById(R.id.btnBorrarAnimeDC).performClick();
        assertEquals(1, animes().size());
        assertEquals("Otra", animes().get(0).getNombre());
        assertEquals(1, caps().size());
        assertEquals("Otra - Episodio 1", caps().get(0).getNombre());
    }

    @Test
    public void verEpisodioDescargadoMarksWatchedAndPlays() throws Exception {
        VerEpisodioDescargado ved = episode("301");
        assertEquals("Café Estelar", ((TextView) ved.findViewById(R.id.tvAnimeVED)).getText().toString());
        assertEquals("Café Estelar - Episodio 1", ((TextView) ved.findViewById(R.id.tvCapituloVED)).getText().toString());
        TablaCapitulos cap = caps().get(0);
        assertEquals(0, cap.getVisto());
        ved.findViewById(R.id.btnPlayVED).performClick();
        // The watched flag is saved in the click itself, before the player screen is checked.
        assertEquals(1, stored(cap.getRuta()).getVisto());
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(cap.getRuta(), i.getStringExtra("Ruta"));
    }

    @Test
    public void fullscreenPlaysTheFileGoesBackAndHidesTheBars() throws Exception {
        episode("301").findViewById(R.id.btnPlayVED).performClick();
        FullscreenActivity fs = next(FullscreenActivity.class);
        BetterVideoPlayer player = fs.findViewById(R.id.bvp);
        // The player's private source field must be the Uri of the stored file path.
        assertEquals(Uri.fromFile(new File(caps().get(0).getRuta())), ReflectionHelpers.getField(player, "source"));
        Toolbar bar = player.getToolbar();
        // The bars are still shown right after start; they are only hidden once the main looper
        // has run 500 ms of delayed work.
        assertEquals(0, player.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                player.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        assertFalse(fs.isFinishing());
        // Clicks every ImageButton in the player toolbar, which includes its back button, and that
        // must finish the screen.
        for (int k = 0; k < bar.getChildCount(); k++)
            if (bar.getChildAt(k) instanceof ImageButton) bar.getChildAt(k).performClick();
        assertTrue(fs.isFinishing());
    }

    @Test
    public void aFailingDownloadIsRetriedOnEveryError() throws Exception {
        final ListView list = descargas().findViewById(R.id.listDownloads);
        // While it retries, a row shows either the queue text or zero progress with a negative
        // total.
        final String retrying = "En cola de espera\\.|0% - 0\\.00Mb/-0\\.00Mb";
        Semaphore gate = new Semaphore(0);
        final AtomicInteger hits = new AtomicInteger();
        // Error codes block before responding, so each permit lets one held request answer 404 and
        // the next retry arrive.
        HttpServer s = serve(404, null, gate, hits);
        File f = new File(app().getFilesDir(), "404.mp4");
        try {
            enqueue(url(s), f.getPath());
            waitFor(() -> hits.get() == 1 && status(list).matches(retrying));
            // Two permits answer two requests, which brings the count to three hits.
            gate.release(2);
            waitFor(() -> hits.get() == 3 && status(list).matches(retrying));
            assertFalse(f.exists());
            // A failed download writes no file and no row in the store.
            assertTrue(caps().isEmpty() && animes().isEmpty());
            list.getChildAt(0).findViewById(R.id.btnCancel).performClick();
            waitFor(() -> list.getChildCount() == 0);
        } finally {
            gate.release(10);
            s.stop(0);
        }
    }
}
