/*
 * Searches the catalogue page by page and shows the matches as cards in a three-column grid. A
 * search submitted through the shared Home search view, or a change in the type, order or genre
 * spinners, clears the list, sets the page offset to -30 and calls makeQuery. makeQuery moves the
 * offset to 0 and builds the advancedSearch.php URL from the search text and the static filters
 * tipo, orden and generos. Scrolling near the end calls makeQuery again for an offset 30 further
 * on, guarded by flag_loading and loadedB. The genre choices are fetched from getGeneros.php when
 * the view is built, and a spinning button shows while a request runs.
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
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SingleSpinner;
import com.androidbuts.multispinnerfilter.SpinnerListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabBusqueda extends Fragment {
    /***VISTA TODOS LOS ANIMES***/
    public static final String TAG = "TabBusqueda";
    private RecyclerView lv;
    private CustomListAdapter adapter;
    /**
     * Cards shown in the grid; they are cleared or appended to in place, and each change is
     * followed by notifyDataSetChanged on the adapter.
     */
    ArrayList<Card> listBusqueda;
    /***GLOBALES****/
    View view;
    FloatingActionButton loadingBtnS;
    Context ctx;
    public RequestQueue queue;
    /**
     * Text last submitted in the search view; while it is empty no s parameter is sent.
     */
    String search = "";
    /**
     * Offset of the last page asked for; -30 marks a fresh search, so the next makeQuery adds 30
     * and starts at 0.
     */
    int page = -30;
    /**
     * Set once the server answers with a status other than OK. From then on the scroll listener
     * stops asking for more pages, until a new search or filter starts at the first page again.
     */
    boolean loadedB = false;
    /**
     * True while a page request is on its way, so scrolling sends no second one.
     */
    boolean flag_loading = false;
    /*****Generos spinner****/
    static List<KeyPairBoolData> listArray1;
    /**
     * The genre spinner of this view. The selected genres are static, shared by every instance.
     */
    MultiSpinnerSearch spinnerGeneros;
    /**
     * Comma-joined ids of the selected genres, such as 3,7, or empty when none is selected.
     */
    static String generos = "";
    RecyclerView.LayoutManager mLayoutManager;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_busqueda, container, false);
        ctx=getContext();
        // The queue is kept if the view is built again, so each fragment instance makes it only
        // once.
        if (queue == null) queue = Volley.newRequestQueue(ctx);
        spinnerGeneros =view.findViewById(R.id.spinnerGeneros);
        final SingleSpinner spinnerTipo = view.findViewById(R.id.spinnerTipo);
        final SingleSpinner spinnerOrden=view.findViewById(R.id.spinnerOrden);

        List<KeyPairBoolData> listArray = new ArrayList<>();
        List<KeyPairBoolData> listArrayTipo = new ArrayList<>();
        List<KeyPairBoolData> listArrayOrden = new ArrayList<>();
        //Tipos y orden
        orden=0;
        // The static type and order filters go back to 0, meaning none, each time the view is
        // built.
        tipo=0;
        // The ids 1 to 3 in the type list and 1 to 4 in the order list are the values sent as tipo
        // and orden.
        KeyPairBoolData h5 = new KeyPairBoolData();
        h5.setId(1L);
        h5.setName("Anime");
        h5.setSelected(false);
        listArrayTipo.add(h5);
        KeyPairBoolData h6 = new KeyPairBoolData();
        h6.setId(2L);
        h6.setName("OVA");
        h6.setSelected(false);
        listArrayTipo.add(h6);
        KeyPairBoolData h7 = new KeyPairBoolData();
        h7.setId(3L);
        h7.setName("Película");
        h7.setSelected(false);
        listArrayTipo.add(h7);
        KeyPairBoolData h8 = new KeyPairBoolData();
        h8.setId(1L);
        h8.setName("A-Z");
        h8.setSelected(false);
        listArrayOrden.add(h8);
        KeyPairBoolData h9 = new KeyPairBoolData();
        h9.setId(2L);
        h9.setName("Z-A");
        h9.setSelected(false);
        listArrayOrden.add(h9);
        KeyPairBoolData h10 = new KeyPairBoolData();
        h10.setId(3L);
        h10.setName("Popularidad");
        h10.setSelected(false);
        listArrayOrden.add(h10);
        KeyPairBoolData h11 = new KeyPairBoolData();
        h11.setId(4L);
        h11.setName("Aleatorio");
        h11.setSelected(false);
        listArrayOrden.add(h11);
        // Picking the option already in use clears it: with tipo at 2, choosing OVA (id 2) again
        // unselects it, clicks the spinner again and sets tipo to 0, so no tipo parameter is sent.
        // Any other pick sets tipo to that id. Each change restarts the search at offset 0.
        spinnerTipo.setItems(listArrayTipo, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        if(tipo==Integer.parseInt(String.valueOf(items.get(i).getId()))){
                            items.get(i).setSelected(false);
                            spinnerTipo.performClick();
                            tipo=0;
                        }else
                            tipo=Integer.parseInt(String.valueOf(items.get(i).getId()));
                    }
                }
                page=-30;
                listBusqueda.clear();
                adapter.notifyDataSetChanged();
                makeQuery();

            }
        });
        // Works like the type spinner, but for orden: choosing the same order twice sets it back
        // to 0.
        spinnerOrden.setItems(listArrayOrden, -1, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        if(orden==Integer.parseInt(String.valueOf(items.get(i).getId()))){
                            items.get(i).setSelected(false);
                            spinnerOrden.performClick();
                            orden=0;
                        }else
                            orden=Integer.parseInt(String.valueOf(items.get(i).getId()));
                    }
                }
                page=-30;
                listBusqueda.clear();
                adapter.notifyDataSetChanged();
                makeQuery();

            }
        });
        //Generos con spinner
        listArray1 = new ArrayList<>();
        loadingBtnS= view.findViewById(R.id.loadingBtnBusqueda);
        // The loading button turns a full turn counterclockwise every 1500 ms without end; only
        // its visibility changes as requests start and finish.
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION,-360f);
        ObjectAnimator rotationAnim =  ObjectAnimator.ofPropertyValuesHolder(loadingBtnS, pvhRotation);
        rotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();
        //*************************TODOS LOS ANIMES*************************//
        lv = view.findViewById(R.id.listBusqueda);
        listBusqueda = new ArrayList<Card>();
        adapter = new CustomListAdapter(getContext(), listBusqueda);
        ctx=getContext();
        lv.setAdapter(adapter);
        // Three columns; the decoration gets the same span count and a spacing of 10 dp in pixels.
        mLayoutManager = new GridLayoutManager(getContext(), 3);
        lv.setLayoutManager(mLayoutManager);
        lv.addItemDecoration(new GridSpacingItemDecoration(3, dpToPx(ctx), false));
        lv.setItemAnimator(new DefaultItemAnimator());
        // Loads the next page while scrolling down, once the last fully visible card is within
        // three of the end. With 30 cards and the last visible at position 27, 30 <= 30 holds and
        // makeQuery runs, unless a request is on its way or the server has answered with a status
        // other than OK.
        lv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    final GridLayoutManager layoutManager = ((GridLayoutManager) lv.getLayoutManager());
                    int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (layoutManager.getItemCount() <= lastVisible + 3) {
                        if(!loadedB && !flag_loading)
                            makeQuery();
                    }
                }
            }
        });
        // The genre list is fetched each time the view is built. Nothing here asks for the first
        // search page; that waits for a search or a filter change.
        String url = Config.endpoint + "getGeneros.php";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if(response.getString("status").equals("OK")) {
                        // The id field holds the array of genres, each with an id and a generoraw
                        // name.
                        JSONArray jsonArray = new JSONArray(response.getString("id"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            KeyPairBoolData h = new KeyPairBoolData();
                            h.setId(Long.parseLong(c.getString("id")));
                            h.setName(c.getString("generoraw"));
                            h.setSelected(false);
                            listArray1.add(h);
                        }
                    }
                    else{
                        Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                }
                finally {
                    // Run in finally so the spinner is filled even when the answer fails to parse
                    // or is not OK; it then holds whatever genres were read, possibly none.
                    spinnerGeneros.setItems(listArray1, -1, new SpinnerListener() {
                        @Override
                        public void onItemsSelected(List<KeyPairBoolData> list) {
                            // Rebuilds the genre filter from scratch. Selecting ids 3 and 7 gives
                            // 3,7, and cutting the trailing comma leaves 3,7. With none selected
                            // it stays empty, and no generos parameter is sent.
                            generos = "";
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).isSelected()) {
                                    generos += list.get(i).getId() + ",";
                                }
                            }
                            if(!generos.equals(""))
                                generos = generos.substring(0, generos.length() - 1);
                            page=-30;
                            listBusqueda.clear();
                            adapter.notifyDataSetChanged();
                            makeQuery();
                        }
                    });
                    loadingBtnS.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(ctx!=null)
                    Toast.makeText(ctx, "Hubo un error al traer los géneros revisa conexión de internet y vuelve a buscar.", Toast.LENGTH_LONG).show();
                loadingBtnS.setVisibility(View.INVISIBLE);
            }
        });
        loadingBtnS.setVisibility(View.VISIBLE);
        queue.add(jsObjRequest);
        return view;
    }





    /**************************************PARA LOS SCROLL*************************/
    public boolean isScrollable(){
        // Returns false only when the first and last shown children both fit inside the list and
        // every card is on screen, that is, when there is nothing to scroll.
        int lastVisibleItemPosition = lv.getChildCount()-1;
        if((lv.getChildAt(lastVisibleItemPosition).getBottom() <= lv.getHeight()) &&
                (lv.getChildAt(0).getTop() >= 0))
        {
            if(lv.getChildCount()==listBusqueda.size())
                return false;
            return true;
        }
        else
        {
            return true;
        }
    }
    /*******************************************Query añadir más resultados*************************/
    static int orden;
    static int tipo;
    /**
     * Asks for the page at the next offset with the current search and filters, and appends its
     * cards. To start a new search, callers first set page to -30 and clear the list.
     */
    public void makeQuery(){
        // Advance the offset by one page of 30: 0, 30, 60 and so on after a reset, which also
        // drops a page still on its way and lets the new search page again.
        if(page==-30){
            queue.cancelAll(TAG);
            loadedB=false;
        }
        page+=30;
        flag_loading=true;
        // Builds the filter part of the query. Each parameter carries its own leading &, so tipo
        // 1, orden 3 and generos 3,7 give &tipo=1&orden=3&generos=3,7.
        String ordenq = "";
        if(tipo!=0)
            ordenq = "&tipo="+String.valueOf(tipo);
        if(orden!=0)
            ordenq += "&orden="+String.valueOf(orden);
        if(generos.length()>0)
            ordenq += "&generos="+generos;
        String url = "";
        // With search naruto and page 0 the URL ends in advancedSearch.php?page=0&s=naruto,
        // followed by the filters. The search text is URL-encoded; the genre list is sent as it
        // is.
        if(!search.equals(""))
            url = Config.endpoint + "advancedSearch.php?page=" + String.valueOf(page) + "&s=" + URLEncoder.encode(search) + ordenq;
        else
            url = Config.endpoint + "advancedSearch.php?page=" + String.valueOf(page) + ordenq;
        Log.e("Busqueda",url);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Each result becomes a card with cover and banner URLs built from the
                    // configured resource paths, plus its title, id and synopsis.
                    if(response.getString("status").equals("OK")){
                        JSONArray jsonArray = new JSONArray(response.getString("id"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            String name = c.getString("titulo");
                            String url = Config.resource_portada + c.getString("img_portada");
                            String banner =Config.resource_banner+ c.getString("img_size");
                            String sinopsis = c.getString("sinopsis");
                            listBusqueda.add(new Card(url, banner, name, c.getString("id"), sinopsis));
                        }
                    }else{
                        // A status other than OK stops further paging, and the toast shows the
                        // server's message.
                        loadedB=true;
                        Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                } finally {
                    // In finally so the loading flag is cleared and the grid refreshed whether or
                    // not the answer parsed.
                    flag_loading=false;
                    adapter.notifyDataSetChanged();
                    loadingBtnS.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(ctx!=null)
                    Toast.makeText(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
                // The same page is asked for again on the next scroll.
                page-=30;
                // When the first page fails, page returns to -30, so the next call acts as a fresh
                // search and cancels anything tagged TAG.
                flag_loading=false;
                loadingBtnS.setVisibility(View.INVISIBLE);
            }
        });
        // The tag lets a reset in makeQuery cancel this request with cancelAll(TAG).
        jsObjRequest.setTag(TAG);
        loadingBtnS.setVisibility(View.VISIBLE);
        queue.add(jsObjRequest);
    }
    /*** Search view para buscar en el animelist*/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Home.searchView is shared by the tabs. The visible tab replaces the listener, so a
            // submitted query goes to its own search.
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit restarts at offset 0 with the new text. Typing alone asks nothing,
                    // since onQueryTextChange returns false and only the default handling follows.
                    search = query;
                    page=-30;
                    listBusqueda.clear();
                    adapter.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
    }
    /****************************ESPACIADO DE LA GRILLA***************/
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Holds the column count, the spacing in pixels and whether outer edges get spacing, as
         * given to the constructor.
         */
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
     * Converts 10 dp to whole pixels for the current screen; at a density of 2.0 that is 20 px.
     */
    private int dpToPx(Context ctx) {
        Resources r = ctx.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()));
    }
}
