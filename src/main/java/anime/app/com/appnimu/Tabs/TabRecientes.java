/*
 * Shows a paged list of recent chapters fetched from the server with Volley and opens the tapped
 * one in VerEpisodio. onCreateView builds a fresh list, adapter and spinner, then calls
 * remakeQuery for the first page. onActivityCreated attaches the adapter and the click and scroll
 * listeners. Reaching the bottom of the list calls remakeQuery again. flag_loading is shared by
 * the scroll listener and both response callbacks so that a new request starts only when none is
 * in flight. Each successful response appends to listRec, which the adapter displays.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.ChapterListShowAdapter;
import anime.app.com.appnimu.Clases.Chapter;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.Fragments.VerEpisodio;
import anime.app.com.appnimu.R;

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

public class TabRecientes extends Fragment {
    // The String that represents the debugging tag, so we can easily filter the logs and see whats going on.
    public static final String TAG = "TabRecientes";
    /**
     * Captured in onCreateView; the response callbacks check it for null before showing a Toast.
     */
    public Context ctx;
    /**
     * Created lazily in onCreateView, so a recreated view reuses the same queue.
     */
    public RequestQueue queue;

    //Request's Vars.
    int page = -20;
    /**
     * When empty, remakeQuery sends no search parameter; otherwise the text is URL-encoded as
     * UTF-8 and added as &search=.
     */
    String search = "";

    //List Recent Animes
    ChapterListShowAdapter adapter;
    /**
     * The same list object backs the adapter. Responses append to it, and item clicks index into
     * it by list position.
     */
    ArrayList<Chapter> listRec;

    //Tab's Controls
    ListView listRecientes;
    /**
     * Made visible just before each request is queued and hidden again in both the success and
     * error callbacks.
     */
    FloatingActionButton loadingBtn;
    ObjectAnimator objectAnimator;

    //Reference to keep controll between events
    boolean flag_loading = false;
    boolean loadedWindow = false;
    /**
     * --------------------------------------OVERRIDE----------------------------------------------
     * */
    //When the view is built.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tab_recientes, container, false);
        //Ctx
        ctx = getContext();

        listRecientes = layout.findViewById(R.id.listRecientes);
        loadingBtn = layout.findViewById(R.id.loadingBtnRecientes);

        // Each new view starts from an empty list, which is why page is reset to -20 further down
        // so the first request asks for page 0 again.
        listRec = new ArrayList<Chapter>();

        // Built over listRec itself, so appending to listRec followed by notifyDataSetChanged is
        // enough to show new rows.
        adapter = new ChapterListShowAdapter(getActivity(), R.layout.list_recientes, listRec);

        // One queue for the tab, whatever number of views it makes.
        if (queue == null) queue = Volley.newRequestQueue(ctx);

        // Negative angle spins counter-clockwise. It repeats at 1.5 s per turn until the view is
        // destroyed, and only visibility changes hide it.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, rotation);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setDuration(1500);
        objectAnimator.start();

        // remakeQuery adds 20 before building the URL, so starting at -20 makes the first request
        // ask for page=0.
        page = -20;
        remakeQuery();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view starts its own spinner in onCreateView.
        objectAnimator.cancel();
    }

    //When activity has been built and ready.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached here rather than in onCreateView, but it already exists, so rows
        // added by an early response appear once it is set.
        listRecientes.setAdapter(adapter);

        listRecientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into listRec because the adapter was built over that
                // list; the title and id are passed as the "Episodio" and "Id" extras.
                Chapter chpt = listRec.get(position);
                Intent i = new Intent(getContext(), VerEpisodio.class);
                i.putExtra("Episodio", chpt.getTitulo());
                i.putExtra("Id", chpt.getId());
                startActivity(i);
            }
        });

        listRecientes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Fires when the last row is on screen. For example, first 15 plus visible 5 equals
            // total 20. The totalItemCount != 0 check stops the empty list (0 + 0 == 0) from
            // triggering a load before the first page arrives.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reached the end of the list: load the next page
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                {
                    // isScrollable blocks loading when every row already fits on screen, and
                    // flag_loading blocks a second request while one is pending.
                    if (!flag_loading && isScrollable()) {
                        flag_loading = true;
                        remakeQuery();
                    }
                }
            }
        });
    }

    //When activity is in the foreground.
    @Override
    public void onResume() {
        super.onResume();

    }

    /*
    * This makes the request of new Episodes
    * */
    public void remakeQuery(){
        // Caps the offset. Calls move page from -20 to 0, then 20, then 40; after that, 40 <= 20
        // is false and no further request is made. The error callback subtracts 20, so a failed
        // page is requested again.
        if(page <= 20) {
            page += 20;
            flag_loading = true;
            //Making our request
            String query = "";
            if(!search.equals(""))
                try {
                    query = Config.endpoint + "getLastChapters.php?page=" + page + "&search=" + URLEncoder.encode(search, "UTF-8") + "&version=1";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            else
                query = Config.endpoint + "getLastChapters.php?page=" + page + "&version=1";

            // The listener callbacks run on the main thread, which lets them touch views and the
            // adapter directly.
            JsonObjectRequest pag = new JsonObjectRequest(Request.Method.GET, query, new JSONObject(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any failure while reading the response lands in the Throwable catch.
                            // This includes a missing key or a malformed "id" string. In that case
                            // a Toast is shown and the rows added so far are kept.
                            try {
                                // On "OK", the "id" field holds a string that is itself a JSON
                                // array of chapters. Any other status shows the server's "msg"
                                // text.
                                if (response.getString("status").equals("OK")) {

                                    //Getting array
                                    JSONArray ret = new JSONArray(response.getString("id"));
                                    for (int k = 0; k < ret.length(); k++) {

                                        // Each chapter object must have titulo, episodio, cid and
                                        // img_portada. The row text becomes the title, a newline,
                                        // and "Episodio: " plus the episode. The cover URL is
                                        // Config.resource_portada followed by img_portada.
                                        JSONObject cpt = ret.getJSONObject(k);
                                        //Making the title of Chapter Object
                                        String capitulo = cpt.getString("titulo") + "\nEpisodio: " + cpt.getString("episodio");
                                        //Image
                                        String image = Config.resource_portada + cpt.getString("img_portada");
                                        //Making the Episode Object
                                        Chapter c = new Chapter(capitulo, cpt.getString("cid"), null, "0", image);
                                        listRec.add(c);
                                    }
                                } else {
                                    if (ctx != null)
                                        Toast.makeText(ctx, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Throwable e) {
                                if (ctx != null)
                                    Toast.makeText(ctx, "No pudimos cargar los últimos capítulos, por favor revisa tu internet y reinicia la app.", Toast.LENGTH_LONG).show();
                            } finally {
                                // Runs after success and after parse failure alike, so the spinner
                                // is hidden and scroll loading reopens in both cases.
                                // notifyDataSetChanged redraws whatever rows were appended.
                                loadingBtn.setVisibility(View.INVISIBLE);
                                flag_loading = false;
                                adapter.notifyDataSetChanged();
                                if (!loadedWindow) {
                                    loadedWindow = true;
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(ctx != null)
                        Toast.makeText(ctx, "Hubo un error al traer los animes recientes, revisa tu conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                    // As after an answer: spinner hidden and scroll loading open, and the same
                    // page is asked for again.
                    page -= 20;
                    loadingBtn.setVisibility(View.INVISIBLE);
                    flag_loading = false;
                }
            });

            // Shown before queueing; only the callbacks hide it, since each request ends in
            // exactly one of them.
            loadingBtn.setVisibility(View.VISIBLE);

            queue.add(pag);
        }
    }
    /**
     * Returns false only when the whole visible area is filled by fully shown rows and those rows
     * are every item in the adapter. Otherwise more items lie off screen and the scroll listener
     * may load.
     */
    public boolean isScrollable(){
        int lastVisibleItemIndex = listRecientes.getChildCount() - 1;
        View lastItem = listRecientes.getChildAt( lastVisibleItemIndex );
        int bottomEdge = lastItem.getBottom();
        // All visible children fit on screen: scrollable only if some items are not shown
        if ( ( bottomEdge <= listRecientes.getHeight() )
                && ( listRecientes.getChildAt( 0 ).getTop() >= 0 ) ) {
            // For example, 5 items all fully visible give getChildCount 5 == getCount 5, so it
            // returns false. With 20 items and 8 visible, it returns true.
            return listRecientes.getChildCount() != listRecientes.getCount();
        }
        return true;
    }
}
