/*
 * Shows a three-column grid of film cards fetched page by page from getPeliculas.php, with an
 * optional term from the search box in Home. onCreateView inflates the layout once, makes a Volley
 * queue and starts the spinner. The first setMenuVisibility(true) builds the list, adapter and
 * grid, adds a scroll listener and asks for the first page. makeQuery sends one GET per page, and
 * its listeners append cards, clear flag_loading and hide the spinner. The search listener resets
 * page to -10 and empties the list before asking again.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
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

public class TabPeliculas extends Fragment {
    /**
     * Every request from this tab carries this tag, so cancelAll(TAG) in makeQuery drops only this
     * tab's pending requests.
     */
    public static final String TAG = "TabPeliculas";
    private RecyclerView lv;
    private CustomListAdapter adapter;
    public RequestQueue queue;
    View view;
    RecyclerView.LayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_peliculas, container, false);

        ctx = getContext();
        // One Volley queue per view. Because the view is built once, so is the queue, and
        // makeQuery needs it before the tab is first shown.
        queue = Volley.newRequestQueue(ctx);
        loadingBtn = view.findViewById(R.id.loadingBtnPelis);

        // Rotating to -360 degrees is one counter-clockwise turn; with INFINITE repeats at 1500 ms
        // a turn, the button spins as long as the view lives.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(1500);
        animator.start();
        return view;
    }

    /**
     * Returns false only when the whole list fits on screen: the first child's top is at or below
     * the top edge, the last child's bottom is within the height, and every card in listPelis has
     * a laid-out child. It reads child 0 and child count - 1, so it needs at least one child on
     * screen.
     */
    public boolean isScrollable() {
        int lastIndex = lv.getChildCount() - 1;
        int lastChildBottom = lv.getChildAt(lastIndex).getBottom();

        if (lastChildBottom <= lv.getHeight() && lv.getChildAt(0).getTop() >= 0) {
            // 获取所有子项的个数
            if (lv.getChildCount() == listPelis.size()) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void makeQuery() {
        // page is an offset that moves in steps of 10 from -10, so the first call asks for 0, then
        // 10, 20 and so on. Set it back to -10 to start over.
        // A new search or its clearing drops the page still on its way.
        if (page == -10) queue.cancelAll(TAG);
        page = page + 10;
        // Set while this page is on its way, so scrolling sends no other.
        flag_loading = true;
        String url = "";
        // An empty term means no filter, so the search parameter is left out of the URL.
        if (!search.equals("")) {
            try {
                // The term is form-encoded, so a search for one piece is sent as search=one+piece.
                // UTF-8 is always supported, so the catch is not expected to run.
                url = Config.endpoint+"getPeliculas.php?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8") + "&version=1";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            url = Config.endpoint+"getPeliculas.php?page=" + page + "&version=1";
        }

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A status other than OK adds nothing, but the finally block still clears the
                    // flag and hides the spinner.
                    if (response.getString("status").equals("OK")) {
                        // The rows arrive as a JSON string under the id key, so they are parsed a
                        // second time into an array. Each row becomes one Card, with both image
                        // names prefixed by Config.resource_banner.
                        JSONArray json_responses = new JSONArray(response.getString("id"));
                        JSONObject current_row;
                        for (int i = 0; i < json_responses.length(); i++) {
                            current_row = json_responses.getJSONObject(i);
                            listPelis.add(new Card(Config.resource_banner+current_row.getString("img_portada"), Config.resource_banner+current_row.getString("img_size"), current_row.getString("titulo"), current_row.getString("id"), current_row.getString("sinopsis")));
                        }
                    }
                } catch (Throwable t) {
                    // A missing key in any row stops the loop there; cards added from earlier rows
                    // stay in the list.
                    Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                } finally {
                    flag_loading = false;
                    // Without this the grid would not show the cards just added.
                    adapter.notifyDataSetChanged();
                    loadingBtn.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ctx != null) {
                    Toast.makeText(ctx, "Hubo un error al traer las películas revisa conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                }
                // The same page is asked for again on the next scroll.
                page = page - 10;
                flag_loading = false;
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        });
        jsonReq.setTag(TAG);
        // Shown before queueing. The success and error listeners hide it again.
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(jsonReq);
    }

    /**
     * Acts as the first-shown hook: the pager marks the current tab's menu visible, and a null
     * listPelis means setup has not run, so setup runs once per fragment. It reads view, so
     * onCreateView must have run first.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (listPelis == null) {
                lv = view.findViewById(R.id.listPeliculas);

                listPelis = new ArrayList<>();
                adapter = new CustomListAdapter(getContext(), listPelis);

                ctx = getContext();

                lv.setAdapter(adapter);
                // Three cards per row. The scroll listener casts the layout manager back to
                // GridLayoutManager, so this type must stay.
                mLayoutManager = new GridLayoutManager(getContext(), 3);
                lv.setLayoutManager(mLayoutManager);
                // Spacing is 10 dp in pixels, from dpToPx, with includeEdge false.
                lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
                lv.setItemAnimator(new DefaultItemAnimator());

                // Load the next page when scrolling down near the end of the grid
                lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Only downward scrolls (positive dy) can fetch more.
                        if (dy > 0) {
                            GridLayoutManager layoutManager = (GridLayoutManager) lv.getLayoutManager();
                            int pos = layoutManager.findLastCompletelyVisibleItemPosition();
                            int numItems = layoutManager.getItemCount();

                            // With 30 cards and the last fully visible one at position 27, 30 <=
                            // 30, so the next page is asked for. flag_loading keeps a second
                            // request from going out while one is pending. This tab sets no upper
                            // limit on page.
                            if (numItems <= (pos + 3) && !flag_loading) {
                                makeQuery();
                            }
                        }
                    }
                });
                // First page: page starts at -10, so this asks for offset 0.
                makeQuery();
            }
        }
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
     * Converts a fixed 10 dp to whole pixels for this screen, e.g. 20 px at density 2.0 or 15 px
     * at 1.5.
     */
    private int dpToPx(Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * Null until the first setMenuVisibility(true); it also marks whether setup has run.
     */
    ArrayList<Card> listPelis;
    int page = -10;
    /**
     * True while a request is pending; both listeners clear it.
     */
    boolean flag_loading = false;
    /**
     * Current search term; empty means the full list.
     */
    String search = "";
    Context ctx;
    FloatingActionButton loadingBtn;

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        if (isFragmentVisible_) {
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    search = s;
                    page = -10;
                    listPelis.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Only emptying the box reloads, going back to the unfiltered list; other
                    // typing waits for submit. Returning false leaves SearchView's default
                    // handling.
                    if (s.equals("")) {
                        search = "";
                        page = -10;
                        listPelis.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();
                    }
                    return false;
                }
            });
        }
    }
};
