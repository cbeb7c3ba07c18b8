package anime.app.com.appnimu;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.catalog.CatalogServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared ground of the tests: one catalog stand-in per run, and the system's part in starting activities and services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected static CatalogServer server;

    @BeforeClass
    public static void startCatalog() throws Exception {
        if (server == null) {
            server = new CatalogServer(0);
            server.start();
        }
        anime.app.com.appnimu.Clases.Config.endpoint = server.endpoint();
    }

    /** The catalog stand-in again, after offline() or answering(). */
    @After
    public void online() {
        anime.app.com.appnimu.Clases.Config.endpoint = server.endpoint();
        if (proxy != null) proxy.stop(0);
        proxy = null;
    }

    /** Points the app at a loopback port where nothing listens, as when the network is down. */
    protected static void offline() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        anime.app.com.appnimu.Clases.Config.endpoint = server.endpoint().replaceFirst(":\\d+/", ":" + closed.getLocalPort() + "/");
    }

    private static HttpServer proxy;

    /** Points the app at a server that answers this call (e.g. "getGeneros") with the body and hands the others to the stand-in. */
    protected static void answering(final String call, final String body) throws Exception {
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            byte[] b = body.getBytes("UTF-8");
            if (!ex.getRequestURI().getPath().endsWith("/" + call + ".php"))
                try (InputStream in = new URL(new URL(server.endpoint()), ex.getRequestURI().toString()).openStream()) {
                    b = in.readAllBytes();
                }
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        proxy.start();
        anime.app.com.appnimu.Clases.Config.endpoint = server.endpoint().replaceFirst(":\\d+/", ":" + proxy.getAddress().getPort() + "/");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (Volley and AsyncTask answers arrive there). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Creates, starts and shows the activity that the last startActivity asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity started", i != null && i.getComponent() != null);
        assertTrue(i.getComponent().getClassName(), type.getName().equals(i.getComponent().getClassName()));
        return Robolectric.buildActivity(type, i).setup().visible().get();
    }

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application runningIn;

    /**
     * Delivers every pending startService as the system does: the first start of a service creates
     * it, later starts reach onStartCommand of that running instance (one per test's application).
     */
    protected static List<Service> startServices() throws Exception {
        if (runningIn != app()) {
            running.clear();
            runningIn = app();
        }
        List<Service> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> s = running.get(c);
            if (s == null) running.put(c, s = Robolectric.buildService(c, i).create());
            started.add(s.withIntent(i).startCommand(0, 1).get());
        }
        return started;
    }

    /** The texts of a view tree, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(texts(((ViewGroup) v).getChildAt(k)));
        return out;
    }
}
