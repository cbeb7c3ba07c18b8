/*
 * Shows a grid of anime cards fetched for this device as JSON from the catalog API, in one of two
 * modes: the view-later list or anime from notifications. onCreate fills static fields (device id,
 * queue, list, adapter, spinner) that the static makeQuery and its Volley callbacks read when each
 * answer arrives. changeModeA cancels tagged requests, flips the mode, swaps in a fresh list,
 * adapter and two-column layout, then queries again.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.CustomListAdapter2;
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

public class AnimesPendientes extends AppCompatActivity {

    static String android_id;
    private RecyclerView lv;
    static ArrayList<Card> list;
    private static CustomListAdapter2 adapter;
    public static RequestQueue queue;
    static Context ctx;
    View view;
    static FloatingActionButton loadingBtn;
    /**
     * Query counter; -10 means none sent yet, so the first makeQuery raises it to 0.
     */
    static int page = -10;
    /**
     * Static, so the chosen mode outlives this activity and picks the endpoint and adapter flag at
     * the next onCreate.
     */
    static boolean notifis = false ;
    ImageButton ib;
    TextView title;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animes_pendientes);
        // Sent as the user parameter of every request URL.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ctx = getApplicationContext();
        // The queue of the screen opened before is stopped before this one's is made.
        if (queue != null) queue.stop();
        queue = Volley.newRequestQueue(ctx);
        // Reset because page is static and may still hold the count from an earlier instance.
        page = -10;
        loadingBtn = findViewById(R.id.loadingBtnPendientes);
        // Endless -360 degree spin, one turn per 1.5 s, on the loading button while requests run.
        PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(View.ROTATION,-360);
        ObjectAnimator rota = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, rotate);
        rota.setRepeatCount(Animation.INFINITE);
        rota.setDuration(1500);
        rota.start();
        lv  = findViewById(R.id.listPendientes);
        title = findViewById(R.id.titlePendientes);
        ib = findViewById(R.id.ibChangeMode);
        list = new ArrayList<Card>();
        adapter = new CustomListAdapter2(getApplicationContext(), list, notifis);
        ctx = getApplicationContext();
        lv.setAdapter(adapter);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        lv.setLayoutManager(mLayoutManager);
        lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
        lv.setItemAnimator(new DefaultItemAnimator());



        makeQuery();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means coming back creates a new instance, whose onCreate resets page
        // and the queue.
        this.finish();
    }

    /**
     * Converts a fixed 10 dp to pixels for the current density, e.g. 10 × 2.0 = 20 px; the
     * argument only supplies resources.
     */
    private int dpToPx(Context ctx) {
        Resources r = ctx.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }

    /**
     * Keeps the column count, the spacing in pixels and whether outer edges get spacing, as given
     * to its constructor.
     */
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
     * Leaves page untouched, so later makeQuery calls keep counting toward the limit.
     */
    public static void cleanAnimes() {
        list.clear();
        adapter.notifyDataSetChanged();
    }

    public static void makeQuery() {

        // Caps queries at four per reset: page goes -10→0→10→20→30, and at 30 the call does
        // nothing.
        if(page < 30) {
            page += 10;
            String url="";

            if(notifis){
                url = Config.endpoint+ "getAnimeFromNotifications.php?user=" + android_id + "&version=1";
            }else{
                url = Config.endpoint+ "getViewLater.php?user=" + android_id + "&version=1";
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if( response.getString("status").equals("OK")){
                            // The id field carries the rows as JSON text, so it is parsed a second
                            // time into an array.
                            JSONArray rows = new JSONArray(response.getString("id"));
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject datos = rows.getJSONObject(i);
                                // A missing key throws and ends the loop, keeping the rows added
                                // before it.
                                Card item = new Card(Config.resource_portada+datos.getString("img_portada"),Config.resource_banner+datos.getString("img_size"),datos.getString("titulo"),datos.getString("id"),datos.getString("sinopsis"));
                                list.add(item);
                            }
                        }else{
                            // Any status other than OK is shown to the user as is, and nothing is
                            // added.
                            Toast.makeText(ctx, response.getString("status"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        Log.e("My App", "Malformaci\u00f3n de JSON: \"" + response + "\"");
                        Toast.makeText(ctx, "Hubo un error al traer los animes.", Toast.LENGTH_SHORT).show();
                    }finally {
                        // Runs on success, bad status and parse failure alike, so rows already
                        // added are shown and the spinner stops.
                        adapter.notifyDataSetChanged();
                        loadingBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ctx != null) {
                        Toast.makeText(ctx, "Hubo un error al traer los animes revisa conexi\u00f3n de internet.", Toast.LENGTH_LONG).show();
                    }
                    loadingBtn.setVisibility(View.INVISIBLE);
                }
            });
            // Tagged so that a change of mode drops the answer of the other one.
            request.setTag("pendientes");
            loadingBtn.setVisibility(View.VISIBLE);
            // Volley delivers the answer later on the main thread, so list and adapter are read
            // when it arrives, not now.
            queue.add(request);
        }
    }

    public void changeModeA(View view) {
        queue.cancelAll("pendientes");
        // Each mode adds its own spacing, so the previous one goes first.
        lv.removeItemDecorationAt(0);
        list.clear();
        adapter.notifyDataSetChanged();
        if(!notifis){
            title.setText("Mis notificaciones");
            // Flipped before makeQuery so the new request goes to the notifications endpoint.
            notifis = !notifis;
            ib.setImageResource(R.drawable.ic_ver_despues);
            page = -10;
            // A new list object; since callbacks read the static field on arrival, later answers
            // fill this one.
            list = new ArrayList<Card>();
            adapter = new CustomListAdapter2(getApplicationContext(), list, true);
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());
            lv.setAdapter(adapter);
            makeQuery();
            // The request is still pending here, so this refresh only shows the empty list.
            adapter.notifyDataSetChanged();


        }else{
            title.setText("Animes por ver");
            // Flipped back so makeQuery asks for the view-later list.
            notifis = !notifis;
            ib.setImageResource(R.drawable.ic_notificame);
            page = -10;
            list = new ArrayList<Card>();
            adapter = new CustomListAdapter2(getApplicationContext(), list, false);
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
            lv.setLayoutManager(mLayoutManager);
            lv.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(ctx), false));
            lv.setItemAnimator(new DefaultItemAnimator());
            lv.setAdapter(adapter);
            makeQuery();
            adapter.notifyDataSetChanged();
        }
    }
}
