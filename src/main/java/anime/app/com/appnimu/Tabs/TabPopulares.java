/*
 * Shows a three-column grid of popular titles from getPopulares.php, filtered by the search box in
 * Home when a term is submitted. onCreateView inflates the layout once, makes a Volley queue and
 * starts the spinner kept in animator, which onDestroy cancels. The first setMenuVisibility(true)
 * builds the list, adapter and grid and asks for offset 0, and the search listener clears the list
 * and asks again. No scroll listener is added, so within this class every makeQuery call starts
 * from page -10 and fetches offset 0.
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

public class TabPopulares extends Fragment {
    /**
     * Offset of the last page asked for. -10 means start over, and makeQuery adds 10 before it
     * builds the URL.
     */
    int page = -10;
    String search = "";
    View view;

    ArrayList<Card> listPopulares;
    /**
     * Request tag, so cancelAll(TAG) drops only this tab's pending Volley requests.
     */
    public static final String TAG = "TabPopulares";
    private RecyclerView lv;
    private CustomListAdapter adapter;

    public RequestQueue queue;

    Context ctx;

    FloatingActionButton loadingBtn;
    /**
     * Kept as a field so onDestroy can stop the infinite rotation started in onCreateView.
     */
    ObjectAnimator animator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_populares, container, false);
        ctx = getContext();
        // Created once, with the view. makeQuery uses it, so setup needs onCreateView to have run.
        queue = Volley.newRequestQueue(ctx);
        loadingBtn = view.findViewById(R.id.loadingBtnPopulares);

        // Loading spinner: one full counter-clockwise turn every 1500 ms, repeated until the tab
        // is destroyed. Only its visibility changes later.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);

        animator = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setDuration(1500);
        animator.start();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view lives as long as the tab, and so does its spinner.
        animator.cancel();
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        if (isFragmentVisible_) {
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // A submitted term empties the grid and restarts at offset 0; returning true
                    // marks the submit as handled.
                    search = s;
                    page = -10;
                    listPopulares.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Only an emptied box reloads, back to the unfiltered list. Returning false
                    // leaves SearchView's default handling.
                    if (s.equals("")) {
                        search = "";
                        page = -10;
                        listPopulares.clear();
                        adapter.notifyDataSetChanged();
                        makeQuery();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // A null list means setup has not run. The pager marks the shown tab's menu visible,
            // so setup runs once, on first display.
            if (listPopulares == null) {
                lv = view.findViewById(R.id.listPopulares);
                listPopulares = new ArrayList<>();
                adapter = new CustomListAdapter(getContext(), listPopulares);

                ctx = getContext();

                lv.setAdapter(adapter);
                RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
                lv.setLayoutManager(mLayoutManager);
                // 10 dp converted to pixels by dpToPx, with includeEdge false.
                lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
                lv.setItemAnimator(new DefaultItemAnimator());

                makeQuery();
            }
        }
    }

    /**
     * Converts a fixed 10 dp to whole pixels, e.g. 30 px at density 3.0.
     */
    private int dpToPx(Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics()));
    }

    public void makeQuery() {
        // Caps the offset at 100. Starting from -10, calls send 0, 10 … 100, eleven at most, then
        // send nothing until page is set back to -10.
        if (this.page < 100) {
            // A new search or its clearing drops the page still on its way.
            if (page == -10) queue.cancelAll(TAG);
            this.page = this.page + 10;
            String url = "";
            if (!search.equals("")) {
                try {
                    // The term is form-encoded in UTF-8, so spaces become +. With an empty term
                    // the search parameter is left out.
                    url = Config.endpoint+"getPopulares.php?page=" + (page) + "&search=" + URLEncoder.encode(search, "UTF-8") + "&version=1";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                url = Config.endpoint+"getPopulares.php?page=" + (page) + "&version=1";
            }

            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getString("status").equals("OK")) {
                            // The rows come as a JSON string under id and are parsed again. Each
                            // becomes a Card, with the cover under Config.resource_portada and the
                            // second image under Config.resource_banner.
                            JSONArray json_responses = new JSONArray(response.getString("id"));
                            JSONObject current_row;
                            for (int i = 0; i < json_responses.length(); i++) {
                                current_row = json_responses.getJSONObject(i);
                                listPopulares.add(new Card(Config.resource_portada + current_row.getString("img_portada"), Config.resource_banner + current_row.getString("img_size"), current_row.getString("titulo"), current_row.getString("id"), current_row.getString("sinopsis")));
                            }
                        } else {
                            // A status other than OK shows the server's msg text as a short toast.
                            Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        // A parse failure stops the loop but keeps earlier cards; the raw response
                        // is logged and a generic toast shown.
                        Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                        Toast.makeText(getContext(), "Hubo un error al traer los animes.", Toast.LENGTH_SHORT).show();
                    } finally {
                        // Runs on every outcome, so the grid refreshes and the spinner hides after
                        // an error too.
                        adapter.notifyDataSetChanged();
                        loadingBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure, a long toast appears if a context was captured
                    // and the spinner is hidden. page keeps its advanced value.
                    if (ctx != null) {
                        Toast.makeText(ctx, "Hubo un error al traer los animes revisa conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                    }
                    loadingBtn.setVisibility(View.INVISIBLE);
                }
            });
            jsonReq.setTag(TAG);
            // Shown before queueing. The success and error listeners hide it.
            loadingBtn.setVisibility(View.VISIBLE);
            queue.add(jsonReq);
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
};
