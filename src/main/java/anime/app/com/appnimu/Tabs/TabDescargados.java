/*
 * Lists the anime entries stored in Home.boxTAnime and opens DownloadedChapters for the tapped
 * one. The static listAnimes and adapter are shared by the instance methods and by the static
 * updateList, and onCreateView must run first to create them. Each reload empties listAnimes,
 * refills it from a box query and then notifies the adapter. makeQuery and onResume narrow the
 * query by the search text, while updateList loads every entry. The search text comes from the
 * shared Home.searchView listener that this tab installs when it becomes visible.
 */
package anime.app.com.appnimu.Tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import anime.app.com.appnimu.Adapters.DownloadedListShowAdapter;
import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.BD.TablaAnimes_;
import anime.app.com.appnimu.Fragments.DownloadedChapters;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;

import java.util.ArrayList;
import java.util.List;

public class TabDescargados extends Fragment {

    View view;
    /**
     * Backing list of the adapter. It stays null until onCreateView runs, and both makeQuery and
     * updateList check for that null before touching it.
     */
    static ArrayList<TablaAnimes> listAnimes;
    ListView listDescargados;
    static DownloadedListShowAdapter adapter;
    static Context ctx;
    FloatingActionButton loadingBtn;

    int page = -20;
    /**
     * Text that an entry's nombre must contain, where empty means no filter. It is an instance
     * field, so onResume reapplies it after the tab comes back.
     */
    String search = "";

    boolean flag_loading = false;
    boolean loadedWindow = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.tab_descargados, container, false);

        ctx = getContext();
        listDescargados = view.findViewById(R.id.listDescargados);
        loadingBtn = view.findViewById(R.id.loadingBtnDescargados);
        listAnimes = new ArrayList<>();
        adapter = new DownloadedListShowAdapter(getActivity(), R.layout.list_recientes, listAnimes);

        listDescargados.setAdapter(adapter);
        listDescargados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The click position indexes listAnimes directly because the adapter was built
                // over that same list. The new screen gets the entry's name and id as extras.
                TablaAnimes currentAnime = listAnimes.get(i);
                Intent intent = new Intent(getContext(), DownloadedChapters.class);
                intent.putExtra("Anime",currentAnime.getNombre());
                intent.putExtra("Id",currentAnime.getId());
                startActivity(intent);

            }
        });

        // Spins the loading button without end, one full counterclockwise turn every 1.5 seconds.
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION, -360F);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhRotation);
        rotationAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();


        // The first fill loads every entry with no name filter. onResume, which follows
        // onCreateView, reloads the list with the filter applied.
        List<TablaAnimes> allAnimes = Home.boxTAnime.query().build().find();

        for(int i=0; i<allAnimes.size(); i++){
            listAnimes.add(allAnimes.get(i));
            Log.e("DESCARGADOS",allAnimes.get(i).getNombre());
        }

        adapter.notifyDataSetChanged();



        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) return;
        // Home.searchView is shared, so this tab takes its listener over each time it is shown,
        // as Home's tabs do.
        Home.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                //when submit btn pressed
                search = newText;
                // makeQuery clears again and rebuilds from search alone, so submitting "nar"
                // leaves only entries whose nombre contains "nar".
                listAnimes.clear();
                makeQuery();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //when text changed in search view

                if(newText.equals("")){

                    search = "";
                    listAnimes.clear();
                    makeQuery();

                }
                return false;
            }
        });
    }

    public void makeQuery(){

        // Does nothing when onCreateView has not yet created the list.
        if(listAnimes!=null){

            adapter.clear();
            listAnimes.clear();

            // The unfiltered query runs first and is replaced by the filtered one when search is
            // not empty. With search "" every stored entry is listed.
            List<TablaAnimes> allAnimes = Home.boxTAnime.query().build().find();

            if(search.length() > 0){

                allAnimes = Home.boxTAnime.query().contains(TablaAnimes_.nombre, search).build().find();

            }

            for(int i=0; i<allAnimes.size(); i++){
                listAnimes.add(allAnimes.get(i));
            }

            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Static, so other code can refresh the tab without an instance. It ignores search, so a typed
     * filter is not applied again until the next makeQuery or onResume.
     */
    public static void updateList(){


        if(listAnimes!=null){

            adapter.clear();
            listAnimes.clear();

            List<TablaAnimes> allAnimes = Home.boxTAnime.query().build().find();

            for(int i=0; i<allAnimes.size(); i++){
                listAnimes.add(allAnimes.get(i));
                Log.e("DESCARGADOS",allAnimes.get(i).getNombre());
            }

            adapter.notifyDataSetChanged();

        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so entries stored while the tab was away show up, still
        // narrowed by the current search.
        adapter.clear();
        listAnimes.clear();

        List<TablaAnimes> allAnimes = Home.boxTAnime.query().build().find();
        if(search.length() > 0) allAnimes = Home.boxTAnime.query().contains(TablaAnimes_.nombre, search).build().find();

        for(int i=0; i<allAnimes.size(); i++){
            listAnimes.add(allAnimes.get(i));
            Log.e("DESCARGADOS",allAnimes.get(i).getNombre());
        }

        adapter.notifyDataSetChanged();

    }
}
