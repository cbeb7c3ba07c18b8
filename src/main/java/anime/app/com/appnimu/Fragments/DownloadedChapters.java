/*
 * Lists the chapters downloaded for one anime, whose id comes in the "Id" extra, taken from
 * Home.boxTCaps and ordered by name. When loading, the screen keeps only rows whose file at
 * getRuta still exists and deletes rows whose file is gone. It does this in onCreate and again in
 * onResume. Two buttons switch between an info panel and a chapter panel. Search shows chapters
 * whose name equals the typed text. Delete removes every file and chapter row for the anime, then
 * its TablaAnimes row, and closes the screen. Tapping a chapter opens VerEpisodioDescargado with
 * that row's fields as extras. An ad is shown only while the shared Home.vistoReward flag is
 * unset.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.ChapterDownloadedListAdapter;
import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.BD.TablaAnimes_;
import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.BD.TablaCapitulos_;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;

import com.bumptech.glide.Glide;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class DownloadedChapters extends AppCompatActivity {

    private ImageButton backbtn;
    Button btnShowInfo;
    Button btnShowCaps;
    LinearLayout info;
    LinearLayout caps;
    TextView titleAnime;
    ImageView portada;
    EditText searchInput;
    ListView listaCaps;
    ChapterDownloadedListAdapter adapter;
    FancyButton btnBorrarAnimeDC,btnBuscarCapDC;
    TextView searchInputDC;
    /**
     * Backing list for the adapter; it is cleared and refilled on each reload, so its order
     * follows the query's name order.
     */
    ArrayList<TablaCapitulos> list;
    FloatingActionButton loadingBtn;
    /**
     * Replaced each time this screen is created.
     */
    public StartAppAd ad;

    boolean finishedLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_chapters);

        backbtn = findViewById(R.id.backBtnDC);
        btnShowInfo = findViewById(R.id.btnShowInfoDC);
        btnShowCaps = findViewById(R.id.btnShowCapsDC);
        info = findViewById(R.id.showInfoDCL);
        caps = findViewById(R.id.showCapsDC);
        titleAnime = findViewById(R.id.tvTitleAnimeDC);
        portada = findViewById(R.id.ivBannerAnimeDC);
        listaCaps = findViewById(R.id.lvChaptesAnimeDC);
        btnBorrarAnimeDC = findViewById(R.id.btnBorrarAnimeDC);
        btnBuscarCapDC = findViewById(R.id.btnBuscarCapDC);
        searchInputDC = findViewById(R.id.searchInputDC);
        // The "Anime" extra titles the screen and is passed on unchanged when a chapter is opened.
        titleAnime.setText(getIntent().getExtras().getString("Anime"));
        // The banner is always the same drawable rather than an image of the anime.
        Glide.with(getApplicationContext()).load(R.drawable.logo_rate).into(portada);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        ad = new StartAppAd(this);

        // Home.vistoReward is static state shared with other screens; the first visit that finds
        // it false sets it and shows the ad, and later visits skip it while it stays true.
        if (!Home.vistoReward){
            Home.vistoReward = true;
            Toast.makeText(getApplicationContext(),"Éste anuncio se mostrará 1 vez, cada vez que abras la app." ,Toast.LENGTH_LONG).show();
            ad.loadAd(StartAppAd.AdMode.AUTOMATIC);
            ad.showAd();
        }

        searchInput = findViewById(R.id.searchInputDC);
        loadingBtn = findViewById(R.id.loadingBtnCapitulosDC);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The two buttons act as tabs: one panel becomes GONE, the other VISIBLE, and the border
        // drawable marks the selected button.
        btnShowInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caps.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                btnShowInfo.setBackgroundResource(R.drawable.border_buttons);
                btnShowCaps.setBackgroundResource(R.drawable.noborder_buttons);
            }
        });

        btnShowCaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.setVisibility(View.GONE);
                caps.setVisibility(View.VISIBLE);
                btnShowCaps.setBackgroundResource(R.drawable.border_buttons);
                btnShowInfo.setBackgroundResource(R.drawable.noborder_buttons);
            }
        });

        btnBuscarCapDC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundle.getLong returns 0 when "Id" is absent, so the queries then look for anime
                // id 0.
                Long id = getIntent().getExtras().getLong("Id");
                QueryBuilder<TablaCapitulos> query = Home.boxTCaps.query();
                // An equal condition on nombre needs the whole chapter name to match; typing only
                // part of a name returns nothing.
                if (searchInputDC.getText().toString().length() > 0){
                    query.equal(TablaCapitulos_.idanime,id).equal(TablaCapitulos_.nombre,
                            searchInputDC.getText().toString()).order(TablaCapitulos_.nombre);
                }else{
                    query.equal(TablaCapitulos_.idanime,id).order(TablaCapitulos_.nombre);
                }

                // Unlike onCreate and onResume, this path does not check whether each file is
                // still on disk.
                List<TablaCapitulos> resultQuery = query.build().find();

                // Both are emptied before refilling so that results from an earlier search do not
                // stay behind.
                list.clear();
                adapter.clear();
                for (int i = 0; i<resultQuery.size();i++){
                    list.add(resultQuery.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        });

        btnBorrarAnimeDC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long id = getIntent().getExtras().getLong("Id");
                QueryBuilder<TablaCapitulos> query = Home.boxTCaps.query();
                query.equal(TablaCapitulos_.idanime,id).order(TablaCapitulos_.nombre);
                List<TablaCapitulos> resultQuery = query.build().find();
                for (int i = 0; i<resultQuery.size();i++){
                    // Each chapter row is removed whether or not its file existed; only the file
                    // deletion depends on exists().
                    File f = new File(resultQuery.get(i).getRuta());
                    Log.e("EXISTEFUKIT",resultQuery.get(i).getRuta());
                    if (f.exists()){
                        f.delete();
                        Home.boxTCaps.remove(resultQuery.get(i));
                    }else{
                        Home.boxTCaps.remove(resultQuery.get(i));
                    }
                }
                // Removes the first TablaAnimes row with this id once all its chapters are gone,
                // then finish returns to the previous screen.
                List<TablaAnimes> resultQueryA = Home.boxTAnime.query().equal(TablaAnimes_.id,id).build().find();
                Home.boxTAnime.remove(resultQueryA.get(0));
                finish();
            }
        });

        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofFloat(View.ROTATION,-360f);
        ObjectAnimator rotationAnim = ObjectAnimator.ofPropertyValuesHolder(loadingBtn,pvhRotation);
        rotationAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnim.setDuration(1500);
        rotationAnim.start();

        // The adapter is created after the click listeners, but before any code that fills list.
        list = new ArrayList<>();
        adapter = new ChapterDownloadedListAdapter(getApplicationContext(),R.layout.list_chapter_style,list);
        listaCaps.setAdapter(adapter);

        listaCaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly, because the adapter shows list in the same
                // order.
                TablaCapitulos selectedFromList = list.get(position);
                Intent intent = new Intent(getApplicationContext(), VerEpisodioDescargado.class);
                intent.putExtra("Capitulo",selectedFromList.getNombre());
                intent.putExtra("Anime",getIntent().getExtras().getString("Anime"));
                intent.putExtra("Id",selectedFromList.getId());
                intent.putExtra("IdAnime",selectedFromList.getIdanime());
                intent.putExtra("Ruta",selectedFromList.getRuta());
                intent.putExtra("LastMinute",selectedFromList.getLastminute());
                intent.putExtra("Visto",selectedFromList.getVisto());
                startActivity(intent);
            }
        });

        // Initial load: rows whose file is missing are deleted from the box instead of being
        // shown.
        Long id = getIntent().getExtras().getLong("Id");
        QueryBuilder<TablaCapitulos> query = Home.boxTCaps.query();
        query.equal(TablaCapitulos_.idanime,id).order(TablaCapitulos_.nombre);
        List<TablaCapitulos> resultQuery = query.build().find();
        for (int i = 0; i<resultQuery.size();i++){
            File f = new File(resultQuery.get(i).getRuta());
            if (f.exists()){
                list.add(resultQuery.get(i));
            }else{
                Home.boxTCaps.remove(resultQuery.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onResume(){
        super.onResume();
        // onResume also runs right after onCreate, so clearing first keeps the rows from appearing
        // twice; it also picks up rows changed or removed while the screen was in the background.
        list.clear();
        adapter.clear();
        Long id = getIntent().getExtras().getLong("Id");
        QueryBuilder<TablaCapitulos> query = Home.boxTCaps.query();
        query.equal(TablaCapitulos_.idanime,id).order(TablaCapitulos_.nombre);
        // The search typed before leaving still applies.
        if (searchInputDC.getText().toString().length() > 0) query.equal(TablaCapitulos_.nombre, searchInputDC.getText().toString());
        List<TablaCapitulos> resultQuery = query.build().find();
        for (int i = 0; i<resultQuery.size();i++){
            File f = new File(resultQuery.get(i).getRuta());
            if (f.exists()){
                list.add(resultQuery.get(i));
            }else{
                Home.boxTCaps.remove(resultQuery.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

}
