/*
 * Shows one episode: its title from the "Episodio" extra, the players that getEpisodio.php returns
 * for the "Id" extra, and a download button. makeQuery fetches the episode once from onCreate. Its
 * answer fills cid, episodio, titulo, animeId and descarga, adds a Reproductor for each entry of
 * "reproductores", and makes the button visible. Tapping a player opens its URL with ACTION_VIEW.
 * The button calls descargar, which sends the download URL, a target path and display names to
 * DownloaderService.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.ReproductoresListAdapter;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.Clases.Reproductor;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Services.DownloaderService;
import anime.app.com.appnimu.TabHolders.Home;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerEpisodio extends AppCompatActivity {
    /**
     * A new queue is made in each onCreate and stored here.
     */
    public static RequestQueue queue;
    Context ctx;
    TextView tvEpisodio;
    ListView lv;
    Button btnDescargar;
    FloatingActionButton loadingBtn;
    /**
     * Filled in the order the server lists the players, so a row position indexes it directly.
     */
    ArrayList<Reproductor> list;
    ReproductoresListAdapter adapter;
    // Episode data from getEpisodio, used by the download button.
    String cid, episodio, titulo, animeId, descarga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_episodio);
        ctx = getApplicationContext();
        queue = Volley.newRequestQueue(ctx);
        tvEpisodio = findViewById(R.id.tvEpisodioVE);
        lv = findViewById(R.id.lvReproductoresVE);
        btnDescargar = findViewById(R.id.btnDescargarVE);
        loadingBtn = findViewById(R.id.loadingBtnVE);
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animationB = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animationB.setRepeatCount(ObjectAnimator.INFINITE);
        animationB.setDuration(1500);
        animationB.start();
        // The intent must carry extras: "Episodio" is shown here, and "Id" is read again by
        // makeQuery.
        tvEpisodio.setText(getIntent().getExtras().getString("Episodio"));
        list = new ArrayList<>();
        adapter = new ReproductoresListAdapter(getApplicationContext(), R.layout.list_reproductores, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL goes to whichever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(position).getUrl())));
            }
        });
        // Shown only once the episode has answered, so descarga is known.
        btnDescargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descargar();
            }
        });
        makeQuery();
    }

    public void makeQuery(){
        String url = Config.endpoint + "getEpisodio.php?id=" + getIntent().getExtras().getString("Id") +
                "&user=" + Home.userid + "&version=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("OK")){
                                // Only the first element of the decoded array is used.
                                JSONObject item = new JSONArray(response.getString("id")).getJSONObject(0);
                                cid = item.getString("cid");
                                episodio = item.getString("episodio");
                                titulo = item.getString("titulo");
                                animeId = item.getString("anime_id");
                                // descarga is the download URL that descargar sends to the service
                                // as "URL".
                                descarga = item.getString("descarga");
                                // "reproductores" is itself a JSON array encoded as a string.
                                JSONArray reps = new JSONArray(item.getString("reproductores"));
                                for (int i = 0; i < reps.length(); i++){
                                    JSONObject rep = reps.getJSONObject(i);
                                    list.add(new Reproductor(rep.getString("nombre"), rep.getString("url")));
                                }
                                btnDescargar.setVisibility(View.VISIBLE);
                            } else {
                                // On a status other than OK the server's msg is shown, and the
                                // list and button stay as they were.
                                Toast.makeText(ctx, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            // A parse failure keeps whatever was read before it. If
                            // "reproductores" fails, for example, descarga is already set but the
                            // button is never shown.
                            Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                        } finally {
                            // Runs after every answer, so the spinner hides even when nothing was
                            // added.
                            adapter.notifyDataSetChanged();
                            loadingBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ctx is the application context set in onCreate.
                if (ctx!=null){
                    Toast.makeText(ctx, "Hubo un error al traer el episodio revisa " +
                            "conexión de internet.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Volley delivers both listeners on the main thread, so they may touch views directly.
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(request);
    }

    public void descargar(){
        // This is an explicit intent; if the service is already running, the intent reaches its
        // onStartCommand.
        Intent dl = new Intent(getApplicationContext(), DownloaderService.class);
        dl.putExtra("URL", descarga);
        // getRootDirPath only uses the context it is given.
        dl.putExtra("Folder", new DownloaderService().getRootDirPath(ctx) + "/" + animeId + "_" + cid + ".mp4");
        // "Titulo" carries the title the caller passed in, not the one from the server.
        dl.putExtra("Titulo", getIntent().getExtras().getString("Episodio"));
        // "Anime" carries the series id, while "TitleAnime" below carries its name.
        dl.putExtra("Anime", animeId);
        // The service matches stored episodes by this name alone, so it carries the series title.
        dl.putExtra("Capitulo", titulo + " - Episodio " + episodio);
        dl.putExtra("TitleAnime", titulo);
        startService(dl);
    }
}
