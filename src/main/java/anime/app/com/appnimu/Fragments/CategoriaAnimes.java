/*
 * Shows one category of anime as a paged three-column grid of cards. onCreate reads the category
 * from the launch extras, builds the grid and a scroll listener, and then calls makeQuery for the
 * first page. Each makeQuery sends a Volley GET with an offset ten higher than the last one,
 * appends the returned cards to list and refreshes the adapter. The flags flag_loading and
 * loadedAnimes decide whether scrolling may start another request. The rotating button is shown
 * while a request is pending and hidden when it ends.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.CustomListAdapter;
import anime.app.com.appnimu.Clases.Card;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriaAnimes extends AppCompatActivity{

    /**
     * Static, so it is shared with every instance of this class.
     */
    public static RequestQueue queue;
    private RecyclerView lv;
    private CustomListAdapter adapter;
    /**
     * Backing list the adapter renders; makeQuery appends to it and never clears it.
     */
    ArrayList<Card> list;
    Context ctx;
    /**
     * Offset sent as the page parameter; it starts at -10 so the first makeQuery sends 0.
     */
    int page = -10;
    TextView textoCat;
    String cat = "";
    View view;
    FloatingActionButton loadingBtn;
    /**
     * Set once the server answers with a status other than "OK"; after that, scrolling requests
     * nothing more.
     */
    boolean loadedAnimes = false;
    /**
     * True while a page request is on its way, so scrolling sends no second one.
     */
    boolean flag_loading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getApplicationContext();
        // The queue is static and is replaced on every onCreate, after the previous one is stopped;
        // makeQuery reaches it through the class name.
        if (queue != null) queue.stop();
        queue = Volley.newRequestQueue(ctx);
        setContentView(R.layout.activity_categoria_animes);

        lv = findViewById(R.id.listCategoriasAnimo);
        textoCat = findViewById(R.id.tvCategoriaElegida);
        Bundle bundle = getIntent().getExtras();

        // The "cat" extra is put into the request URL as given, while the "categoria" extra is
        // only the label shown on screen.
        cat = bundle.getString("cat");
        textoCat.setText(getIntent().getExtras().getString("categoria"));
        loadingBtn = findViewById(R.id.loadingBtnCapitulosCategoria);
        // Spins the button a full turn counter-clockwise every 1.5 s, with no end, for as long as
        // it is visible.
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION,-360f);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(loadingBtn,pvhRotation);
        rotationAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();


        //inicializo arraylist
        list = new ArrayList<Card>();
        //instancio del custom adapter
        adapter = new CustomListAdapter(getApplicationContext() ,list);
        //seteo el adapter al listview
        lv.setAdapter(adapter);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(getApplicationContext(),3);
        lv.setLayoutManager(layoutManager);
        // The spacing is always the 10 dp that dpToPx converts.
        lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
        lv.setItemAnimator(new DefaultItemAnimator());

        lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can load more.
                if (dy>0){
                    GridLayoutManager manager = (GridLayoutManager) lv.getLayoutManager();
                    int totalItemCount = manager.getItemCount();
                    int lastVisible =  manager.findLastCompletelyVisibleItemPosition();
                    // Loads when the last fully visible position is within two of the end, e.g. 30
                    // items with position 28 visible gives 30 <= 30.
                    if (totalItemCount <= (lastVisible+2) && !loadedAnimes && !flag_loading){
                        makeQuery();
                    }
                }
            }
        });
        makeQuery();
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

    }
    /**
     * Always converts a fixed 10 dp, whatever the screen; at density 2.0 this gives
     * Math.round(20.0) = 20 px.
     */
    private int dpToPx(Context c) {
        Resources r = c. getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }

    public void makeQuery (){
        flag_loading = true;
        // Advances the offset before building the URL: -10 to 0, then 10, 20, and so on.
        page = page+10;
        String url = Config.endpoint+"getAnimesByCat.php?page="+page+"&cat="+cat+"&version=1";
        JsonObjectRequest animeRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try{
                            String status = response.getString("status");
                            if(status.equals("OK")) {
                                // The "id" field holds the array of anime as a JSON string, which
                                // is parsed a second time here.
                                JSONArray resp = new JSONArray(response.getString("id"));
                                for(int i = 0;i < resp.length();i++) {
                                    JSONObject obj = resp.getJSONObject(i);
                                    Card anime = new Card(
                                            Config.resource_portada+obj.getString("img_portada"),
                                            Config.resource_banner+obj.getString("img_size"),
                                            obj.getString("titulo"),
                                            obj.getString("id"),
                                            obj.getString("sinopsis")
                                    );
                                    list.add(anime);
                                }
                            }else{
                                // Any status other than "OK" counts as the end of the category.
                                loadedAnimes = true;
                            }
                        } catch (Throwable t) {
                            // If parsing fails partway through, the cards added before the failure
                            // stay in the list.
                            Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                        }finally {
                            // Runs on success and on parse failure alike, so the spinner is hidden
                            // and the grid redrawn either way.
                            flag_loading = false;
                            loadingBtn.setVisibility(View.INVISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ctx != null){
                    Toast.makeText(ctx, "Hubo un error al traer los animes revisa conexión de internet." ,
                            Toast.LENGTH_LONG).show();
                }
                // The same page is asked for again on the next scroll.
                page = page-10;
                flag_loading = false;
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        });

        // The spinner is shown before queuing; the response and error handlers hide it again.
        loadingBtn.setVisibility(View.VISIBLE);
        CategoriaAnimes.queue.add(animeRequest);
    }

}
