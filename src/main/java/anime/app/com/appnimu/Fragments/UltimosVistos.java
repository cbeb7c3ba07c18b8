/*
 * Lists the user's recently watched episodes from getUltimosVistos.php, appending each page to one
 * list shown through ChapterListShowAdapter. onCreate starts a spinning loading button, sends row
 * taps to VerEpisodio with the title and chapter id, adds a scroll listener that calls makeQuery
 * when the last row is visible, and then asks for the first page. flag_loading blocks new requests
 * while one is out. finishedLoaded stops paging once the server answers with a status other than
 * OK or with a body that fails to parse.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.ChapterListShowAdapter;
import anime.app.com.appnimu.Clases.Chapter;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.R;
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

public class UltimosVistos extends AppCompatActivity {
    /**
     * A new queue is made in each onCreate and stored here.
     */
    public static RequestQueue queue;
    Context ctx;
    ListView lv;
    FloatingActionButton loadingBtn;
    /**
     * Pages are appended in order, so a row's position equals its index here and the click handler
     * reads list.get(position).
     */
    ArrayList<Chapter> list;
    ChapterListShowAdapter adapter;
    /**
     * Starts at -10 so the first makeQuery asks for page=0, then 10, 20...
     */
    int page = -10;
    /**
     * Set by makeQuery and cleared in the finally block of onResponse; onScroll checks it so a
     * burst of scroll events sends only one request.
     */
    boolean flag_loading = false;
    /**
     * Set when the server reports no more rows or the JSON fails to parse, and never cleared
     * afterwards.
     */
    boolean finishedLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultimos_vistos);
        ctx = getApplicationContext();
        queue = Volley.newRequestQueue(ctx);
        lv = findViewById(R.id.lvUltimosVistos);
        loadingBtn = findViewById(R.id.loadingBtnUV);
        // Rotates the button by -360 degrees every 1500 ms without end; makeQuery shows it and
        // onResponse hides it.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animationB = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animationB.setRepeatCount(ObjectAnimator.INFINITE);
        animationB.setDuration(1500);
        animationB.start();
        list = new ArrayList<>();
        adapter = new ChapterListShowAdapter(getApplicationContext(), R.layout.list_recientes, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id here is the "cid" from the response, which VerEpisodio sends to
                // getEpisodio.php.
                Chapter chpt = list.get(position);
                Intent i = new Intent(getApplicationContext(), VerEpisodio.class);
                i.putExtra("Episodio", chpt.getTitulo());
                i.putExtra("Id", chpt.getId());
                startActivity(i);
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Next page when the last row is on screen, until the server has no more.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                        && !flag_loading && !finishedLoaded) {
                    makeQuery();
                }
            }
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        makeQuery();
    }

    public void makeQuery(){
        // The offset advances before the request is sent, so calls ask for 0, 10, 20 and so on.
        page += 10;
        flag_loading = true;
        String url = Config.endpoint + "getUltimosVistos.php?user=" + Home.userid + "&page=" + page + "&version=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // "id" holds a JSON array encoded as a string, so it is parsed again
                            // with new JSONArray.
                            if (response.getString("status").equals("OK")){
                                JSONArray ret = new JSONArray(response.getString("id"));
                                for (int k = 0; k < ret.length(); k++) {
                                    JSONObject cpt = ret.getJSONObject(k);
                                    // With titulo "A" and episodio "5", the row title becomes
                                    // "A\nEpisodio: 5".
                                    String capitulo = cpt.getString("titulo") + "\nEpisodio: " + cpt.getString("episodio");
                                    String image = Config.resource_portada + cpt.getString("img_portada");
                                    // The series id is passed as null, and visto is "1" because
                                    // every row here is a watched episode.
                                    list.add(new Chapter(capitulo, cpt.getString("cid"), null, "1", image));
                                }
                            } else {
                                finishedLoaded = true;
                                // Only an empty first page is worth telling.
                                if (list.isEmpty())
                                    Toast.makeText(ctx, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            // Any error while reading the body logs the whole response and ends
                            // paging.
                            Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                            finishedLoaded = true;
                        } finally {
                            // Runs for OK, non-OK and unparseable answers alike: it allows the
                            // next request, refreshes the rows and hides the spinner.
                            flag_loading = false;
                            adapter.notifyDataSetChanged();
                            loadingBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ctx is the application context set in onCreate.
                if (ctx!=null){
                    Toast.makeText(ctx, "Hubo un error al traer tus últimos vistos revisa " +
                            "conexión de internet.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Volley delivers both listeners on the main thread, so they may touch views directly.
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(request);
    }
}
