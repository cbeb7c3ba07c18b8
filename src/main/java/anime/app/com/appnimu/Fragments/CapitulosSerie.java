/*
 * Shows one series from the launching Intent's extras "id", "title", "desc" and "portada": its
 * description, its cover and a paged chapter list. onCreate wires the buttons and tabs and starts
 * the spinning loading button. It then sends two Volley requests on the shared queue: makeQuery
 * for the first chapter page, and getPersonalDataAnime for the user's progress, the watch-later
 * state, the genres and the related series. The scroll listener, makeQuery and buscarCap share
 * page, flag_loading and finishedLoaded, which decide when another page of 20 may be asked for.
 * The watch-later buttons act on the string returned by HttpRequests and swap which of btnVer and
 * btnNover is visible.
 */
package anime.app.com.appnimu.Fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import anime.app.com.appnimu.Adapters.ChapterListAdapter;
import anime.app.com.appnimu.Clases.Card;
import anime.app.com.appnimu.Clases.Chapter;
import anime.app.com.appnimu.Clases.Config;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;
import anime.app.com.appnimu.Utilities.HttpRequests;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class CapitulosSerie extends AppCompatActivity {
    FancyButton btnPlay, btnVer, btnNover;
    LinearLayout caps, info;
    LinearLayout lyRelacionados, lyGeneros;
    Button btnShowInfo, btnShowCaps;
    ImageButton btnBackBack;
    ListView lv;
    TextView tvt, tvd;
    ImageView iv;
    public static RequestQueue queue;
    ArrayList<Chapter> list;
    /**
     * Offset sent as the page parameter; makeQuery adds 20 before using it, so starting at -20
     * makes the first request ask for 0, then 20, 40 and so on.
     */
    int page = -20;
    String order = "DESC";
    String search = "";
    ChapterListAdapter adapter;
    Context ctx;
    /**
     * True from the moment the scroll listener starts a page request until that request's response
     * or error arrives, so repeated onScroll calls at the list end don't send duplicates.
     */
    boolean flag_loading;
    FloatingActionButton loadingBtn;
    /**
     * Set once the server answers a page with a status other than OK; from then on scrolling
     * requests nothing more until buscarCap resets it.
     */
    boolean finishedLoaded = false;
    EditText searchInput;
    FancyButton btnSearchCap;
    /**
     * idulimocap holds the id of the last chapter seen; the string "0" means there is none and
     * btnPlay stays hidden.
     */
    String idulimocap, estado;
    /**
     * minotify 0 means the series is not in the watch-later list, which decides whether btnVer or
     * btnNover is shown.
     */
    int vistos = 0, ultimocap = 0, minotify = 0, micalificacion = 0;
    double calificacion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capitulos_serie);
        // Application context, used by the error listeners for their toasts.
        ctx = getApplicationContext();
        // A new queue is created for each screen and stored in the static field; the one of the
        // screen before is stopped.
        if (queue != null) queue.stop();
        queue = Volley.newRequestQueue(ctx);
        finishedLoaded = false;
        // Home.vistoAd is static, so the ad and its notice appear only on the first of these
        // screens opened while the process lives.
        if (!Home.vistoAd){
            Toast.makeText(getApplicationContext(), "Este anuncio sólo se mostrará una vez cada vez que abras " +
                    "la app, si deseas removerlo puedes comprar la versión que pronto saldrá al mercado.",
                    Toast.LENGTH_LONG).show();
            StartAppAd.showAd(this);
            Home.vistoAd = true;
        }
        lyRelacionados = findViewById(R.id.relacionados);
        lyGeneros = findViewById(R.id.horizontalGeneres);
        info = findViewById(R.id.showInfo);
        caps = findViewById(R.id.showCaps);
        btnShowInfo = findViewById(R.id.btnShowInfo);
        btnShowCaps = findViewById(R.id.btnShowCaps);
        btnBackBack = findViewById(R.id.backButtonCS);
        btnSearchCap = findViewById(R.id.btnBuscarCap);
        btnPlay = findViewById(R.id.btnGoLastChap);
        btnVer = findViewById(R.id.btnVerDespues);
        btnNover = findViewById(R.id.btnNoVerDespues);
        btnSearchCap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscarCap(v);
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irCapitulo(v);
            }
        });
        btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verDespues(v);
            }
        });
        btnNover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dejarDeVer(v);
            }
        });
        btnShowInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one of the two tabs is visible at a time; the border drawable marks the
                // active tab's button.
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
        btnBackBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchInput = findViewById(R.id.searchInput);
        loadingBtn = findViewById(R.id.loadingBtnCapitulos);
        // The loading button spins forever, one turn every 1500 ms; the rest of the code only
        // shows or hides it.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, -360f);
        ObjectAnimator animationB = ObjectAnimator.ofPropertyValuesHolder(loadingBtn, pvhR);
        animationB.setRepeatCount(ObjectAnimator.INFINITE);
        animationB.setDuration(1500);
        animationB.start();
        lv = findViewById(R.id.lvChaptesAnime);
        tvt = findViewById(R.id.tvTitleAnime);
        tvd = findViewById(R.id.tvDescAnime);
        iv = findViewById(R.id.ivBannerAnime);
        tvd.setMovementMethod(new ScrollingMovementMethod());
        list = new ArrayList<>();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes list directly because the adapter was built on this same
                // list object.
                Chapter item = list.get(position);
                Intent nextA = new Intent(getApplicationContext(), VerEpisodio.class);
                // The player gets the series title and the chapter title joined by a newline.
                nextA.putExtra("Episodio", getIntent().getExtras().getString("title") + "\n" + item.getTitulo());
                nextA.putExtra("Id", item.getId());
                startActivity(nextA);
            }
        });
        tvd.setText(getIntent().getExtras().getString("desc"));
        tvt.setText(getIntent().getExtras().getString("title"));
        Glide.with(getApplicationContext()).load(getIntent().getExtras().
                getString("portada")).into(iv);
        adapter = new ChapterListAdapter(getApplicationContext(), R.layout.list_chapter_style, list);
        lv.setAdapter(adapter);
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the last item, e.g. first 10 + visible 10 ==
                // total 20; the zero check keeps an empty list from triggering a load.
                if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0){
                    // If every loaded row already fits on screen, isScrollable is false and no
                    // further page is loaded by scrolling.
                    if(!flag_loading && isScrollable()){
                        if (!finishedLoaded){
                            flag_loading = true;
                            makeQuery();
                        }
                    }
                }
            }
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        // Both requests run at once and both hide loadingBtn when they finish, so the spinner
        // disappears after whichever response arrives first.
        makeQuery();
        getPersonalDataAnime();
    }
    /**
     * Returns true when the list content reaches past the top or bottom edge of the view, meaning
     * the user can scroll.
     */
    public boolean isScrollable(){
        int lastIndex = lv.getChildCount() - 1;
        // All children fit on screen: scrollable only if some items are not shown
        if (lv.getChildAt(lastIndex).getBottom() <= lv.getHeight() && lv.getChildAt(0).getTop() >= 0) {
            return lv.getChildCount() != lv.getCount();
        }
        // A last row below the bottom or a first row above the top means the content overflows the
        // view.
        return true;
    }
    public void getPersonalDataAnime(){
        String id = Home.userid;
        // This request sends Home.userid as the user, the same value the chapter query uses.
        String url = Config.endpoint + "getPersonalDataAnime.php?id=" + getIntent().getExtras().
                getString("id") + "&user=" + id + "&version=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("OK")){
                                // The "id" field carries a JSON array encoded as a string, so it
                                // is parsed a second time; only its first element is read.
                                JSONArray mainArray = new JSONArray(response.getString("id"));
                                JSONObject item = mainArray.getJSONObject(0);
                                // The numbers arrive as strings. A value that is missing or not
                                // numeric throws, the catch below logs it, and the fields and
                                // views after that point stay unset.
                                vistos = Integer.parseInt(item.getString("vistos"));
                                idulimocap = item.getString("idultimocap");
                                ultimocap = Integer.parseInt(item.getString("ultimocap"));
                                minotify = Integer.parseInt(item.getString("minotify"));
                                micalificacion = Integer.parseInt(item.getString("micalificacion"));
                                calificacion = Double.parseDouble(item.getString("calificacion"));
                                estado = item.getString("estado");
                                // The "go to last chapter" button appears only when a last chapter
                                // id other than "0" came back.
                                if (!idulimocap.equals("0")){
                                    btnPlay.setVisibility(View.VISIBLE);
                                }
                                if (minotify == 0){
                                    btnVer.setVisibility(View.VISIBLE);
                                } else {
                                    btnNover.setVisibility(View.VISIBLE);
                                }
                                // Each genre becomes a rounded, red, white-bordered button added
                                // to the horizontal genre strip.
                                JSONArray generos = new JSONArray(item.getString("generos"));
                                for (int i = 0; i < generos.length(); i++){
                                    JSONObject gen = generos.getJSONObject(i);
                                    Log.e("Generos", gen.getString("generoraw"));
                                    FancyButton bt = new FancyButton(getApplicationContext());
                                    bt.setText(gen.getString("generoraw"));
                                    bt.setBorderColor(getResources().getColor(R.color.text_button_white));
                                    bt.setBackgroundColor(getResources().getColor(R.color.border_button_red));
                                    bt.setBorderWidth(3);
                                    LinearLayout.LayoutParams littleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // These margins and paddings are raw pixel values;
                                    // convertDpToPixel is not applied here.
                                    littleParams.setMargins(8, 4, 8, 4);
                                    bt.setPadding(12, 12, 12, 12);
                                    bt.setRadius(40);
                                    bt.setTextColor(getResources().getColor(R.color.text_button_white));
                                    lyGeneros.addView(bt, littleParams);
                                }
                                // Each related series becomes a vertical column with a label above
                                // a 200x300 pixel cover, added to lyRelacionados.
                                JSONArray relacionados = new JSONArray(item.getString("relacionados"));
                                for (int i = 0; i < relacionados.length(); i++){
                                    JSONObject item1 = relacionados.getJSONObject(i);
                                    LinearLayout verticalLL = new LinearLayout(getApplicationContext());
                                    verticalLL.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout.LayoutParams mLlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    mLlp.setMargins(8, 2, 8, 2);
                                    verticalLL.setLayoutParams(mLlp);
                                    ImageView mIv = new ImageView(getApplicationContext());
                                    LinearLayout.LayoutParams mIvParams = new LinearLayout.LayoutParams(
                                            200, 300);
                                    mIv.setLayoutParams(mIvParams);
                                    mIv.setScaleType(ImageView.ScaleType.FIT_XY);
                                    mIv.setBackgroundColor(getResources().getColor(R.color.black));
                                    RequestOptions ro = new RequestOptions();
                                    ro.diskCacheStrategy(DiskCacheStrategy.ALL);
                                    // DiskCacheStrategy.ALL keeps both the source and the resized
                                    // cover on disk, so reopening the screen can reuse them.
                                    Glide.with(getApplicationContext()).load(item1.getString("img_portada")).apply(ro).into(mIv);
                                    TextView mTv = new TextView(getApplicationContext());
                                    // A season value of "1" is labelled "Secuela"; any other
                                    // value, including a missing one that throws first, gets
                                    // "Precuela".
                                    if (item1.getString("season").equals("1")){
                                        mTv.setText("Secuela");
                                    } else {
                                        mTv.setText("Precuela");
                                    }
                                    mTv.setTextSize(20);
                                    mTv.setTextColor(getResources().getColor(R.color.white));
                                    verticalLL.addView(mTv);
                                    verticalLL.addView(mIv);
                                    // The Card carries what setOnClick needs to reopen this screen
                                    // for the related series.
                                    Card cc1 = new Card(item1.getString("img_portada"), item1.getString("img_size"),
                                            item1.getString("titulo"), item1.getString("id"), item1.getString("sinopsis"));
                                    setOnClick(verticalLL, cc1);
                                    lyRelacionados.addView(verticalLL);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                        } finally{
                            // Chapter paging (flag_loading, finishedLoaded) is left to makeQuery.
                            loadingBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ctx!=null){
                    Toast.makeText(ctx, "Hubo un error al traer las películas revisa " +
                            "conexión de internet y reinicia la app.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The spinner is made visible just before the request is queued.
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(request);
    }
    public void makeQuery(){
        // The offset is advanced before the URL is built, so the failure path in the error
        // listener has to step it back.
        page += 20;
        String id = Home.userid;
        String url = Config.endpoint + "getAnimeChapters.php?page=" + page + "&id=" + getIntent().getExtras().
                getString("id") + "&order=" + order + "&user=" + id;
        // The filter is the text from when the search was started (buscarCap), so later pages
        // keep it whatever the field holds now.
        if (!search.equals("")){
            try {
                url = Config.endpoint + "getAnimeChapters.php?page=" + page + "&id=" + getIntent().getExtras().
                        getString("id") + "&order=" + order + "&user=" + id + "&search=" +
                        URLEncoder.encode(search, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            url = Config.endpoint + "getAnimeChapters.php?page=" + page + "&id=" + getIntent().getExtras().
                    getString("id") + "&order=" + order + "&user=" + id;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            if (status.equals("OK")){
                                JSONArray mainArray = new JSONArray(response.getString("id"));
                                for(int i = 0; i < mainArray.length(); i++){
                                    JSONObject item = mainArray.getJSONObject(i);
                                    // Each chapter gets the title "Episodio: " plus the number,
                                    // the server's cid as its id and the viewed flag; the other
                                    // two arguments are null.
                                    Chapter chapter = new Chapter("Episodio: " + item.getString("episodio"),
                                            item.getString("cid"), null, item.getString("viewed"), null);
                                    // Rows are appended, so successive pages grow the same list
                                    // the adapter shows.
                                    list.add(chapter);
                                }
                            }  else{
                                // Any status other than OK is taken as the end of the chapters for
                                // this order and search.
                                finishedLoaded = true;
                            }
                        } catch (Throwable t) {
                            Log.e("My App", "Malformación de JSON: \"" + response + "\"");
                        } finally{
                            // The flag is cleared and the adapter refreshed even when parsing
                            // failed, so a later scroll can try again.
                            flag_loading = false;
                            adapter.notifyDataSetChanged();
                            loadingBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ctx!=null){
                    Toast.makeText(ctx, "Hubo un error al traer los capítulos revisa " +
                            "conexión de internet.", Toast.LENGTH_LONG).show();
                }
                // The same page is asked for again on the next scroll.
                page -= 20;
                flag_loading = false;
                loadingBtn.setVisibility(View.INVISIBLE);
            }
        });
        // Tagged so that a new search can drop a page still on its way.
        request.setTag("capitulos");
        loadingBtn.setVisibility(View.VISIBLE);
        queue.add(request);
    }
    /**
     * Puts paging back into its starting state and begins again with the text now in searchInput;
     * empty text gives the unfiltered list.
     */
    public void buscarCap(View v){
        // The list is cleared and the adapter told at once, so the old rows disappear before the
        // new page arrives.
        list.clear();
        adapter.notifyDataSetChanged();
        page = -20;
        finishedLoaded = false;
        // Pending chapter requests are cancelled before the reset, so Volley never delivers an old
        // page into the cleared list.
        queue.cancelAll("capitulos");
        flag_loading = false;
        search = searchInput.getText().toString();
        makeQuery();
    }
    /**
     * Opens the last chapter seen, using idulimocap and ultimocap filled in by
     * getPersonalDataAnime; the button is only visible once those were set.
     */
    public void irCapitulo(View v){
        Intent nextA = new Intent(getApplicationContext(), VerEpisodio.class);
        nextA.putExtra("Episodio", getIntent().getExtras().getString("title") + "\nEpisodio: " + String.valueOf(ultimocap));
        nextA.putExtra("Id", idulimocap);
        startActivity(nextA);
    }
    public void dejarDeVer(View v){
        // This call sends the device's ANDROID_ID as the user, whereas the Volley queries send
        // Home.userid.
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        HttpRequests r = new HttpRequests();
        r.setURL(Config.endpoint + "stopWatching.php?id=" + getIntent().getExtras().getString("id") +
                "&user=" + android_id);
        // The returned string is parsed as JSON; if parsing fails the error is only logged and
        // both buttons keep their state.
        String answer = r.generateRequest();
        try {
            JSONObject mainObj = new JSONObject(answer);
            if (mainObj.getString("status").equals("OK")){
                Toast.makeText(getApplicationContext(), "Se retiró el anime " + getIntent().
                        getExtras().getString("title") + " de la lista de pendientes por ver.",
                        Toast.LENGTH_SHORT).show();
                btnNover.setVisibility(View.GONE);
                btnVer.setVisibility(View.VISIBLE);
            }   else{
                // For a non-OK answer the status text itself is shown to the user.
                Toast.makeText(getApplicationContext(), mainObj.getString("status"), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: \"" + answer + "\"");
        }
    }
    public void verDespues(View v){
        // Like dejarDeVer, this identifies the user by ANDROID_ID and parses the string returned
        // by HttpRequests.
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        HttpRequests r = new HttpRequests();
        r.setURL(Config.endpoint + "ViewLater.php?id=" + getIntent().getExtras().getString("id") +
                "&user=" + android_id);
        String answer = r.generateRequest();
        try {
            JSONObject mainObj = new JSONObject(answer);
            // On OK the buttons swap, so the user can undo the action with btnNover.
            if (mainObj.getString("status").equals("OK")){
                Toast.makeText(getApplicationContext(), "Se agregó el anime " + getIntent().
                        getExtras().getString("title") + " a la lista para verlo más tarde.",
                        Toast.LENGTH_SHORT).show();
                btnVer.setVisibility(View.GONE);
                btnNover.setVisibility(View.VISIBLE);
            }   else{
                Toast.makeText(getApplicationContext(), mainObj.getString("status"), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: \"" + answer + "\"");
        }
    }
    /**
     * px = dp × densityDpi / 160, rounded to a whole number; e.g. densityDpi 480 gives a factor of
     * 3, so 8 dp becomes 24 px. It uses the system display metrics, not those of an activity.
     */
    public static float convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }
    /**
     * Clicking a related series finishes this screen and starts a new instance with the same extra
     * keys onCreate reads, so the screen reloads for the chosen series and this one does not stay
     * beneath it.
     */
    private void setOnClick(LinearLayout ll, final Card anime){
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent nextA = new Intent(getApplicationContext(), CapitulosSerie.class);
                nextA.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextA.putExtra("id", anime.getId());
                nextA.putExtra("title", anime.getTitle());
                nextA.putExtra("portada", anime.getImgURL2());
                nextA.putExtra("desc", anime.getDesc());
                startActivity(nextA);
            }
        });
    }
}
