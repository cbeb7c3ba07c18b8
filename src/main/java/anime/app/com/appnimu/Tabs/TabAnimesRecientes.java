/*
 * Shows recently added anime as a three-column grid that loads more as the user scrolls, and that
 * can be filtered by a search query. onCreateView only inflates the view and starts a spinning
 * loading button. The first time the page becomes visible, setMenuVisibility builds the list,
 * adapter and scroll listener and sends the first query. makeQuery moves the page offset forward
 * by 10 and sends a Volley GET. The response appends Cards to alistAnimesR and refreshes the
 * adapter. When the tab becomes visible, it takes over Home's shared SearchView, and a new or
 * cleared query resets the offset and list before querying again.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.CustomListAdapter;
import anime.app.com.appnimu.Clases.Card;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabAnimesRecientes extends Fragment {
    /**
     * Also the tag on every request this fragment sends, so cancelAll(TAG) can drop those still in
     * flight.
     */
    public static final String TAG = "TabAnimesRecientes";

    private RecyclerView lv;

    View view;

    private CustomListAdapter adapter;

    public RequestQueue queue;

    ArrayList<Card> alistAnimesR;

    FloatingActionButton loadingBtn;

    Context ctx;

    RecyclerView.LayoutManager mLayoutManager;

    String search = "";

    /**
     * Offset sent to the server. It starts at -10 so that the first makeQuery sends page=0. The
     * guard page<100 lets offsets 0, 10, … 100 through, which is eleven requests, because 90 still
     * passes and becomes 100.
     */
    int page = -10;

    /**
     * True while a page request is out. The scroll listener sends nothing while it is set.
     */
    boolean flag_loading = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the view is inflated here. The list, adapter and first query are set up when the
        // page first becomes visible, in setMenuVisibility.
        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_animes_recientes, container, false);

        ctx = getContext();
        // Each fragment instance has its own Volley queue, so requests from other screens are not
        // affected by this fragment's cancelAll.
        queue = Volley.newRequestQueue(ctx);

        loadingBtn = view.findViewById(R.id.loadingBtnAR);

        // Rotates the loading button by -360° every 1.5 s forever. Showing or hiding it is done
        // with setVisibility in makeQuery and its callbacks.
        PropertyValuesHolder pVHRotation = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pVHRotation);

        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setDuration(1500);
        objectAnimator.start();
        return view;
    }

    /**
     * True when the laid-out children do not cover every item, or when the last child reaches
     * below the list's bottom edge or the first child starts above its top edge, meaning the
     * content overflows the list.
     */
    public boolean isScrollable() {
        int last = lv.getChildCount() - 1;
        boolean scrollable = lv.getChildAt(last).getBottom() > lv.getHeight() || lv.getChildAt(0).getTop() < 0;

        return lv.getChildCount() != alistAnimesR.size() || scrollable;
    }

    public void makeQuery(){
        // A reset to -10 from a search passes this check again, so a new search always restarts
        // from offset 0.
        if(page<100){
            // A new search or its clearing drops the page still on its way.
            if(page==-10) queue.cancelAll(TAG);
            page=page+10;
            // Set while this page is on its way, so scrolling sends no other.
            flag_loading=true;
            String endpoint;
            if(search.equals(""))
                endpoint = Config.endpoint + "getAnimesRecientes.php?page="+page+"&version=1";
            else {
                try {
                    // The query is URL-encoded, so spaces and accented characters reach the server
                    // intact. UTF-8 is supported on every Java platform, so the catch below does
                    // not run in practice.
                    endpoint = Config.endpoint + "getAnimesRecientes.php?page="+page+"&search="+ URLEncoder.encode(search, "UTF-8")+"&version=1";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    endpoint = "";
                }
            }
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    endpoint,
                    new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if(response.getString("status").equals("OK")){
                                    // The "id" field holds the result array as a JSON string, so
                                    // it is parsed a second time here.
                                    JSONArray data = new JSONArray(response.getString("id"));
                                    JSONObject itemData;

                                    for(int i=0; i< data.length(); ++i) {
                                        itemData = data.getJSONObject(i);
                                        // Image paths are prefixed with the configured base URLs.
                                        // If any key is missing, a JSONException ends the loop,
                                        // and Cards added before the failing item stay in the
                                        // list.
                                        alistAnimesR.add(new Card(Config.resource_portada + itemData.getString("img_portada"),
                                                Config.resource_banner + itemData.getString("img_size"),
                                                itemData.getString("titulo"),
                                                itemData.getString("id"), itemData.getString("sinopsis")));
                                    }
                                }
                                else {
                                    // A non-OK status clears flag_loading so that scrolling can
                                    // trigger loads again.
                                    flag_loading=false;
                                    Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable tx) {
                                Log.e("My App", "JSON Malformado: \"" + response + "\"");
                            }finally {
                                // Runs on success and on failure alike, so the grid is refreshed,
                                // the spinner hidden and scrolling free whenever a response arrives.
                                flag_loading=false;
                                adapter.notifyDataSetChanged();
                                loadingBtn.setVisibility(View.INVISIBLE);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // ctx can be null if the fragment has no context when the error arrives, so
                    // the toast is skipped in that case.
                    if(ctx!=null){
                        Toast.makeText(ctx, "Hubo un error al traer los animes revisa conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                    }
                    // The same page is asked for again on the next scroll.
                    page=page-10;
                    flag_loading=false;
                    loadingBtn.setVisibility(View.INVISIBLE);

                }
            });
            jsObjRequest.setTag(TAG);
            // The spinner is shown before the request is queued, and every callback hides it
            // again.
            loadingBtn.setVisibility(View.VISIBLE);
            queue.add(jsObjRequest);
        }

    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // alistAnimesR is null only until this block first runs, so the list, adapter and
            // listener are built once. It relies on view having already been inflated by
            // onCreateView.
            if(alistAnimesR==null){
                lv = view.findViewById(R.id.listAR);
                alistAnimesR = new ArrayList<>();
                adapter = new CustomListAdapter(getContext(), alistAnimesR);
                ctx = getContext();
                lv.setAdapter(adapter);

                mLayoutManager = new GridLayoutManager(getContext(), 3);
                lv.setLayoutManager(mLayoutManager);
                // Spacing is 10 dp converted to pixels by dpToPx, with no spacing on the outer
                // edges.
                lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
                lv.setItemAnimator(new DefaultItemAnimator());

                lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Only downward scrolls with no request in flight can trigger a load.
                        if(dy > 0 && !flag_loading ){
                            GridLayoutManager gridLayoutManager = (GridLayoutManager) lv.getLayoutManager();
                            int lastVisibleItemPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();

                            // Loads more when three or fewer items remain past the last fully
                            // visible one. For example, with 30 items and position 27 fully
                            // visible, 30 <= 30 triggers a load. If no item is fully visible, the
                            // position is -1, and a load happens only when there are at most 2
                            // items.
                            if (gridLayoutManager.getItemCount() <= (lastVisibleItemPosition+3)) {
                                makeQuery();
                            }
                        }
                    }
                });
                makeQuery();
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Home.searchView is shared by the tabs, so the listener is replaced each time this
            // tab becomes visible, and queries then go to this tab.
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search = query;
                    // Resetting to -10 makes makeQuery cancel any page still in flight and fetch
                    // offset 0 for the new query.
                    page=-10;
                    alistAnimesR.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Only clearing the text reloads the unfiltered list. Other edits send nothing
                    // until the query is submitted.
                    if(newText.equals("")) {
                        search = "";
                        page = -10;
                        alistAnimesR.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();

                    }
                    // Returning false leaves the SearchView's default handling of text changes in
                    // place.
                    return false;
                }
            });
        }
    }

    /**
     * RecyclerView item decoration holding the grid spacing settings
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        /**
         * Keeps the column count, the spacing in pixels and whether the outer edges also get
         * spacing.
         */
        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }


    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(Context ctx) {
        Resources r = ctx.getResources();
        // Always converts exactly 10 dp using the display density, so on a screen with density 3.0
        // it returns 30 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }
}
