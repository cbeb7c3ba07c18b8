/*
 * Shows a stored episode's series and chapter names from the "Anime" and "Capitulo" extras. The
 * play button loads the TablaCapitulos row with the "Id" extra from Home.boxTCaps, sets its visto
 * to 1 and writes it back. It then starts FullscreenActivity and passes on the "Ruta" extra.
 */
package anime.app.com.appnimu.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import anime.app.com.appnimu.BD.TablaCapitulos;
import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;

public class VerEpisodioDescargado extends AppCompatActivity {
    TextView tvAnime, tvCapitulo;
    Button btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_episodio_descargado);
        tvAnime = findViewById(R.id.tvAnimeVED);
        tvCapitulo = findViewById(R.id.tvCapituloVED);
        btnPlay = findViewById(R.id.btnPlayVED);
        tvAnime.setText(getIntent().getExtras().getString("Anime"));
        tvCapitulo.setText(getIntent().getExtras().getString("Capitulo"));
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored episode is marked watched before it plays.
                TablaCapitulos cap = (TablaCapitulos) Home.boxTCaps.get(getIntent().getExtras().getLong("Id"));
                // 1 is the value ChapterDownloadedListAdapter shows as watched.
                cap.setVisto(1);
                // The entity keeps its id, so put updates the stored row instead of adding a new
                // one.
                Home.boxTCaps.put(cap);
                Intent nextA = new Intent(getApplicationContext(), FullscreenActivity.class);
                // "Ruta" is passed through unchanged from this activity's own intent.
                nextA.putExtra("Ruta", getIntent().getExtras().getString("Ruta"));
                startActivity(nextA);
            }
        });
    }
}
