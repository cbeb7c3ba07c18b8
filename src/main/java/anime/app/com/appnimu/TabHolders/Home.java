/*
 * Runs the app's main screen: eight browsing tabs in a ViewPager, a search box, a bottom
 * navigation bar that opens other screens, and a link that opens a Facebook page. onCreate also
 * opens the ObjectBox database once per process and exposes it and two of its boxes through public
 * static fields, together with the SearchView and the device id. Tabs such as TabAnimesRecientes
 * read Home.searchView and attach their own query listeners to it. Each onCreate ends by starting
 * DownloaderService.
 */
package anime.app.com.appnimu.TabHolders;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import anime.app.com.appnimu.BD.MyObjectBox;
import anime.app.com.appnimu.BD.TablaAnimes;
import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.Fragments.AnimesPendientes;
import anime.app.com.appnimu.Fragments.UltimosVistos;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.Services.DownloaderService;
import anime.app.com.appnimu.Tabs.TabAnimesRecientes;
import anime.app.com.appnimu.Tabs.TabBusqueda;
import anime.app.com.appnimu.Tabs.TabCategorias;
import anime.app.com.appnimu.Tabs.TabOvas;
import anime.app.com.appnimu.Tabs.TabPeliculas;
import anime.app.com.appnimu.Tabs.TabPopulares;
import anime.app.com.appnimu.Tabs.TabRandoms;
import anime.app.com.appnimu.Tabs.TabRecientes;
import anime.app.com.appnimu.Utilities.SectionAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import io.objectbox.Box;
import io.objectbox.BoxStore;

public class Home extends AppCompatActivity {

    /**
     * Static, so the store outlives this activity and is reused when the activity is recreated in
     * the same process.
     */
    public static BoxStore boxStore;
    public static Box boxTAnime;
    public static Box boxTCaps;

    public static boolean vistoAd=false;
    public static boolean fullScreenMode=false;
    private BottomNavigationView mBottomNav;

    private static int SPLAT_TIME_OUT = 2000;
    public static final String TAG = "Home";
    public static final boolean hayRed = false;
    /**
     * Shared with the tab fragments, which each replace its query listener when they become
     * visible.
     */
    public static SearchView searchView;
    /**
     * Set in onCreate to the device's ANDROID_ID. The empty string is only the value before any
     * Home has been created.
     */
    public static String userid = "";

    private SectionAdapter mSecAdapter;

    private ViewPager vp;

    private FirebaseAnalytics mFirebaseAnalytics;

    private int mSelectedItem;

    public static boolean vistoReward=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        // Turns off the ad SDK's splash ad for this app.
        StartAppAd.disableSplash();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (boxStore == null) { // do this only once!
            boxStore = MyObjectBox.builder().androidContext(this).build();
        }
        // The boxes are fetched again on every onCreate, but they always come from the single
        // shared store.
        boxTAnime= boxStore.boxFor(TablaAnimes.class);
        boxTCaps=boxStore.boxFor(TablaCapitulos.class);

        // Assigns the static field through the instance, so each new Home overwrites the same
        // shared value.
        this.userid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mSecAdapter = new SectionAdapter(getSupportFragmentManager());


        vp = findViewById(R.id.container);
        mBottomNav = findViewById(R.id.bottom_navigation);
        // With eight pages, a limit of 7 keeps every page attached, so no tab fragment is destroyed
        // while switching.
        vp.setOffscreenPageLimit(7);
        setUpViewPager(vp);

        final TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vp);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        searchView = findViewById(R.id.searchView);
        searchView.setQueryHint("Búsqueda avanzada...");

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 6 is the "Búsqueda" page in setUpViewPager's order, counting from 0.
                // Tapping the search box therefore jumps to the search tab. Reordering the pages
                // would break this.
                if(tabLayout.getSelectedTabPosition()!=6)
                    tabLayout.getTabAt(6).select();
            }
        });

        mBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Intent toGo;
                // Items are told apart by comparing their text form with fixed strings. Changing a
                // title in the menu resource silently stops that item from doing anything.
                if(item.toString().equals("Guardados")){
                    toGo = new Intent(getApplicationContext(), AnimesPendientes.class);
                    startActivity(toGo);
                }
                else if(item.toString().equals("Últimos Vistos")){
                    toGo = new Intent(getApplicationContext(), UltimosVistos.class);
                    startActivity(toGo);
                }
                else if(item.toString().equals("Descargas")){
                    // CLEAR_TOP reuses an existing Descargas instance in the task and drops the
                    // activities above it, instead of stacking a new copy.
                    toGo = new Intent(getApplicationContext(), Descargas.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toGo);
                }
                else if(item.toString().equals("Usuario")){
                    toGo = new Intent(getApplicationContext(), Usuario.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toGo);
                }
                else if(item.toString().equals("Privacidad")){
                    toGo = new Intent(Intent.ACTION_VIEW);
                    toGo.setData(Uri.parse("http://www.legal-site.example/legal.html"));
                    startActivity(toGo);
                }

                // Returns true for every item, so the tapped item is shown as selected even when
                // no branch matched it.
                return true;
            }
        });

        // Runs on every creation of Home. If the service is already running, startService only
        // delivers another start command to it.
        Intent toGo = new Intent(this, DownloaderService.class);
        startService(toGo);
    }

    //Abrir pagina de facebook
    public void openFaceBook(View view){
        startActivity(newFacebookIntent(getPackageManager(),
                "https://www.facebook.com/examplepage"));
    }
    //Decidir que facebook vamos a abrir
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Intent fb = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
               PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
                int versionCode = info.versionCode;
                if (versionCode >= 3002850) {
                    uri = Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID");
                } else {
                    uri = Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID");
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        fb.setData(uri);
        // Returns a new Intent built from fb, with the same action and data.
        return new Intent(fb);
    }

    /**
     * Page order here fixes the tab indexes used elsewhere, such as index 6 in the search click
     * listener.
     */
    private void setUpViewPager(ViewPager viewPager) {
        SectionAdapter adapter = new SectionAdapter(getSupportFragmentManager());
        adapter.addFragment(new TabRecientes(), "Últimos C.");
        adapter.addFragment(new TabAnimesRecientes(), "Recientes");
        adapter.addFragment(new TabPopulares(), "Populares");
        adapter.addFragment(new TabCategorias(), "Categorias");
        adapter.addFragment(new TabPeliculas(), "Peliculas");
        adapter.addFragment(new TabOvas(), "Ovas");
        adapter.addFragment(new TabBusqueda(), "Búsqueda");
        adapter.addFragment(new TabRandoms(), "Aleatorios");

        viewPager.setAdapter(adapter);
    }

}
