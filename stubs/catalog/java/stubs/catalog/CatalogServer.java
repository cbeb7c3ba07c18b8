// Stand-in for the catalog server behind Config.endpoint: answers every *.php the app calls from
// catalog.json (class path), and serves the images (/img/) and episode files (/files/) it names.
package stubs.catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CatalogServer {
    static final int FILE_SIZE = 300 * 1024;

    final HttpServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final String base;
    final List<JSONObject> series = new ArrayList<>();
    final List<JSONObject> generos = new ArrayList<>();
    final Map<String, JSONObject> byId = new HashMap<>();
    // cid -> {series, episode}
    final Map<String, JSONObject[]> episodes = new LinkedHashMap<>();
    // Per user: view-later series ids and watched cids, most recent first; messaging tokens
    final Map<String, List<String>> later = new HashMap<>();
    final Map<String, List<String>> vistos = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final long seed = System.nanoTime();

    public CatalogServer(int port) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(readAll(CatalogServer.class.getResourceAsStream("/catalog.json")), "UTF-8"));
            JSONArray g = data.getJSONArray("generos");
            for (int i = 0; i < g.length(); i++) generos.add(g.getJSONObject(i));
            JSONArray s = data.getJSONArray("series");
            for (int i = 0; i < s.length(); i++) {
                JSONObject o = s.getJSONObject(i);
                series.add(o);
                byId.put(o.getString("id"), o);
                JSONArray eps = o.getJSONArray("episodios");
                for (int k = 0; k < eps.length(); k++)
                    episodes.put(eps.getJSONObject(k).getString("cid"), new JSONObject[]{o, eps.getJSONObject(k)});
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(lo, port), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        String host = lo.getHostAddress();
        base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort() + "/";
    }

    public void start() {
        server.start();
    }

    public String endpoint() {
        return base + "api/catalog/";
    }

    public static void main(String[] args) throws Exception {
        CatalogServer s = new CatalogServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.endpoint());
    }

    /* ------------------------------------ HTTP ------------------------------------ */

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/catalog/") && path.endsWith(".php")) {
                JSONObject r;
                synchronized (this) {
                    r = api(path.substring(13, path.length() - 4), query(ex));
                }
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                byte[] png = image(path.substring(5, path.length() - 4));
                send(ex, png == null ? 404 : 200, "image/png", png);
            } else if (path.startsWith("/files/") && path.endsWith(".mp4")
                    && episodes.containsKey(path.substring(7, path.length() - 4))) {
                file(ex, Integer.parseInt(path.substring(7, path.length() - 4)));
            } else {
                send(ex, 404, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", null);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (body == null) body = ("" + code).getBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // Deterministic bytes per episode
    void file(HttpExchange ex, int cid) throws IOException {
        byte[] b = new byte[FILE_SIZE];
        long x = cid;
        for (int i = 0; i < b.length; i++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            b[i] = (byte) (x >>> 56);
        }
        send(ex, 200, "video/mp4", b);
    }

    // p<id> cover, b<id> banner (wider), g<id> genre picture; one solid colour per id
    synchronized byte[] image(String name) throws IOException {
        if (!images.containsKey(name)) {
            if (!name.matches("[pbg][0-9]+")) return null;
            int id = Integer.parseInt(name.substring(1));
            char k = name.charAt(0);
            BufferedImage img = new BufferedImage(k == 'p' ? 200 : 640, k == 'p' ? 300 : k == 'b' ? 240 : 320, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((id * 0.618f + (k == 'g' ? 0.3f : 0)) % 1, 0.6f, k == 'g' ? 0.6f : 0.85f);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(name, out.toByteArray());
        }
        return images.get(name);
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /* ------------------------------------ API ------------------------------------ */

    JSONObject api(String name, Map<String, String> q) throws Exception {
        String search = q.get("search"), user = q.get("user"), id = q.get("id");
        switch (name) {
            case "getLastChapters": {
                List<JSONObject[]> eps = new ArrayList<>();
                for (JSONObject[] e : episodes.values())
                    if (matches(e[0].getString("titulo"), search)) eps.add(e);
                Collections.sort(eps, new Comparator<JSONObject[]>() {
                    @Override
                    public int compare(JSONObject[] a, JSONObject[] b) {
                        int c = b[1].optString("fecha").compareTo(a[1].optString("fecha"));
                        return c != 0 ? c : b[1].optInt("cid") - a[1].optInt("cid");
                    }
                });
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject[] e : eps) rows.add(chapterRow(e));
                return page(q, 20, rows, "No hay más capítulos recientes.");
            }
            case "getAnimesRecientes":
                return page(q, 10, cards(find("anime", search, "fecha", true)), "No hay más animes recientes.");
            case "getPopulares":
                return page(q, 10, cards(find(null, search, "popularidad", true)), "No hay más animes populares.");
            case "getPeliculas":
                return page(q, 10, cards(find("pelicula", search, "fecha", true)), "No hay más películas.");
            case "getOvas":
                return page(q, 10, cards(find("ova", search, "fecha", true)), "No hay más OVAs.");
            case "getRandoms": {
                List<JSONObject> l = find(null, search, "id", false);
                Collections.shuffle(l, new Random(seed));
                return page(q, 10, cards(l), "No hay más animes.");
            }
            case "getCategorias":
            case "getGeneros": {
                JSONArray a = new JSONArray();
                for (JSONObject g : generos)
                    if (matches(g.getString("nombre"), search))
                        a.put(new JSONObject().put("id", g.getString("id")).put("generoraw", g.getString("nombre"))
                                .put("portada", base + "img/g" + g.getString("id") + ".png"));
                return a.length() > 0 ? ok(a) : error("No se encontraron categorías.");
            }
            case "getAnimesByCat": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject s : find(null, null, "titulo", false))
                    if (hasGenres(s, q.get("cat"))) l.add(s);
                return page(q, 10, cards(l), "No hay más animes en esta categoría.");
            }
            case "advancedSearch": {
                String tipo = q.get("tipo");
                tipo = "1".equals(tipo) ? "anime" : "2".equals(tipo) ? "ova" : "3".equals(tipo) ? "pelicula" : null;
                String orden = q.get("orden");
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject s : "1".equals(orden) ? find(tipo, q.get("s"), "titulo", false)
                        : "2".equals(orden) ? find(tipo, q.get("s"), "titulo", true)
                        : find(tipo, q.get("s"), "3".equals(orden) ? "popularidad" : "fecha", true))
                    if (q.get("generos") == null || hasGenres(s, q.get("generos"))) l.add(s);
                return page(q, 30, cards(l), "No se encontraron animes con esa búsqueda.");
            }
            case "getAnimeChapters": {
                JSONObject s = byId.get(id);
                if (s == null) return error("No existe el anime.");
                List<JSONObject> eps = new ArrayList<>();
                JSONArray a = s.getJSONArray("episodios");
                for (int i = 0; i < a.length(); i++)
                    if (search == null || search.trim().equals(a.getJSONObject(i).getString("n"))) eps.add(a.getJSONObject(i));
                if (!"ASC".equalsIgnoreCase(q.get("order"))) Collections.reverse(eps);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject e : eps)
                    rows.add(new JSONObject().put("cid", e.getString("cid")).put("episodio", e.getString("n"))
                            .put("viewed", list(vistos, user).contains(e.getString("cid")) ? "1" : "0"));
                return page(q, 20, rows, "No hay más capítulos.");
            }
            case "getPersonalDataAnime": {
                JSONObject s = byId.get(id);
                if (s == null) return error("No existe el anime.");
                int count = 0;
                String last = "0", lastNum = "0";
                for (String cid : list(vistos, user))
                    if (episodes.get(cid)[0] == s) {
                        if (count++ == 0) {
                            last = cid;
                            lastNum = episodes.get(cid)[1].getString("n");
                        }
                    }
                JSONArray gens = new JSONArray();
                JSONArray gs = s.getJSONArray("generos");
                for (int i = 0; i < gs.length(); i++)
                    for (JSONObject g : generos)
                        if (g.getString("id").equals(gs.getString(i)))
                            gens.put(new JSONObject().put("id", g.getString("id")).put("generoraw", g.getString("nombre")));
                JSONArray rel = new JSONArray();
                JSONArray rs = s.getJSONArray("relacionados");
                for (int i = 0; i < rs.length(); i++)
                    rel.put(card(byId.get(rs.getJSONObject(i).getString("id"))).put("season", rs.getJSONObject(i).getString("season")));
                JSONObject o = new JSONObject().put("vistos", "" + count).put("idultimocap", last).put("ultimocap", lastNum)
                        .put("minotify", list(later, user).contains(id) ? "1" : "0").put("micalificacion", "0")
                        .put("calificacion", "" + Math.round(s.getInt("popularidad") / 2.0) / 10.0)
                        .put("estado", s.getString("estado")).put("generos", gens.toString()).put("relacionados", rel.toString());
                return ok(new JSONArray().put(o));
            }
            case "ViewLater":
                if (!byId.containsKey(id)) return refused("No existe el anime.");
                if (list(later, user).contains(id)) return refused("El anime ya está en tu lista.");
                list(later, user).add(0, id);
                return ok(new JSONArray());
            case "stopWatching":
                if (!list(later, user).remove(id)) return refused("El anime no está en tu lista.");
                return ok(new JSONArray());
            case "getViewLater": {
                List<JSONObject> l = new ArrayList<>();
                for (String sid : list(later, user)) l.add(byId.get(sid));
                return l.isEmpty() ? refused("No tienes animes guardados.") : page(q, 10, cards(l), "");
            }
            case "getAnimeFromNotifications": {
                // Saved series with episodes the user hasn't watched, newest episode first
                final Map<JSONObject, String> newest = new HashMap<>();
                for (String sid : list(later, user))
                    for (JSONObject[] e : episodes.values())
                        if (e[0] == byId.get(sid) && !list(vistos, user).contains(e[1].getString("cid"))
                                && e[1].getString("fecha").compareTo(newest.containsKey(e[0]) ? newest.get(e[0]) : "") > 0)
                            newest.put(e[0], e[1].getString("fecha"));
                List<JSONObject> l = new ArrayList<>(newest.keySet());
                Collections.sort(l, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return newest.get(b).compareTo(newest.get(a));
                    }
                });
                return l.isEmpty() ? refused("No tienes notificaciones.") : page(q, 10, cards(l), "");
            }
            case "ActToken":
                if (user == null || q.get("fbid") == null) return error("Faltan datos.");
                tokens.put(user, q.get("fbid"));
                return ok(new JSONArray());
            case "getEpisodio": {
                JSONObject[] e = episodes.get(id);
                if (e == null) return error("No existe el episodio.");
                if (user != null) {
                    list(vistos, user).remove(id);
                    list(vistos, user).add(0, id);
                }
                JSONArray players = new JSONArray();
                JSONArray ps = e[1].getJSONArray("players");
                for (int i = 0; i < ps.length(); i++) {
                    String url = ps.getJSONObject(i).getString("url");
                    players.put(new JSONObject().put("nombre", ps.getJSONObject(i).getString("name"))
                            .put("url", url.startsWith("http") ? url : base + url));
                }
                return ok(new JSONArray().put(new JSONObject().put("cid", id).put("episodio", e[1].getString("n"))
                        .put("titulo", e[0].getString("titulo")).put("anime_id", e[0].getString("id"))
                        .put("descarga", base + "files/" + id + ".mp4").put("reproductores", players.toString())));
            }
            case "getUltimosVistos": {
                List<JSONObject> rows = new ArrayList<>();
                for (String cid : list(vistos, user)) rows.add(chapterRow(episodes.get(cid)));
                return page(q, 10, rows, "Aún no has visto ningún episodio.");
            }
            default:
                return error("Servicio desconocido.");
        }
    }

    /* ---------------------------------- helpers ---------------------------------- */

    List<String> list(Map<String, List<String>> m, String user) {
        if (!m.containsKey(user)) m.put(user, new ArrayList<String>());
        return m.get(user);
    }

    static boolean matches(String text, String search) {
        return search == null || text.toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT));
    }

    static boolean hasGenres(JSONObject s, String ids) throws JSONException {
        if (ids == null) return false;
        String own = "," + s.getJSONArray("generos").join(",") + ",";
        for (String g : ids.split(","))
            if (!own.contains("," + g.trim() + ",")) return false;
        return true;
    }

    // Series of a type (null = all) whose title holds the search, sorted by a field
    List<JSONObject> find(String tipo, String search, final String field, final boolean desc) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : series)
            if ((tipo == null || tipo.equals(s.getString("tipo"))) && matches(s.getString("titulo"), search)) l.add(s);
        Collections.sort(l, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                Object x = a.opt(field), y = b.opt(field);
                int c = x instanceof Number ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                        : x.toString().compareToIgnoreCase(y.toString());
                return desc ? -c : c;
            }
        });
        return l;
    }

    JSONObject card(JSONObject s) throws JSONException {
        String id = s.getString("id");
        return new JSONObject().put("id", id).put("titulo", s.getString("titulo")).put("sinopsis", s.getString("sinopsis"))
                .put("img_portada", base + "img/p" + id + ".png").put("img_size", base + "img/b" + id + ".png");
    }

    List<JSONObject> cards(List<JSONObject> l) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject s : l) r.add(card(s));
        return r;
    }

    JSONObject chapterRow(JSONObject[] e) throws JSONException {
        return new JSONObject().put("cid", e[1].getString("cid")).put("titulo", e[0].getString("titulo"))
                .put("episodio", e[1].getString("n")).put("img_portada", base + "img/p" + e[0].getString("id") + ".png");
    }

    static JSONObject page(Map<String, String> q, int size, List<JSONObject> rows, String msg) throws JSONException {
        int from = q.get("page") == null ? 0 : Math.max(0, Integer.parseInt(q.get("page")));
        JSONArray a = new JSONArray();
        for (int i = from; i < rows.size() && i < from + size; i++) a.put(rows.get(i));
        return a.length() > 0 ? ok(a) : error(msg);
    }

    static JSONObject ok(JSONArray a) throws JSONException {
        return new JSONObject().put("status", "OK").put("id", a.toString());
    }

    // For callers that show a non-OK "status" as is (ViewLater, stopWatching, AnimesPendientes)
    static JSONObject refused(String msg) throws JSONException {
        return new JSONObject().put("status", msg).put("msg", msg);
    }

    static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("msg", msg);
    }
}
