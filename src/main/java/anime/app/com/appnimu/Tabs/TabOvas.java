/*
 * Shows a three-column grid of OVA cards, fetched page by page from Config.endpoint with Volley
 * and optionally filtered by a search. onCreateView only inflates the layout, creates the request
 * queue and spins the loading button. The grid, its adapter and the scroll listener are built in
 * setMenuVisibility the first time the tab becomes the visible page, which also requests the first
 * page. makeQuery advances page by 10, sends a tagged request and appends the returned cards to
 * listOvas. The Home.searchView listener installed in setUserVisibleHint resets page, loadedOvas
 * and the list before starting over.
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
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabOvas extends Fragment {

    public static final String TAG = "TabOvas";

    Context ctx;
    View view;
    ArrayList<Card> listOvas;
    FloatingActionButton loadingBtn;
    /**
     * Offset of the last page requested. At -10 nothing has been asked yet, so the first makeQuery
     * sends page 0.
     */
    int page = -10;
    /**
     * Search text sent URL-encoded; when empty, the search parameter is left out of the URL.
     */
    String search = "";

    public RequestQueue queue;

    private boolean loading;
    /**
     * Set when the server answers with a status other than OK. While it is true, scrolling
     * requests no more pages.
     */
    boolean loadedOvas = false;

    RecyclerView.LayoutManager mLayoutManager;

    private Timer timer = new Timer();
    private final long DELAY = 1000;

    int visibleItemCount;
    int totalItemCount;
    int pastVisiblesItems;

    public TabOvas() {

        loading = true;

    }

    /**
     * Holds the column count, the spacing in pixels and whether edges get spacing, as passed in by
     * setMenuVisibility.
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

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_ovas, container, false);

        ctx = getContext();
        // Every request goes through this queue and carries TAG, so cancelAll(TAG) in makeQuery
        // reaches all of them.
        queue = Volley.newRequestQueue(ctx);
        loadingBtn = view.findViewById(R.id.loadingBtnOvas);

        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, -360F);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhRotation);
        rotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the tab.
        timer.cancel();
    }

    private RecyclerView lv;
    private CustomListAdapter adapter;

    /**
     * Returns false only when the first and last laid-out children both lie inside the view's
     * bounds and every item in listOvas has a child, that is, when all cards fit on screen. Any
     * other layout returns true. It needs at least one laid-out child, since getChildAt on an
     * empty RecyclerView gives null.
     */
    public boolean isScrollable() {

        int lastItemPos = lv.getChildCount() - 1;
        View lastChild = lv.getChildAt(lastItemPos);

        if (lastChild.getBottom() <= lv.getHeight() && lv.getChildAt(0).getTop() >= 0) {

            if (lv.getChildCount() == listOvas.size()) {

                return false;

            }

            return true;

        } else {

            return true;

        }

    }

    public void makeQuery() {

        // Trace from a fresh search: page goes -10 → 0, 0 → 10, 10 → 20, then 20 → 30. At 30 the
        // check fails, so at most pages 0, 10, 20 and 30 are requested until page is reset.
        if (page < 30) {

            // A new search or its clearing drops the page still on its way.
            if (page == -10) queue.cancelAll(TAG);
            page += 10;

            String ovasUrl = "";

            if (search.equals("")) {

                ovasUrl = Config.endpoint + "getOvas.php?page=" + page + "&version=1";

            } else {
                try {

                    // URLEncoder turns spaces into + and escapes reserved characters, so "one
                    // piece" is sent as "one+piece".
                    ovasUrl = Config.endpoint + "getOvas.php?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8") + "&version=1";

                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    e.printStackTrace();
                }

            }

            JsonObjectRequest ovasRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    ovasUrl,
                    new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            try {

                                if (response.getString("status").equals("OK")) {

                                    // The server sends the results as a JSON array encoded inside
                                    // the string field "id", so that string is parsed a second
                                    // time.
                                    JSONArray contents = new JSONArray(response.getString("id"));

                                    for (int i = 0; i < contents.length(); i++) {

                                        JSONObject anime = contents.getJSONObject(i);

                                        // The image names are joined to the
                                        // Config.resource_portada and Config.resource_banner
                                        // prefixes, and the banner comes from the "img_size"
                                        // field.
                                        listOvas.add(new Card(
                                                Config.resource_portada + anime.getString("img_portada"),
                                                Config.resource_banner + anime.getString("img_size"),
                                                anime.getString("titulo"),
                                                anime.getString("id"),
                                                anime.getString("sinopsis")
                                        ));

                                    }

                                } else {

                                    // Stops scroll-triggered paging until a search or its clearing
                                    // starts over, which also calls makeQuery directly.
                                    loadedOvas = true;

                                    Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();

                                }

                            } catch (Throwable tx) {

                                // A missing field or malformed JSON lands here. Cards added before
                                // the failure stay in the list.
                                Log.e("My App", "Malformación de JSON: \"" + response + "\"");

                            } finally {
                                // Runs after success, a refusal from the server and a parse
                                // failure alike, so in each case the grid is redrawn and the
                                // spinner hidden.
                                adapter.notifyDataSetChanged();
                                loadingBtn.setVisibility(View.INVISIBLE);
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    if (ctx != null) {

                        Toast.makeText(ctx, "Hubo un error al traer las ovas revisa conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();

                    }
                    // The same page is asked for again on the next scroll.
                    page -= 10;
                    loadingBtn.setVisibility(View.INVISIBLE);

                }
            }
            );

            //add it to the RequestQueue
            ovasRequest.setTag(TAG);
            loadingBtn.setVisibility(View.VISIBLE);
            // The spinner shown just before this is hidden in the success and error callbacks.
            queue.add(ovasRequest);

        }

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // listOvas doubles as the built-once flag, so the grid is set up only on the first visible
        // call. This step relies on view already having been made by onCreateView.
        if (menuVisible && listOvas == null) {

            lv = view.findViewById(R.id.listOvas);

            listOvas = new ArrayList<>();
            adapter = new CustomListAdapter(getContext(), listOvas);
            ctx = getContext();
            lv.setAdapter(adapter);

            int spanCount = 3; // 3 columns
            boolean includeEdge = false;

            mLayoutManager = new GridLayoutManager(getContext(), spanCount);
            lv.setLayoutManager(mLayoutManager);
            // dpToPx supplies the 10 dp spacing converted to pixels for this screen.
            lv.addItemDecoration(new GridSpacingItemDecoration(spanCount, dpToPx(ctx), includeEdge));
            lv.setItemAnimator(new DefaultItemAnimator());

            lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {

                    super.onScrolled(view, dx, dy);

                    // Only downward scrolls can trigger paging.
                    if (dy > 0) {

                        GridLayoutManager layoutManager = (GridLayoutManager) lv.getLayoutManager();
                        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                        int countItem = layoutManager.getItemCount();

                        // Loads ahead when three or fewer items remain past the last fully shown
                        // one: with 20 items and position 17 fully visible, 20 <= 20 asks for the
                        // next page. Each qualifying scroll event calls makeQuery, which advances
                        // page at once, whether or not the previous request has answered.
                        if (countItem <= (lastVisibleItemPosition + 3) && !loadedOvas) {

                            makeQuery();

                        }

                    }
                }

            });

            // First page, with the search still empty.
            makeQuery();

        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // The previous listener on the shared search view is removed before this tab installs
            // its own.
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    //when submit btn pressed
                    search = newText;
                    // Resetting to -10 makes the next makeQuery cancel pending requests and ask
                    // for page 0 again. Clearing listOvas needs setMenuVisibility to have built it
                    // already.
                    page = -10;
                    loadedOvas = false;
                    listOvas.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    //when text changed in search view

                    if (newText.equals("")) {

                        search = "";
                        page = -10;
                        loadedOvas = false;
                        listOvas.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();


                    }
                    // Only emptying the box restarts the list; other typing waits for submit.
                    // Returning false lets the SearchView handle the change as usual.
                    return false;
                }
            });

        }

    }

    /**
     * Converts a fixed 10 dp to pixels by the screen density and rounds the result: density 2.0
     * gives 20, and density 2.75 gives 28, since 27.5 rounds up.
     */
    private int dpToPx(Context cnt) {
        Resources r = cnt.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }

}
