/*
 * Shows a three-column grid of random titles from getRandoms.php, loaded page by page with an
 * optional term from the search box in Home. onCreateView only inflates the layout; the first
 * setMenuVisibility(true) starts the spinner, builds the list, adapter and grid, adds a scroll
 * listener and asks for offset 0. makeQuery builds the URL and runs an AsyncTaskHttp, which
 * fetches the body on a worker thread and appends cards on the main thread. loadedRandoms is set
 * while a page is pending and cleared in onPostExecute, so scrolling sends one request at a time.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.AsyncTask;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabRandoms extends Fragment {
    public static final String TAG = "TabRandoms";
    private RecyclerView lv;
    private CustomListAdapter adapter;
    View view;
    FloatingActionButton loadingBtn;
    String search = "";
    /**
     * True while a page is pending. The scroll listener checks it, and onPostExecute clears it.
     */
    boolean loadedRandoms = false;
    ArrayList<Card> listRandom;
    Context ctx;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Offset of the last page asked for; -10 means start over.
     */
    int page = -10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_randoms, container, false);
        return view;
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
                    listRandom.clear();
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
                        listRandom.clear();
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
            // listRandom is null until this runs, so setup happens once, the first time the pager
            // shows this tab. It reads view, so onCreateView must have run.
            if (listRandom == null) {
                ctx = getContext();
                loadingBtn = view.findViewById(R.id.loadingBtnRandoms);
                // Spinner: one counter-clockwise turn every 1500 ms, repeated forever. Later code
                // only changes its visibility.
                PropertyValuesHolder pVHRotation = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
                ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pVHRotation);
                objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                objectAnimator.setDuration(1500);
                objectAnimator.start();

                lv = view.findViewById(R.id.listRandoms);
                listRandom = new ArrayList<>();
                adapter = new CustomListAdapter(getContext(), listRandom);
                lv.setAdapter(adapter);

                // Three columns. The scroll listener casts the layout manager back to
                // GridLayoutManager.
                mLayoutManager = new GridLayoutManager(getContext(), 3);
                lv.setLayoutManager(mLayoutManager);
                lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
                lv.setItemAnimator(new DefaultItemAnimator());

                lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Only downward scrolls with no page pending can fetch more.
                        if (dy > 0 && !loadedRandoms) {
                            GridLayoutManager gridLayoutManager = (GridLayoutManager) lv.getLayoutManager();
                            // With 30 cards and position 27 as the last fully visible one, 30 <=
                            // 27 + 3, so a fetch starts.
                            int lastVisibleItemPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                            // Next page once the last fully visible card is within 3 of the end.
                            if (gridLayoutManager.getItemCount() <= (lastVisibleItemPosition + 3)) {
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

    /**
     * Returns false only when the whole list fits on screen: the first child's top is at or below
     * the top edge, the last child's bottom is within the height, and every card has a laid-out
     * child. It needs at least one child on screen.
     */
    public boolean isScrollable() {
        int lastIndex = lv.getChildCount() - 1;
        int lastChildBottom = lv.getChildAt(lastIndex).getBottom();

        if (lastChildBottom <= lv.getHeight() && lv.getChildAt(0).getTop() >= 0) {
            // 获取所有子项的个数
            if (lv.getChildCount() == listRandom.size()) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void makeQuery() {
        // Caps the offset at 100: from -10 the calls send 0, 10 … 100, eleven at most, then
        // nothing until page is set back to -10.
        if (this.page < 100) {
            page = page + 10;
            String url = "";
            // An empty term leaves the search parameter out. Otherwise the term is form-encoded in
            // UTF-8, so spaces become +.
            if (search.equals("")) {
                url = Config.endpoint+"getRandoms.php?page=" + page + "&version=1";
            } else {
                try {
                    url = Config.endpoint+"getRandoms.php?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8") + "&version=1";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Set while this page is on its way, so scrolling sends no other.
            loadedRandoms = true;
            // The constructor shows the spinner on the calling thread. execute() gets no
            // arguments; the URL travels in the task's field.
            AsyncTaskHttp doHttp = new AsyncTaskHttp(url);
            doHttp.execute();
        }
    }

    /**
     * Runs one GET for one page: the body is read off the main thread, then parsed into cards on
     * it.
     */
    public class AsyncTaskHttp extends AsyncTask<String, Void, String> {
        public String url;

        public AsyncTaskHttp(String url) {
            this.url = url;
            loadingBtn.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String line = "";
            String result = "";

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            try {
                HttpResponse response = httpClient.execute(httpGet);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    // readLine drops line breaks, so the lines are joined with no separator.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Frees the client's connections whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                if (jsonObj.getString("status").equals("OK")) {
                    // The rows arrive as a JSON string under id and are parsed again. Each becomes
                    // a Card, with the cover under Config.resource_portada and the second image
                    // under Config.resource_banner.
                    JSONArray json_responses = new JSONArray(jsonObj.getString("id"));
                    JSONObject current_row;
                    for (int i = 0; i < json_responses.length(); i++) {
                        current_row = json_responses.getJSONObject(i);
                        listRandom.add(new Card(Config.resource_portada + current_row.getString("img_portada"), Config.resource_banner + current_row.getString("img_size"), current_row.getString("titulo"), current_row.getString("id"), current_row.getString("sinopsis")));
                    }
                } else {
                    // A status other than OK shows the server's msg text as a short toast.
                    loadedRandoms = false;
                    Toast.makeText(getContext(), jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                // An empty body or a missing key lands here. The loop stops, and cards added
                // before the failure stay.
                Log.e("My App", "Could not parse malformed JSON: \"" + result + "\"");
            } finally {
                // Runs on every outcome, hiding the spinner and freeing scrolling after failures too.
                loadedRandoms = false;
                adapter.notifyDataSetChanged();
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Converts a fixed 10 dp to whole pixels, e.g. 20 px at density 2.0.
     */
    private int dpToPx(Context ctx) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics()));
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
