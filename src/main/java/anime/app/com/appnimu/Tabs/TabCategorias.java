/*
 * Lists the categories from getCategorias.php in a ListView, optionally narrowed by a search term.
 * The view is inflated once and handed back on later calls. The list and its adapter are made, and
 * the first query sent, the first time the fragment's menu becomes visible. While the tab is
 * visible it takes over the shared Home search view: submitting a term, or clearing the text,
 * empties the list and queries again, and each query cancels the one before it through the shared
 * tag.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.CategoriasListAdapter;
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

public class TabCategorias extends Fragment {

    /***VISTA CATEGORIAS***/
    public static final String TAG = "TabCategorias";
    ListView lvc;
    CategoriasListAdapter adapterc;
    ArrayList<Card> listc;
    /***GLOBALES****/
    String  search="";
    View view;
    FloatingActionButton loadingBtn;
    boolean flag_loading=false;
    Context ctx;
    public RequestQueue queue;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built once, on the view first made; a view the pager asks for again is that
        // same one, with its list.
        if (view != null) return view;
        view = inflater.inflate(R.layout.tab_categorias, container, false);
        ctx=getContext();
        // Each fragment instance builds its own request queue here, once, because later calls
        // return the kept view early.
        queue = Volley.newRequestQueue(ctx);
        loadingBtn = view.findViewById(R.id.loadingBtnCategorias);
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION,-360f);
        ObjectAnimator rotationAnim =  ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhRotation);
        rotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();
        return view;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // listc being null marks the first showing, so this setup and the first query run once per
        // instance. The view from onCreateView must already exist by then.
        if (visible && listc==null ) {
            //*************************CATEGORIAS*************************//
            lvc = view.findViewById(R.id.listCategorias);
            listc  = new ArrayList<Card>();
            adapterc = new CategoriasListAdapter(getActivity(), R.layout.card_cat_layout, listc);
            lvc.setAdapter(adapterc);
            makeQuery();
        }
    }



    /*** Search view para buscar en las categorias*/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Home.searchView.setOnQueryTextListener(null);
            Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit replaces the term and reloads the list from scratch.
                    search = query;
                    listc.clear();
                    adapterc.notifyDataSetChanged();
                    makeQuery();
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Emptying the search text brings back the full list without a submit; other
                    // edits do nothing until a submit.
                    if(newText.equals("")){
                        search="";
                        listc.clear();
                        adapterc.notifyDataSetChanged();
                        makeQuery();
                    }
                    return false;
                }
            });
        }
    }
    /*******************************************
    **Query de categorias*************************/
    public void makeQuery(){
        String url = "";
        // The term is URL-encoded as UTF-8, so acción is sent as acci%C3%B3n. version=1 is sent in
        // both forms of the URL.
        if(!search.equals(""))
            try {
                url = Config.endpoint + "getCategorias.php?search="+ URLEncoder.encode(search, "UTF-8")+"&version=1";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        else
            url = Config.endpoint + "getCategorias.php?version=1";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getString("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(response.getString("id"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            // Each category becomes a card with a banner built from the configured
                            // banner path, plus its generoraw name and id. The card's second and
                            // fifth fields are left null.
                            String name = c.getString("generoraw");
                            String banner = Config.resource_banner + c.getString("portada");
                            listc.add(new Card(banner, null, name, c.getString("id"), null));
                        }
                    }else{
                        Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.e("My App", "Error en formación de json JSON: \"" + response + "\"");
                } finally {
                    // In finally so the spinner hides and the list refreshes even when parsing
                    // fails or the status is not OK.
                    flag_loading = false;
                    adapterc.notifyDataSetChanged();
                    loadingBtn.setVisibility(View.INVISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(ctx!=null)
                    Toast.makeText(ctx, "Hubo un error al traer las categorías revisa conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                flag_loading = false;
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        });
        // A new search or its clearing drops the answer still on its way.
        queue.cancelAll(TAG);
        // The tag is set after cancelAll, so this request is not among those cancelled.
        jsObjRequest.setTag(TAG);
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(jsObjRequest);
    }
}
